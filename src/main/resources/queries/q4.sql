-- q4: the average winning price per category; an auction is won by its highest bid within its lifetime.
CREATE TEMPORARY TABLE q4_sink (category BIGINT, avg_price BIGINT) WITH ('connector' = 'blackhole');

CREATE TEMPORARY VIEW winning_prices AS
SELECT a.id, a.category, MAX(b.price) AS price
FROM auction AS a JOIN bid AS b ON a.id = b.auction
WHERE b.dateTime BETWEEN a.dateTime AND a.expires
GROUP BY a.id, a.category;

INSERT INTO q4_sink SELECT category, AVG(price) FROM winning_prices GROUP BY category;
