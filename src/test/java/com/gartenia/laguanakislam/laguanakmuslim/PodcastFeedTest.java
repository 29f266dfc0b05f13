/*
 * Expands hand-written RSS through Playlist.PlaylistBuilder by serving it from a throwaway HTTP
 * server on a free local port. expand builds a playlist from one track of type "playlist" that
 * points at the server, and the builder fetches and parses that feed. Each test sets feed before
 * calling expand, and the handler reads it on every request. The tests check which items become
 * episodes, the fields each episode carries, the channel's name and id, and that a malformed feed
 * gives null.
 */
package com.gartenia.laguanakislam.laguanakmuslim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Date;

/**
 * The rules the feed's expansion rests on: which items become episodes and what they carry, the
 * channel's fields, and a feed that can't be read.
 */
@RunWith(RobolectricTestRunner.class)
public class PodcastFeedTest {

    private HttpServer server;
    private String feed;

    @Before
    public void start() throws Exception {
        // Port 0 lets the system pick a free port, so parallel runs never clash here, unlike the
        // support rule's fixed port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // feed is read when the request arrives, so it must be set before expand and not
            // before start.
            byte[] body = feed.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private Playlist expand() {
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/feed";
        return new Playlist.PlaylistBuilder(null, null)
                .addTracks(new String[]{url}, new String[]{"Feed"}, new String[]{""}, new String[]{"playlist"}).build();
    }

    @Test
    public void itemsWithAnEnclosureBecomeEpisodesAndTheChannelNamesThePlaylist() {
        // Three items, but the text-only one has no enclosure, so only two episodes are expected.
        // The leading whitespace before the root element must be tolerated.
        feed = "\n  <rss xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>"
                + "<title>Talks</title><link>http://example.org/</link><image><url>http://example.org/a.png</url><title>Logo</title></image>"
                + "<item><title>One</title><description><![CDATA[<b>First</b>]]></description><pubDate>Tue, 01 Dec 2026 10:00:00 GMT</pubDate>"
                + "<itunes:duration>1:02:03</itunes:duration><enclosure url=\"http://example.org/1.mp3\" type=\"audio/mpeg\"/></item>"
                + "<item><title>Text only</title></item>"
                + "<item><title>Two</title><enclosure url=\"http://example.org/2.mp3\"/><itunes:duration>95</itunes:duration></item>"
                + "</channel></rss>";
        Playlist playlist = expand();
        assertEquals(2, playlist.size());
        assertEquals("Talks", playlist.name);
        // The playlist's id is the feed url it was expanded from.
        assertEquals("http://127.0.0.1:" + server.getAddress().getPort() + "/feed", playlist.id);
        AudioItem one = playlist.getItem(0);
        assertEquals("http://example.org/1.mp3", one.uri);
        // CDATA content is kept as raw text with its markup intact.
        assertEquals("<b>First</b>", one.description);
        // 1:02:03 is 1·3600 + 2·60 + 3 = 3723 seconds; a bare 95 is taken as seconds.
        assertEquals(3723, one.duration);
        // The stored date is a string, so it is parsed back with DateParser and compared to the
        // pubDate as epoch milliseconds.
        assertEquals(new Date(1796119200000L), DateParser.parse(one.date));
        assertEquals(95, playlist.getItem(1).duration);
        assertEquals("Two", playlist.getItem(1).title);
    }

    @Test
    public void aFeedThatIsNotWellFormedExpandsToNothing() {
        feed = "<rss><channel><item><title>Broken</item></channel></rss>";
        // An unclosed title tag makes the whole expansion null, not an empty playlist.
        assertNull(expand());
    }
}
