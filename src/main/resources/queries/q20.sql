-- q20: bids with the columns of their auction, for auctions in category 10.
CREATE TEMPORARY TABLE q20_sink (
    auction BIGINT, bidder BIGINT, price BIGINT, channel VARCHAR, url VARCHAR, bid_time TIMESTAMP(3),
    itemName VARCHAR, description VARCHAR, initialBid BIGINT, reserve BIGINT, auction_time TIMESTAMP(3),
    expires TIMESTAMP(3), seller BIGINT, category BIGINT
) WITH ('connector' = 'blackhole');

INSERT INTO q20_sink
SELECT b.auction, b.bidder, b.price, b.channel, b.url, b.dateTime,
    a.itemName, a.description, a.initialBid, a.reserve, a.dateTime, a.expires, a.seller, a.category
FROM bid AS b JOIN auction AS a ON b.auction = a.id
WHERE a.category = 10;
