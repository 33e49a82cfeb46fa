/*
 * Turns a podcast RSS document into AudioItems in one pass of an XmlPullParser. Start tags open
 * the channel, begin an Episode for each item, or read a child element's text into either the open
 * Episode or the channel's PlaylistInfo. Each item end tag turns an Episode that has a URI into an
 * item. The items go both into the instance's list, which getItems returns, and as a copy into the
 * returned ParseResult. cancel may come from another thread; the loop checks it once per event,
 * and a cancelled parse is reported invalid.
 */
package com.altaro.quranpak;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads an RSS 2.0 podcast feed: one REMOTE item for each item with an audio enclosure, and the
 * channel's own fields as the PlaylistInfo. Enclosure URLs are resolved against the feed's URL.
 */
public class RssPlaylistParser implements PlaylistParser {
    private final List<AudioItem> items = new ArrayList<AudioItem>();
    private volatile boolean loaded;
    private volatile boolean cancelled;

    @Override
    public ParseResult parse(ByteArrayInputStream inputStream, String url, String username,
            String password, AudioItem.Type type, String key) {
        ParseResult result = new ParseResult();
        PlaylistInfo info = new PlaylistInfo();
        // Both are reset on every call so one instance can parse again; loaded stays false unless
        // the loop below finishes.
        items.clear();
        loaded = false;
        try {
            XmlPullParser parser = Xml.newPullParser();
            // With namespaces off, prefixed tags keep their prefix in the name, which is why the
            // checks below compare against names such as "itunes:image".
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // A null encoding lets the parser take the encoding from the document itself.
            parser.setInput(inputStream, null);
            boolean channel = false;
            Episode episode = null;
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT && !cancelled) {
                if (event == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    if ("channel".equals(name)) {
                        channel = true;
                    } else if ("item".equals(name)) {
                        episode = new Episode();
                    } else if ("enclosure".equals(name) && episode != null) {
                        // Only enclosures inside an item count. One with no type or an audio/ type
                        // sets the URI, so the last such enclosure in an item wins, and other
                        // enclosures are ignored.
                        String mimeType = parser.getAttributeValue(null, "type");
                        if (mimeType == null || mimeType.startsWith("audio/")) {
                            episode.uri = NetworkUtils.resolveUrl(parser.getAttributeValue(null, "url"), url);
                        }
                    } else if ("itunes:image".equals(name) && episode == null) {
                        info.imageUrl = parser.getAttributeValue(null, "href");
                    } else if ("image".equals(name) && episode == null) {
                        info.imageUrl = readImageUrl(parser, info.imageUrl);
                    } else if (channel) {
                        // readText reads any other element inside the channel whole and leaves the
                        // parser on its end tag, so this loop never sees its children as start
                        // tags. Elements before the channel tag are walked into instead.
                        String text = readText(parser);
                        if (episode != null) {
                            episode.set(name, text);
                        } else {
                            setInfo(info, name, text);
                        }
                    }
                } else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName())) {
                    // An item with no audio enclosure URI is dropped; resetting episode afterwards
                    // sends the channel's later elements back to info.
                    if (episode != null && episode.uri != null && episode.uri.length() > 0) {
                        items.add(episode.toItem());
                    }
                    episode = null;
                }
                event = parser.next();
            }
            // A document with no channel element, or a cancelled parse, is invalid even when it
            // ended cleanly.
            loaded = channel && !cancelled;
        } catch (XmlPullParserException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        result.valid = loaded;
        result.items = new ArrayList<AudioItem>(items);
        result.info = info;
        return result;
    }

    @Override
    public List getItems() {
        // The live list, refilled by each parse; ParseResult holds a separate copy.
        return items;
    }

    @Override
    public boolean isLoaded() {
        return loaded;
    }

    @Override
    public void cancel() {
        cancelled = true;
    }

    /**
     * The element's text, or "" when it holds other elements; the parser then stands on the
     * element's end tag.
     */
    private static String readText(XmlPullParser parser) throws XmlPullParserException, IOException {
        StringBuilder text = new StringBuilder();
        // Depth starts at 1 for the element already entered, so the loop ends on that element's
        // own end tag. Text at every depth is appended: <description>a<b>b</b></description> gives
        // "ab". next() reports CDATA sections as TEXT, so their content is included too.
        int depth = 1;
        while (depth > 0) {
            int event = parser.next();
            if (event == XmlPullParser.TEXT) {
                text.append(parser.getText());
            } else if (event == XmlPullParser.START_TAG) {
                depth++;
            } else if (event == XmlPullParser.END_TAG) {
                depth--;
            }
        }
        return text.toString().trim();
    }

    /**
     * The url inside a channel's image element, or the given one when there is none.
     */
    private static String readImageUrl(XmlPullParser parser, String imageUrl) throws XmlPullParserException, IOException {
        // Stops at the end tag named image. A url child anywhere inside replaces the incoming
        // value, and readText has already consumed that child's end tag.
        while (parser.next() != XmlPullParser.END_TAG || !"image".equals(parser.getName())) {
            if (parser.getEventType() == XmlPullParser.START_TAG && "url".equals(parser.getName())) {
                imageUrl = readText(parser);
            }
        }
        return imageUrl;
    }

    /**
     * Any other name, such as a channel's pubDate, is dropped.
     */
    private static void setInfo(PlaylistInfo info, String name, String text) {
        if ("title".equals(name)) {
            info.title = text;
        } else if ("description".equals(name)) {
            info.description = text;
        } else if ("link".equals(name)) {
            info.link = text;
        } else if ("itunes:author".equals(name)) {
            info.author = text;
        } else if ("category".equals(name)) {
            info.category = text;
        } else if ("language".equals(name)) {
            info.language = text;
        }
    }

    private static final class Episode {
        String uri, title, description, date, artist, subtitle;
        int duration;

        void set(String name, String text) {
            if ("title".equals(name)) {
                title = text;
            } else if ("description".equals(name)) {
                description = text;
            } else if ("pubDate".equals(name)) {
                date = text;
            } else if ("itunes:author".equals(name) || ("author".equals(name) && artist == null)) {
                artist = text;
            } else if ("itunes:subtitle".equals(name)) {
                subtitle = text;
            } else if ("itunes:duration".equals(name)) {
                duration = parseDuration(text);
            }
        }

        AudioItem toItem() {
            // The subtitle fills the last argument, the slot that Playlist's file code saves and
            // reads as album.
            return new AudioItem(AudioItem.Type.REMOTE, uri, title, description, date, duration, artist, subtitle);
        }
    }

    /**
     * Seconds, or [[h:]m:]s; 0 when it can't be read.
     */
    static int parseDuration(String text) {
        int seconds = 0;
        try {
            for (String part : text.split(":")) {
                // Each part multiplies the total so far by 60: "1:02:03" gives (1*60+2)*60+3 =
                // 3723, and "90" gives 90.
                seconds = seconds * 60 + Integer.parseInt(part.trim());
            }
        } catch (NumberFormatException ex) {
            // Any part that is not an integer, an empty text included, makes the whole value 0, as
            // with "12:ab".
            seconds = 0;
        }
        return seconds;
    }
}
