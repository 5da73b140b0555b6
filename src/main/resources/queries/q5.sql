-- q5: the auctions with the most bids in each 10 s window that slides every 2 s.
CREATE TEMPORARY TABLE q5_sink (auction BIGINT, bid_count BIGINT) WITH ('connector' = 'blackhole');

CREATE TEMPORARY VIEW bids_per_window AS
SELECT auction, window_start, window_end, COUNT(*) AS bid_count
FROM TABLE(HOP(TABLE bid, DESCRIPTOR(dateTime), INTERVAL '2' SECOND, INTERVAL '10' SECOND))
GROUP BY auction, window_start, window_end;

INSERT INTO q5_sink
SELECT c.auction, c.bid_count
FROM bids_per_window AS c JOIN (
    SELECT window_start, window_end, MAX(bid_count) AS top_count
    FROM bids_per_window GROUP BY window_start, window_end
) AS t ON c.window_start = t.window_start AND c.window_end = t.window_end AND c.bid_count = t.top_count;
