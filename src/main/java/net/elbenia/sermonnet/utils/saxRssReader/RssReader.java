package net.elbenia.sermonnet.utils.saxRssReader;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Downloads and parses an RSS 2.0 feed with SAX.
 */
public class RssReader {

    private static final int TIMEOUT = 15000;

    /**
     * Reads the feed at the URL into an RssFeed holding the channel's items that have a readable
     * pubDate.
     */
    public static RssFeed read(URL url) throws SAXException, IOException {
        URLConnection connection = url.openConnection();
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        RssHandler handler = new RssHandler();
        InputStream stream = connection.getInputStream();
        try {
            SAXParserFactory.newInstance().newSAXParser().parse(stream, handler);
        } catch (ParserConfigurationException e) {
            throw new SAXException(e);
        } finally {
            stream.close();
        }
        return handler.feed;
    }

    /**
     * Collects the title, link and pubDate of each item element; elements outside items, and
     * prefixed ones such as atom:link, are skipped.
     */
    private static class RssHandler extends DefaultHandler {

        final RssFeed feed = new RssFeed();
        private RssItem item;
        private final StringBuilder text = new StringBuilder();

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) {
            if ("item".equals(qName)) {
                item = new RssItem();
            }
            text.setLength(0);
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            text.append(ch, start, length);
        }

        @Override
        public void endElement(String uri, String localName, String qName) {
            if (item == null) {
                return;
            }
            String value = text.toString().trim();
            if ("item".equals(qName)) {
                // The blog list shows each item's date, so an item without a readable one is left out.
                if (item.pubDate != null) {
                    feed.addRssItem(item);
                }
                item = null;
            } else if ("title".equals(qName)) {
                item.title = value;
            } else if ("link".equals(qName)) {
                item.link = value;
            } else if ("pubDate".equals(qName)) {
                item.pubDate = parseDate(value);
            }
            text.setLength(0);
        }
    }

    /**
     * Parses an RFC 822 date such as "Mon, 01 Dec 2025 09:00:00 +0000", with or without the day of
     * the week; anything else gives null.
     */
    static Date parseDate(String value) {
        String[] patterns = {"EEE, dd MMM yyyy HH:mm:ss Z", "dd MMM yyyy HH:mm:ss Z"};
        for (String pattern : patterns) {
            try {
                return new SimpleDateFormat(pattern, Locale.US).parse(value);
            } catch (ParseException ignored) {
                // The next pattern is tried.
            }
        }
        return null;
    }
}
