-- Events of the renvator jar's generator: each row holds one person, auction or bid, by event_type 0, 1 or 2.
CREATE TEMPORARY TABLE renvator_events (
    event_type INT,
    person ROW<id BIGINT, name VARCHAR, emailAddress VARCHAR, creditCard VARCHAR, city VARCHAR, state VARCHAR,
        dateTime TIMESTAMP(3), extra VARCHAR>,
    auction ROW<id BIGINT, itemName VARCHAR, description VARCHAR, initialBid BIGINT, reserve BIGINT,
        dateTime TIMESTAMP(3), expires TIMESTAMP(3), seller BIGINT, category BIGINT, extra VARCHAR>,
    bid ROW<auction BIGINT, bidder BIGINT, price BIGINT, channel VARCHAR, url VARCHAR, dateTime TIMESTAMP(3),
        extra VARCHAR>,
    event_time AS CASE event_type WHEN 0 THEN person.dateTime WHEN 1 THEN auction.dateTime ELSE bid.dateTime END,
    WATERMARK FOR event_time AS event_time - INTERVAL '4' SECOND
) WITH (
    'connector' = 'renvator',
    'events.num' = '100000000'
);

CREATE TEMPORARY VIEW person AS
SELECT person.id, person.name, person.emailAddress, person.creditCard, person.city, person.state,
    event_time AS dateTime, person.extra
FROM renvator_events WHERE event_type = 0;

CREATE TEMPORARY VIEW auction AS
SELECT auction.id, auction.itemName, auction.description, auction.initialBid, auction.reserve,
    event_time AS dateTime, auction.expires, auction.seller, auction.category, auction.extra
FROM renvator_events WHERE event_type = 1;

CREATE TEMPORARY VIEW bid AS
SELECT bid.auction, bid.bidder, bid.price, bid.channel, bid.url, event_time AS dateTime, bid.extra
FROM renvator_events WHERE event_type = 2;

