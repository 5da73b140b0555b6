-- q10: every bid, written to files partitioned by day and hour.
CREATE TEMPORARY TABLE q10_sink (
    auction BIGINT, bidder BIGINT, price BIGINT, dateTime TIMESTAMP(3), extra VARCHAR, dt VARCHAR, hr VARCHAR
) PARTITIONED BY (dt, hr) WITH (
    'connector' = 'filesystem',
    'path' = 'file:///tmp/renvator/q10',
    'format' = 'csv'
);

INSERT INTO q10_sink
SELECT auction, bidder, price, dateTime, extra, DATE_FORMAT(dateTime, 'yyyy-MM-dd'), DATE_FORMAT(dateTime, 'HH')
FROM bid;
