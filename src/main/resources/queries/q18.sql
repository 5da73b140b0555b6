-- q18: each bidder's last bid on each auction.
CREATE TEMPORARY TABLE q18_sink (auction BIGINT, bidder BIGINT, price BIGINT, dateTime TIMESTAMP(3))
WITH ('connector' = 'blackhole');

INSERT INTO q18_sink
SELECT auction, bidder, price, dateTime
FROM (
    SELECT *, ROW_NUMBER() OVER (PARTITION BY bidder, auction ORDER BY dateTime DESC) AS place FROM bid
) WHERE place = 1;
