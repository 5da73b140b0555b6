-- q19: the 10 highest bids of each auction.
CREATE TEMPORARY TABLE q19_sink (auction BIGINT, bidder BIGINT, price BIGINT, dateTime TIMESTAMP(3), place BIGINT)
WITH ('connector' = 'blackhole');

INSERT INTO q19_sink
SELECT auction, bidder, price, dateTime, place
FROM (
    SELECT *, ROW_NUMBER() OVER (PARTITION BY auction ORDER BY price DESC) AS place FROM bid
) WHERE place <= 10;
