-- q1: every bid with its price in euros.
CREATE TEMPORARY TABLE q1_sink (
    auction BIGINT, bidder BIGINT, price DECIMAL(23, 3), dateTime TIMESTAMP(3), extra VARCHAR
) WITH ('connector' = 'blackhole');

INSERT INTO q1_sink SELECT auction, bidder, price * 0.908, dateTime, extra FROM bid;
