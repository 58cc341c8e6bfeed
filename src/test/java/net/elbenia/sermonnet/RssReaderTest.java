package net.elbenia.sermonnet;

import static org.junit.Assert.assertEquals;

import java.net.URL;
import java.util.Date;
import java.util.List;

import net.elbenia.sermonnet.utils.saxRssReader.RssItem;
import net.elbenia.sermonnet.utils.saxRssReader.RssReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The blog's RSS reader: the items of a feed, with their titles, links and dates.
 */
@RunWith(RobolectricTestRunner.class)
public class RssReaderTest {

    @Test
    public void readsItems() throws Exception {
        String root = AppHost.server().root();
        List<RssItem> items = RssReader.read(new URL(root + "/files/blog.xml")).getRssItems();
        assertEquals(4, items.size());
        assertEquals("Advent Readings for Families", items.get(0).getTitle());
        assertEquals(root + "/files/page.html?post=4", items.get(0).getLink());
        assertEquals(new Date(1764579600000L), items.get(0).getPubDate()); // 2025-12-01 09:00 UTC
        assertEquals("Welcome to Our Blog", items.get(3).getTitle());

        // Channel elements and prefixed ones are not item fields; the day name is optional; an
        // item without a readable date is left out.
        ApiTest.answer("testFeed", 200, "<?xml version=\"1.0\"?><rss version=\"2.0\""
                + " xmlns:atom=\"http://www.w3.org/2005/Atom\"><channel><title>Blog</title><link>c</link>"
                + "<item><title>A</title><atom:link href=\"x\">x</atom:link><link>a</link>"
                + "<pubDate>01 Dec 2025 09:00:00 +0000</pubDate></item>"
                + "<item><title>B</title><pubDate>yesterday</pubDate></item></channel></rss>");
        items = RssReader.read(new URL(root + "/api/testFeed")).getRssItems();
        assertEquals(1, items.size());
        assertEquals("A", items.get(0).getTitle());
        assertEquals("a", items.get(0).getLink());
        assertEquals(new Date(1764579600000L), items.get(0).getPubDate());
    }
}
