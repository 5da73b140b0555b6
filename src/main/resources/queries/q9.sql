-- q9: each auction's winning bid, the highest within the auction's lifetime.
CREATE TEMPORARY TABLE q9_sink (
    id BIGINT, itemName VARCHAR, seller BIGINT, category BIGINT, expires TIMESTAMP(3),
    bidder BIGINT, price BIGINT, bid_time TIMESTAMP(3)
) WITH ('connector' = 'blackhole');

INSERT INTO q9_sink
SELECT id, itemName, seller, category, expires, bidder, price, bid_time
FROM (
    SELECT a.id, a.itemName, a.seller, a.category, a.expires, b.bidder, b.price, b.dateTime AS bid_time,
        ROW_NUMBER() OVER (PARTITION BY a.id ORDER BY b.price DESC, b.dateTime) AS place
    FROM auction AS a JOIN bid AS b ON a.id = b.auction
    WHERE b.dateTime BETWEEN a.dateTime AND a.expires
) WHERE place = 1;
