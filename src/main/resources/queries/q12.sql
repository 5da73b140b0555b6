-- q12: the bids of each bidder in 10 s processing-time windows.
CREATE TEMPORARY TABLE q12_sink (bidder BIGINT, bid_count BIGINT, window_start TIMESTAMP(3), window_end TIMESTAMP(3))
WITH ('connector' = 'blackhole');

CREATE TEMPORARY VIEW bid_now AS SELECT bidder, PROCTIME() AS arrival FROM bid;

INSERT INTO q12_sink
SELECT bidder, COUNT(*), TUMBLE_START(arrival, INTERVAL '10' SECOND), TUMBLE_END(arrival, INTERVAL '10' SECOND)
FROM bid_now
GROUP BY bidder, TUMBLE(arrival, INTERVAL '10' SECOND);
