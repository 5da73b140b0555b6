-- q22: bids with the first three directories of their url.
CREATE TEMPORARY TABLE q22_sink (
    auction BIGINT, bidder BIGINT, price BIGINT, channel VARCHAR, dir1 VARCHAR, dir2 VARCHAR, dir3 VARCHAR
) WITH ('connector' = 'blackhole');

-- A url such as https://host/a/b/c splits on '/' into https:, an empty part, host, a, b and c.
INSERT INTO q22_sink
SELECT auction, bidder, price, channel, SPLIT_INDEX(url, '/', 3), SPLIT_INDEX(url, '/', 4), SPLIT_INDEX(url, '/', 5)
FROM bid;
