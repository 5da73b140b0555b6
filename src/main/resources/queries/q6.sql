-- q6: each seller's average selling price over their last 10 closed auctions.
CREATE TEMPORARY TABLE q6_sink (seller BIGINT, avg_price BIGINT) WITH ('connector' = 'blackhole');

CREATE TEMPORARY VIEW closed_auctions AS
SELECT a.id, a.seller, a.expires, MAX(b.price) AS price
FROM auction AS a JOIN bid AS b ON a.id = b.auction
WHERE b.dateTime BETWEEN a.dateTime AND a.expires
GROUP BY a.id, a.seller, a.expires;

INSERT INTO q6_sink
SELECT seller, AVG(price) OVER (PARTITION BY seller ORDER BY expires ROWS BETWEEN 9 PRECEDING AND CURRENT ROW)
FROM closed_auctions;
