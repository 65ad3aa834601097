/*
 * Shows one screen's audio playlist in a RecyclerView and controls playback by binding to
 * AudioService and sending it intents. An expandable playlist is loaded, expanded or saved by
 * Audio628090_PlaylistManager. The manager hands the result back through a static current-playlist
 * slot and a local broadcast, which PlaylistManagerReceiver swaps into the `playlist` field and
 * passes to the service. Service broadcasts update the title, seek bar and play/pause buttons, but
 * only while isPlayingCurrentPlaylist holds. A bound AudioCacheService handles downloads and
 * per-track progress, and CacheSyncTask reconciles its entries with the playlist. Binding and
 * receiver registration happen in onStart and are undone in onStop, so every service reference is
 * checked for null before use.
 */
package com.mivorio.dev842139.app1074577;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the transport buttons and as both row listeners of
 * PlaylistAdapter. refreshAdapter therefore passes `this` three times when it builds the adapter.
 */
public class Audio628090 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.OnRowClickListener, PlaylistAdapter.OnRowContextListener {
    private static boolean firstRun = true;

    /**
     * Static, so every instance of this screen shares it. Here it is only asked whether the
     * "material" style is supported.
     */
    private static ThemeHelper themeHelper = new ThemeHelper();

    /**
     * Set only from a toolbar swatch that is not -1, and then used as the background of the
     * music-controls layout.
     */
    private int toolbarColor;

    @Override
    protected boolean isParentReachable() {
        // The parent screen counts as reachable only when the shared ThemeHelper reports support
        // for "material".
        return themeHelper.isSupported(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio628090_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The value -1 means the accent color has not been resolved yet. onCreate resolves it once
     * from AppStrings, and the share actions pass it to AppStrings.getAppName.
     */
    int accentColor = -1;

    /**
     * Each receiver field is non-null exactly while it is registered. onStart creates and
     * registers a receiver only when its field is null, and onStop unregisters it and sets the
     * field back to null, so a receiver is never registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Delivers only in-process broadcasts. Every receiver here is registered through it, so
     * intents sent with Context.sendBroadcast do not reach them.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Created in the cache service's onServiceConnected and cancelled and cleared in onStop. At
     * most one sync is therefore referenced at a time.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Builds the screen and chooses how the playlist comes into being. Three cases exist: a
     * manager load or expansion is already running, so its broadcast is awaited; the playlist is
     * expandable, so a load from the saved file is requested; or the playlist is built at once
     * from resource arrays. Saved instance state is restored before that choice, because the
     * restored flags decide the age limit of the load.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio628090_activity_title);

        // The controls are inflated from a stub. Setting NO_ID as the inflated id lets the
        // inflated root keep whatever id its own layout gives it, instead of taking one from the
        // stub.
        ViewStub musicControlsStub = findViewById(R.id.music_controls);
        if(musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View musicControls = musicControlsStub.inflate();
            if(musicControls == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // The button fields may already hold a view, for example after updatePlayPauseButtons
        // looked them up. They are looked up only when still null, and the same cached views are
        // shown and hidden later.
        if(playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if(playButton != null) {
            playButton.setOnClickListener(this);
        }

        if(pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = findViewById(R.id.prev);
        if(prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = findViewById(R.id.next);
        if(nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleModeButton = findViewById(R.id.indicator_shuffle);
        if(shuffleModeButton != null) {
            shuffleModeButton.setOnClickListener(this);
        }

        ImageButton repeatModeButton = findViewById(R.id.indicator_repeat);
        if(repeatModeButton != null) {
            repeatModeButton.setOnClickListener(this);
        }

        // Not null-checked. The audio_main layout must contain the recycler, because playTrack,
        // the receivers and refreshPlaybackUi all call getAdapter on it.
        recyclerView = findViewById(R.id.recycler);

        // Tells the RecyclerView that adapter changes never change its own size, so
        // notifyDataSetChanged does not trigger a relayout of the parent.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        // Becomes true when a track-info fetch was in progress at save time, which shows as a
        // restored pendingTrack. Like showingTrackInfo, it shortens the age limit passed to
        // loadPlaylist.
        boolean gettingTrackInfo = false;
        // -1 is the unresolved value, so an accent color set before onCreate is kept.
        if(accentColor == -1) {
            accentColor = AppStrings.getAccentColor(this);
        }

        // Restores everything onSaveInstanceState wrote. Missing keys fall back to null, false or
        // 0.
        if(savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(LAST_BAD7_HTML);
            pendingTrack = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if(pendingTrack != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            // The restored title text is written back through setTrackTitle. The title view then
            // shows the pre-rotation text, and statusText keeps driving the placeholder checks in
            // the receivers.
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if(statusText != null) {
                setTrackTitle(statusText);
            }
            // A refresh spinner requested before the options menu existed must survive rotation.
            // onCreateOptionsMenu reads this flag to start the spinner once the menu item is
            // available.
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY, false);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION, false);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE, false);
        }

        // "AutoPlayTrack" selects a row to start automatically; -1 means none. The index is
        // consumed either in refreshAdapter or when the service connects, whichever finds both a
        // playlist and the service first.
        Intent intent = getIntent();
        if(intent != null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }
        // Cleared on every create. Only an explicit later assignment can request playback from
        // track 0.
        autoPlayPending = false;

        // When the manager is already loading or expanding, a second request is not started. The
        // running job's broadcast will deliver the playlist.
        boolean usePlaylistManager = Audio628090_PlaylistManager.isLoadingOrExpanding(this);

        // The fresh-start path. Expandable playlists come from the manager asynchronously; all
        // others are built synchronously from the four resource arrays.
        if(!usePlaylistManager) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio628090_track_types, R.array.Audio628090_track_files);
            if(playlistExpandable) {
                needRefreshAction = true;
                // Normally 86400 s × 1000 = 86,400,000 ms, one day, is passed. While the info
                // dialog is shown or being fetched, (0 × 1000) = 0 ms is passed instead.
                long maxAgeMillis = (showingTrackInfo || gettingTrackInfo ? 0 : DEFAULT_EXPIRATION_TIME_SECS) * 1000L;
                loadPlaylist(maxAgeMillis);
            }
            else {
                // Builds the playlist in place. Shuffle and repeat come from the stored
                // preferences through getShuffleMode and getRepeatMode, so a new screen reopens in
                // the last chosen modes.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.playlistId = "Audio628090/playlist_1";
                Playlist.PlaylistExpander expander = builder.withTracks(this, R.array.Audio628090_track_files,
                        R.array.Audio628090_track_titles, R.array.Audio628090_track_descriptions,
                        R.array.Audio628090_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = getClass().getName();
                playlist = expander.build();
                // Attaches the adapter and may start autoplay, but only if the service has already
                // connected. Otherwise onServiceConnected handles the autoplay.
                refreshAdapter();
            }
        }
        else {
            // Only a fresh start recomputes these flags. After a restore, the values saved in the
            // bundle are kept.
            if(savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio628090_track_types, R.array.Audio628090_track_files);
                needRefreshAction = playlistExpandable;
            }

            // If an expansion is running, its progress indicator is shown. When the menu is not
            // built yet, showRefreshAction just sets startProgressWhenReady.
            if(Audio628090_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Hardware volume keys on this screen adjust the music stream rather than the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads the banner ad into the content layout. onDelayedAdLoad repeats the same call.
        LinearLayout adBannerLayout = findViewById(R.id.contentAdLayout);
        AdBannerHelper.loadBanner(this, adBannerLayout);

        // Records the current display rotation in `rotation`, which otherwise stays -1.
        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if(display != null) {
            rotation = display.getRotation();
        }
        // -1 asks updateThemeColors to take its colors from the toolbar theme attribute.
        updateThemeColors(-1);
    }

    /**
     * Tints the transport controls. A color of -1 means: use the primary color of the theme named
     * by the toolbar_theme attribute. Any other value is used as given. If that attribute resolves
     * to 0, the previous normalColor is kept. Opaque white is -1 as an ARGB int, so passing it
     * takes the theme path.
     */
    private void updateThemeColors(int color) {
        int normalColor = this.normalColor;
        if(color == -1) {
            int toolbarTheme = ThemeUtils.getThemeAttrRes(this, R.attr.toolbar_theme);
            if(toolbarTheme != 0) {
                normalColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, toolbarTheme));
            }
        }
        else {
            normalColor = color;
        }
        this.normalColor = normalColor;
        // Starts equal to normalColor and is replaced by a theme-derived color only when a toolbar
        // theme exists. The shuffle and repeat indicators use this dimmer color for their "off"
        // look.
        accentColorDim = normalColor;

        // The attribute is resolved a second time, because the first lookup sits only on the color
        // == -1 branch.
        int toolbarTheme = ThemeUtils.getThemeAttrRes(this, R.attr.toolbar_theme);
        if(toolbarTheme != 0) {
            accentColorDim = ThemeUtils.getDerivedColor(ThemeUtils.resolveTheme(this, toolbarTheme), normalColor);
        }

        ImageView imageView;
        imageView = findViewById(R.id.play);
        if(imageView != null) {
            imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.pause);
        if(imageView != null) {
            imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView;
        textView = findViewById(R.id.track_title);
        if(textView != null) {
            textView.setTextColor(normalColor);
        }
        textView = findViewById(R.id.time_current);
        if(textView != null) {
            textView.setTextColor(normalColor);
        }
        imageView = findViewById(R.id.prev);
        if(imageView != null) {
            imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.next);
        if(imageView != null) {
            imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        // Both mode indicators start dimmed. updateShuffleIcon and updateRepeatIcon later switch
        // them to normalColor when a mode is active.
        imageView = findViewById(R.id.indicator_shuffle);
        if(imageView != null) {
            imageView.setColorFilter(accentColorDim, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_repeat);
        if(imageView != null) {
            imageView.setColorFilter(accentColorDim, PorterDuff.Mode.SRC_IN);
        }
        textView = findViewById(R.id.time_total);
        if(textView != null) {
            textView.setTextColor(normalColor);
        }
    }

    /**
     * Called with the toolbar's palette colors. A color of -1 leaves the controls background
     * alone, and a textColor of -1 makes updateThemeColors fall back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if(color != -1) {
            toolbarColor = color;
            LinearLayout musicControlsLayout = findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        updateThemeColors(textColor);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Always yields "audio_event", the lower-cased fixed type name with a suffix.
     */
    private static String getEventName() {
        return ("Audio".toLowerCase() + "_event");
    }

    /**
     * Binds both services and registers the three receivers. This must run before any broadcast or
     * service callback can reach the screen, and onStop reverses every step.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Reads the player type from the podcast preferences each time the screen becomes visible.
        playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested is set before bindService returns, so a second onStart, or playTrack, does
        // not bind again while the first connection is pending. onServiceConnected later sets
        // serviceBound.
        if(!serviceBound && !bindRequested) {
            bindRequested = true;
            // The START action with PLAYER_TYPE 0 is the bind intent. BIND_AUTO_CREATE creates the
            // service if it is not already running.
            Intent startServiceIntent = new Intent("com.mivorio.dev842139.app1074577.audio.action.START", null, this, AudioService.class);
            startServiceIntent.putExtra("com.mivorio.dev842139.app1074577.extra.PLAYER_TYPE", 0);
            bindService(startServiceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if(!cacheServiceBound) {
            // The flag takes bindService's return value, so a failed bind leaves it false and
            // onStop will not try to unbind.
            cacheServiceBound = bindService(new Intent("com.mivorio.dev842139.app1074577.AudioCache.action.START", null, this, AudioCacheService.class), audioCacheConnection, Context.BIND_AUTO_CREATE);
        }

        if(audioServiceReceiver == null) {
            // Every action the playback service broadcasts is handled in AudioServiceReceiver. The
            // receiver drops them all unless this screen's playlist is the one playing.
            final IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app1074577.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev842139.app1074577.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev842139.app1074577.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev842139.app1074577.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev842139.app1074577.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Listens for the two outcomes of SetRingtoneService, which setAsRingtone starts.
        if(setRingtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app1074577.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev842139.app1074577.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Receives the results of loadPlaylist, expandPlaylist and savePlaylist.
        if(playlistManagerReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app1074577.Audio628090.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev842139.app1074577.Audio628090.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev842139.app1074577.Audio628090.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev842139.app1074577.Audio628090.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev842139.app1074577.Audio628090.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Redraws the controls from whatever service reference is held. On the first start that
        // reference is null, so the disabled "no track" state is shown until the service connects.
        refreshPlaybackUi();
    }

    /**
     * Runs only when returning from the stopped state. For an expandable playlist it refreshes the
     * banner and resumes the manager's last status: EXPANDED runs a new expansion, SAVED reloads
     * the file with the one-day limit, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if(playlistExpandable) {
            AdBannerHelper.refreshBanner();
            final PlaylistStatus status = Audio628090_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if(status == PlaylistStatus.SAVED) {
                loadPlaylist(DEFAULT_EXPIRATION_TIME_SECS * 1000L);
            }
        }
    }

    @Override
    public void onResume() {

        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stores the first fully visible row, the player state and the current index, so
        // restoreListPosition can scroll back after a reload or a new launch.
        saveListPosition();

        // Set to true in onRetainCustomNonConfigurationInstance during a configuration change and
        // cleared here.
        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adBannerLayout = findViewById(R.id.contentAdLayout);
        AdBannerHelper.loadBanner(this, adBannerLayout);
    }

    /**
     * Tears down in a fixed order. The playlist is saved first, while the `playlist` field is
     * still current. The sync task is cancelled before the cache service it reads is unbound.
     * Receivers are unregistered after unbinding, so no broadcast arrives after the views are
     * released.
     */
    @Override
    public void onStop() {
        super.onStop();

        if(playlistExpandable) {
            // Skips the save while the manager is already saving or expanding, so two writes to
            // the same file are never requested at once.
            if(!Audio628090_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if(cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds even when only a bind was requested and the connection never arrived, because
        // that pending bindService call still has to be released.
        if(serviceBound || bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if(cacheServiceBound) {
            unbindService(audioCacheConnection);
            cacheServiceBound = false;
        }

        if(audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if(setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if(playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The cached title and seek-bar views are dropped. setTrackTitle and refreshPlaybackUi
        // look them up again after the next start.
        trackTitleView = null;
        seekBar = null;

        // Collapses the refresh indicator and clears startProgressWhenReady, so no stale spinner
        // request survives into the next menu.
        hideRefreshAction();
    }

    /**
     * Cancels an info fetch still in flight and stops the blink timer, so neither posts into a
     * destroyed activity.
     */
    @Override
    public void onDestroy() {
        if(pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        // Clearing pendingTrack keeps a later onPrepareDialog from restarting a fetch for this
        // screen.
        pendingTrack = null;
        audioService = null;
        if(blinkTimer != null) {
            blinkTimer.stop();
        }
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the screen is being recreated for a configuration change rather than
        // finished. onPause clears the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the dialog and refresh state that onCreate reads back. pendingTrack is stored only
     * when non-null, so after a restore a missing key means no fetch was in progress.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        if(pendingTrack != null) {
            bundle.putParcelable(GETTING_TRACK_INFO, pendingTrack);
        }
        bundle.putString(LAST_BAD7_HTML, lastBadHtml);
        bundle.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read only while the info dialog is up and its view exists.
        // Otherwise the key is left out and the restore falls back to 0.
        if(showingTrackInfo) {
            if(trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if(scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    bundle.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
                }
            }
        }
        bundle.putString(TRACK_INFO_TITLE, trackInfoTitle);
        bundle.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        bundle.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        bundle.putString(TRACK_INFO_YEAR, trackInfoYear);
        bundle.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        bundle.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        bundle.putBoolean(START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        bundle.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        bundle.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        bundle.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * -1 until onCreate reads the display rotation.
     */
    private int rotation = -1;

    /**
     * Asks the manager to rebuild the playlist from the resource arrays. The manager receives an
     * empty Playlist, carrying the id, source, modes and class name, through its static
     * current-playlist slot, plus the four array resource ids in the intent. The finished list
     * returns as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev842139.app1074577.Audio628090.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio628090_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.playlistId = "Audio628090/playlist_1";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        // The slot must be filled before startService, because the manager reads the playlist
        // settings from it rather than from the intent.
        Audio628090_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev842139.app1074577.PlaylistManager.extra.FILES_RES_ID", R.array.Audio628090_track_files);
        intent.putExtra("com.mivorio.dev842139.app1074577.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio628090_track_titles);
        intent.putExtra("com.mivorio.dev842139.app1074577.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio628090_track_descriptions);
        intent.putExtra("com.mivorio.dev842139.app1074577.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio628090_track_types);
        intent.putExtra("com.mivorio.dev842139.app1074577.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The manager also saves the expanded list to PLAYLIST_FILENAME, so the EXPANDED branch of
        // PlaylistManagerReceiver does not save again.
        intent.putExtra("com.mivorio.dev842139.app1074577.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Starts the refresh spinner, or defers it until the menu exists. hideRefreshAction stops
        // it when the EXPANDED or ERROR_EXPANDING broadcast arrives.
        showRefreshAction();
    }

    /**
     * Attaches the playlist to the list and may start autoplay. Both playlist and audioService are
     * required, so this call and onServiceConnected together cover either arrival order.
     */
    private void refreshAdapter() {
        if(recyclerView == null) {
            return;
        }
        // The adapter is created once. Later playlists replace its data, so the RecyclerView keeps
        // the same adapter instance.
        if(recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio628090));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scrolls to the row saved in onPause. After a reload that is the row the user last saw at
        // the top.
        restoreListPosition();

        if(playlist != null && audioService != null) {
            // Starts the requested row only if the service is stopped, or paused on a different
            // playlist. For example, with AutoPlayTrack = 2 and the service paused on this same
            // playlist, neither holds, so nothing plays. The index is reset to -1 either way, so
            // it fires at most once.
            if(autoPlayTrackIndex >= 0) {
                final Playlist otherPlaylist = audioService.getPlaylist();
                final boolean wasPlaying = playlist.isSameAs(otherPlaylist);
                if(audioService.isStopped() || (audioService.isPaused() && !wasPlaying)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            }
            else if(autoPlayPending) {
                // Same rule as the index case, but always starts from row 0.
                final Playlist otherPlaylist = audioService.getPlaylist();
                final boolean wasPlaying = playlist.isSameAs(otherPlaylist);
                if(audioService.isStopped() || (audioService.isPaused() && !wasPlaying)) {
                    playTrack(0);
                }
            }
            else {
                // With no autoplay requested, nothing else needs doing.
                return;
            }
            // Reached only after one of the two autoplay branches, which marks the request as
            // consumed.
            autoPlayPending = false;
        }
    }

    @Override
    public final void onRowClick(final int trackIndex) {
        // Negative indexes, such as RecyclerView.NO_POSITION (-1) for a row that is being removed,
        // are ignored.
        if(trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Starts a row in the service. The playlist's current index is set first, so the playlist
     * handed to the service already points at the chosen track. The track is taken from the
     * adapter, so a row the adapter cannot return stops here, after the index was already moved.
     */
    private void playTrack(int trackIndex) {
        if(playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // Not null-checked. recyclerView must exist whenever a track is played.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        final AudioItem track = (adapter != null ? adapter.getItem(trackIndex) : null);
        if(track == null) {
            return;
        }

        // Without a service reference nothing is sent. A play request made before the first
        // connection is lost; autoplay is handled separately in onServiceConnected.
        if(audioService != null) {
            audioService.setPlaylist(playlist);
            // Zero start position and autoplay off are set on the service object before the PLAY
            // intent. The service reads these fields when it handles the TRACK_INDEX extra.
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            // The action and target class both come from the service, so the same code works with
            // whatever AudioService subclass is bound.
            Intent startServiceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startServiceIntent.putExtra("com.mivorio.dev842139.app1074577.extra.TRACK_INDEX", trackIndex);
            startService(startServiceIntent);

            // Forces setTrackTitle to look the title view up again.
            trackTitleView = null;

            // If the binding was lost, the same PLAY intent is used to bind again. Otherwise the
            // controls are refreshed at once.
            if (!serviceBound) {
                bindRequested = true;
                bindService(startServiceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    //
    // Preferences
    //
    private SharedPreferences getPrefs() {
        // A named, app-private preferences file that holds the REPEAT_MODE and PLAYLIST_MODE
        // strings. It is separate from the activity-private preferences used for the list
        // position.
        return getSharedPreferences("com.mivorio.dev842139.app1074577.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode everywhere it lives: the service, the local playlist, the icon and the
     * preference. Menu selections pass a null message, so only the indicator button shows a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg) {
        if(audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if(playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);

        SharedPreferences sp = getPrefs();
        if(sp != null) {
            SharedPreferences.Editor spEditor = sp.edit();
            if(spEditor != null) {
                // The enum name is stored, so loadRepeatModePref can rebuild it with valueOf.
                // Renaming a RepeatMode constant would make old stored values throw.
                spEditor.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously, so the new mode is on disk before the toast
                // appears.
                spEditor.commit();
            }
        }

        if(toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * Applies a shuffle mode to the local playlist and to the service's playlist, then updates the
     * icon and the preference. Choosing SHUFFLE reshuffles each list.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMsg) {
        if(playlist != null) {
            playlist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // The service's playlist is reshuffled only when sameTracks(playlist) is false. With no
        // local playlist it is always reshuffled.
        Playlist audioServicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if(audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !audioServicePlaylist.sameTracks(playlist) : true)) {
                audioServicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);

        SharedPreferences sp = getPrefs();
        if(sp != null) {
            SharedPreferences.Editor spEditor = sp.edit();
            if(spEditor != null) {
                spEditor.putString("PLAYLIST_MODE", mode.name());
                spEditor.commit();
            }
        }

        if(toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * Returns the stored repeat mode. The fallback to the playlist or the service runs only when
     * getPrefs returns null, because getString defaults a missing key to OFF. On a fresh install
     * the result is therefore OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatModePref();
        if(mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else {
                mode = (audioService != null ? audioService.getServiceRepeatMode() : Playlist.RepeatMode.OFF);
            }
        }
        return mode;
    }

    /**
     * Same scheme as getRepeatMode. A missing key yields SEQUENTIAL, not the playlist's own mode.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleModePref();
        if(mode == null) {
            if(playlist != null) {
                mode = playlist.shuffleMode;
            }
            else {
                mode = (audioService != null ? audioService.getServiceShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL);
            }
        }
        return mode;
    }

    private Playlist.RepeatMode loadRepeatModePref() {
        SharedPreferences sp = getPrefs();
        if(sp != null) {
            String modeString = sp.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException if the stored text is not a RepeatMode
            // constant name.
            return Playlist.RepeatMode.valueOf(modeString);
        }
        else {
            return null;
        }
    }

    /**
     * Reads PLAYLIST_MODE with SEQUENTIAL as the default. valueOf throws for a stored name that
     * matches no ShuffleMode constant.
     */
    private Playlist.ShuffleMode loadShuffleModePref() {
        SharedPreferences sp = getPrefs();
        if(sp != null) {
            String modeString = sp.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            return Playlist.ShuffleMode.valueOf(modeString);
        }
        else {
            return null;
        }
    }

    private void restoreListPosition() {
        // getPreferences is private to this activity class. The index written by saveListPosition
        // is therefore not shared with other screens.
        SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
        if(sp != null) {
            // Defaults to row 0, so the first visit starts at the top.
            int listIndex = sp.getInt(LIST_INDEX_PREF, 0);
            if(layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if(layoutManager != null) {
            // The first completely visible row is saved, so a half-scrolled top row is not
            // restored as the anchor.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION (-1) occurs for an empty list or when no row is fully visible. Zero is
            // stored instead, so scrollToPosition never receives -1.
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor spEditor = sp.edit();
                if (spEditor != null) {
                    spEditor.putInt(LIST_INDEX_PREF, listIndex);
                    if (playlist != null) {
                        // Player state and current index are stored only when a playlist exists.
                        // The list index is written regardless.
                        spEditor.putString(PLAYER_STATE_PREF, playlist.playerState.name());
                        spEditor.putInt(CURRENT_TRACK_PREF, playlist.getCurrentIndex());
                    }
                    spEditor.commit();
                }
            }
        }
    }

    /**
     * Builds the options menu from audio_list_options_menu. Share is shown or removed, and refresh
     * is kept only when the playlist can be refreshed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu optionsMenu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, optionsMenu);

        // When share is enabled it is always shown in the toolbar with its own icon. Otherwise the
        // item is removed from the menu.
        if(shareMenuEnabled) {
            MenuItem shareMenuItem = optionsMenu.findItem(R.id.share);
            if(shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            optionsMenu.removeItem(R.id.share);
        }

        // refreshMenuItem is held so showRefreshAction and hideRefreshAction can expand or
        // collapse its action view.
        if(needRefreshAction) {
            refreshMenuItem = optionsMenu.findItem(R.id.refresh);
            // Consumes a spinner request made before the menu existed, for example by onCreate
            // during an expansion.
            if(startProgressWhenReady) {
                showRefreshAction();
            }
        }
        else {
            // Clears the field so the show and hide calls become no-ops when there is no refresh
            // item.
            refreshMenuItem = null;
            optionsMenu.removeItem(R.id.refresh);
        }

        // Calls the base class's three-argument overload rather than the platform method.
        return super.onCreateOptionsMenu(inflater, optionsMenu, false);
    }

    /**
     * Checks the submenu items that match the current shuffle and repeat modes before the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu optionsMenu) {
        MenuItem shuffleModeMenuItem = optionsMenu.findItem(R.id.shuffle_mode);
        if(shuffleModeMenuItem != null) {
            SubMenu subMenu = shuffleModeMenuItem.getSubMenu();
            if(subMenu != null) {
                int itemId;
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Every shuffle mode other than SEQUENTIAL checks the "on" item.
                itemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem subMenuItem = subMenu.findItem(itemId);
                if(subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeMenuItem = optionsMenu.findItem(R.id.repeat_mode);
        if(repeatModeMenuItem != null) {
            SubMenu subMenu = repeatModeMenuItem.getSubMenu();
            if(subMenu != null) {
                int itemId;
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF shares a branch with default, so any unexpected mode checks the "off" item.
                switch(repeatMode) {
                    case OFF:
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem subMenuItem = subMenu.findItem(itemId);
                if(subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(optionsMenu);
    }

    /**
     * Handles the toolbar menu. Items not marked as processed, including both shuffle choices,
     * also go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Stays false for the shuffle items and for repeat items when no playlist exists. Those
        // selections then reach super.onOptionsItemSelected as well.
        boolean processed = false;

        int itemId = menuItem.getItemId();
        switch(itemId) {
            // Reloads the playlist through a full manager expansion.
            case R.id.refresh:
                // Save the current playlist position so that we can jump back into position after
                // re-loading the playlist.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                processed = true;
                break;
            // Builds share text from the best available source. The service's track is used first,
            // then the playlist's current item, then the app name.
            case R.id.share:
                {
                    String message = "";
                    // The service title is used unless it is empty or the "no track" placeholder.
                    // The track URI is appended after a space when the item allows it.
                    if(audioService != null && audioService.hasTrack()) {
                        String title = audioService.getTrackTitle();
                        if(title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                            message = getString(R.string.listening_to, title);
                        }

                        final AudioItem track = audioService.getCurrentItem();
                        if (track != null && track.showsUri()) {
                            if (message.length() > 0) {
                                message += " ";
                            }
                            message = message + track.uri;
                        }
                    }
                    else if(playlist != null && playlist.getCurrentIndex() != -1) {
                        // getListeningToText always returns the formatted listening_to string.
                        // This branch therefore never reaches the app-name fallback below.
                        final AudioItem track = playlist.getCurrentItem();
                        message = getListeningToText(track);
                    }
                    // Reached only when the service branch produced nothing, or neither source was
                    // available. For example, a service track titled with the placeholder and no
                    // visible URI leaves the message empty.
                    if(message.length() == 0) {
                        String appName = AppStrings.getAppName(this, accentColor);
                        message = getString(R.string.listening_to, appName);
                    }
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                    startActivity(shareIntent);

                    processed = true;
                }
                break;
            // Sends STOP to the service. The item counts as handled even when no service is bound.
            case R.id.stop:
                if(audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                processed = true;
                break;
            // Menu shuffle choices pass no toast text, so no message appears.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Repeat choices are ignored when there is no playlist, and the item then falls
            // through to super.
            case R.id.repeat_mode_off:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;
            // Always shows the "no current track" toast; the list is not scrolled.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;
        }

        // Anything this switch did not mark as processed goes to the superclass.
        if(!processed) {
            processed = super.onOptionsItemSelected(menuItem);
        }
        return processed;
    }

    /**
     * The gate used throughout: true only when both the service reference and the playlist exist,
     * and the service's playlist isSameAs this one. Service events, the seek bar and the prev/next
     * buttons all depend on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * The group id is the action code, and the item id is the track index: 6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share, 11-19 playback and cache. The ringtone entry appears only on
     * devices with telephony.
     */
    @Override
    public final void onRowContext(ContextMenu menu, int trackIndex) {
        // A missing playlist or an out-of-range index leaves the menu empty.
        if(playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }
        AudioItem track = playlist.getItem(trackIndex);

        // Track info and every playback and cache entry need an item. A null item still gets the
        // ringtone, notification, alarm and share entries under a generic header.
        if(track != null) {
            menu.setHeaderTitle(track.title);
            menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry is offered only when both the flag allows it and hasTelephony holds.
        if(ringtoneEnabled && hasTelephony()) {
            menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
        }
        if(notificationEnabled) {
            menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
        }
        if(alarmEnabled) {
            menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
        }
        if(shareEnabled) {
            menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
        }
        if(track != null) {
            // Playback and cache actions (groups 11-19). Pause, resume and stop need this track
            // current in the service; only remote files that are not live streams are downloaded.
            boolean inService = isPlayingCurrentPlaylist() && playlist.isCurrentIndex(trackIndex);
            if(inService && audioService.isPlaying()) {
                menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
            } else if(inService && audioService.isPaused()) {
                menu.add(15, trackIndex, 0, R.string.audio_context_menu_resume);
            } else {
                menu.add(14, trackIndex, 0, R.string.audio_context_menu_play);
            }
            // Stop appears only while this row is the service's current track and is playing or
            // paused.
            if(inService && (audioService.isPlaying() || audioService.isPaused())) {
                menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
            }
            // Skip-to-start is offered for every row with an item, whether or not it is the track
            // in the service.
            menu.add(18, trackIndex, 0, R.string.audio_context_menu_skip_to_start);
            if(track.isRemote() && !track.kind.isLive()) {
                menu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
                menu.add(11, trackIndex, 0, R.string.audio_context_menu_download_and_play);
                menu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
                menu.add(19, trackIndex, 0, R.string.audio_context_menu_delete_download);
            }
        }
    }

    /**
     * The item id is the track index and the group id selects the action; see onRowContext. An
     * id of -1 is not a row item. Handled groups return true even when nothing could be done.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The menu's item id carries the row index, so any item id of -1 goes to the superclass.
        int trackIndex = menuItem.getItemId();
        if(trackIndex == -1) {
            return super.onContextItemSelected(menuItem);
        }

        int groupId = menuItem.getGroupId();
        Intent intent;
        switch(groupId) {
            // Play (14) and resume (15) share one path. playTrack sets startPosition to 0 and
            // sends a PLAY intent for this index.
            case 14:
            case 15:
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 11:
                // Download file to device, then play the local file.
                if(playlist != null) {
                    final AudioItem track = playlist.getItem(trackIndex);
                    if (track != null && track.isRemote() && !track.kind.isLive()) {
                        // Each PendingIntent gets a fresh request code from IdGenerator. With
                        // flags 0, identical intents under the same code would resolve to one
                        // shared PendingIntent.
                        int requestId = IdGenerator.next();
                        // This local copy shadows the field for the rest of the block.
                        Playlist playlist = this.playlist;
                        String title = track.title;
                        Intent playIntent = new Intent("com.mivorio.dev842139.app1074577.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev842139.app1074577.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev842139.app1074577.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.mivorio.dev842139.app1074577.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev842139.app1074577.extra.PLAYLIST_MANAGER_PREFIX", Audio628090_PlaylistManager.getActionPrefix());
                        if(title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev842139.app1074577.extra.TITLE", title);
                        }
                        // A load request for the saved playlist file travels inside the play
                        // intent as its own PendingIntent, under a second fresh request code.
                        Intent playlistIntent = Audio628090_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra("com.mivorio.dev842139.app1074577.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), playlistIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestId, playIntent, 0);
                        if(playPendingIntent != null) {
                            // A bound cache service takes the download directly. Otherwise a
                            // DOWNLOAD intent with AUTOPLAY true carries the play PendingIntent,
                            // starting the cache service.
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(track.uri, false, true, playPendingIntent);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.mivorio.dev842139.app1074577.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev842139.app1074577.extra.FROM_URI", track.uri);
                                downloadIntent.putExtra("com.mivorio.dev842139.app1074577.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev842139.app1074577.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Downloads without playing. As with download-and-play, only remote items that are not
            // live qualify, and a DOWNLOAD intent with AUTOPLAY false is used when the cache
            // service is not bound.
            case 12:
                if(playlist != null) {
                    final AudioItem track = playlist.getItem(trackIndex);
                    if (track != null && track.isRemote() && !track.kind.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.requestDownload(track.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev842139.app1074577.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev842139.app1074577.extra.FROM_URI", track.uri);
                            downloadIntent.putExtra("com.mivorio.dev842139.app1074577.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            // Cancelling requires the bound cache service. Without it the selection does nothing
            // but still returns true.
            case 13:
                if(playlist != null && audioCacheService != null) {
                    final AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.uri);
                    }
                }
                break;
            case 19:
                // Delete the copy of the media file that's on the device.
                if(playlist != null) {
                    final AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(track.uri);
                        }
                        else {
                            intent = new Intent("com.mivorio.dev842139.app1074577.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev842139.app1074577.extra.FROM_URI", track.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            // Pauses only when this row is the current track of the playlist the service is
            // playing. Otherwise the selection is ignored.
            case 16:
                // Pause playback of the current track.
                if(audioService != null && playlist != null) {
                    final boolean wasPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                    if(wasPlaying) {
                        audioService.startPosition = 0;

                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            case 17:
                // Stop playback of the current track.
                if(audioService != null && playlist != null) {
                    final boolean wasPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                    if(wasPlaying) {
                        audioService.startPosition = 0;

                        audioService.setAutoPlay(false);

                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            // Resets a row's saved position. If the row is the service's current track, the
            // service seeks to 0 and the cached progress is cleared. For any other row only the
            // cached progress is cleared, and only when the cache service is bound. `stopped`
            // records whether anything changed, so the list is redrawn only then.
            case 18:
                // Clear the saved position of the track.
                boolean stopped = false;
                if(audioService != null && playlist != null) {
                    final boolean wasPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                    if(wasPlaying) {
                        stopped = true;
                        audioService.startPosition = 0;

                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        }
                    }
                    else {
                        if(audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                            stopped = true;
                        }
                    }

                    if(stopped) {
                        // Refresh the display.
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Only records the track and opens the progress dialog. The fetch itself starts in
            // onPrepareDialog.
            case 6:
                if(playlist != null) {
                    final AudioItem track = playlist.getItem(trackIndex);
                    if(track != null) {
                        pendingTrack = track;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                break;
            // The group id doubles as the request code (1 ringtone, 2 notification, 3 alarm).
            // System-settings write access is checked first, then storage permission in
            // setRingtoneWithPermission.
            case 1:
                if(ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, trackIndex);
                    }
                    else {
                        requestWriteSettings(1, trackIndex);
                    }
                }
                break;
            case 2:
                if(notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, trackIndex);
                    }
                    else {
                        requestWriteSettings(2, trackIndex);
                    }
                }
                break;
            case 3:
                if(alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, trackIndex);
                    }
                    else {
                        requestWriteSettings(3, trackIndex);
                    }
                }
                break;
            // Shares one row's text. A missing item or playlist shows an error toast instead of
            // opening the chooser.
            case 4:
                if(shareEnabled) {
                    intent = null;
                    if(playlist != null) {
                        final AudioItem track = playlist.getItem(trackIndex);
                        if(track != null) {
                            String message = getListeningToText(track);
                            if(message.length() == 0) {
                                String appName = AppStrings.getAppName(this, accentColor);
                                message = getString(R.string.listening_to, appName);
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                       }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if(intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    /**
     * Second step of the ringtone flow. The request code and row are stored first, so the
     * asynchronous permission result, or the rationale dialog's buttons, can finish or cancel the
     * right request. Once storage permission is granted, codes 1, 2 and 3 map to the three
     * RingtoneManager types and the stored values are cleared.
     */
    private void setRingtoneWithPermission(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;

        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(this, permission)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    permission)) {

                // Show an explanation to the user, then request the permission after
                // the user accepts the message.
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Every button other than positive falls to default, which drops the
                        // pending request. Positive asks for the permission with the stored
                        // request code.
                        switch (which) {
                            default: {
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio628090.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                };
                showPermissionDialog(message, clickListener, cancelListener);
            }
            else {
                // Request the permission directly.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else {
            // Permission has already been granted
            switch(requestCode) {
                default:
                    break;
                case 1:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * The same click listener serves both buttons and tells them apart by the `which` argument.
     * Dismissing the dialog without a button goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, clickListener);
        builder.setNegativeButton(android.R.string.cancel, clickListener);
        builder.setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Codes 1–3 finish a ringtone request using the stored row index; other codes go to super. The
     * stored request is cleared for every code, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
        }
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * First step when the app cannot yet modify system settings. The request is stored, an
     * explanation is shown, and OK opens the system "modify system settings" screen.
     * onActivityResult continues the flow when the user returns.
     */
    private void requestWriteSettings(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;

        // Explain why the settings permission is needed, then open the system settings screen.
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    default: {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package name is written out in full here. It must equal the app's
                        // real package name, or the settings screen opens for another app or none.
                        intent.setData(Uri.parse("package:com.mivorio.dev842139.app1074577"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS_RESULT);
                        break;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        };
        showPermissionDialog(message, clickListener, cancelListener);
    }

    /**
     * Before Android 6.0 (API 23), writing system settings is granted at install time, so the
     * check is skipped there.
     */
    private boolean canWriteSettings() {
        boolean canWrite;
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
            canWrite = true;
        }
        else {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Displays the result of a live-stream info fetch. It is called from a task listener, so the
     * dialog work is posted to the main-thread handler. pendingTask and pendingTrack are cleared
     * first, so onDestroy and the cancel listener see no fetch in progress.
     */
    private void showTrackInfo(final AudioItem item, final LoadResult result) {
        pendingTask = null;
        pendingTrack = null;

        if(handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    // Compared with !=, so only the exact object LoadResult.empty() returns counts
                    // as empty. A null result takes the same title-only branch.
                    if (result != null && result != LoadResult.empty()) {
                        String newLine = System.getProperty("line.separator");
                        String songTitle = result.getSongTitle();
                        if(songTitle.length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + songTitle;
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero status reads as online. The five text lines, online state,
                        // listeners, peak, maximum and bitrate, are joined with the platform line
                        // separator.
                        String onlineText = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        String currentListenersText = getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
                        String peakListenersText = getString(R.string.metadata_peak_listeners, result.peakListeners);
                        String maxListenersText = getString(R.string.metadata_max_listeners, result.maxListeners);
                        String bitrateText = getString(R.string.metadata_bitrate, result.bitrate);
                        trackInfoShoutcast = onlineText + newLine +
                                currentListenersText + newLine +
                                peakListenersText + newLine +
                                maxListenersText + newLine +
                                bitrateText;
                    }
                    else {
                        trackInfoTitle = item.title;

                        trackInfoShoutcast = "";
                    }

                    // A stream result has no artist, album or year, so those sections are cleared
                    // and onPrepareDialog hides them.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * True for a non-null URL that differs from lastBadHtml. While lastBadHtml is null, every
     * non-null URL counts as new. onPrepareDialog fetches stream info only when this is true.
     */
    private boolean isNewBadHtml(String url) {
        return (url != null && !url.equals(lastBadHtml));
    }

    /**
     * Ids of the activity's managed dialogs. onCreateDialog builds each one once, and
     * onPrepareDialog refills it on every showDialog.
     */
    static final int DIALOG_GET_TRACK_INFO = 3;
    static final int DIALOG_TRACK_INFO = 2;
    /**
     * The inflated body of the info dialog. onPrepareDialog fills it, and onSaveInstanceState
     * reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * The info dialog's contents. They are kept as fields and saved in the bundle, so the dialog
     * can be rebuilt identically after rotation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null from the moment a row's info is requested until its fetch reports back or is
     * cancelled. It is saved in the bundle so the fetch can restart after rotation.
     */
    AudioItem pendingTrack;
    /**
     * The running fetch. It is cancelled by onDestroy and by cancelling the progress dialog.
     */
    TrackInfoTask pendingTask;
    /**
     * Volatile because fetch tasks may read or write it off the main thread.
     */
    volatile String lastBadHtml;

    /**
     * Creates the two managed dialogs on first use. Closing the info dialog with OK or Back clears
     * showingTrackInfo, so it is not restored after rotation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            case DIALOG_GET_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog also cancels the fetch. removeDialog discards the
                // cached instance, so the next request builds and prepares a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if(pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Fills a managed dialog each time it is shown, including when the system re-shows it after
     * rotation. Because of that, preparing the progress dialog restarts the fetch for the restored
     * pendingTrack.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Each section is shown only when its text is non-empty. Otherwise its heading,
                // divider line and text are all hidden, so no empty labels appear.
                if (showingTrackInfo) {
                    if(trackInfoView != null) {
                        TextView titleView = trackInfoView.findViewById(R.id.title_text);
                        if(titleView != null) {
                            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                                titleView.setText(trackInfoTitle);
                            } else {
                                titleView.setText(getString(R.string.track_has_no_title));
                            }
                        }

                        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLine = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistTextView = trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if(artistHeading != null) {
                                artistHeading.setVisibility(View.VISIBLE);
                            }
                            if(artistLine != null) {
                                artistLine.setVisibility(View.VISIBLE);
                            }
                            if(artistTextView != null) {
                                artistTextView.setText(trackInfoArtist);
                                artistTextView.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if(artistHeading != null) {
                                artistHeading.setVisibility(View.GONE);
                            }
                            if(artistLine != null) {
                                artistLine.setVisibility(View.GONE);
                            }
                            if(artistTextView != null) {
                                artistTextView.setVisibility(View.GONE);
                            }
                        }

                        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                        View albumLine = trackInfoView.findViewById(R.id.album_line);
                        TextView albumTextView = trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if(albumHeading != null) {
                                albumHeading.setVisibility(View.VISIBLE);
                            }
                            if(albumLine != null) {
                                albumLine.setVisibility(View.VISIBLE);
                            }
                            if(albumTextView != null) {
                                albumTextView.setText(trackInfoAlbum);
                                albumTextView.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if(albumHeading != null) {
                                albumHeading.setVisibility(View.GONE);
                            }
                            if(albumLine != null) {
                                albumLine.setVisibility(View.GONE);
                            }
                            if(albumTextView != null) {
                                albumTextView.setVisibility(View.GONE);
                            }
                        }

                        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                        View yearLine = trackInfoView.findViewById(R.id.year_line);
                        TextView yearTextView = trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if(yearHeading != null) {
                                yearHeading.setVisibility(View.VISIBLE);
                            }
                            if(yearLine != null) {
                                yearLine.setVisibility(View.VISIBLE);
                            }
                            if(yearTextView != null) {
                                yearTextView.setText(trackInfoYear);
                                yearTextView.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if(yearHeading != null) {
                                yearHeading.setVisibility(View.GONE);
                            }
                            if(yearLine != null) {
                                yearLine.setVisibility(View.GONE);
                            }
                            if(yearTextView != null) {
                                yearTextView.setVisibility(View.GONE);
                            }
                        }

                        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastTextView = trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if(shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.VISIBLE);
                            }
                            if(shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.VISIBLE);
                            }
                            if(shoutcastTextView != null) {
                                shoutcastTextView.setText(trackInfoShoutcast);
                                shoutcastTextView.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if(shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.GONE);
                            }
                            if(shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.GONE);
                            }
                            if(shoutcastTextView != null) {
                                shoutcastTextView.setVisibility(View.GONE);
                            }
                        }

                        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                        TextView descriptionTextView = trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if(descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.VISIBLE);
                            }
                            if(descriptionLine != null) {
                                descriptionLine.setVisibility(View.VISIBLE);
                            }
                            if(descriptionTextView != null) {
                                descriptionTextView.setText(trackInfoDescription);
                                descriptionTextView.setVisibility(View.VISIBLE);

                                // Posted because scrollTo does nothing before the text has been
                                // laid out. The restored offset is applied only when a description
                                // is present.
                                final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                                if(scrollView != null) {
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            if(descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.GONE);
                            }
                            if(descriptionLine != null) {
                                descriptionLine.setVisibility(View.GONE);
                            }
                            if(descriptionTextView != null) {
                                descriptionTextView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            case DIALOG_GET_TRACK_INFO:
                if(pendingTrack != null) {
                    AudioItem item = pendingTrack;
                    // Live streams get server statistics through StreamInfoTask, but only for a
                    // URL that isNewBadHtml accepts. Any other live URL goes straight to
                    // showTrackInfo with an empty result.
                    if(item.kind.isLive()) {
                        if(isNewBadHtml(item.uri)) {
                            pendingTrack = item;

                            final AudioItem audioItem = item;
                            final LoadStreamInfoListener listener = new LoadStreamInfoListener() {
                                @Override
                                public void onStreamInfoLoaded(final String url, final LoadResult result) {
                                    showTrackInfo(audioItem, result);
                                }
                            };
                            final StreamInfoTask task = new StreamInfoTask(listener);
                            pendingTask = task;
                            task.execute(item.uri);
                        }
                        else {
                            showTrackInfo(item, LoadResult.empty());
                        }
                    }
                    else {
                        pendingTrack = item;
                        final AudioItem audioItem = item;
                        // Used by both file-based fetches. It fills the info fields, with a blank
                        // title falling back to the playlist title, then swaps the dialogs on the
                        // main thread.
                        final TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(String title, String album, String artist, String year) {
                                pendingTask = null;
                                pendingTrack = null;
                                trackInfoTitle = (title != null && title.length() > 0) ? title : audioItem.title;
                                trackInfoAlbum = album;
                                trackInfoArtist = artist;
                                trackInfoYear = year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = audioItem.description;
                                trackInfoScrollY = 0;
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GET_TRACK_INFO);
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        };
                        // Bundled assets are read through an AssetFileDescriptor. Every other
                        // item's URI is handed to HtmlFetchTask.
                        if(item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            pendingTask = task;

                            try {
                                // The playlist folder is prefixed when set. For example, folder
                                // "audio" and URI "a.mp3" give "audio/a.mp3".
                                String assetName = item.uri;
                                String assetFolder = playlist.folder;
                                if(assetFolder != null && !"".equals(assetFolder)) {
                                    assetName = assetFolder + "/" + assetName;
                                }
                                // openFd throws FileNotFoundException, an IOException, for a
                                // missing asset and for one stored compressed. The catch then
                                // shows the basic info without metadata.
                                AssetFileDescriptor afd = getAssets().openFd(assetName);
                                task.execute(afd);
                            }
                            catch(IOException ioe) {
                                ioe.printStackTrace();
                                pendingTask = null;
                                pendingTrack = null;
                                if(handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(audioItem, null);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            HtmlFetchTask task = new HtmlFetchTask(listener);
                            pendingTask = task;
                            task.execute(item.uri);
                        }
                    }
                }
                else {
                    // With no track to fetch, the progress dialog is removed in a posted call
                    // rather than while it is still being prepared.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GET_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * -1 means no row is waiting to autoplay. It is set from the launch intent and reset as soon
     * as it is used.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * When true, the first of refreshAdapter or onServiceConnected to have both a playlist and a
     * service starts track 0, then clears the flag.
     */
    private boolean autoPlayPending;

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The settings screen returns here. If writing is now allowed and a request is stored, the
     * flow continues to the storage-permission step; otherwise the request is dropped. Every
     * result is also passed to super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS_RESULT: {
                // Settings changed result came back.
                if(canWriteSettings()) {
                    final int pendingRequestCode = permissionRequestCode;
                    final int pendingTrackIndex = permissionTrackIndex;
                    if(pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                }
                else {
                    permissionRequestCode = -1;
                    permissionTrackIndex = -1;
                }
                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A missing TelephonyManager is treated as having telephony. Only a device reporting
     * PHONE_TYPE_NONE, such as a Wi-Fi-only tablet, counts as having none.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Final checks before SetRingtoneService runs, in order: external storage, playlist, valid
     * item, not a live stream, telephony for ringtones. Each failure shows a toast naming the
     * sound type and stops.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        if(!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if(playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem track = (playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null);
        if(track == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if(track.kind.isLive()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                    getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if(!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        // The item, the playlist's asset folder and the type go to the service, which reports back
        // through the broadcasts SetRingtoneReceiver listens for.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev842139.app1074577.SetRingtoneService.AUDIO_ITEM", track);
        intent.putExtra("com.mivorio.dev842139.app1074577.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev842139.app1074577.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * Only the three RingtoneManager types used here are accepted. Any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        switch(ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * True only when external storage is mounted read-write.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Formats an item for sharing. Present details are added in brackets and separated by commas,
     * so title "Blue" with album "Sky" and year "1999" but no artist gives "Blue (Sky, 1999)". The
     * URI follows after a space when the item allows it. An item with no title uses its URI alone,
     * and a null item leaves the text empty. The result is always wrapped in listening_to.
     */
    private String getListeningToText(AudioItem item) {
        String message = "";
        if(item != null) {
            String title = item.title;
            if(title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if(hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if(hasArtist) {
                        details = details + artist;
                        if(hasAlbum) {
                            details = details + ", " + album;
                        }
                        if(hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    else if(hasAlbum) {
                        details = details + album;
                        if(hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    else if(hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                if(item.showsUri()) {
                    message = (title.length() > 0 ? title + " " : title) + item.uri;
                }
                else {
                    message = title;
                }
            }
            else {
                String uri = item.uri;
                if(uri != null && uri.length() > 0) {
                    message = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, message);
    }

    /**
     * True while the info dialog is up. It is saved so the dialog is rebuilt after rotation, and
     * cleared by OK or cancel.
     */
    boolean showingTrackInfo;
    /**
     * Request code for the system settings screen. It is kept apart from the permission codes 1–3
     * so onActivityResult can tell them apart.
     */
    private static final int REQUEST_WRITE_SETTINGS_RESULT = 50;

    /**
     * -1 in both fields means no ringtone request is pending. Every success, refusal and cancel
     * path resets both.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;
    /**
     * Bundle keys used by onSaveInstanceState and read back in onCreate.
     */
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String LAST_BAD7_HTML = "LastBad7Html";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    /**
     * Keys in the activity-private preferences written by saveListPosition.
     */
    private static final String LIST_INDEX_PREF = "listIndex";
    private static final String PLAYER_STATE_PREF = "playerState";
    private static final String CURRENT_TRACK_PREF = "currentTrack";
    private static final String STATUS_TEXT = "StatusText";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * The file shared by load, save, expand and the load intent embedded in download-and-play.
     */
    private static final String PLAYLIST_FILENAME = "Audio628090_playlist.json";

    /**
     * Exposed to CacheSyncTask, which refreshes the adapter from onPostExecute.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    private boolean retainingInstance;
    private boolean playlistExpandable;
    /**
     * The list this screen shows. It may be replaced by the manager's result or by the service's
     * own instance in onServiceConnected.
     */
    private Playlist playlist;
    /**
     * Set when the service connects and cleared only in onDestroy, so it can outlive a disconnect
     * or an unbind.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Cleared when the cache service disconnects.
     */
    private StatusNotifier statusNotifier;
    /**
     * Looked up again by refreshPlaybackUi and by the Stopped branch after onStop has cleared it.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Looked up lazily and shown alternately by updatePlayPauseButtons.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Applies playback-service events to the controls. Events arrive for whatever playlist the
     * service is playing, so all of them, including errors, are dropped unless this screen's
     * playlist is that one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            if(!isPlayingCurrentPlaylist()) {
                // The event is for a different playlist so ignore it.
                return;
            }

            if ("com.mivorio.dev842139.app1074577.broadcast.STATE_CHANGED".equals(intentAction)) {
                AudioService.PlaybackState playbackState;
                String state = intent.getStringExtra("com.mivorio.dev842139.app1074577.extra.STATE");
                intent.getIntExtra("com.mivorio.dev842139.app1074577.extra.PLAYER_TYPE", 0);

                // The STATE extra must be present and name a PlaybackState constant. valueOf
                // throws for null or unknown text.
                playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        resetTimerText();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // The seek bar may have been cleared in onStop, so it is looked up again
                    // before being reset to 0.
                    case Stopped:
                        if(seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        resetTimerText();
                        // The title is blanked unless it already shows the "no track" placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // refreshPlaybackUi restarts the once-a-second progress updater and reloads
                    // the title, duration and position.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        resetTimerText();
                        break;
                    // The blink timer flashes the current time while paused. resetTimerText stops
                    // it on the next Preparing, Stopped or Playing event.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if(blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                }

                // Refresh the display.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev842139.app1074577.broadcast.POSITION_CHANGED".equals(intentAction)) {
                // Updates only when the seek bar has already been looked up. The position extra
                // defaults to 0.
                if(seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev842139.app1074577.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if("com.mivorio.dev842139.app1074577.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                // An empty now-playing text shows the placeholder.
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev842139.app1074577.extra.NOW_PLAYING_TEXT");
                if(nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if(audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    // While the service is stopped and a real title is shown, the new text is
                    // replaced with a blank. The stopped view then keeps its cleared title.
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev842139.app1074577.broadcast.TRACK_CHANGED".equals(intentAction)) {
            } else if ("com.mivorio.dev842139.app1074577.broadcast.ERROR".equals(intentAction)) {
                // The error message, when present, replaces the track title.
                String errorMessage = intent.getStringExtra("com.mivorio.dev842139.app1074577.extra.ERROR_MESSAGE");
                if(errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            if (!"com.mivorio.dev842139.app1074577.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
                "com.mivorio.dev842139.app1074577.SetRingtoneService.ERROR".equals(intentAction);
            }
        }
    }

    /**
     * Hands a new playlist to the service while keeping its current track selected. If the service
     * already holds a playlist that neither matches the activity's playlist nor isSameAs the new
     * one, the service keeps its own list and nothing changes. Callers assign the `playlist` field
     * before calling, so both checks compare the old list with the new one.
     */
    private void updateServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if(oldPlaylist != null) {
                Playlist.logComparison();
                if (!oldPlaylist.matches(playlist)) {
                    if(!oldPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The currently playing track should become the selected position.
                    int trackIndex = oldPlaylist.getCurrentIndex();
                    // The old index is trusted only when the old list's item at it is the
                    // service's current item. Otherwise the current item is searched in the new
                    // list, first by item and then by URI. For example, a current item at index 3
                    // that sits at index 5 after expansion becomes index 5.
                    if(trackIndex == -1 || !(AudioItem.areSame(oldPlaylist.getItem(trackIndex), audioService.getCurrentItem()))) {
                        // Find the position of the current AudioItem in the new playlist.
                        AudioItem oldAudioItem = audioService.getCurrentItem();
                        if (oldAudioItem != null) {
                            trackIndex = newPlaylist.indexOf(oldAudioItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(oldAudioItem.uri);
                            }
                        }
                        else {
                            trackIndex = -1;
                        }
                    }
                    // An index of -1, or one that is out of range, leaves the new playlist's own
                    // current index unchanged.
                    if(newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The player state is copied even when no index had to be carried over.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Receives the manager's results. LOADED and EXPANDED adopt the manager's current playlist,
     * keep the stored shuffle and repeat modes, push it to the service and refresh the list.
     * NOT_LOADED starts an expansion. An ERROR_EXPANDING status stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            if("com.mivorio.dev842139.app1074577.Audio628090.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
                // Evaluated before the `playlist` field is replaced. It is true when the service
                // has no playlist or was playing the old one. In that case the new list is set on
                // the service below, even if updateServicePlaylist kept the service's list.
                boolean wasPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio628090_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);

                    // The adapter is refreshed only after the service has the new list, so any
                    // autoplay in refreshAdapter sees the matching playlist.
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The adopted list is written back to the file, with the stored modes applied.
                    savePlaylist();

                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlaybackUi();
                    // A paused service restarts the blink, so the time display reflects the pause
                    // after the list was swapped.
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if(audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if(blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            }
            else if("com.mivorio.dev842139.app1074577.Audio628090.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
                // No usable saved file was loaded, so the list is rebuilt from resources. The
                // EXPANDED broadcast will follow.
                expandPlaylist();
            }
            else if("com.mivorio.dev842139.app1074577.Audio628090.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
                // Same adoption as LOADED but without savePlaylist. The expand request already
                // asked the manager to save.
                boolean wasPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio628090_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Stops the spinner even when no playlist came back.
                hideRefreshAction();
            }
            else if("com.mivorio.dev842139.app1074577.Audio628090.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)) {
            }
            else if("com.mivorio.dev842139.app1074577.Audio628090.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
                // The STATUS extra must name a PlaylistStatus constant, or valueOf throws.
                String statusString = intent.getStringExtra("com.mivorio.dev842139.app1074577.PlaylistManager.extra.STATUS");
                if(statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch(status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    /**
     * bindRequested is true from bindService until onStop. serviceBound is true only between
     * onServiceConnected and a disconnect or onStop.
     */
    private boolean bindRequested = false;
    private boolean serviceBound = false;
    /**
     * Tracks the cache-service binding separately, from bindService's result and the connection
     * callbacks.
     */
    private boolean cacheServiceBound;
    /**
     * Replaced from preferences in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast.
     */
    private Toast toast = null;

    /**
     * Receives the playback service. On connect it refreshes the controls, reconciles playlists
     * and runs any pending autoplay. A service with no playlist, or an empty one, is given this
     * screen's playlist. A service already playing the same playlist has its instance adopted
     * here. A different playlist is left alone.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder must be a ServiceBinder whose serviceRef holds the service, or the cast
            // fails.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;

            refreshPlaybackUi();

            if (audioService != null && isPlayingCurrentPlaylist()) {
                if(audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if(blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            if(playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                    // This is the first service playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // After this, activity and service share one Playlist object, so index and
                    // mode changes made by either are seen by both. The adapter is pointed at it
                    // too.
                    if (playlist.isSameAs(audioServicePlaylist)) {
                        // Take over the playlist the service is already using.
                        playlist = audioServicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                }

                // Autoplay runs here when the service arrives after the playlist, and both
                // requests are cleared so refreshAdapter does not repeat them.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                }
                else if(autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The icons are redrawn from the stored modes, which may have been set while the
            // service was absent.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared. audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * On connect the cache service switches to audio_cache.dat, merges Audio628090_cache.dat into
     * it, and then starts a CacheSyncTask to reconcile entries with the playlist.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.mergeCache("Audio628090_cache.dat");

            // The task holds this activity and reads its fields from a background thread. onStop
            // cancels it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio628090.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            statusNotifier = null;
        }
    };

    /**
     * Each tick flips the current-time text between visible and invisible. It is started on pause
     * and stopped by resetTimerText and onDestroy.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if(currentTimeView != null) {
                if (timerToggle) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timerToggle = !timerToggle;
            }
        }
    });

    /**
     * Starting tints, replaced by updateThemeColors whenever a toolbar theme resolves or a color
     * is given.
     */
    private int normalColor = -536870913;
    private int accentColorDim = -536870913;
    private String statusText;

    /**
     * Gate the context-menu actions and the toolbar share item. All start enabled.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Blink phase, flipped on every timer tick.
     */
    private boolean timerToggle = false;

    /**
     * Created with the activity on the main thread, so posted runnables run there. Fetch callbacks
     * use it to reach the UI.
     */
    private final Handler handler = new Handler();

    /**
     * 86400 s is one day. Multiplied by 1000 it gives the 86,400,000 ms age limit passed to
     * loadPlaylist.
     */
    private static final int DEFAULT_EXPIRATION_TIME_SECS = 86400;

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Background pass that makes the cache service's entries agree with the files on disk and with
     * playback. It returns whether any entry changed, and onPostExecute then redraws the list. Two
     * loops exist: with a playback service it also restarts queued downloads and sets play states;
     * without one it only checks pins against files.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Assigned before execute. doInBackground dereferences it unchecked.
         */
        Audio628090 activity;

        @Override
        protected void onCancelled() {

        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean cacheChanged = false;

            if(activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean restartQueued = CacheSettings.isQueueEnabled();
                if(activity.audioService != null) {
                    boolean isPlayingPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When another playlist is playing, playingItem is AudioItem.empty().
                    // isPlayingSameItem is used only together with isPlayingPlaylist.
                    AudioItem playingItem = (isPlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    final int trackCount = activity.playlist.size();
                    // The loop checks isCancelled on each row, so the cancel(true) from onStop
                    // ends it early.
                    for(int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++) {
                        AudioItem item = activity.playlist.getItem(trackIndex);
                        if(item == null) {
                            continue;
                        }

                        String fromUri = item.uri;
                        boolean isPlayingSameItem = item.isSameAs(playingItem);

                        if(activity.audioCacheService.hasItem(fromUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                            // A pinned entry stays pinned only while caching is enabled and its
                            // file exists. With caching disabled, every pinned entry is unpinned.
                            if(cacheItem.pinned) {
                                // cacheItem is pinned.
                                boolean fileExists = (cacheEnabled && activity.audioCacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.filePath)).exists());
                                if(!fileExists) {
                                    activity.audioCacheService.setPinned(fromUri, false);
                                    cacheChanged = true;
                                }
                            } else // cacheItem is not pinned.
                            if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                                // An unpinned DOWNLOADED entry is pinned when its file exists and
                                // reset to NONE otherwise. Both cases count as a change.
                                boolean fileExists = (cacheEnabled && activity.audioCacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.filePath)).exists());
                                if (fileExists) {
                                    activity.audioCacheService.setPinned(fromUri, true);
                                } else {
                                    activity.audioCacheService.setState(fromUri, CacheItem.State.NONE);
                                }
                                cacheChanged = true;
                            }

                            CacheItem.State state = cacheItem.state;
                            // With queuing enabled, QUEUED entries for remote non-live items are
                            // requested again.
                            if (restartQueued && state == CacheItem.State.QUEUED) {
                                if (item.isRemote() && !item.kind.isLive()) {
                                    activity.audioCacheService.requestDownload(item.uri);
                                }
                            }
                            else if ((state == CacheItem.State.PLAYING || state == CacheItem.State.STREAMING)
                                    && (!isPlayingPlaylist || !isPlayingSameItem)) {
                                // A PLAYING or STREAMING mark on any row that is not the service's
                                // current track is stale and becomes STOPPED.
                                activity.audioCacheService.setState(fromUri, CacheItem.State.STOPPED);
                                cacheChanged = true;
                            }
                        }

                        // The current track is marked STREAMING or PLAYING while playing and
                        // PAUSED while paused. Any other service state leaves its mark unchanged.
                        if (isPlayingPlaylist && isPlayingSameItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setState(fromUri, CacheItem.State.STREAMING);
                                } else {
                                    activity.audioCacheService.setState(fromUri, CacheItem.State.PLAYING);
                                }
                                cacheChanged = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setState(fromUri, CacheItem.State.PAUSED);
                                cacheChanged = true;
                            }
                        }
                    }
                }
                else {
                    // Without a playback service only the pin and DOWNLOADED checks run; play
                    // states are left untouched.
                    final int trackCount = activity.playlist.size();
                    for(int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++) {
                        AudioItem item = activity.playlist.getItem(trackIndex);
                        if(item == null) {
                            continue;
                        }

                        String fromUri = item.uri;

                        if(activity.audioCacheService.hasItem(fromUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                            if(cacheItem.pinned) {
                                // cacheItem is pinned.
                                boolean fileExists = (cacheEnabled && activity.audioCacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.filePath)).exists());
                                if(!fileExists) {
                                    activity.audioCacheService.setPinned(fromUri, false);
                                    cacheChanged = true;
                                } else {
                                    // A pinned entry whose file exists needs nothing more.
                                    continue;
                                }
                            } else // cacheItem is not pinned.
                            if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                                boolean fileExists = (cacheEnabled && activity.audioCacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.filePath)).exists());
                                if (fileExists) {
                                    activity.audioCacheService.setPinned(fromUri, true);
                                } else {
                                    activity.audioCacheService.setState(fromUri, CacheItem.State.NONE);
                                }
                                cacheChanged = true;
                            }
                        }
                    }
                }
            }
            // Boxed into a Boolean, which onPostExecute unboxes.
            return cacheChanged;
        }

        @Override
        protected void onPostExecute(Object result) {
            boolean cacheChanged = (Boolean)result;
            if(!isCancelled() && cacheChanged) {
                if(activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

    }

    /**
     * Shows the refresh spinner by expanding the refresh item's action view. If the menu has not
     * been built, the request is stored in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if(refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the spinner if the item exists and always clears the deferred request.
     */
    private void hideRefreshAction() {
        if(refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Polls the service position once a second while playing and reposts itself through the seek
     * bar. It stops when the service stops playing or when the seek bar or service reference is
     * gone.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if(audioService != null) {
                if(seekBar == null) {
                    return;
                }
                int seekPosition = audioService.getPosition();
                if(seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
                else {
                    // A position of -1 is passed to the seek bar, which clamps it to 0, and the
                    // time reads "0:00".
                    seekBar.setProgress(seekPosition);
                    setCurrentTime("0:00");
                }

                if(audioService.isPlaying()) {
                    // Call this Runnable again in 1 second.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Redraws the controls from the service. Everything is enabled and filled only while this
     * screen's playlist is the one in the service. Otherwise the bar is disabled and the title and
     * times reset to the "no track" state.
     */
    private void refreshPlaybackUi() {
        seekBar = findViewById(R.id.seekbar);
        if(seekBar == null) {
            return;
        }

        // Enable the seek bar only while this activity's playlist is the one being played.
        boolean enabled = (audioService != null && isPlayingCurrentPlaylist());
        if(enabled) {
            seekBar.setEnabled(true);
            boolean playbackStarted = audioService.hasTrack();
            if (playbackStarted) {
                seekBar.setMax(audioService.getDuration());
                // The service title replaces the current one only when none is shown yet or the
                // placeholder is shown, so an error message already displayed is kept.
                if(trackTitleView == null || statusText == null) {
                    setTrackTitle(audioService.getTrackTitle());
                }
                else if(statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getTrackTitle());
                }

                // The seek bar's max is the service duration, so positions and max share the same
                // units.
                int seekPosition = audioService.getPosition();
                if(seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
                else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                int duration = audioService.getDuration();
                if(duration != -1) {
                    setTotalTime(TimeFormatter.format(duration));
                }
                else {
                    setTotalTime("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                // Service playing this list but with no track yet: only the bar is reset.
                seekBar.setProgress(0);
            }

            // A new listener is set on each refresh. User drags seek the service only while this
            // playlist is current, but the time label follows the thumb in either case.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if(fromUser && audioService != null) {
                        if(isPlayingCurrentPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        // The user has dragged the seek bar to a new position.
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // The service reference is non-null here because `enabled` required it.
            updatePlayPauseButtons(audioService.isPlaying());
            return;
        }

        // Disabled path: the user cannot seek a list the service is not playing.
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);

        // Refresh the display.
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));
        resetTimerText();

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Requests a load of the saved file. A file older than maxAgeMillis is rejected by the age
     * limit passed here. The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev842139.app1074577.Audio628090.PlaylistManager.action.LOAD", null,
                this, Audio628090_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev842139.app1074577.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev842139.app1074577.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Saves the current list. The list travels through the manager's static slot, which must be
     * filled before startService because the service runs asynchronously and reads the slot when
     * it handles SAVE.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev842139.app1074577.Audio628090.PlaylistManager.action.SAVE", null,
                this, Audio628090_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev842139.app1074577.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio628090_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Shows exactly one of play and pause. `playing` is ANDed with isPlayingCurrentPlaylist, so
     * while the service plays another screen's list this screen still shows play.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing &= isPlayingCurrentPlaylist();

        if(playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if(playButton != null) {
            if(playing) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if(pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            if(playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Handles the transport buttons. Play and pause always go to the service. Prev and next go to
     * the service only while this playlist is playing; otherwise they just move the local
     * selection.
     */
    @Override
    public void onClick(View button) {
        if (button == null) {
            return;
        }
        // Play hands this playlist to the service and starts its current index, or index 0 when
        // there is no playlist.
        if (button.getId() == R.id.play) {
            if(audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                Intent startServiceIntent = new Intent(audioService.getPlayAction(), null, Audio628090.this, audioService.getClass());
                startServiceIntent.putExtra("com.mivorio.dev842139.app1074577.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                startServiceIntent.putExtra("com.mivorio.dev842139.app1074577.extra.PLAYER_TYPE", 0);
                startService(startServiceIntent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if(button.getId() == R.id.pause) {
            if(audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio628090.this, audioService.getClass());
                startService(pauseIntent);
            }
        }
        else if(button.getId() == R.id.stop) {
            if(audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio628090.this, audioService.getClass());
                startService(stopIntent);
            }
        }
        else if(button.getId() == R.id.prev) {
            // If this playlist is not the one playing, only move the selection.
            if(isPlayingCurrentPlaylist()) {
                Intent previousIntent = new Intent(audioService.getPrevAction(), null, Audio628090.this, audioService.getClass());
                startService(previousIntent);
            }
            else {
                // playPrevious moves only the selection in the local playlist. The list is redrawn
                // to show it.
                if(playlist != null) {
                    playlist.playPrevious();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if(button.getId() == R.id.next) {
            // If this playlist is not the one playing, only move the selection.
            if(isPlayingCurrentPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, Audio628090.this, audioService.getClass());
                startService(nextIntent);
            }
            else {
                if(playlist != null) {
                    // A MANUAL advance moves the selection without contacting the service.
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if(button.getId() == R.id.indicator_shuffle) {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast.
            if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if(button.getId() == R.id.indicator_repeat) {
            // The repeat button cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, announcing each step.
            Playlist.RepeatMode currentMode = getRepeatMode();
            switch(currentMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * SEQUENTIAL, and any unexpected mode, show the shuffle icon dimmed. SHUFFLE keeps the current
     * drawable and tints it normalColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton imageButton = findViewById(R.id.indicator_shuffle);
        if(imageButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(accentColorDim, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(accentColorDim, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF shows the repeat icon dimmed, ONE_TRACK shows the single-repeat icon, and ALL_TRACKS
     * shows the repeat icon, both active modes tinted normalColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView imageView = findViewById(R.id.indicator_repeat);
        if(imageView != null) {
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(accentColorDim, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int themeAccentColor = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
                    // setColorFilter replaces the filter, so the next call's normalColor tint is
                    // the one that remains.
                    imageView.setColorFilter(themeAccentColor);
                    imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(accentColorDim, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * One Toast is reused, so quick repeated taps replace its text instead of queueing several
     * toasts. Null or empty text shows nothing.
     */
    private void showToast(final String message) {
        if(message != null && message.length() > 0) {
            if(toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The total-time view is looked up once and cached.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * The current-time view is cached the same way. resetTimerText and the blink timer use it only
     * after this first lookup.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * statusText is updated even when the title view is missing. The receivers compare it with the
     * placeholder, and it is saved across rotation.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Ends any pause blink and leaves the time visible. It acts only once currentTimeView has been
     * looked up.
     */
    private void resetTimerText() {
        if(blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
}
