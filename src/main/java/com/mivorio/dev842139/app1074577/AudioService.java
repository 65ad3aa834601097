package com.mivorio.dev842139.app1074577;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer: assets from the playlist's folder, a track
 * the audio cache holds from its file, any other track streamed from its uri. The pages bind to it
 * (action START) to read its state and send it the play, pause, stop, next and previous actions
 * with startService. Every change is reported by local broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnSeekCompleteListener {
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION_PLAY = "com.mivorio.dev842139.app1074577.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.mivorio.dev842139.app1074577.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.mivorio.dev842139.app1074577.audio.action.STOP";
    private static final String ACTION_NEXT = "com.mivorio.dev842139.app1074577.audio.action.NEXT";
    private static final String ACTION_PREVIOUS = "com.mivorio.dev842139.app1074577.audio.action.PREVIOUS";

    private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev842139.app1074577.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev842139.app1074577.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.mivorio.dev842139.app1074577.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE = "com.mivorio.dev842139.app1074577.extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.mivorio.dev842139.app1074577.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = "com.mivorio.dev842139.app1074577.extra.STATE";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.mivorio.dev842139.app1074577.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_SEEK_POSITION = "com.mivorio.dev842139.app1074577.extra.SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev842139.app1074577.extra.ERROR_MESSAGE";

    private static final String BROADCAST_STATE_CHANGED = "com.mivorio.dev842139.app1074577.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev842139.app1074577.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.mivorio.dev842139.app1074577.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.mivorio.dev842139.app1074577.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev842139.app1074577.broadcast.ERROR";

    /**
     * The cache both pages switch AudioCacheService to; a downloaded track is played from its file
     * there.
     */
    private static final String CACHE_NAME = "audio_cache.dat";

    /**
     * The running service, for the managers' static calls; set in onCreate, cleared in onDestroy.
     */
    private static AudioService instance;

    /**
     * Where the next prepared track starts, in milliseconds; used once, then back to 0.
     */
    public int startPosition = 0;

    private LocalBroadcastManager broadcastManager;
    private Playlist playlist;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private PlaybackState state = PlaybackState.Stopped;
    private MediaPlayer player;
    private boolean prepared;
    private boolean streaming;
    private AudioItem currentItem;

    /**
     * A play-after-download whose playlist this service did not hold: it plays when a manager
     * loads that playlist, unless autoPlay has been turned off meanwhile.
     */
    private boolean autoPlay;
    private String pendingPlaylistId;
    private int pendingTrackIndex = -1;
    private String pendingTitle;
    private BroadcastReceiver managerReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = (intent != null) ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            handlePlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stopPlayback();
            stopSelf();
        } else if (ACTION_NEXT.equals(action)) {
            if ((playlist != null) && playlist.advance(Playlist.AdvanceReason.MANUAL))
                startTrack(playlist.getCurrentIndex());
        } else if (ACTION_PREVIOUS.equals(action)) {
            if ((playlist != null) && playlist.playPrevious())
                startTrack(playlist.getCurrentIndex());
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        clearPendingPlay();
        if (instance == this)
            instance = null;
        super.onDestroy();
    }

    // Called by the playlist managers on their worker thread; the work is done on the main thread.

    static void onPlaylistLoaded(final Playlist playlist) {
        if (playlist == null)
            return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null)
                    service.playlistLoaded(playlist);
            }
        });
    }

    static void onPlaylistExpanded(final Playlist playlist) {
        if (playlist == null)
            return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null)
                    service.followPlaylist(playlist);
            }
        });
    }

    private void playlistLoaded(Playlist loaded) {
        if ((pendingPlaylistId != null) && pendingPlaylistId.equals(loaded.id)) {
            int index = findTrack(loaded, pendingTrackIndex, pendingTitle);
            boolean play = autoPlay;
            clearPendingPlay();
            if (play) {
                setPlaylist(loaded);
                startTrack(index);
            }
            return;
        }
        followPlaylist(loaded);
    }

    /**
     * A manager's copy of the playlist played here replaces it, so the service and the pages share
     * one instance: it takes the modes, the state and the current track of the one it replaces.
     */
    private void followPlaylist(Playlist produced) {
        if ((playlist == null) || (produced == playlist) || !playlist.isSameAs(produced))
            return;
        produced.repeatMode = playlist.repeatMode;
        if (produced.shuffleMode != playlist.shuffleMode) {
            produced.shuffleMode = playlist.shuffleMode;
            if (produced.shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                produced.shuffle();
        }
        int index = (currentItem != null) ? produced.indexOf(currentItem) : -1;
        if (index != -1)
            produced.setCurrentIndex(index);
        produced.playerState = state;
        playlist = produced;
    }

    // Actions

    /**
     * TRACK_INDEX plays that row; none (-1) resumes a paused track or plays the selected row. A
     * play-after-download names its playlist: when this service holds another one, the manager's
     * LOAD is sent and the track plays once onPlaylistLoaded brings the playlist.
     */
    private void handlePlay(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        String title = intent.getStringExtra(EXTRA_TITLE);
        if (playlistId != null) {
            if ((playlist == null) || !playlistId.equals(playlist.id)) {
                clearPendingPlay();
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                if (loadIntent == null)
                    return;
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                pendingTitle = title;
                autoPlay = true;
                listenToManager(intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX));
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    clearPendingPlay();
                    broadcastError(getString(R.string.audio_service_error_loading_playlist, (title != null) ? title : ""));
                }
                return;
            }
            index = findTrack(playlist, index, title);
        }
        play(index);
    }

    private void play(int index) {
        if (playlist == null)
            return;
        boolean isCurrent = (index == -1) || (playlist.isCurrentIndex(index)
                && AudioItem.areSame(playlist.getItem(index), currentItem));
        if (isCurrent && (state == PlaybackState.Paused)) {
            resume();
        } else if (isCurrent && ((state == PlaybackState.Playing) || (state == PlaybackState.Preparing))) {
            // Already playing that track.
        } else {
            if (index == -1)
                index = Math.max(playlist.getCurrentIndex(), 0);
            startTrack(index);
        }
    }

    private void resume() {
        if (prepared) {
            player.start();
            setState(PlaybackState.Playing);
        } else {
            // Paused while preparing: onPrepared starts it.
            setState(PlaybackState.Preparing);
        }
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        } else if (state == PlaybackState.Preparing) {
            setState(PlaybackState.Paused);
        }
    }

    private void stopPlayback() {
        releasePlayer();
        if (state != PlaybackState.Stopped)
            setState(PlaybackState.Stopped);
    }

    /**
     * Selects the row and prepares its track; onPrepared starts it.
     */
    private void startTrack(int index) {
        AudioItem item = (playlist != null) ? playlist.getItem(index) : null;
        if ((item == null) || TextUtils.isEmpty(item.uri))
            return;
        playlist.setCurrentIndex(index);
        releasePlayer();
        currentItem = item;
        streaming = false;

        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        try {
            if (item.isAsset()) {
                String fileName = item.uri;
                if (!TextUtils.isEmpty(playlist.folder))
                    fileName = playlist.folder + "/" + fileName;
                AssetFileDescriptor afd = getAssets().openFd(fileName);
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    afd.close();
                }
            } else {
                String cachedFile = getCachedFile(item.uri);
                if (cachedFile != null) {
                    player.setDataSource(cachedFile);
                } else {
                    player.setDataSource(item.uri);
                    streaming = true;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            fail();
            return;
        }

        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        setState(PlaybackState.Preparing);
        Intent textIntent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        textIntent.putExtra(EXTRA_NOW_PLAYING_TEXT, getTrackTitle());
        broadcast(textIntent);
        player.prepareAsync();
    }

    /**
     * The file of a track that the audio cache has downloaded, or null.
     */
    private static String getCachedFile(String uri) {
        AudioCacheMap cache = AudioCacheService.findCache(CACHE_NAME);
        if ((cache == null) || !cache.isCached(uri))
            return null;
        File file = new File(cache.getFilePath(uri));
        return file.exists() ? file.getPath() : null;
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    private void fail() {
        String title = (currentItem != null) ? currentItem.title : "";
        releasePlayer();
        // Stopped goes first: the pages blank the title on Stopped, then show the error there.
        setState(PlaybackState.Stopped);
        broadcastError(getString(R.string.audio_service_error_playing, (title != null) ? title : ""));
    }

    // MediaPlayer listeners

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        if (startPosition > 0)
            mp.seekTo(startPosition);
        startPosition = 0;
        // A track paused while it was preparing stays paused.
        if (state == PlaybackState.Preparing) {
            mp.start();
            setState(PlaybackState.Playing);
        }
    }

    /**
     * ONE_TRACK plays the track again; otherwise the next track plays, and after the last one
     * playback stops unless ALL_TRACKS wraps to the first.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (getServiceRepeatMode() == Playlist.RepeatMode.ONE_TRACK) {
            mp.seekTo(0);
            mp.start();
        } else if ((playlist != null) && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
            startTrack(playlist.getCurrentIndex());
        } else {
            stopPlayback();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, mp.getCurrentPosition());
        broadcast(intent);
    }

    // Play-after-download

    /**
     * Listens for the manager failing to load the awaited playlist. Its broadcasts are named by
     * the prefix the play intent carries.
     */
    private void listenToManager(String prefix) {
        if (TextUtils.isEmpty(prefix))
            return;
        IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        managerReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String title = pendingTitle;
                clearPendingPlay();
                broadcastError(getString(R.string.audio_service_error_loading_playlist, (title != null) ? title : ""));
            }
        };
        broadcastManager.registerReceiver(managerReceiver, filter);
    }

    private void clearPendingPlay() {
        pendingPlaylistId = null;
        pendingTrackIndex = -1;
        pendingTitle = null;
        if (managerReceiver != null) {
            broadcastManager.unregisterReceiver(managerReceiver);
            managerReceiver = null;
        }
    }

    /**
     * The row to play: the given one when its title matches (or no title is known), else the first
     * row with that title, since the playlist may have changed while the track downloaded.
     */
    private static int findTrack(Playlist list, int index, String title) {
        AudioItem item = list.getItem(index);
        if ((title == null) || ((item != null) && title.equals(item.title)))
            return index;
        for (int i = 0; i < list.size(); ++i) {
            if (title.equals(list.getItem(i).title))
                return i;
        }
        return index;
    }

    // Broadcasts

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null)
            playlist.playerState = newState;
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        broadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    // State and settings the pages use

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** In milliseconds; -1 until the track is prepared. */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    /** In milliseconds; -1 until the track is prepared. */
    public int getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** A track is preparing, playing or paused. */
    public boolean hasTrack() {
        return (currentItem != null) && (state != PlaybackState.Stopped);
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    /** The current track comes over the network rather than from an asset or a cached file. */
    public boolean isStreaming() {
        return streaming;
    }

    public boolean isPreparing() {
        return state == PlaybackState.Preparing;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** Before the track is prepared, the position is kept as the start position. */
    public void seekTo(int position) {
        if (prepared)
            player.seekTo(position);
        else
            startPosition = position;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        if (playlist != null)
            playlist.repeatMode = repeatMode;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public String getTrackTitle() {
        return ((currentItem != null) && (currentItem.title != null)) ? currentItem.title : "";
    }

    public Playlist.RepeatMode getServiceRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : repeatMode;
    }

    public Playlist.ShuffleMode getServiceShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Whether a play-after-download still waiting for its playlist plays when it arrives; the
     * pages turn it off when they start, pause or stop a track themselves.
     */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPrevAction() {
        return ACTION_PREVIOUS;
    }
}
