-- q17: per auction and day, the bid counts by price band and the minimum, maximum, average and sum of price.
CREATE TEMPORARY TABLE q17_sink (
    auction BIGINT, `day` VARCHAR, bids BIGINT, low_bids BIGINT, mid_bids BIGINT, high_bids BIGINT,
    min_price BIGINT, max_price BIGINT, avg_price BIGINT, sum_price BIGINT
) WITH ('connector' = 'blackhole');

INSERT INTO q17_sink
SELECT auction, DATE_FORMAT(dateTime, 'yyyy-MM-dd'),
    COUNT(*),
    COUNT(*) FILTER (WHERE price < 10000),
    COUNT(*) FILTER (WHERE price >= 10000 AND price < 1000000),
    COUNT(*) FILTER (WHERE price >= 1000000),
    MIN(price), MAX(price), AVG(price), SUM(price)
FROM bid
GROUP BY auction, DATE_FORMAT(dateTime, 'yyyy-MM-dd');
