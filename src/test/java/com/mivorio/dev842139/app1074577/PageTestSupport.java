package com.mivorio.dev842139.app1074577;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * What the page tests share: a page started from its launcher intent with AudioService and
 * AudioCacheService bound to it (Robolectric would hand it a null binder), the services it starts
 * run by hand as the system would, and one local HTTP server that is also the HTTP proxy, so the
 * made-up hosts of the playlists (stream status pages, feeds, remote files) are answered by it.
 * AsyncTasks run at once on the calling thread; close() undoes everything that outlives a test.
 */
final class PageTestSupport {
    static final String P = "com.mivorio.dev842139.app1074577.";
    /** The SHOUTcast status line every stream's /7.html gives. */
    static final String STATUS_LINE = "12,1,40,100,9,128,Artist - Song";
    static final byte[] SONG = new byte[30000];

    final Application app = RuntimeEnvironment.getApplication();
    /** Every service intent run so far, in order. */
    final List<Intent> started = new ArrayList<Intent>();
    /** Feed requests so far; the n-th answer lists n episodes. */
    final AtomicInteger feedRequests = new AtomicInteger();
    final AudioService audioService;
    final AudioCacheService cacheService;

    private final HttpServer server;
    private final ServiceController<AudioService> audioController;
    private final ServiceController<AudioCacheService> cacheController;
    private ActivityController<? extends Activity> pageController;

    PageTestSupport() throws IOException {
        resetLocalBroadcasts();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                byte[] body = null;
                if (path.endsWith("/7.html")) {
                    body = ("<html><body>" + STATUS_LINE + "</body></html>").getBytes("UTF-8");
                } else if (path.endsWith(".xml")) {
                    StringBuilder feed = new StringBuilder("<?xml version=\"1.0\"?><rss><channel>");
                    for (int i = feedRequests.incrementAndGet(); i > 0; --i)
                        feed.append("<item><title>Episode ").append(i).append("</title><enclosure url=\"http://media.example.com/ep")
                                .append(i).append(".mp3\" type=\"audio/mpeg\"/></item>");
                    body = feed.append("</channel></rss>").toString().getBytes("UTF-8");
                } else if (path.endsWith(".mp3")) {
                    exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                    body = SONG;
                }
                exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
                if (body != null) {
                    OutputStream out = exchange.getResponseBody();
                    out.write(body);
                    out.close();
                }
                exchange.close();
            }
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        });
        // Every track (stream, asset or cached file) lasts 3:20.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(200000, 0);
            }
        });

        audioController = Robolectric.buildService(AudioService.class).create();
        audioService = audioController.get();
        cacheController = Robolectric.buildService(AudioCacheService.class).create();
        cacheService = cacheController.get();
        bindable(new Intent(P + "audio.action.START", null, app, AudioService.class), audioService.onBind(null));
        bindable(new Intent(P + "AudioCache.action.START", null, app, AudioCacheService.class), cacheService.onBind(null));
    }

    private void bindable(Intent intent, android.os.IBinder binder) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
    }

    /** Starts the page as the launcher does (closing one opened before), then lets it load its playlist. */
    <T extends Activity> T open(Class<T> pageClass) {
        if (pageController != null)
            pageController.pause().stop().destroy();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, pageClass);
        ActivityController<T> controller = Robolectric.buildActivity(pageClass, launcher).setup();
        pageController = controller;
        run();
        return controller.get();
    }

    /**
     * Delivers what is pending on the main thread and runs the services started meanwhile, one
     * intent each: the bound services get it in onStartCommand, IntentServices in onHandleIntent.
     * SetRingtoneService's intents are only recorded.
     */
    void run() {
        ShadowLooper.idleMainLooper();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            started.add(intent);
            String name = intent.getComponent().getClassName();
            try {
                if (name.equals(AudioService.class.getName())) {
                    audioService.onStartCommand(intent, 0, 1);
                } else if (name.equals(AudioCacheService.class.getName())) {
                    cacheService.onStartCommand(intent, 0, 1);
                } else if (!name.equals(SetRingtoneService.class.getName())) {
                    @SuppressWarnings("unchecked")
                    Class<IntentService> type = (Class<IntentService>) Class.forName(name);
                    Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                    handle.setAccessible(true);
                    handle.invoke(Robolectric.buildService(type).create().get(), intent);
                }
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
            ShadowLooper.idleMainLooper();
        }
    }

    /** The started intents whose action ends with suffix. */
    int startedCount(String suffix) {
        int count = 0;
        for (Intent intent : started)
            if ((intent.getAction() != null) && intent.getAction().endsWith(suffix))
                ++count;
        return count;
    }

    /** The options menu, as the page's toolbar holds it. */
    Menu menu() {
        return ((Toolbar) pageController.get().findViewById(R.id.toolbar)).getMenu();
    }

    RecyclerView list() {
        RecyclerView list = (RecyclerView) pageController.get().findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list;
    }

    View row(int position) {
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    /** The item of the row's context menu (as the page fills it) in the given group. */
    MenuItem contextItem(int position, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(pageController.get());
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); ++i)
            if (menu.getItem(i).getGroupId() == group)
                return menu.getItem(i);
        throw new AssertionError("row " + position + " offers no group " + group);
    }

    void close() {
        pageController.pause().stop().destroy();
        audioController.destroy();
        cacheController.destroy();
        server.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        Audio628087_PlaylistManager.setCurrentPlaylist(null);
        Audio628090_PlaylistManager.setCurrentPlaylist(null);
        for (String cache : new String[] {"audio_cache.dat", "Audio628087_cache.dat", "Audio628090_cache.dat"})
            AudioCacheService.registerCache(cache, null);
        resetLocalBroadcasts();
    }

    /** LocalBroadcastManager is a static singleton: a fresh one per test drops old receivers. */
    private static void resetLocalBroadcasts() {
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
