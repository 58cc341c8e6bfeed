package net.elbenia.sermonnet.utils.saxRssReader;

import java.util.Date;

/**
 * One item of an RSS feed: its title, link and publication date.
 */
public class RssItem {

    String title;
    String link;
    Date pubDate;

    public String getTitle() {
        return title;
    }

    public String getLink() {
        return link;
    }

    /**
     * The item's pubDate, or null when the feed gives none that can be read.
     */
    public Date getPubDate() {
        return pubDate;
    }
}
