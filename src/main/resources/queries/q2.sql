-- q2: the bids on auctions whose id is a multiple of 123.
CREATE TEMPORARY TABLE q2_sink (auction BIGINT, price BIGINT) WITH ('connector' = 'blackhole');

INSERT INTO q2_sink SELECT auction, price FROM bid WHERE MOD(auction, 123) = 0;
