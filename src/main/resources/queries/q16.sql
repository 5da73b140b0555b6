-- q16: per channel and day, the counts of bids, bidders and auctions, overall and by price band.
CREATE TEMPORARY TABLE q16_sink (
    channel VARCHAR, `day` VARCHAR,
    bids BIGINT, low_bids BIGINT, mid_bids BIGINT, high_bids BIGINT,
    bidders BIGINT, low_bidders BIGINT, mid_bidders BIGINT, high_bidders BIGINT,
    auctions BIGINT, low_auctions BIGINT, mid_auctions BIGINT, high_auctions BIGINT
) WITH ('connector' = 'blackhole');

INSERT INTO q16_sink
SELECT channel, DATE_FORMAT(dateTime, 'yyyy-MM-dd'),
    COUNT(*),
    COUNT(*) FILTER (WHERE price < 10000),
    COUNT(*) FILTER (WHERE price >= 10000 AND price < 1000000),
    COUNT(*) FILTER (WHERE price >= 1000000),
    COUNT(DISTINCT bidder),
    COUNT(DISTINCT bidder) FILTER (WHERE price < 10000),
    COUNT(DISTINCT bidder) FILTER (WHERE price >= 10000 AND price < 1000000),
    COUNT(DISTINCT bidder) FILTER (WHERE price >= 1000000),
    COUNT(DISTINCT auction),
    COUNT(DISTINCT auction) FILTER (WHERE price < 10000),
    COUNT(DISTINCT auction) FILTER (WHERE price >= 10000 AND price < 1000000),
    COUNT(DISTINCT auction) FILTER (WHERE price >= 1000000)
FROM bid
GROUP BY channel, DATE_FORMAT(dateTime, 'yyyy-MM-dd');
