/*
 * Drives AudioService through its start actions with Robolectric's shadow MediaPlayer. setUp
 * registers three loopback uris as 1000 ms tracks with no preparation delay, records each state,
 * now-playing text or error broadcast as one string in received, and creates the service. send
 * passes an action and an optional track index to onStartCommand and idles the main looper, so
 * callbacks and broadcasts happen before the assertions. Playback time moves only when idleFor
 * advances the main looper, which is how the tests reach a pause position or the end of a track.
 */
package com.mivorio.dev842139.app1074577;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String P = "com.mivorio.dev842139.app1074577.";
    private static final String[] URIS = {"http://127.0.0.1/one.mp3", "http://127.0.0.1/two.mp3", "http://127.0.0.1/three.mp3"};

    private final List<String> received = new ArrayList<String>();
    private AudioService service;

    @Before
    public void setUp() {
        for (String uri : URIS)
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(1000, 0));
        IntentFilter filter = new IntentFilter(P + "broadcast.STATE_CHANGED");
        filter.addAction(P + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addAction(P + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String state = intent.getStringExtra(P + "extra.STATE");
                String error = intent.getStringExtra(P + "extra.ERROR_MESSAGE");
                // A state extra wins; otherwise an error message is recorded as "error:..." and
                // anything else as "text:" plus the now-playing text.
                received.add(state != null ? state : error != null ? "error:" + error
                        : "text:" + intent.getStringExtra(P + "extra.NOW_PLAYING_TEXT"));
            }
        }, filter);
        service = Robolectric.buildService(AudioService.class).create().get();
    }

    private static Playlist playlist(String id) {
        List<AudioItem> items = new ArrayList<AudioItem>();
        for (int i = 0; i < URIS.length; ++i)
            items.add(new AudioItem("Track " + i, "", URIS[i], AudioItem.Kind.REMOTE));
        return new Playlist(id, "Tracks", items);
    }

    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action);
        // A negative index leaves out the TRACK_INDEX extra, as pause and next need no track.
        if (trackIndex >= 0)
            intent.putExtra(P + "extra.TRACK_INDEX", trackIndex);
        service.onStartCommand(intent, 0, 1);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void playsPausesAndResumesWithBroadcasts() {
        Playlist playlist = playlist("p");
        service.setPlaylist(playlist);
        send(service.getPlayAction(), 1);

        assertEquals(Arrays.asList("Preparing", "text:Track 1", "Playing"), received);
        assertTrue(service.isPlaying() && service.isStreaming());
        assertEquals(URIS[1], service.getCurrentItem().uri);
        assertEquals(AudioService.PlaybackState.Playing, playlist.playerState);

        // Advancing 400 ms of looper time moves playback forward, so the paused position is at
        // least 400.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        send(service.getPauseAction(), -1);
        int pausedAt = service.getPosition();
        assertTrue(service.isPaused() && pausedAt >= 400);

        // Play on the paused row resumes it instead of preparing it again.
        received.clear();
        send(service.getPlayAction(), 1);
        assertEquals(Arrays.asList("Playing"), received);
        // Resuming keeps the paused position and sends no Preparing, unlike a fresh play.
        assertEquals(pausedAt, service.getPosition());
    }

    @Test
    public void nextAndCompletionFollowRepeatMode() {
        Playlist playlist = playlist("p");
        service.setPlaylist(playlist);
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 2);
        // With ALL_TRACKS, next from the last index 2 wraps around to index 0.
        send(service.getNextAction(), -1);
        assertEquals(URIS[0], service.getCurrentItem().uri);

        // ONE_TRACK: the finished track plays again.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // 1500 ms crosses the 1000 ms end of track 0 once; ONE_TRACK starts the same uri again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue(service.isPlaying());
        assertEquals(URIS[0], service.getCurrentItem().uri);

        // OFF: the last track finishing stops playback.
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        send(service.getPlayAction(), 2);
        received.clear();
        // Under OFF, the end of index 2 broadcasts only Stopped, and the current index stays at 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(Arrays.asList("Stopped"), received);
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void unplayableTrackStopsThenReportsError() {
        // Setting the data source for URIS[1] now throws this IOException.
        ShadowMediaPlayer.addException(DataSource.toDataSource(URIS[1]), new IOException("gone"));
        service.setPlaylist(playlist("p"));
        send(service.getPlayAction(), 1);
        // Stopped comes first, so the pages' Stopped handling does not blank the message.
        assertEquals(Arrays.asList("Stopped", "error:Unable to play Track 1"), received);
        // After the failure the service no longer holds a track.
        assertFalse(service.hasTrack());
    }

    @Test
    public void playAfterDownloadLoadsMissingPlaylistThenPlays() {
        Context context = RuntimeEnvironment.getApplication();
        Intent loadIntent = Audio628087_PlaylistManager.createLoadIntent(context, "Audio628087_playlist.json");
        Intent intent = new Intent(P + "audio.action.PLAY");
        intent.putExtra(P + "extra.TRACK_INDEX", 0);
        intent.putExtra(P + "extra.PLAYLIST_ID", "saved");
        intent.putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", Audio628087_PlaylistManager.getPreferencesName());
        intent.putExtra(P + "extra.TITLE", "Track 2");
        // The service holds playlist "other", so for "saved" it fires this wrapped load intent
        // instead of playing.
        intent.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1, loadIntent, PendingIntent.FLAG_IMMUTABLE));
        service.setPlaylist(playlist("other"));
        service.onStartCommand(intent, 0, 1);

        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(P + "Audio628087.PlaylistManager.action.LOAD", started.getAction());
        // The service stays stopped until the playlist arrives.
        assertTrue(service.isStopped());

        // The manager's load brings the playlist; the track is found by its title.
        Playlist loaded = playlist("saved");
        AudioService.onPlaylistLoaded(loaded);
        ShadowLooper.idleMainLooper();
        assertTrue(service.isPlaying());
        assertEquals(loaded, service.getPlaylist());
        // The intent asked for index 0, but the title "Track 2" selects index 2 of the loaded
        // playlist.
        assertEquals(2, loaded.getCurrentIndex());
    }
}
