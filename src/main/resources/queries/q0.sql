-- q0: every bid, unchanged.
CREATE TEMPORARY TABLE q0_sink (
    auction BIGINT, bidder BIGINT, price BIGINT, channel VARCHAR, url VARCHAR, dateTime TIMESTAMP(3), extra VARCHAR
) WITH ('connector' = 'blackhole');

INSERT INTO q0_sink SELECT auction, bidder, price, channel, url, dateTime, extra FROM bid;
