/*
 * Runs AudioCacheService end to end against a local HttpServer on a free loopback port, with
 * Robolectric in place of the system. Services that the cache service starts only queue up;
 * runStartedServices takes each queued intent and hands it to a freshly created FileDownloader,
 * AudioCacheSaver, AudioCacheLoader or AudioCacheUpdater, then drains the main looper. AsyncTask
 * work runs inline through an executor override. The receiver records every cache broadcast by its
 * action suffix, so the tests compare exact sequences. Each test removes the receiver, stops the
 * server and destroys every service built through startCacheService.
 */
package com.mivorio.dev842139.app1074577;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String P = "com.mivorio.dev842139.app1074577.";
    /**
     * 40000 zero bytes; the tests check only the length of the stored file, never its content.
     */
    private static final byte[] SONG = new byte[40000];

    private HttpServer server;
    private String base;
    private Application app;
    private AudioCacheService service;
    private final List<String> broadcasts = new ArrayList<String>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Strips the shared prefix, so the action ending in "AudioCache.broadcast.DOWNLOADED"
            // is recorded as "DOWNLOADED".
            broadcasts.add(intent.getAction().substring((P + "AudioCache.broadcast.").length()));
        }
    };
    private final List<ServiceController<AudioCacheService>> controllers = new ArrayList<ServiceController<AudioCacheService>>();

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                // Any path ending in song.mp3, such as other-song.mp3, gets the bytes as
                // audio/mpeg; /page.mp3 sends the same bytes labelled text/html. Every other path
                // gets 404 with no body.
                if (path.endsWith("song.mp3") || path.equals("/page.mp3")) {
                    exchange.getResponseHeaders().set("Content-Type", path.equals("/page.mp3") ? "text/html; charset=utf-8" : "audio/mpeg");
                    exchange.sendResponseHeaders(200, SONG.length);
                    OutputStream out = exchange.getResponseBody();
                    out.write(SONG);
                    out.close();
                } else {
                    exchange.sendResponseHeaders(404, -1);
                }
                exchange.close();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Background work runs on the calling thread inside execute; results posted to the main
        // looper still need idleMainLooper to arrive.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        });
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        // Only these six actions are recorded; any other broadcast from the cache never reaches
        // broadcasts.
        for (String action : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "LOADED", "SAVED"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        // An intent matches only if each of its categories is in the filter, so broadcasts that
        // carry DEFAULT need it here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        service = startCacheService();
    }

    /** LocalBroadcastManager outlives a test, so receivers and services are taken off it after. */
    @After
    public void tearDown() {
        server.stop(0);
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        for (ServiceController<AudioCacheService> controller : controllers) {
            controller.destroy();
        }
    }

    private AudioCacheService startCacheService() {
        // The service is created but never sent a start command; its controller is kept so
        // tearDown can destroy it.
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        controllers.add(controller);
        return controller.get();
    }

    /** Runs the IntentServices started so far, as the system would, one intent each. */
    private void runStartedServices() {
        Intent intent;
        // getNextStartedService removes the intent it returns, and services started while one is
        // handled join the queue, so the loop also runs chained starts until nothing is left.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (name.equals(FileDownloader.class.getName())) {
                // onHandleIntent is called directly on the test thread instead of a worker thread;
                // intents for any other component are dropped.
                Robolectric.buildService(FileDownloader.class).create().get().onHandleIntent(intent);
            } else if (name.equals(AudioCacheSaver.class.getName())) {
                Robolectric.buildService(AudioCacheSaver.class).create().get().onHandleIntent(intent);
            } else if (name.equals(AudioCacheLoader.class.getName())) {
                Robolectric.buildService(AudioCacheLoader.class).create().get().onHandleIntent(intent);
            } else if (name.equals(AudioCacheUpdater.class.getName())) {
                Robolectric.buildService(AudioCacheUpdater.class).create().get().onHandleIntent(intent);
            }
            // Idling after each intent lets its main-thread results and broadcasts land before the
            // next intent runs.
            ShadowLooper.idleMainLooper();
        }
    }

    private String download(String name) {
        String url = base + name;
        assertTrue(service.requestDownload(url));
        runStartedServices();
        return url;
    }

    @Test
    public void downloadsThenAnswersAlreadyInCache() throws IOException {
        service.switchCache("cache.dat");
        runStartedServices();
        broadcasts.clear(); // the new cache file is not found yet
        String url = download("song.mp3");

        File file = new File(service.getFilePath(url));
        assertEquals(SONG.length, file.length());
        assertEquals(CacheItem.State.DOWNLOADED, service.getItem(url).state);
        assertTrue(service.getItem(url).pinned);

        // Download and play on the cached file plays it at once; no download, no foreground.
        Intent play = new Intent(P + "audio.action.PLAY", null, app, AudioService.class);
        assertTrue(service.enqueueDownload(url, false, true, PendingIntent.getService(app, 0, play, 0)));
        ShadowLooper.idleMainLooper();
        assertEquals(CacheItem.State.READY, service.getItem(url).state);
        // DOWNLOADED and SAVED come from the first download into cache.dat, and ALREADY_IN_CACHE
        // from the play request.
        assertEquals("[DOWNLOADED, SAVED, ALREADY_IN_CACHE]", broadcasts.toString());
        // Only the play intent from the PendingIntent is queued and nothing follows it, which
        // shows that no downloader was started.
        assertEquals(play.getAction(), shadowOf(app).getNextStartedService().getAction());
        assertEquals(null, shadowOf(app).getNextStartedService());
        assertEquals(null, shadowOf(service).getLastForegroundNotification());

        // A later download is still saved.
        String other = download("other-song.mp3");
        // A separate map reads cache.dat back from disk, so this checks what was written, not what
        // the service holds in memory.
        AudioCacheMap saved = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        saved.load(app.getFileStreamPath("cache.dat"));
        assertEquals(CacheItem.State.DOWNLOADED, saved.getState(other));
    }

    @Test
    public void htmlResponseAndMissingFileEndInError() {
        // page.mp3 returns audio bytes labelled text/html and missing.mp3 gets a 404; each ends in
        // ERROR with neither the final nor the temp file left, and one ERROR broadcast each.
        String html = download("page.mp3");
        String missing = download("missing.mp3");

        assertEquals(CacheItem.State.ERROR, service.getItem(html).state);
        assertEquals(CacheItem.State.ERROR, service.getItem(missing).state);
        assertFalse(new File(service.getFilePath(html)).exists());
        assertFalse(new File(service.getTempFilePath(html)).exists());
        assertEquals("[ERROR, ERROR]", broadcasts.toString());
    }

    @Test
    public void cancelEndsCancelled() {
        String url = base + "song.mp3";
        service.requestDownload(url);
        service.cancelDownload(url);
        Intent request = shadowOf(app).getNextStartedService();
        Intent cancel = shadowOf(app).getNextStartedService();

        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        // The cancel intent is delivered through onStartCommand before the queued request is
        // handled, as when a cancel arrives while the request still waits in the queue.
        downloader.onStartCommand(cancel, 0, 1);
        downloader.onHandleIntent(request);
        ShadowLooper.idleMainLooper();

        assertEquals(CacheItem.State.CANCELLED, service.getItem(url).state);
        assertFalse(new File(service.getFilePath(url)).exists());
    }

    @Test
    public void deleteRemovesFile() {
        String url = download("song.mp3");

        assertTrue(service.deleteCache(url));
        // Idling delivers the DELETED broadcast that the assertion below expects.
        ShadowLooper.idleMainLooper();

        assertFalse(new File(service.getFilePath(url)).exists());
        assertFalse(service.getItem(url).pinned);
        assertEquals("[DOWNLOADED, DELETED]", broadcasts.toString());
    }

    @Test
    public void saveThenLoadRestoresItems() {
        String url = download("song.mp3");
        // A progress of 42 is set so the reload below can show that progress survives a save and
        // load.
        service.setProgress(url, 42);
        // SAVE_CACHE with a file name extra goes straight to onStartCommand; the work it queues
        // runs in runStartedServices.
        service.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(P + "extra.FILENAME", "saved.dat"), 0, 1);
        runStartedServices();
        AudioCacheService.registerCache("saved.dat", null);

        // A second service instance reads the saved file; the receiver listens across the whole
        // app, so its LOADED joins the same list.
        AudioCacheService other = startCacheService();
        other.switchCache("saved.dat");
        runStartedServices();

        CacheItem item = other.getItem(url);
        assertEquals(CacheItem.State.DOWNLOADED, item.state);
        assertTrue(item.pinned);
        assertEquals(42, item.progress);
        // The restored item points at the same file path as in the first service.
        assertEquals(service.getFilePath(url), other.getFilePath(url));
        assertEquals("[DOWNLOADED, SAVED, LOADED]", broadcasts.toString());
    }

    @Test
    public void mergeAndDeleteFoldsSecondCacheIn() throws IOException {
        // The legacy cache is written with its own map and holds a STOPPED entry, while the
        // running service holds a QUEUED entry. The merge must keep both, delete legacy.dat and
        // broadcast only LOADED.
        File legacyFile = app.getFileStreamPath("legacy.dat");
        AudioCacheMap legacy = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        legacy.setState(base + "old.mp3", CacheItem.State.STOPPED);
        legacy.save(legacyFile);
        service.setState(base + "new.mp3", CacheItem.State.QUEUED);

        service.mergeCache("legacy.dat");
        runStartedServices();

        assertEquals(CacheItem.State.STOPPED, service.getItem(base + "old.mp3").state);
        assertEquals(CacheItem.State.QUEUED, service.getItem(base + "new.mp3").state);
        assertFalse(legacyFile.exists());
        assertEquals("[LOADED]", broadcasts.toString());
    }

    @Test
    public void downloadForCacheSwitchedAwayIsWrittenIntoItsFile() throws IOException {
        service.switchCache("first.dat");
        runStartedServices();
        String url = base + "song.mp3";
        // The download is only queued here and runs after the switch to second.dat, yet its result
        // is expected in first.dat, pinned, and absent from the now active cache.
        service.requestDownload(url);
        service.switchCache("second.dat");
        runStartedServices();

        AudioCacheMap first = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        first.load(app.getFileStreamPath("first.dat"));
        assertEquals(CacheItem.State.DOWNLOADED, first.getState(url));
        assertTrue(first.getItem(url).pinned);
        assertFalse(service.hasItem(url));
        assertTrue(broadcasts.contains("DOWNLOADED"));
    }
}
