package net.elbenia.sermonnet.utils.saxRssReader;

import java.util.ArrayList;
import java.util.List;

/**
 * A parsed RSS channel: its items in feed order.
 */
public class RssFeed {

    private final List<RssItem> rssItems = new ArrayList<>();

    void addRssItem(RssItem item) {
        rssItems.add(item);
    }

    public List<RssItem> getRssItems() {
        return rssItems;
    }
}
