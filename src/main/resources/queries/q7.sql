-- q7: the highest bid of each 10 s tumbling window.
CREATE TEMPORARY TABLE q7_sink (auction BIGINT, bidder BIGINT, price BIGINT, dateTime TIMESTAMP(3), extra VARCHAR)
WITH ('connector' = 'blackhole');

INSERT INTO q7_sink
SELECT b.auction, b.bidder, b.price, b.dateTime, b.extra
FROM bid AS b JOIN (
    SELECT window_start, window_end, MAX(price) AS top_price
    FROM TABLE(TUMBLE(TABLE bid, DESCRIPTOR(dateTime), INTERVAL '10' SECOND))
    GROUP BY window_start, window_end
) AS w ON b.price = w.top_price AND b.dateTime >= w.window_start AND b.dateTime < w.window_end;
