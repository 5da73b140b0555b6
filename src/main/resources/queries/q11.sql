-- q11: the bids of each bidder in session windows with a 10 s gap.
CREATE TEMPORARY TABLE q11_sink (bidder BIGINT, bid_count BIGINT, session_start TIMESTAMP(3), session_end TIMESTAMP(3))
WITH ('connector' = 'blackhole');

INSERT INTO q11_sink
SELECT bidder, COUNT(*), SESSION_START(dateTime, INTERVAL '10' SECOND), SESSION_END(dateTime, INTERVAL '10' SECOND)
FROM bid
GROUP BY bidder, SESSION(dateTime, INTERVAL '10' SECOND);
