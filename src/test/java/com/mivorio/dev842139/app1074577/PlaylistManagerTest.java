/*
 * Tests the playlist manager services by calling onHandleIntent directly. A local server acts as
 * the HTTP proxy for feed requests, and a LocalBroadcastManager receiver collects what the
 * managers announce. Each test listens on one manager's action prefix and prepares a starting
 * state: a base playlist set as current, a saved file, or an AudioService holding the playlist. It
 * then sends LOAD, EXPAND or CANCEL intents and compares the broadcast sequence, the manager's
 * stored status and the resulting playlist. The two latches of serveFeed let a test hold the feed
 * answer open, so it can cancel an expansion midway.
 */
package com.mivorio.dev842139.app1074577;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String P = "com.mivorio.dev842139.app1074577.";
    /**
     * Prefix of every extra key the managers read, and of the STATUS extra on their broadcasts.
     */
    private static final String X = P + "PlaylistManager.extra.";
    /**
     * Three items, of which the middle one has no enclosure. Expanding therefore adds two entries,
     * Episode 2 then Episode 1, in feed order.
     */
    private static final String FEED = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Podcast</title>"
            + "<item><title>Episode 2</title><description>Second</description>"
            + "<enclosure url=\"http://media.example.com/ep2.mp3\" type=\"audio/mpeg\"/></item>"
            + "<item><title>Notes</title><description>No audio</description></item>"
            + "<item><title>Episode 1</title><description>First</description>"
            + "<enclosure url=\"http://media.example.com/ep1.mp3\" type=\"audio/mpeg\"/></item>"
            + "</channel></rss>";

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver on the main looper and emptied by broadcasts().
     */
    private final List<Intent> received = new ArrayList<Intent>();
    private HttpServer server;

    /**
     * Clears the proxy properties so later connections do not go to the stopped server.
     */
    @After
    public void tearDown() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        if (server != null)
            server.stop(0);
    }

    /** Serves the feed (for any feed url) on 127.0.0.1, which is made the HTTP proxy, so the feed's own url is asked. */
    private void serveFeed(final CountDownLatch requested, final CountDownLatch release) throws IOException {
        // Port 0 lets the system pick a free port, which is then read back for the proxy setting.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // Counted before waiting, so a test can tell the manager has reached the feed
                // request. A release latch of count 0 answers at once; otherwise the answer is
                // held until release, for at most 5 seconds.
                requested.countDown();
                try {
                    release.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                byte[] body = FEED.getBytes("UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    /**
     * Registers for the five broadcast names under the given manager's prefix.
     */
    private void listen(String prefix) {
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
            filter.addAction(prefix + "broadcast." + name);
        // An intent matches a filter only if each of its categories is in the filter, so
        // broadcasts that carry the default category need it here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    /** The broadcasts so far, as "NAME" or "NAME:STATUS", then forgotten. */
    private List<String> broadcasts() {
        // Local broadcasts are delivered through the main looper, so idling it first makes every
        // pending one reach the receiver.
        ShadowLooper.idleMainLooper();
        List<String> names = new ArrayList<String>();
        for (Intent intent : received) {
            // "broadcast." is 10 characters long, so the name is what follows it. For example,
            // PLAYLIST_NOT_LOADED with STATUS STALE becomes "PLAYLIST_NOT_LOADED:STALE".
            String name = intent.getAction().substring(intent.getAction().indexOf("broadcast.") + 10);
            String status = intent.getStringExtra(X + "STATUS");
            names.add(status == null ? name : name + ":" + status);
        }
        received.clear();
        return names;
    }

    /**
     * maxAge is how old, in milliseconds, a saved file may be and still load; the tests use 0 to
     * take it at any age.
     */
    private static Intent load(String prefix, String fileName, long maxAge) {
        Intent intent = new Intent(prefix + "action.LOAD");
        intent.putExtra(X + "FILENAME", fileName);
        intent.putExtra(X + "MAX_AGE_MILLISECS", maxAge);
        return intent;
    }

    /**
     * A page of "087" selects the 087 arrays and any other value the 090 arrays.
     * SAVE_AFTER_EXPANDING makes a successful expansion write fileName and announce
     * PLAYLIST_SAVED.
     */
    private static Intent expand(String prefix, String page, String fileName) {
        Intent intent = new Intent(prefix + "action.EXPAND");
        intent.putExtra(X + "FILES_RES_ID", page.equals("087") ? R.array.Audio628087_track_files : R.array.Audio628090_track_files);
        intent.putExtra(X + "TITLES_RES_ID", page.equals("087") ? R.array.Audio628087_track_titles : R.array.Audio628090_track_titles);
        intent.putExtra(X + "DESCRIPTIONS_RES_ID", page.equals("087") ? R.array.Audio628087_track_descriptions : R.array.Audio628090_track_descriptions);
        intent.putExtra(X + "TRACK_TYPES_RES_ID", page.equals("087") ? R.array.Audio628087_track_types : R.array.Audio628090_track_types);
        intent.putExtra(X + "FILENAME", fileName);
        intent.putExtra(X + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    /** The playlist a page hands the manager before EXPAND: an id and no tracks. */
    private Playlist basePlaylist(String id) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.playlistId = id;
        return expander.build();
    }

    /** An AudioService that holds the playlist, as a page hands it over before a refresh. */
    private AudioService playing(Playlist playlist) {
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        service.setPlaylist(playlist);
        return service;
    }

    private void writeFile(String fileName, String text) throws IOException {
        // Written to the app's private files directory, where getFileStreamPath and the managers
        // look for it.
        FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
        out.write(text.getBytes("UTF-8"));
        out.close();
    }

    /** The 090 arrays, with their feed expanded, saved as fileName. */
    private Playlist savedPlaylist(String fileName) throws IOException {
        // The feed must be answered while the playlist is built. A release latch of count 0 makes
        // the server reply at once, and the server keeps running for the rest of the test.
        serveFeed(new CountDownLatch(1), new CountDownLatch(0));
        Playlist playlist = new Playlist.PlaylistExpander(context).withTracks(context, R.array.Audio628090_track_files,
                R.array.Audio628090_track_titles, R.array.Audio628090_track_descriptions, R.array.Audio628090_track_types).build();
        // A distinct id, so a later load can be told apart from a base playlist.
        playlist.id = "saved";
        new Playlist.PlaylistLoader(playlist).save(context, fileName);
        return playlist;
    }

    @Test
    public void expandFetchesTheFeedThenSaves() throws Exception {
        CountDownLatch open = new CountDownLatch(0);
        serveFeed(new CountDownLatch(1), open);
        String prefix = P + "Audio628087.PlaylistManager.";
        listen(prefix);
        Playlist base = basePlaylist("Audio628087/playlist_0");
        AudioService service = playing(base);
        // EXPAND works on the manager's current playlist, so it must be set first.
        Audio628087_PlaylistManager.setCurrentPlaylist(base);
        // Runs on the test thread, so both broadcasts are queued by the time the assertions run.
        Robolectric.buildService(Audio628087_PlaylistManager.class).create().get().onHandleIntent(expand(prefix, "087", "p087.json"));

        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", broadcasts().toString());
        assertEquals(PlaylistStatus.SAVED, Audio628087_PlaylistManager.loadStatus(context));
        Playlist playlist = Audio628087_PlaylistManager.getCurrentPlaylist();
        // The expansion keeps the id of the playlist it started from.
        assertEquals("Audio628087/playlist_0", playlist.id);
        // live, remote, asset, then the feed's two entries with audio
        assertEquals(5, playlist.size());
        assertTrue(playlist.getItem(0).kind.isLive());
        assertTrue(playlist.getItem(2).isAsset());
        assertEquals("Episode 2", playlist.getItem(3).title);
        assertEquals("http://media.example.com/ep1.mp3", playlist.getUri(4));
        assertTrue(context.getFileStreamPath("p087.json").exists());
        // The service plays on from the expanded playlist.
        assertSame(playlist, service.getPlaylist());
    }

    @Test
    public void loadIsFreshStaleOrNotFound() throws Exception {
        String prefix = P + "Audio628087.PlaylistManager.";
        listen(prefix);
        savedPlaylist("p087.json");
        Audio628087_PlaylistManager manager = Robolectric.buildService(Audio628087_PlaylistManager.class).create().get();

        // 86400000 ms is 24 hours; a file that was just saved is within it.
        manager.onHandleIntent(load(prefix, "p087.json", 86400000L));
        assertEquals("[PLAYLIST_LOADED]", broadcasts().toString());
        assertEquals(5, Audio628087_PlaylistManager.getCurrentPlaylist().size());
        assertEquals(PlaylistStatus.FRESH, Audio628087_PlaylistManager.loadStatus(manager));

        // Written 25 hours ago: older than a day.
        JSONObject json = new JSONObject(new Scanner(new FileInputStream(context.getFileStreamPath("p087.json")), "UTF-8").useDelimiter("\\A").next());
        // 90000000 ms is 25 hours, past the 24-hour limit, so the next load reports STALE.
        json.put("timestamp", System.currentTimeMillis() - 90000000L);
        writeFile("p087.json", json.toString());
        manager.onHandleIntent(load(prefix, "p087.json", 86400000L));
        // A max age of 0 takes it however old.
        manager.onHandleIntent(load(prefix, "p087.json", 0L));
        // A file that does not exist is reported as NOT_FOUND rather than as an error.
        manager.onHandleIntent(load(prefix, "missing.json", 86400000L));
        assertEquals("[PLAYLIST_NOT_LOADED:STALE, PLAYLIST_LOADED, PLAYLIST_NOT_LOADED:NOT_FOUND]", broadcasts().toString());
        assertEquals(PlaylistStatus.NOT_FOUND, Audio628087_PlaylistManager.loadStatus(manager));
        // A file that holds no playlist is an error, not a load still running.
        writeFile("broken.json", "not a playlist");
        manager.onHandleIntent(load(prefix, "broken.json", 0L));
        assertEquals("[PLAYLIST_NOT_LOADED:ERROR_LOADING]", broadcasts().toString());
        assertEquals(PlaylistStatus.ERROR_LOADING, Audio628087_PlaylistManager.loadStatus(manager));
    }

    @Test
    public void cancelDuringExpansionReportsCancelled() throws Exception {
        final CountDownLatch requested = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        serveFeed(requested, release);
        final String prefix = P + "Audio628087.PlaylistManager.";
        listen(prefix);
        Audio628087_PlaylistManager.setCurrentPlaylist(basePlaylist("Audio628087/playlist_0"));
        ServiceController<Audio628087_PlaylistManager> controller = Robolectric.buildService(Audio628087_PlaylistManager.class).create();
        final Audio628087_PlaylistManager manager = controller.get();
        // The worker blocks inside the feed request until release is counted down, which leaves
        // the expansion midway.
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                manager.onHandleIntent(expand(prefix, "087", "p087.json"));
            }
        });
        worker.start();
        // Waits until the server has the request, so the cancel is sure to arrive during the
        // expansion.
        assertTrue(requested.await(5, TimeUnit.SECONDS));
        // Sent through onStartCommand, not onHandleIntent, so it reaches the manager while the
        // worker still holds the EXPAND.
        manager.onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 1);
        release.countDown();
        // Bounded, so a manager that never returns fails the assertions instead of hanging the
        // test.
        worker.join(5000);

        assertEquals("[ERROR:CANCELLED_EXPANDING]", broadcasts().toString());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio628087_PlaylistManager.loadStatus(manager));
        // A cancelled expansion saves nothing.
        assertFalse(context.getFileStreamPath("p087.json").exists());
        controller.destroy();
    }

    @Test
    public void manager090ExpandsItsPageArrays() throws Exception {
        serveFeed(new CountDownLatch(1), new CountDownLatch(0));
        String prefix = P + "Audio628090.PlaylistManager.";
        listen(prefix);
        Playlist base = basePlaylist("Audio628090/playlist_1");
        AudioService service = playing(base);
        Audio628090_PlaylistManager.setCurrentPlaylist(base);
        Audio628090_PlaylistManager manager = Robolectric.buildService(Audio628090_PlaylistManager.class).create().get();
        manager.onHandleIntent(expand(prefix, "090", "p090.json"));

        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", broadcasts().toString());
        assertEquals(5, Audio628090_PlaylistManager.getCurrentPlaylist().size());
        assertSame(Audio628090_PlaylistManager.getCurrentPlaylist(), service.getPlaylist());
        assertEquals(PlaylistStatus.SAVED, Audio628090_PlaylistManager.readStatus(manager));
    }

    @Test
    public void manager092LoadsASavedPlaylistAndACancelStopsTheQueuedExpand() throws Exception {
        String prefix = P + "Audio628092.PlaylistManager.";
        listen(prefix);
        // The 092 manager loads a playlist built from the 090 arrays; its item 1 title is what the
        // assertion below expects.
        savedPlaylist("p092.json");
        Audio628092_PlaylistManager manager = Robolectric.buildService(Audio628092_PlaylistManager.class).create().get();
        manager.onHandleIntent(Audio628092_PlaylistManager.createLoadIntent(context, "p092.json"));

        assertEquals("[PLAYLIST_LOADED]", broadcasts().toString());
        assertEquals("Evening Rain", Audio628092_PlaylistManager.getCurrentPlaylist().getItem(1).title);
        assertEquals(PlaylistStatus.FRESH, Audio628092_PlaylistManager.getStatus(manager));

        // The cancel is given before the EXPAND is handled, so that EXPAND is stopped without a
        // feed request.
        manager.onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 1);
        manager.onHandleIntent(expand(prefix, "090", "p092.json"));
        assertEquals("[ERROR:CANCELLED_EXPANDING]", broadcasts().toString());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio628092_PlaylistManager.getStatus(manager));
    }

    @Test
    public void manager093ExpandsItsLoadedPlaylist() throws Exception {
        serveFeed(new CountDownLatch(1), new CountDownLatch(0));
        String prefix = P + "Audio628093.PlaylistManager.";
        listen(prefix);
        Playlist base = basePlaylist("Audio628093/playlist");
        AudioService service = playing(base);
        Audio628093_PlaylistManager.setLoadedPlaylist(base);
        Audio628093_PlaylistManager manager = Robolectric.buildService(Audio628093_PlaylistManager.class).create().get();
        manager.onHandleIntent(expand(prefix, "090", "p093.json"));

        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", broadcasts().toString());
        assertEquals("Audio628093/playlist", Audio628093_PlaylistManager.getLoadedPlaylist().id);
        assertSame(Audio628093_PlaylistManager.getLoadedPlaylist(), service.getPlaylist());
        assertEquals(PlaylistStatus.SAVED, Audio628093_PlaylistManager.readStatus(manager));
    }

    @Test
    public void manager094LoadsASavedPlaylistThenExpandsIt() throws Exception {
        String prefix = P + "Audio628094.PlaylistManager.";
        listen(prefix);
        savedPlaylist("p094.json");
        writeFile("broken.json", "not a playlist");
        Audio628094_PlaylistManager manager = Robolectric.buildService(Audio628094_PlaylistManager.class).create().get();
        // After the NOT_FOUND load, the current playlist is still the one loaded from p094.json,
        // as the id check below shows.
        manager.onHandleIntent(Audio628094_PlaylistManager.createLoadIntent(context, "p094.json"));
        manager.onHandleIntent(load(prefix, "missing.json", 0L));
        Playlist loaded = Audio628094_PlaylistManager.getCurrentPlaylist();
        manager.onHandleIntent(load(prefix, "broken.json", 0L));

        assertEquals("[PLAYLIST_LOADED, PLAYLIST_NOT_LOADED:NOT_FOUND, PLAYLIST_NOT_LOADED:ERROR_LOADING]", broadcasts().toString());
        assertEquals("saved", loaded.id);
        // A failed load leaves the manager neither loading nor expanding, so the EXPAND below is
        // handled.
        assertFalse(Audio628094_PlaylistManager.isLoadingOrExpanding(manager));

        AudioService service = playing(loaded);
        // The feed is answered by the server that savedPlaylist started, which is still running.
        manager.onHandleIntent(expand(prefix, "090", "p094.json"));
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", broadcasts().toString());
        assertSame(Audio628094_PlaylistManager.getCurrentPlaylist(), service.getPlaylist());
    }
}
