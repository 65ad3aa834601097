/*
 * Tests two background tasks. StreamInfoTask is given a stream URL, reads a status page from the
 * same host and port, and parses its comma-separated fields into a LoadResult. It returns the
 * shared empty result when the line is too short, not numeric, or the server cannot be reached.
 * HtmlFetchTask reads a remote file's tags through MediaMetadataRetriever, which is shadowed with
 * metadata keyed by URI, and hands them to a listener. Each test blocks on get() for the
 * background part, then idles the main looper so callbacks posted there run.
 */
package com.mivorio.dev842139.app1074577;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.media.MediaMetadataRetriever;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
    /**
     * This string only has to match the DataSource key given to the shadow retriever, since the
     * shadow answers by that key.
     */
    private static final String URI = "http://127.0.0.1:1/a.mp3";

    private final List<String> tags = new ArrayList<>();
    private final TrackInfoTask.Listener tagListener = new TrackInfoTask.Listener() {
        @Override
        public void onTrackInfo(String title, String album, String artist, String year) {
            // Joining the four fields with | lets one string comparison check both their values
            // and their order, e.g. "Song|Album|Artist|1999".
            tags.add(title + "|" + album + "|" + artist + "|" + year);
        }
    };

    /** Serves body as /7.html on 127.0.0.1 and returns what the task delivers for that stream. */
    private static LoadResult served(final String body) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws java.io.IOException {
                byte[] bytes = body.getBytes("UTF-8");
                exchange.sendResponseHeaders(200, bytes.length);
                OutputStream out = exchange.getResponseBody();
                out.write(bytes);
                out.close();
            }
        });
        server.start();
        try {
            // The task gets "/;stream.mp3" while the server answers only "/7.html", so a
            // successful parse shows the task builds the status page path from the stream's host
            // and port.
            return streamInfo("http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3");
        } finally {
            server.stop(0);
        }
    }

    private static LoadResult streamInfo(String streamUri) throws Exception {
        // A one-element array lets the anonymous listener store its result; it stays null if the
        // listener is never called.
        final LoadResult[] delivered = new LoadResult[1];
        StreamInfoTask task = new StreamInfoTask(new LoadStreamInfoListener() {
            @Override
            public void onStreamInfoLoaded(String url, LoadResult result) {
                delivered[0] = result;
            }
        });
        // get() waits only for the background part; the listener is called from the main looper,
        // which is why it is idled next.
        task.execute(streamUri).get();
        ShadowLooper.idleMainLooper();
        return delivered[0];
    }

    @Test
    public void readsShoutcastStatusLine() throws Exception {
        LoadResult result = served(
                "<html><body>12,1,40,100,9,128,Artist - Song, live</body></html>");

        // Fields are read in order: current listeners 12, status 1, peak 40, max 100, unique 9,
        // bitrate 128, then the song title.
        assertEquals(12, result.currentListeners);
        assertEquals(1, result.status);
        assertEquals(40, result.peakListeners);
        assertEquals(100, result.maxListeners);
        assertEquals(9, result.uniqueListeners);
        assertEquals(128, result.bitrate);
        // The title keeps its own comma, so everything after the sixth comma is taken whole rather
        // than split again.
        assertEquals("Artist - Song, live", result.getSongTitle());
    }

    @Test
    public void unusableStatusGivesEmptyResult() throws Exception {
        // assertSame requires the one shared empty instance, not a new empty result. The first
        // body has only three fields; the second has enough fields but they are not numbers.
        assertSame(LoadResult.empty(), served("<html><body>12,1,40</body></html>"));
        assertSame(LoadResult.empty(), served("<html><body>Not,a,status,line,at,all,x</body></html>"));

        // Binding to port 0 and then closing the socket yields a port with no listener, so the
        // connection is refused and the failure path runs.
        ServerSocket socket = new ServerSocket(0);
        int closedPort = socket.getLocalPort();
        socket.close();
        assertSame(LoadResult.empty(), streamInfo("http://127.0.0.1:" + closedPort + "/"));
    }

    @Test
    public void remoteFileTagsReachListener() throws Exception {
        DataSource source = DataSource.toDataSource(URI);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

        new HtmlFetchTask(tagListener).execute(URI).get();
        assertTrue(tags.isEmpty()); // delivered on the main thread, not the worker
        ShadowLooper.idleMainLooper();

        assertEquals("[Song|Album|Artist|1999]", tags.toString());
    }

    @Test
    public void cancelledTaskCallsNothing() throws Exception {
        final List<Runnable> queued = new ArrayList<>();
        // Queued runnables are held rather than run, so cancel(true) lands before any background
        // work starts. Running them afterwards shows a cancelled task still reports nothing.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                queued.add(command);
            }
        });
        HtmlFetchTask task = new HtmlFetchTask(tagListener);
        task.execute(URI);
        task.cancel(true);
        for (Runnable runnable : queued) {
            runnable.run();
        }
        ShadowLooper.idleMainLooper();

        assertTrue(tags.isEmpty());
    }
}
