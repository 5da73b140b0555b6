-- q13: bids joined with the side input on their auction id modulo 10000.
CREATE TEMPORARY TABLE side_input (key BIGINT, `value` VARCHAR) WITH (
    'connector' = 'filesystem',
    'path' = 'file:///tmp/renvator/side_input.txt',
    'format' = 'csv'
);

CREATE TEMPORARY TABLE q13_sink (auction BIGINT, bidder BIGINT, price BIGINT, dateTime TIMESTAMP(3), `value` VARCHAR)
WITH ('connector' = 'blackhole');

INSERT INTO q13_sink
SELECT b.auction, b.bidder, b.price, b.dateTime, s.`value`
FROM bid AS b JOIN side_input AS s ON MOD(b.auction, 10000) = s.key;
