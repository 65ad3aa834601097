/*
 * Checks under Robolectric that the ringtone service fetches a remote track over HTTP, writes its
 * bytes into a new row of the external audio collection, and flags that row as an alarm but not a
 * ringtone. It also checks that the service makes the row the default alarm sound and reports
 * success by a local broadcast. The test serves the bytes from a loopback HttpServer and listens
 * for both the success and error actions. It captures the inserted row's output stream through the
 * shadow content resolver, runs the intent handler directly, then drains the main looper before
 * checking the broadcasts, the default alarm URI, the copied bytes and the insert values.
 */
package com.mivorio.dev842139.app1074577;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /** A remote track becomes the alarm sound: copied into the audio collection, marked, set. */
    @Test
    public void setsRemoteTrackAsAlarm() throws Exception {
        final byte[] sound = "ID3 sound bytes".getBytes("UTF-8");
        // Port 0 lets the system pick a free port, which is read back through
        // getAddress().getPort() when the track URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/a.mp3", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws java.io.IOException {
                // The declared length equals the body size, so the client gets a complete
                // fixed-length response.
                exchange.sendResponseHeaders(200, sound.length);
                exchange.getResponseBody().write(sound);
                exchange.close();
            }
        });
        server.start();
        try {
            Context context = RuntimeEnvironment.getApplication();
            final List<String> replies = new ArrayList<String>();
            IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
            // Listening for ERROR as well means a failure shows up as a wrong entry in replies
            // rather than as an empty list.
            filter.addAction(SetRingtoneService.ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent intent) {
                    replies.add(intent.getAction());
                }
            }, filter);
            // The assertions expect the service's first insert into the audio collection to yield
            // row 1, so the stream registered for this URI receives whatever the service writes
            // into the new row.
            Uri inserted = Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/1");
            ByteArrayOutputStream copy = new ByteArrayOutputStream();
            shadowOf(context.getContentResolver()).registerOutputStream(inserted, copy);

            Intent intent = new Intent(context, SetRingtoneService.class);
            intent.putExtra(SetRingtoneService.AUDIO_ITEM, new AudioItem("Wake up", "",
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/a.mp3", AudioItem.Kind.REMOTE));
            intent.putExtra(SetRingtoneService.RINGTONE_TYPE, RingtoneManager.TYPE_ALARM);
            // Calling onHandleIntent on the created service runs the work synchronously on the
            // test thread instead of on a worker.
            Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
            // LocalBroadcastManager delivers on the main looper, so it must be idled before
            // replies is checked.
            ShadowLooper.idleMainLooper();

            assertEquals(Arrays.asList(SetRingtoneService.RINGTONE_SET), replies);
            assertEquals(inserted, RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM));
            assertTrue(Arrays.equals(sound, copy.toByteArray()));
            // Only one insert is expected, so the first recorded statement is the track's row.
            ContentValues values = shadowOf(context.getContentResolver()).getInsertStatements().get(0).getContentValues();
            assertEquals(Boolean.TRUE, values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
            assertEquals(Boolean.FALSE, values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }
}
