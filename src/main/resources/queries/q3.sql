-- q3: people in OR, ID or CA who sell in category 10, with the auctions they sell.
CREATE TEMPORARY TABLE q3_sink (name VARCHAR, city VARCHAR, state VARCHAR, auction_id BIGINT)
WITH ('connector' = 'blackhole');

INSERT INTO q3_sink
SELECT p.name, p.city, p.state, a.id
FROM auction AS a JOIN person AS p ON a.seller = p.id
WHERE a.category = 10 AND p.state IN ('OR', 'ID', 'CA');
