-- q21: bids with a channel id, taken from a channel named 'channel-<id>' or else from the url's channel_id.
CREATE TEMPORARY TABLE q21_sink (auction BIGINT, bidder BIGINT, price BIGINT, channel VARCHAR, channel_id VARCHAR)
WITH ('connector' = 'blackhole');

INSERT INTO q21_sink
SELECT auction, bidder, price, channel,
    CASE WHEN LOWER(channel) LIKE 'channel-%' THEN SUBSTRING(channel FROM 9)
        ELSE REGEXP_EXTRACT(url, 'channel_id=([^&]+)', 1) END
FROM bid;
