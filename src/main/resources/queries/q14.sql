-- q14: bids over a price threshold in daytime hours, with the price in euros, a day or night label and the
-- number of characters of extra.
CREATE TEMPORARY TABLE q14_sink (
    auction BIGINT, bidder BIGINT, price DECIMAL(23, 3), part_of_day VARCHAR, dateTime TIMESTAMP(3), extra_length INT
) WITH ('connector' = 'blackhole');

INSERT INTO q14_sink
SELECT auction, bidder, price * 0.908,
    CASE WHEN HOUR(dateTime) BETWEEN 7 AND 18 THEN 'day' ELSE 'night' END,
    dateTime, CHAR_LENGTH(extra)
FROM bid
WHERE price * 0.908 > 1000000 AND HOUR(dateTime) BETWEEN 6 AND 21;
