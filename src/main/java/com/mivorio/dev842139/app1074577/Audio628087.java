/*
 * Drives an audio playlist screen. It builds or loads a Playlist, shows it in a RecyclerView
 * through PlaylistAdapter, and sends play, pause, stop, previous and next commands to a bound
 * AudioService as started-service intents. Loading and expansion run in
 * Audio628087_PlaylistManager, which reports back through local broadcasts and hands the result
 * over in its static current-playlist slot. AudioService broadcasts drive the seek bar, the time
 * labels and the play/pause buttons. A bound AudioCacheService tracks downloads, and
 * PlaylistCacheTask brings its pin and state records into line with the playlist. onStart binds
 * and registers, and onStop saves, unbinds and unregisters.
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
 * Listens for clicks on the bottom control buttons and takes the two PlaylistAdapter callbacks.
 * refreshPlaylistAdapter passes this instance to the adapter as both the row-click and the
 * row-context listener, so row taps arrive in onRowClick and long-press menus are built in
 * onRowContext.
 */
public class Audio628087
        extends MivorioActivity
        implements View.OnClickListener,
                   PlaylistAdapter.OnRowClickListener,
                   PlaylistAdapter.OnRowContextListener
{

    /**
     * Static, so every instance of this activity shares one ThemeHelper rather than creating one
     * per recreation.
     */
    private static ThemeHelper themeHelper = new ThemeHelper();

    @Override
    protected boolean isParentReachable()
    {
        // Parent navigation is offered only when themeHelper reports the "material" theme as
        // supported for this context. The superclass decides what to do with the answer.
        return themeHelper.isSupported(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio628087_activity_title);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Set before anything else because onStart registers three receivers with this manager and
        // onStop unregisters them from it. The lifecycle always runs onCreate before onStart.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio628087_activity_title);

        boolean trackInfoRequested;

        // The stub is replaced by the music_controls layout on inflate. Every findViewById below
        // for play, pause, prev, next and the shuffle and repeat indicators depends on this
        // running first; without it those lookups return null and the buttons get no listener.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps whatever id its own layout gives it.
            stub.setInflatedId(View.NO_ID);
            View stubInflated = stub.inflate();

            if (stubInflated == null)
                stub.setVisibility(View.GONE);
        }

        // playButton and pauseButton are cached fields that setPlayPauseVisible also fills lazily.
        // The null-then-find pattern lets whichever of the two runs first do the lookup, and the
        // other reuses it.
        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        // recyclerView is dereferenced without a null check here and in playTrack, onClick and the
        // receivers, so the layout must contain R.id.recycler.
        recyclerView = findViewById(R.id.recycler);
        // Declares that adapter content changes do not change the RecyclerView's own size, so item
        // updates such as notifyDataSetChanged can skip a full parent relayout.
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager by default for the playlist.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // appIconRes starts at -1 and is resolved only once per instance. It later supplies the
        // app name in share text when neither a playing track nor a selected item gives any text.
        if (appIconRes == -1)
            appIconRes = AppStrings.getAppIcon(this);

        // Restores the track-info dialog fields, the status text and the refresh flags that
        // onSaveInstanceState wrote. trackInfoRequested becomes true if the info dialog was
        // showing or a fetch was pending, and that in turn drops the playlist load max age to 0
        // below.
        if (savedInstanceState != null) {
            trackInfoRequested = savedInstanceState.getBoolean(
                    TRACK_INFO_SHOWING_PREFERENCE_KEY);
            showingTrackInfo = trackInfoRequested;
            lastBadHtml = savedInstanceState.getString(
                    LAST_BAD7_HTML_PREFERENCE_KEY);
            pendingTrackItem = savedInstanceState.getParcelable(
                    TRACK_INFO_PENDING_ITEM_PREFERENCE_KEY);
            // A saved pending item means the progress dialog (id 3) was open when state was saved.
            // The request then counts as active even though the info dialog itself was not yet
            // showing.
            if (pendingTrackItem != null)
                trackInfoRequested = true;

            trackInfoTitle = savedInstanceState.getString(
                    TRACK_INFO_TITLE_PREFERENCE_KEY);
            trackInfoAlbum = savedInstanceState.getString(
                    TRACK_INFO_ALBUM_PREFERENCE_KEY);
            trackInfoArtist = savedInstanceState.getString(
                    TRACK_INFO_ARTIST_PREFERENCE_KEY);
            trackInfoYear = savedInstanceState.getString(
                    TRACK_INFO_YEAR_PREFERENCE_KEY);
            trackInfoShoutcast = savedInstanceState.getString(
                    TRACK_INFO_SHOUTCAST_PREFERENCE_KEY);
            trackInfoDescription = savedInstanceState.getString(
                    TRACK_INFO_DESCRIPTION_PREFERENCE_KEY);
            // Defaults to 0 because onSaveInstanceState writes the scroll offset only while the
            // info dialog was showing and its scroll view existed.
            trackInfoScrollY = savedInstanceState.getInt(
                    TRACK_INFO_SCROLL_Y_PREFERENCE_KEY, 0);

            statusText = savedInstanceState.getString(
                    STATUS_TEXT_PREFERENCE_KEY);
            // Puts the last shown title back on screen after recreation. setTrackTitle also stores
            // the value into statusText again, so later no_track comparisons still work.
            if (statusText != null)
                setTrackTitle(statusText);

            progressStartPending = savedInstanceState.getBoolean(
                    PROGRESS_START_PENDING_PREFERENCE_KEY);
            needRefreshAction = savedInstanceState.getBoolean(
                    NEED_REFRESH_ACTION_PREFERENCE_KEY);
            playlistExpandable = savedInstanceState.getBoolean(
                    PLAYLIST_EXPANDABLE_PREFERENCE_KEY);

        } else {
            trackInfoRequested = false;
        }

        Intent intent = getIntent();

        if (intent != null) {
            // autoPlayTrack stays -1 unless the launching intent names a track index.
            // refreshPlaylistAdapter and onServiceConnected play it once both a playlist and a
            // service are available, then reset it to -1.
            autoPlayTrack = intent.getIntExtra(AUTOPLAY_TRACK_INTENT_KEY, -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the playlist manager is idle, this chooses between two paths. An expandable
        // playlist is loaded asynchronously by the manager service, and a fixed playlist is built
        // synchronously from the resource arrays right here.
        if (!Audio628087_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio628087_track_types,
                    R.array.Audio628087_track_files);
            if (playlistExpandable) {
                // Load the playlist through the playlist manager.
                needRefreshAction = true;

                // The value goes out as the MAX_AGE_MILLISECS extra. It is 86,400,000 when no
                // track info is involved and 0 otherwise. For example, an activity recreated while
                // the info dialog was showing asks for a load with max age 0.
                loadPlaylistService(!showingTrackInfo && !trackInfoRequested ? 86400000L : 0L);
            } else { // The playlist is not expandable.
                // Do not need the refresh action.
                Playlist.PlaylistExpander expander =
                        new Playlist.PlaylistExpander(this);
                // This id matches the one expandPlaylist uses, so the fixed path and the expanded
                // path both produce playlists under the same id.
                expander.playlistId = "Audio628087/playlist_0";
                // withTracks reads four parallel resource arrays: files, titles, descriptions and
                // types. Entry i of each array describes track i, so the arrays must be kept the
                // same length and order.
                Playlist.PlaylistExpander tracks = expander.withTracks(this,
                        R.array.Audio628087_track_files,
                        R.array.Audio628087_track_titles,
                        R.array.Audio628087_track_descriptions,
                        R.array.Audio628087_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                // The modes come from getShuffleMode and getRepeatMode, which prefer the saved
                // preferences. A playlist built here therefore starts in whatever mode the user
                // last chose.
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.className = getClass().getName();

                playlist = tracks.build();

                // For the fixed playlist the adapter is created immediately. For an expandable
                // playlist the same call happens later, when PLAYLIST_LOADED or PLAYLIST_EXPANDED
                // reaches PlaylistManagerReceiver.
                refreshPlaylistAdapter();
            }
        } else { // Playlist is currently either loading or expanding.
            // Only a fresh launch recomputes expandability while the manager is busy. After
            // recreation the flags restored from the bundle are kept as they were.
            if (savedInstanceState == null) {
                // Reevaluate.  The state may have changed.
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio628087_track_types,
                        R.array.Audio628087_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Requests the spinner if an expansion is already running. refreshItem is still null
            // before the options menu exists, so showRefreshIcon only sets progressStartPending,
            // and onCreateOptionsMenu expands the action view when it runs.
            if (Audio628087_PlaylistManager.isExpanding(this))
                showRefreshIcon();
        }

        // Volume keys control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The banner goes into contentAdLayout now. onDelayedAdLoad repeats the same call later,
        // and onRestart refreshes it for expandable playlists.
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdBannerHelper.loadBanner(this, adLayout);

        Display display = ((WindowManager)
                getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
            rotation = display.getRotation();

        // -1 means no explicit color, so applyToolbarColors reads the primary color from the
        // toolbar theme. onToolbarSwatchReady calls it again later with a concrete title color.
        applyToolbarColors(-1);
    }

    /**
     * Sets toolbarColor from the argument or, for -1, from the toolbar theme's primary color, then
     * derives controlColor from the same theme. Play, pause, prev, next, title and time views are
     * tinted with toolbarColor. The shuffle and repeat indicators get controlColor, the same color
     * updateShuffleIcon and updateRepeatIcon use for their off state.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) { // No color specified, extract from theme.
            int attr = ThemeUtils.getThemeAttrRes(this, R.attr.toolbar_theme);
            // If the toolbar theme attribute resolves to 0, toolbarColor keeps its previous value.
            // On the first call that is the field's initial value.
            if (attr != 0) {
                toolbarColor = ThemeUtils.getPrimaryColor(
                        ThemeUtils.resolveTheme(this, attr));
            }
        } else {
            toolbarColor = color;
        }

        // controlColor starts equal to toolbarColor and stays that way when the theme attribute
        // cannot be resolved. Otherwise it is replaced by a color derived from toolbarColor.
        controlColor = toolbarColor;

        int attr = ThemeUtils.getThemeAttrRes(this, R.attr.toolbar_theme);
        if (attr != 0) {
            controlColor = ThemeUtils.getDerivedColor(
                    ThemeUtils.resolveTheme(this, attr), toolbarColor);
        }

        ImageView playButtonImage = findViewById(R.id.play);
        if (playButtonImage != null)
            playButtonImage.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseButtonImage = findViewById(R.id.pause);
        if (pauseButtonImage != null)
            pauseButtonImage.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        TextView trackTitleText = findViewById(R.id.track_title);
        if (trackTitleText != null)
            trackTitleText.setTextColor(toolbarColor);
        TextView currentTimeText = findViewById(R.id.time_current);
        if (currentTimeText != null)
            currentTimeText.setTextColor(toolbarColor);
        ImageView prevButtonImage = findViewById(R.id.prev);
        if (prevButtonImage != null)
            prevButtonImage.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        ImageView nextButtonImage = findViewById(R.id.next);
        if (nextButtonImage != null)
            nextButtonImage.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffleButtonImage = findViewById(R.id.indicator_shuffle);
        if (shuffleButtonImage != null)
            shuffleButtonImage.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatButtonImage = findViewById(R.id.indicator_repeat);
        if (repeatButtonImage != null)
            repeatButtonImage.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);

        TextView totalTimeText = findViewById(R.id.time_total);
        if (totalTimeText != null)
            totalTimeText.setTextColor(toolbarColor);
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int titleColor)
    {
        // A bgColor of -1 leaves the bottom bar background untouched. titleColor is passed on to
        // applyToolbarColors, where -1 again means read the color from the theme.
        if (bgColor != -1) {
            themeColor = bgColor;

            LinearLayout bottomBar = findViewById(R.id.music_controls);
            if (bottomBar != null)
                bottomBar.setBackgroundColor(themeColor);
        }

        applyToolbarColors(titleColor);
    }

    /**
     * Binds to the audio and cache services and registers the three receivers. onStop undoes each
     * step, and the null and flag checks keep each step from running twice.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // bindingRequested covers the gap between bindService and onServiceConnected. A second
        // onStart, or playTrack, in that window therefore does not issue another bind for the same
        // connection.
        if (!serviceBound && !bindingRequested) {
            bindingRequested = true;

            Intent bindIntent = new Intent("com.mivorio.dev842139.app1074577.audio.action.START",
                    null,
                    this,
                    AudioService.class);

            // PLAYER_TYPE 0 is the same value that the play button and the download-and-play menu
            // entry send. The service receives the same player type from every entry point in this
            // class.
            bindIntent.putExtra("com.mivorio.dev842139.app1074577.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, playerConnection,
                    Context.BIND_AUTO_CREATE);
        }
        // cacheBound takes bindService's return value, so it is true as soon as the bind is
        // accepted, before cacheConnection's callback runs. A failed bind leaves it false, and the
        // next onStart tries again.
        if (!cacheBound)
            cacheBound = bindService(new Intent("com.mivorio.dev842139.app1074577.AudioCache.action.START",
                    null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if (audioServiceReceiver == null) {
            // Register receiver for streaming event broadcasts.
            IntentFilter filter = new
                    IntentFilter("com.mivorio.dev842139.app1074577.broadcast.STATE_CHANGED");
            // These five actions match the branches of AudioServiceReceiver.onReceive. Handling a
            // new service broadcast needs both a filter action here and a branch there.
            filter.addAction("com.mivorio.dev842139.app1074577.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev842139.app1074577.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev842139.app1074577.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev842139.app1074577.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            // Register receiver for ringtone service broadcasts.
            IntentFilter filter = new
                    IntentFilter("com.mivorio.dev842139.app1074577.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev842139.app1074577.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        // The five playlist manager actions correspond to the checks in
        // PlaylistManagerReceiver.onReceive. LOADED and EXPANDED replace the playlist, NOT_LOADED
        // starts an expansion, and ERROR carries a status extra.
        if (playlistManagerReceiver == null) {
            // Register receiver for playlist manager broadcasts.
            IntentFilter filter = new
                    IntentFilter("com.mivorio.dev842139.app1074577.Audio628087.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev842139.app1074577.Audio628087.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev842139.app1074577.Audio628087.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev842139.app1074577.Audio628087.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev842139.app1074577.Audio628087.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Refreshes the controls from whatever service is already bound. On the first start
        // audioService is still null, so this shows the idle no_track state until
        // onServiceConnected calls it again.
        updatePlaybackUi();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists reload on restart. An EXPANDED status starts a fresh
        // expansion, SAVED reloads the saved file with a max age of 1000*60*60*24 = 86,400,000
        // (the same value onCreate passes), and any other status does nothing.
        if (playlistExpandable) {
            AdBannerHelper.refreshBanner();

            PlaylistStatus status = Audio628087_PlaylistManager.loadStatus(this);

            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylistService(1000L * 60 * 60 * 24);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Stores the first fully visible row and, when a playlist exists, its player state and
        // current index. restoreListPosition scrolls back to that row the next time the adapter is
        // set.
        saveListPosition();

        // retainingConfig is set true only in onRetainCustomNonConfigurationInstance and is
        // cleared here on every pause.
        retainingConfig = false;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdBannerHelper.loadBanner(this, adLayout);
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // The save is skipped while the manager is already saving or expanding. expandPlaylist
        // itself asks the manager to save after expanding through the SAVE_AFTER_EXPANDING extra.
        if (playlistExpandable && !Audio628087_PlaylistManager
                .isSavingOrExpanding(this))
            savePlaylist();

        // The reconcile task reads owner.audioCacheService and owner.playlist. It is cancelled
        // before the cache service is unbound below, and cancel(true) also interrupts its thread.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A bind still waiting for its connection is unbound too, so the next onStart binds again.
        if (serviceBound || bindingRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindingRequested = false;
        }
        // cacheBound is cleared whether or not the unbind ran, because Android does not call
        // onServiceDisconnected after an explicit unbindService, so nothing else would reset it.
        if (cacheBound)
            unbindService(cacheConnection);
        cacheBound = false;

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The cached view references are dropped so that the next updatePlaybackUi and
        // setTrackTitle look them up again. A null trackTitleView also makes updatePlaybackUi take
        // the title from the service.
        trackTitleView = null;
        seekBar = null;

        // Collapses the spinner and clears progressStartPending, so a spinner request made before
        // the stop does not reappear when the menu is rebuilt.
        hideRefreshIcon();
    }

    /**
     * The track-info task is cancelled and the blink timer stopped, so neither touches this
     * instance. The service itself was already unbound in onStop.
     */
    @Override
    public void onDestroy()
    {
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingTrackItem = null;
        // Dropping the reference means that any late task callback or click sees audioService as
        // null and skips its service calls.
        audioService = null;
        if (blinkTimer != null)
            blinkTimer.stop();

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            // Save the current AudioItem object so that we can retrieve the
            // extra data later even if the activity is destroyed and recreated.
            outState.putParcelable(TRACK_INFO_PENDING_ITEM_PREFERENCE_KEY, pendingTrackItem);
        }

        // Keeps lastBadHtml across recreation, so a live stream whose info load already came back
        // empty is not fetched again after a rotation; onPrepareDialog shows the empty result at
        // once instead.
        outState.putString(LAST_BAD7_HTML_PREFERENCE_KEY, lastBadHtml);

        outState.putBoolean(TRACK_INFO_SHOWING_PREFERENCE_KEY, showingTrackInfo);

        // The scroll offset is read from the live view only while the dialog shows. Otherwise the
        // key is left out, and onCreate's getInt falls back to 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y_PREFERENCE_KEY, trackInfoScrollY);
            }
        }

        outState.putString(TRACK_INFO_TITLE_PREFERENCE_KEY,
                trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_PREFERENCE_KEY,
                trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_PREFERENCE_KEY,
                trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_PREFERENCE_KEY,
                trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_PREFERENCE_KEY,
                trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_PREFERENCE_KEY,
                trackInfoDescription);

        outState.putBoolean(PROGRESS_START_PENDING_PREFERENCE_KEY,
                progressStartPending);
        outState.putBoolean(NEED_REFRESH_ACTION_PREFERENCE_KEY,
                needRefreshAction);
        outState.putBoolean(PLAYLIST_EXPANDABLE_PREFERENCE_KEY,
                playlistExpandable);

        outState.putString(STATUS_TEXT_PREFERENCE_KEY,
                statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private void expandPlaylist()
    {
        // Delegate playlist expansion to the PlaylistManager.
        Intent serviceIntent = new Intent(
                "com.mivorio.dev842139.app1074577.Audio628087.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Audio628087_PlaylistManager.class);

        // The expander is built without withTracks and stored as the manager's current playlist.
        // It carries the id, source, modes and class name, while the track resource ids travel as
        // intent extras for the manager to fill in.
        Playlist.PlaylistExpander expander =
                new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio628087/playlist_0";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio628087_PlaylistManager.setCurrentPlaylist(expander.build());

        serviceIntent.putExtra(
                "com.mivorio.dev842139.app1074577.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio628087_track_files);
        serviceIntent.putExtra(
                "com.mivorio.dev842139.app1074577.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio628087_track_titles);
        serviceIntent.putExtra(
                "com.mivorio.dev842139.app1074577.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio628087_track_descriptions);
        serviceIntent.putExtra(
                "com.mivorio.dev842139.app1074577.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio628087_track_types);
        serviceIntent.putExtra(
                "com.mivorio.dev842139.app1074577.PlaylistManager.extra.FILENAME",
                "Audio628087_playlist.json");
        // Asks the manager to also save the expanded result to Audio628087_playlist.json, the file
        // that loadPlaylistService and savePlaylist use as well.
        serviceIntent.putExtra(
                "com.mivorio.dev842139.app1074577.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(serviceIntent);

        // The spinner stays up until PLAYLIST_EXPANDED, an ERROR broadcast with ERROR_EXPANDING
        // status, or onStop calls hideRefreshIcon.
        showRefreshIcon();
    }

    /**
     * Creates the adapter on the first call and otherwise swaps the current playlist into the
     * existing one. It then restores the saved scroll row and, if a service is bound, starts any
     * autoplay request that is still waiting.
     */
    private void refreshPlaylistAdapter()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this, playlist, R.layout.audio_list_row_audio628087));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)
                    recyclerView.getAdapter();

            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Runs after the adapter holds the new data, so the saved index refers to rows that
        // actually exist when scrollToPosition is applied.
        restoreListPosition();

        // Align our playlist with and optionally start playing the new track.
        if (playlist != null) {
            if (audioService != null) {
                // A requested track plays only if the service is preparing, or paused on a
                // different list. For example, autoPlayTrack 3 with the service paused on another
                // playlist calls playTrack(3). In every case the request is reset so it cannot
                // fire twice.
                if (autoPlayTrack >= 0) {
                    boolean matches = (playlist.isSameAs(audioService.getPlaylist()));

                    if (audioService.isPreparing() ||
                            (audioService.isPaused() && !matches))
                        playTrack(autoPlayTrack);

                    autoPlayTrack = -1;
                    autoPlayPending = false;

                } else if (autoPlayPending) {
                    boolean matches = (playlist.isSameAs(audioService.getPlaylist()));

                    if (audioService.isPreparing() ||
                            (audioService.isPaused() && !matches))
                        playTrack(0);

                    autoPlayPending = false;
                }
            }
        }
    }

    @Override
    public final void onRowClick(int position)
    {
        // Negative positions are ignored before they reach playTrack and setCurrentIndex.
        if (position < 0)
            return;

        playTrack(position);
    }

    /**
     * Moves the playlist's current index, hands the whole playlist to the service, and starts the
     * service with its own play action and a TRACK_INDEX extra. If the service is not bound, the
     * same intent is also used to bind, and the UI refresh waits for onServiceConnected.
     */
    private void playTrack(int position)
    {
        // Set the current start position now based on which track got clicked.
        if (playlist != null)
            playlist.setCurrentIndex(position);
        // The current index has already moved above, even when the adapter has no item here or no
        // service exists, so the next press of the play button starts from this row.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter == null) ? null :
                adapter.getItem(position);

        // Without an item or a service object nothing is sent. The bind below is reached only when
        // audioService is set but serviceBound is false, as after onServiceDisconnected, which
        // clears the flag and keeps the reference.
        if ((item == null) || (audioService == null))
            return;

        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setAutoPlay(false);

        Intent intent = new Intent(audioService.getPlayAction(),
                null, this, audioService.getClass());
        intent.putExtra("com.mivorio.dev842139.app1074577.extra.TRACK_INDEX", position);

        startService(intent);

        // Clearing the cached title view makes updatePlaybackUi or onServiceConnected write the
        // new track's title instead of keeping the old one.
        trackTitleView = null;

        if (!serviceBound) {
            bindingRequested = true;
            bindService(intent, playerConnection,
                    Context.BIND_AUTO_CREATE);
            return;
        }

        // We already have an instance of the audio service that is bound.
        // Update status UI info based on the audio service instance.
        updatePlaybackUi();
    }

    /**
     * Shuffle and repeat modes live in this named file. List position and player state go to the
     * activity's own getPreferences(int) file, so the two are separate stores and must not be
     * mixed up when adding keys.
     */
    private SharedPreferences getPreferences() {
        return getSharedPreferences(
                SHARED_PREFS_FILENAME,
                Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and to this playlist, updates the icon, persists the enum
     * name and shows the message if it is non-empty. The options menu passes null, so menu choices
     * are silent, while the indicator button shows a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode,
                               String message) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_PREFERENCE_KEY,
                        repeatMode.name());
                // commit writes synchronously, so a getRepeatMode call straight afterwards already
                // reads the new value from the file.
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    /**
     * Only switching to SHUFFLE reorders tracks. Switching to SEQUENTIAL just changes the flag on
     * each playlist and does not restore an earlier order.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode,
                                String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist = (audioService == null) ? null :
                audioService.getPlaylist();
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's playlist is shuffled separately only when this activity has no
                // playlist or the two hold different tracks. When sameTracks is true, only this
                // activity's playlist is shuffled.
                if (playlist == null ||
                        !servicePlaylist.sameTracks(playlist))
                    servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_PREFERENCE_KEY,
                        shuffleMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    /**
     * The saved preference wins. The playlist, then the service, then OFF are used only if
     * loadRepeatMode returns null, which happens only when getPreferences returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getServiceRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getServiceShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Reads the stored enum name with OFF as the default, so a missing key yields OFF rather than
     * null. Enum.valueOf throws IllegalArgumentException if the stored text is not a RepeatMode
     * name.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPreferences();
        return (prefs != null) ?
                Playlist.RepeatMode.valueOf(prefs.getString(
                        REPEAT_MODE_PREFERENCE_KEY,
                        Playlist.RepeatMode.OFF.name())) : null;
    }

    /**
     * Same pattern as loadRepeatMode: a missing key gives SEQUENTIAL, and unrecognized stored text
     * makes valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPreferences();
        return (prefs != null) ?
                Playlist.ShuffleMode.valueOf(prefs.getString(
                        PLAYLIST_MODE_PREFERENCE_KEY,
                        Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Reads the index that saveListPosition stored under listIndex, defaulting to 0, and jumps
     * there without animation.
     */
    private void restoreListPosition() {
        // Restore previous position.
        SharedPreferences preferences =
                getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt(
                    PREFERENCE_KEY_LIST_INDEX, 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Called from onPause and before a manual refresh. It records the first fully visible row so
     * the list can come back to the same place.
     */
    private void saveListPosition() {
        // Preserve the current list position.
        if (layoutManager == null)
            return;

        int listIndex = layoutManager
                .findFirstCompletelyVisibleItemPosition();
        // NO_POSITION means no row is completely visible, for example an empty list or a row
        // taller than the screen. It is stored as 0.
        if (listIndex == RecyclerView.NO_POSITION)
            listIndex = 0;

        SharedPreferences preferences =
                getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor
                    = preferences.edit();
            if (editor != null) {
                editor.putInt(PREFERENCE_KEY_LIST_INDEX, listIndex);
                // The player state and current index are written only when there is a playlist.
                // Without one, the previous values in the file stay as they were.
                if (playlist != null) {
                    editor.putString(PREFERENCE_KEY_PLAYER_STATE,
                            playlist.playerState.name());
                    editor.putInt(PREFERENCE_KEY_CURRENT_INDEX,
                            playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is disabled the share item is removed from the menu entirely, not just
        // hidden.
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(R.id.share);

        // refreshItem is kept only when the refresh action is wanted. If showRefreshIcon ran
        // before the menu existed, progressStartPending makes it expand the action view now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressStartPending) {
                showRefreshIcon();
            }
        } else { // Remove this entry.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Shuffle and repeat modes.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        // Checks the submenu entries on every menu display. Any shuffle mode other than SEQUENTIAL
        // marks shuffle as on, and any repeat mode other than ONE_TRACK and ALL_TRACKS maps to the
        // off entry.
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                boolean shuffled =
                        getShuffleMode() != Playlist.ShuffleMode.SEQUENTIAL;
                int id = shuffled ? R.id.shuffle_mode_on :
                        R.id.shuffle_mode_off;
                MenuItem subItem = subMenu.findItem(id);
                if (subItem != null)
                    subItem.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem subItem = subMenu.findItem(id);
                if (subItem != null)
                    subItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean consumed = false;

        switch (item.getItemId())
        {
            // Share text prefers the service's current title, followed by the item's URI when
            // showsUri allows it. Without a service track it falls back to the selected playlist
            // item, and then to the app name.
            case R.id.share:
                String text = "";
                // See if playing.
                if ((audioService != null) && audioService.hasTrack()) {
                    String title = audioService.getTrackTitle();
                    // A title equal to the no_track string counts as no title, so the placeholder
                    // never ends up in shared text.
                    if (((title != null) && (title.length() > 0)) &&
                            !title.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, title);

                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.showsUri()) {
                        if (text.length() > 0)
                            text += " ";
                        text += currentItem.uri;
                    }
                } else { // See if selected.
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                        text = buildListeningText(playlist.getCurrentItem());
                }

                if (text.length() == 0)
                    text = getString(R.string.listening_to, AppStrings.getAppName(this, appIconRes));

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);

                consumed = true;
                break;

            // The list position is saved first because the expanded playlist replaces the adapter
            // data, and refreshPlaylistAdapter restores that saved position.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();

                consumed = true;
                break;

            case R.id.goto_current_track:
                // User selected the goto current track menu item.
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();

                consumed = true;
                break;

            // Repeat choices are consumed only when there is a playlist. Otherwise the item is
            // passed on to the superclass handler.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(
                            Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(
                            Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;
            // The shuffle cases do not set consumed, so after setShuffleMode runs the item is also
            // passed to the superclass handler.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());

                    startService(intent);
                }
                consumed = true;
                break;

            default:
                break;
        }

        return consumed ? true : super.onOptionsItemSelected(item);
    }

    /**
     * True whenever the bound service holds a playlist that isSameAs this one, regardless of play
     * state. Callers check isPlaying or isPaused separately when that matters.
     */
    private boolean isCurrentPlaylistPlaying()
    {
        return (audioService != null) && (playlist != null) &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Entries go under group ids that onContextItemSelected switches on, and each entry's item id
     * is the row index, so the handler recovers the row from getItemId.
     */
    @Override
    public final void onRowContext(ContextMenu contextMenu, int index) {
        if ((playlist != null) && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs a device that reports a phone type. hasTelephony also
            // returns true when no TelephonyManager is available.
            if (ringtoneEnabled && hasTelephony()) {
                contextMenu.add(GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                contextMenu.add(GROUP_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                contextMenu.add(GROUP_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                contextMenu.add(GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
            }
            if (item != null) {
                // Playback and cache actions. Pause, resume and stop need this playlist in the
                // service; only remote files that are not live streams can be downloaded.
                boolean inService = isCurrentPlaylistPlaying() && playlist.isIndexPlayable(index);
                if (inService && audioService.isPlaying())
                    contextMenu.add(GROUP_PAUSE, index, 0, R.string.audio_context_menu_pause);
                else if (inService && audioService.isPaused())
                    contextMenu.add(GROUP_RESUME, index, 0, R.string.audio_context_menu_resume);
                else
                    contextMenu.add(GROUP_PLAY, index, 0, R.string.audio_context_menu_play);
                if (inService && (audioService.isPlaying() || audioService.isPaused()))
                    contextMenu.add(GROUP_STOP, index, 0, R.string.audio_context_menu_stop);
                contextMenu.add(GROUP_SKIP_TO_START, index, 0, R.string.audio_context_menu_skip_to_start);
                if (item.isRemote() && !item.kind.isLive()) {
                    contextMenu.add(GROUP_FETCH, index, 0, R.string.audio_context_menu_download);
                    contextMenu.add(GROUP_PLAY_FETCH, index, 0, R.string.audio_context_menu_download_and_play);
                    contextMenu.add(GROUP_CANCEL_FETCH, index, 0, R.string.audio_context_menu_cancel_download);
                    contextMenu.add(GROUP_DELETE_CACHE, index, 0, R.string.audio_context_menu_delete_download);
                }
            }
        }
    }

    /**
     * Permission request codes used in requestStoragePermission and onRequestPermissionsResult.
     * They share the values 1 to 3 with GROUP_RINGTONE, GROUP_NOTIFICATION and GROUP_ALARM but are
     * separate constants.
     */
    private static final int GROUP_RINGTONE_PERMISSIONS_RESULT = 1;
    private static final int GROUP_NOTIFICATION_PERMISSIONS_RESULT = 2;
    private static final int GROUP_ALARM_PERMISSIONS_RESULT = 3;

    /**
     * Request code for the system write-settings screen, checked again in onActivityResult when
     * the user returns.
     */
    private static final int GROUP_WRITE_SETTINGS_ATTEMPT_RESULT = 50;

    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        boolean consumed = false;

        // The item id is the playlist index that onRowContext set, not a resource id. Each group
        // below reads the row from it.
        int index = menuItem.getItemId();

        if (index != -1) {
            switch (menuItem.getGroupId()) {
                case GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            pendingTrackItem = item;
                            // Dialog 3 is the progress dialog. onPrepareDialog reads
                            // pendingTrackItem and starts the matching fetch, and dialog 2 later
                            // shows the result.
                            showDialog(3);
                        }
                    }
                    consumed = true;
                    break;
                case GROUP_RINGTONE:
                    if (ringtoneEnabled) {
                        // Write-settings access comes first. Once it is granted the storage
                        // permission is requested, and only then does setAsRingtone run. The
                        // pending code and index carry the choice across the system screen and the
                        // permission dialog.
                        if (canWriteSettings())
                            requestStoragePermission(GROUP_RINGTONE_PERMISSIONS_RESULT, index);
                        else // Request write_settings permission.
                            requestWriteSettingsPermission(GROUP_RINGTONE_PERMISSIONS_RESULT, index);
                    }
                    consumed = true;
                    break;
                case GROUP_NOTIFICATION:
                    if (notificationEnabled) {
                        if (canWriteSettings())
                            requestStoragePermission(GROUP_NOTIFICATION_PERMISSIONS_RESULT, index);
                        else // Request write_settings permission.
                            requestWriteSettingsPermission(GROUP_NOTIFICATION_PERMISSIONS_RESULT, index);
                    }
                    consumed = true;
                    break;
                case GROUP_ALARM:
                    if (alarmEnabled) {
                        if (canWriteSettings())
                            requestStoragePermission(GROUP_ALARM_PERMISSIONS_RESULT, index);
                        else // Request write_settings permission.
                            requestWriteSettingsPermission(GROUP_ALARM_PERMISSIONS_RESULT, index);
                    }
                    consumed = true;
                    break;
                case GROUP_SHARE:
                    if (shareEnabled) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(index);
                            if (item != null) {
                                String text = buildListeningText(item);
                                if (text.length() == 0)
                                    text = getString(R.string.listening_to, AppStrings.getAppName(this, appIconRes));

                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null)
                            startActivity(sendIntent);
                    }
                    consumed = true;
                    break;
                case GROUP_PLAY_FETCH:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if ((item != null) && item.isRemote()
                                && !item.kind.isLive()) {
                            // Two separate request codes from IdGenerator keep the play and load
                            // PendingIntents distinct, because PendingIntent.getService with flag
                            // 0 returns an existing matching intent, with its old extras, when the
                            // request code and intent filter match.
                            int requestCode = IdGenerator.next();
                            Playlist localPlaylist = playlist;
                            String title = item.title;
                            Intent intent = new Intent(
                                    "com.mivorio.dev842139.app1074577.audio.action.PLAY",
                                    null, this, AudioService.class);
                            intent.putExtra(
                                    "com.mivorio.dev842139.app1074577.extra.TRACK_INDEX", index);
                            intent.putExtra(
                                    "com.mivorio.dev842139.app1074577.extra.PLAYER_TYPE", 0);

                            if (localPlaylist != null)
                                intent.putExtra("com.mivorio.dev842139.app1074577.extra.PLAYLIST_ID", localPlaylist.id);
                            intent.putExtra("com.mivorio.dev842139.app1074577.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio628087_PlaylistManager.getPreferencesName());

                            if ((title != null) && !title.isEmpty())
                                intent.putExtra("com.mivorio.dev842139.app1074577.extra.TITLE", title);

                            // The playlist load intent travels inside the play intent as a
                            // PendingIntent extra, alongside the playlist id and the manager's
                            // preferences name.
                            Intent loadIntent = Audio628087_PlaylistManager.createLoadIntent(this, "Audio628087_playlist.json");
                            intent.putExtra("com.mivorio.dev842139.app1074577.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            PendingIntent pendingIntent = PendingIntent.getService(
                                    this, requestCode, intent, 0);
                            if (pendingIntent == null) {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            } else {
                                // With the cache service bound, the download is queued directly
                                // with the play PendingIntent. Otherwise the same request goes out
                                // as a DOWNLOAD intent with AUTOPLAY true and the PendingIntent as
                                // AUTOPLAY_INTENT.
                                if (audioCacheService != null) {
                                    audioCacheService.enqueueDownload(item.uri, false, true, pendingIntent);
                                } else {
                                    Intent serviceIntent = new Intent(
                                            "com.mivorio.dev842139.app1074577.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    serviceIntent.putExtra("com.mivorio.dev842139.app1074577.extra.FROM_URI", item.uri);
                                    serviceIntent.putExtra("com.mivorio.dev842139.app1074577.extra.AUTOPLAY", true);
                                    serviceIntent.putExtra("com.mivorio.dev842139.app1074577.extra.AUTOPLAY_INTENT", pendingIntent);

                                    startService(serviceIntent);
                                }
                            }
                        }
                    }
                    consumed = true;
                    break;
                case GROUP_FETCH:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);

                        if ((item != null) && item.isRemote() &&
                                !item.kind.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.requestDownload(item.uri);
                            } else {
                                Intent serviceIntent = new Intent(
                                        "com.mivorio.dev842139.app1074577.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                serviceIntent.putExtra(
                                        "com.mivorio.dev842139.app1074577.extra.FROM_URI", item.uri);
                                serviceIntent.putExtra(
                                        "com.mivorio.dev842139.app1074577.extra.AUTOPLAY", false);

                                startService(serviceIntent);
                            }
                        }
                    }
                    consumed = true;
                    break;
                case GROUP_CANCEL_FETCH:
                    // Cancelling needs the bound cache service. There is no intent fallback here
                    // as there is for download and delete.
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null)
                            audioCacheService.cancelDownload(item.uri);
                    }
                    consumed = true;
                    break;
                // Play and resume both go through playTrack, which restarts the service with a
                // play action for this index.
                case GROUP_PLAY:
                case GROUP_RESUME:
                    playTrack(index);

                    consumed = true;
                    break;
                case GROUP_PAUSE:
                    if ((audioService != null) && (playlist != null)
                            && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isIndexPlayable(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());

                        startService(intent);
                    }
                    consumed = true;
                    break;
                case GROUP_STOP:
                    if ((audioService != null) && (playlist != null)
                            && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isIndexPlayable(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());

                        startService(intent);
                    }
                    consumed = true;
                    break;
                // If the service is on this playlist and the index is playable, it calls seekTo(0)
                // and resets the cached progress for that URI. Otherwise only the cached progress
                // is reset. The rows are redrawn when either happened.
                case GROUP_SKIP_TO_START:
                    if ((audioService != null) && (playlist != null)) {
                        boolean changed = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isIndexPlayable(index)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    consumed = true;
                    break;
                case GROUP_DELETE_CACHE:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(item.uri);
                            } else {
                                Intent serviceIntent = new Intent(
                                        "com.mivorio.dev842139.app1074577.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                serviceIntent.putExtra(
                                        "com.mivorio.dev842139.app1074577.extra.FROM_URI", item.uri);

                                startService(serviceIntent);
                            }
                        }
                    }
                    consumed = true;
                    break;
                default:
                    break;
            }
        }

        return consumed ? true : super.onContextItemSelected(menuItem);
    }

    /**
     * Stores the code and index first, because the rationale dialog and the permission callback
     * only get the request code back. If permission is already granted, setAsRingtone runs at once
     * with the type matching the code, and the pending pair is cleared.
     */
    private void requestStoragePermission(final int requestCode,
                                          final int index)
    {
        pendingRequestCode = requestCode;
        pendingRequestIndex = index;

        int permissionCheck = ContextCompat
                .checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // OK starts the system permission request. Cancel, or
                                        // dismissing by back, clears the pending pair, so a later
                                        // onActivityResult cannot replay the old choice.
                                        ActivityCompat.requestPermissions(
                                                Audio628087.this,
                                                new String[]{Manifest.permission
                                                        .WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRequestIndex = -1;
                                        break;
                                }
                            }
                        };
                showRationaleDialog(getString(R.string.file_save_permission_request),
                        listener,
                        new DialogInterface.OnCancelListener() {
                            @Override public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRequestIndex = -1;
                            }
                        });
            } else {
                // Request the permission.
                // The callback method gets the
                // result of the request.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission
                                .WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else { // The permission has already been granted.
            switch (requestCode) {
                case GROUP_RINGTONE_PERMISSIONS_RESULT:
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case GROUP_NOTIFICATION_PERMISSIONS_RESULT:
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case GROUP_ALARM_PERMISSIONS_RESULT:
                    setAsRingtone(index,
                            RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingRequestIndex = -1;
        }
    }

    /**
     * The same listener serves both buttons and tells them apart by the which argument.
     */
    private void showRationaleDialog(String text,
                                     DialogInterface.OnClickListener listener,
                                     DialogInterface.OnCancelListener cancelListener)
    {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

        // Build an AlertDialog
        builder.setMessage(text).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The permission result carries only the code, so the row comes from pendingRequestIndex. The
     * pair is cleared afterwards whether permission was granted, denied or handled by the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case GROUP_RINGTONE_PERMISSIONS_RESULT:
                if (grantResults.length > 0
                        && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case GROUP_NOTIFICATION_PERMISSIONS_RESULT:
                if (grantResults.length > 0
                        && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case GROUP_ALARM_PERMISSIONS_RESULT:
                if (grantResults.length > 0
                        && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default: // Let the superclass handle it.
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingRequestIndex = -1;
    }

    /**
     * Stores the pending pair, then offers the system write-settings page for this package.
     * onActivityResult checks canWrite again and, if it is now granted, moves on to the storage
     * permission with the saved code and index.
     */
    private void requestWriteSettingsPermission(final int requestCode,
                                                final int index)
    {
        pendingRequestCode = requestCode;
        pendingRequestIndex = index;

        DialogInterface.OnClickListener listener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev842139.app1074577"));
                                startActivityForResult(intent, GROUP_WRITE_SETTINGS_ATTEMPT_RESULT);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestIndex = -1;
                                break;
                        }
                    }
                };
        showRationaleDialog(getString(R.string.write_settings_permission_request),
                listener,
                new DialogInterface.OnCancelListener() {
                    @Override public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestIndex = -1;
                    }
                });
    }

    /**
     * Before API 23, writing system settings needs no runtime grant, so the check returns true
     * there.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        else
            return true;
    }

    /**
     * Clears the running task and pending item immediately, then posts the dialog swap to the
     * handler, which was created on the activity's thread. The progress dialog is removed and the
     * info dialog shown there.
     */
    private void showTrackInfo(final AudioItem item,
                               final LoadResult result)
    {
        currentTask = null;
        pendingTrackItem = null;

        if (handler != null)
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    // LoadResult.empty() is compared by reference, so a result counts as empty
                    // only if it is that shared instance or null.
                    boolean hasTrack = (result != null) && (result != LoadResult.empty());

                    if (hasTrack) { // Setup the dialog.
                        String newline = System.getProperty("line.separator");

                        // With a song title from the stream, the title becomes "title", a blank
                        // line, then the song title.
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A non-zero status shows the online label and zero shows the offline one.
                        String online = getString(result.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline);

                        // Five lines joined with the platform line separator: status, current and
                        // unique listeners, peak listeners, max listeners, and bitrate.
                        trackInfoShoutcast = online + newline
                                + getString(R.string.metadata_current_listeners,
                                result.currentListeners,
                                result.uniqueListeners) + newline
                                + getString(R.string.metadata_peak_listeners,
                                result.peakListeners) + newline
                                + getString(R.string.metadata_max_listeners,
                                result.maxListeners) + newline
                                + getString(R.string.metadata_bitrate,
                                result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Streams carry no artist, album or year here, so those rows end up hidden
                    // when dialog 2 is prepared.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
    }

    /**
     * True for a non-null URI other than the last one recorded as empty. For example, with
     * lastBadHtml set to a stream's URI, reopening that stream's info skips the fetch and shows
     * only title and description.
     */
    private boolean isNewHtml(String html)
    {
        return (html != null) && !html.equals(lastBadHtml);
    }

    /**
     * Dialog 2 inflates a fresh trackInfoView each time it is created. Both its OK button and its
     * cancel clear showingTrackInfo, so onSaveInstanceState stops recording it as showing.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            // Cancelling the progress dialog stops the running task and removes the dialog, so the
            // next showDialog(3) builds a new one. This happens only when a task was running.
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);

                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingTrackItem = null;

                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 3:
                // Chooses the fetch by item kind. A live stream with a known-empty URI shows the
                // empty result at once, any other live stream runs StreamInfoTask, an asset opens
                // its file descriptor for AssetInfoTask, and everything else runs HtmlFetchTask.
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    if (item.kind.isLive()) {
                        if (!isNewHtml(item.uri))
                            showTrackInfo(item, LoadResult.empty());
                        else {
                            pendingTrackItem = item;

                            LoadStreamInfoListener listener =
                                    new LoadStreamInfoListener() {
                                        @Override
                                        public void onStreamInfoLoaded(String url, LoadResult result) {
                                            // Remember streams without a usable status page.
                                            if ((result == null) || (result == LoadResult.empty()))
                                                lastBadHtml = item.uri;
                                            showTrackInfo(item, result);
                                        }
                                    };
                            StreamInfoTask task =
                                    new StreamInfoTask(listener);

                            currentTask = task;
                            task.execute(item.uri);
                        }

                    } else {
                        pendingTrackItem = item;

                        TrackInfoTask.Listener listener =
                                new TrackInfoTask.Listener() {
                                    @Override
                                    public void onTrackInfo(String title, String album,
                                                            String artist, String year) {
                                        // The callback sets only fields. The dialog switch from 3
                                        // to 2 is posted to the handler.
                                        currentTask = null;
                                        pendingTrackItem = null;

                                        // A null or empty fetched title falls back to the playlist
                                        // item's own title.
                                        trackInfoTitle = ((title != null) && (title.length() > 0)) ?
                                                title : item.title;
                                        trackInfoAlbum = album;
                                        trackInfoArtist = artist;
                                        trackInfoYear = year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;

                                        if (handler != null)
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    removeDialog(3);
                                                    showingTrackInfo = true;
                                                    showDialog(2);
                                                }
                                            });
                                    }
                                };

                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            currentTask = task;

                            try {
                                String fileName = item.uri;
                                // Asset paths are relative to the playlist folder when one is set.
                                // For example, folder "music" and uri "a.mp3" open "music/a.mp3".
                                String prefix = playlist.folder;

                                if ((prefix != null) && !"".equals(prefix))
                                    fileName = prefix + "/" + fileName;

                                AssetFileDescriptor afd = getAssets().openFd(fileName);
                                task.execute(afd);

                            } catch (IOException e) {
                                // If the asset cannot be opened, the dialog still resolves,
                                // through the empty result, to a view with just the title and
                                // description.
                                e.printStackTrace();
                                currentTask = null;
                                pendingTrackItem = null;

                                if (handler != null)
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, LoadResult.empty());
                                        }
                                    });
                            }

                        } else {
                            HtmlFetchTask task = new HtmlFetchTask(listener);
                            currentTask = task;

                            task.execute(item.uri);
                        }

                    }
                } else {
                    // With no item to fetch, the progress dialog is removed on the next handler
                    // turn instead of being left spinning.
                    if (handler != null)
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                }
                break;
            case 2:
                // Fills the view from the trackInfo fields. Each of artist, album, year, stream
                // stats and description shows its heading, divider and text only when its value is
                // non-empty, and hides all three otherwise.
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView titleText = trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                            titleText.setText(trackInfoTitle);
                        } else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View heading;
                    View line;
                    TextView textView;

                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    textView = trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The saved offset is applied in a post so it runs after the scroll
                            // view has been laid out with the new text.
                            final ScrollView scrollView =
                                    trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }
                break;
        }
    }

    /**
     * Coming back from the write-settings screen: if access is now granted and a request is
     * pending, the flow continues to the storage permission. Otherwise the pending pair is
     * dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case GROUP_WRITE_SETTINGS_ATTEMPT_RESULT:
                if (canWriteSettings()) {
                    if ((pendingRequestCode != -1) && (pendingRequestIndex != -1))
                        requestStoragePermission(pendingRequestCode, pendingRequestIndex);
                } else {
                    pendingRequestCode = -1;
                    pendingRequestIndex = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns true when no TelephonyManager is available, so only a device that reports
     * PHONE_TYPE_NONE counts as having no telephony.
     */
    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);

        return (tm == null) || (tm.getPhoneType() !=
                TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and, for the ringtone type, that telephony exists. Each failure
     * shows a toast. On success the item, folder and type go to SetRingtoneService.
     */
    private void setAsRingtone(int index, int type)
    {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ?
                        playlist.getItem(index) :
                        null;

                if (item != null) {
                    if (item.kind.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() &&
                            (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra(
                                "com.mivorio.dev842139.app1074577.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra(
                                "com.mivorio.dev842139.app1074577.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra(
                                "com.mivorio.dev842139.app1074577.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts only the three RingtoneManager types used in this class. Any other value throws
     * IllegalArgumentException, so a new type needs a case here before it can appear in a toast.
     */
    private String getTypeLabel(int type)
    {
        String typeLabel;

        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                typeLabel = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeLabel = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                typeLabel = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return typeLabel;
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState());
    }

    /**
     * Builds the title followed by a parenthesized comma list of whichever artist, album and year
     * exist, then the URI when showsUri is true, all wrapped in listening_to. For example, title
     * "Song", artist "A", year "1999" and no album gives "Song (A, 1999)". Without a title, the
     * URI alone is used.
     */
    private String buildListeningText(AudioItem item) {
        String text = "";

        if ((item != null) &&
                (item.title != null) && (item.title.length() > 0)) {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;

            boolean hasArtist = (artist != null) && (artist.length() > 0);
            boolean hasAlbum = (album != null) && (album.length() > 0);
            boolean hasYear = (year != null) && (year.length() > 0);

            text = item.title;

            if (hasArtist || hasAlbum || hasYear) {
                text = item.title + " (";

                if (hasArtist) {
                    text += artist;
                    if (hasAlbum)
                        text += ", " + album;
                    if (hasYear)
                        text += ", " + year;
                } else if (hasAlbum) {
                    text += album;
                    if (hasYear)
                        text += ", " + year;
                } else if (hasYear) {
                    text += year;
                }

                text += ")";
            }

            if (item.showsUri()) {
                if (text.length() > 0)
                    text += " ";
                text += item.uri;
            }

        } else {
            if ((item != null) && (item.uri != null) && (item.uri.length() > 0))
                text = item.uri;
        }

        text = getString(R.string.listening_to, text);

        return text;
    }

    @Override
    public void onClick(View view)
    {
        Intent intent;

        if (view != null) {
            int viewId = view.getId();
            // Play hands the whole playlist to the service and starts at the playlist's current
            // index, or at 0 without a playlist.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev842139.app1074577.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev842139.app1074577.extra.PLAYER_TYPE", 0);

                    startService(intent);
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());

                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());

                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // When the service is not on this playlist, prev and next only move the playlist's
                // own current index and redraw the rows. Nothing starts playing until play is
                // pressed.
                if (isCurrentPlaylistPlaying()) {
                    intent = new Intent(audioService.getPrevAction(),
                            null, this, audioService.getClass());

                    startService(intent);
                } else if (playlist != null) {
                    playlist.playPrevious();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

            } else if (viewId == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());

                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

            } else if (viewId == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE and shows a toast with the new state.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own
                // toast.
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's two actions. Both are accepted, and neither
     * changes the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev842139.app1074577.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to update.
            } else if ("com.mivorio.dev842139.app1074577.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to update.
            }
        }
    }

    /**
     * Expands the refresh item's action view if the menu exists. Otherwise it records
     * progressStartPending, which onCreateOptionsMenu acts on and onSaveInstanceState keeps across
     * recreation.
     */
    private void showRefreshIcon()
    {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat
                    .expandActionView(refreshItem);

            progressStartPending = false;
        } else {
            progressStartPending = true;
        }
    }

    /**
     * Clears progressStartPending in both cases, so a spinner requested before the menu existed is
     * also cancelled.
     */
    private void hideRefreshIcon()
    {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressStartPending = false;
    }

    /**
     * Rebuilds the bottom controls from the service. With the service on this playlist and a
     * track, it sets the seek range, position, times and title, and starts progressUpdater while
     * playing. Otherwise it disables the bar, zeroes the times, shows no_track and redraws the
     * rows.
     */
    private void updatePlaybackUi()
    {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar == null)
            return;

        if ((audioService != null) && isCurrentPlaylistPlaying()) {
            seekBar.setEnabled(true);

            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());

                // The title comes from the service only when there is no cached title view or no
                // real title is shown, so text already set by a now-playing broadcast is kept.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    setTrackTitle(audioService.getTrackTitle());

                int position = audioService.getPosition();
                // -1 from getPosition means no position is known, and the bar and the time label
                // show 0 then.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                int duration = audioService.getDuration();
                if (duration != -1)
                    setTotalTime(TimeFormatter.format(duration));
                else
                    setTotalTime("0:00");

                // Starts the once-a-second updates. progressUpdater reposts itself only while the
                // service is playing.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);

            } else {
                seekBar.setProgress(0);
            }

            // A new listener replaces the old one on each call. A drag seeks the service only
            // while it still holds this playlist, and the current-time label follows the thumb
            // either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int i, boolean fromTouch) {
                    if (fromTouch && (audioService != null)) {
                        if (isCurrentPlaylistPlaying())
                            audioService.seekTo(i);
                        setCurrentTime(TimeFormatter.format(i));
                    }
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            setPlayPauseVisible(audioService.isPlaying());

        } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            setPlayPauseVisible(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));

            stopBlinking();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    /**
     * Asks the playlist manager to load the shared JSON file with the given max age. The outcome
     * comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the receiver call
     * expandPlaylist.
     */
    private void loadPlaylistService(long maxAge) {
        Intent serviceIntent = new Intent(
                "com.mivorio.dev842139.app1074577.Audio628087.PlaylistManager.action.LOAD",
                null, this,
                Audio628087_PlaylistManager.class);

        serviceIntent.putExtra(
                "com.mivorio.dev842139.app1074577.PlaylistManager.extra.FILENAME",
                "Audio628087_playlist.json");

        serviceIntent.putExtra(
                "com.mivorio.dev842139.app1074577.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(serviceIntent);
    }

    /**
     * The playlist is handed over through the manager's static current-playlist slot before the
     * SAVE intent starts, since the intent carries only the file name.
     */
    private void savePlaylist()
    {
        Intent saveIntent = new Intent(
                "com.mivorio.dev842139.app1074577.Audio628087.PlaylistManager.action.SAVE",
                null, this,
                Audio628087_PlaylistManager.class);
        saveIntent.putExtra(
                "com.mivorio.dev842139.app1074577.PlaylistManager.extra.FILENAME",
                "Audio628087_playlist.json");

        Audio628087_PlaylistManager.
                setCurrentPlaylist(playlist);

        startService(saveIntent);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return EVENT_NAME;
    }

    /**
     * Pause shows only when playing is true and the service is on this playlist. In every other
     * case play shows. For example, the Preparing broadcast passes true, so pause appears before
     * audio starts.
     */
    private void setPlayPauseVisible(boolean playing)
    {
        boolean visible = playing && isCurrentPlaylistPlaying();

        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null) {
            if (visible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            if (visible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with toolbarColor. Every other mode resets
     * the shuffle drawable and tints it with controlColor, so the active state is shown by color
     * alone.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton imageView = findViewById(R.id.indicator_shuffle);
        if (imageView == null)
            return;

        switch (mode) {
            case SEQUENTIAL:
                imageView.setImageDrawable(
                        getResources().getDrawable(
                                R.drawable.ic_shuffle_black_24dp));
                imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                imageView.setImageDrawable(
                        getResources().getDrawable(
                                R.drawable.ic_shuffle_black_24dp));
                imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable. OFF and ALL_TRACKS both use the plain repeat
     * drawable and differ only by tint: controlColor for OFF, toolbarColor for ALL_TRACKS.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView view = findViewById(R.id.indicator_repeat);
        if (view == null)
            return;

        switch (mode) {
            case OFF:
                view.setImageDrawable(
                        getResources().getDrawable(
                                R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                view.setImageDrawable(
                        getResources().getDrawable(
                                R.drawable.ic_repeat_one_black_24dp));
                view.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                view.setImageDrawable(
                        getResources().getDrawable(
                                R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(ThemeUtils.getAttrColor(this,
                        R.attr.colorPrimary));
                view.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                view.setImageDrawable(
                        getResources().getDrawable(
                                R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    private void updateModeIcons()
    {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Reuses one Toast, so several quick taps on the mode buttons replace its text instead of
     * queuing one toast per tap.
     */
    private void showToast(String message)
    {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTotalTime(String time)
    {
        if (timeTotalView == null)
            timeTotalView = findViewById(R.id.time_total);
        if (timeTotalView != null)
            timeTotalView.setText(time);
    }

    private void setCurrentTime(String time)
    {
        if (timeCurrentView == null)
            timeCurrentView = findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(time);
    }

    /**
     * statusText records every title passed here, even when the view is missing, so it can be
     * saved in the bundle and compared with no_track later.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;

        if (trackTitleView == null)
            trackTitleView = findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Acts only once the current-time view has been looked up, and forces it visible so stopping
     * during the hidden phase does not leave the time invisible.
     */
    private void stopBlinking() {
        if ((blinkTimer != null) && (timeCurrentView != null)) {
            blinkTimer.stop();

            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinkTimer != null)
            blinkTimer.start();
    }

    /**
     * Needs a bound cache service and a non-empty path. It maps the cache entry's path through the
     * service and checks that the resulting file exists.
     */
    private boolean isCachedFileAvailable(String filePath)
    {
        return (audioCacheService != null) && (filePath != null) && (filePath.length() > 0)
                && new File(audioCacheService.getFilePath(filePath)).exists();
    }

    // Carries the service's play position and state over to a newly loaded playlist.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.logComparison();
                // The index is reworked only when the service's playlist does not match the
                // activity's playlist but isSameAs newPlaylist. A service playing some other list
                // returns early, leaving both unchanged.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                        return;

                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is kept if it points at the service's current item.
                    // Otherwise that item is looked up in newPlaylist by indexOf, then by URI. For
                    // example, an item that moved from row 2 to row 5 in a reload ends up at index
                    // 5.
                    if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The playback state is copied whenever the service has a playlist, including when
                // matches was true and the index step was skipped.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            // A service with no playlist also receives newPlaylist here, and its start position is
            // reset to 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean updateService = true;

            if ("com.mivorio.dev842139.app1074577.Audio628087.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // updateService stays true only if the service exists and either has no playlist
                // or holds the same list as the current field. It is computed before playlist is
                // replaced below.
                if ((audioService == null) || ((audioService.getPlaylist() != null)
                        && !audioService.getPlaylist().isSameAs(playlist)))
                    updateService = false;

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The loaded playlist comes from the manager's static slot, not from the intent.
                Playlist loaded = Audio628087_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    // The saved modes override whatever modes the loaded file carried, so the
                    // user's last choice wins.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIcons();
                    // The loaded playlist is written back immediately, including the mode
                    // overrides just applied.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlaybackUi();
                    // AudioServiceReceiver ignores broadcasts until the service holds this
                    // playlist, so a paused state that already exists is picked up here and
                    // blinking starts.
                    if ((audioService != null) && isCurrentPlaylistPlaying()
                            && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
                        startBlinking();
                }
                return;
            }

            if ("com.mivorio.dev842139.app1074577.Audio628087.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved playlist could be used, so the list is built by expansion from the
                // resource arrays instead.
                expandPlaylist();
                return;
            }

            if ("com.mivorio.dev842139.app1074577.Audio628087.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                if ((audioService == null) || ((audioService.getPlaylist() != null)
                        && !audioService.getPlaylist().isSameAs(playlist)))
                    updateService = false;

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expanded = Audio628087_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIcons();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshIcon();
                return;
            }

            // Handles ERROR only. ERROR_SAVING and ERROR_LOADING change nothing, and
            // ERROR_EXPANDING stops the spinner. valueOf throws if STATUS is not a PlaylistStatus
            // name.
            if (!"com.mivorio.dev842139.app1074577.Audio628087.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev842139.app1074577.Audio628087.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev842139.app1074577.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            hideRefreshIcon();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
        }

    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every broadcast is dropped unless the service holds this playlist, so playback
            // started from another list never moves these controls.
            if (!isCurrentPlaylistPlaying())
                return;

            if ("com.mivorio.dev842139.app1074577.broadcast.STATE_CHANGED".equals(action)) {
                // Required extra:
                String state = intent.getStringExtra("com.mivorio.dev842139.app1074577.extra.STATE");

                // Optional extra:
                intent.getIntExtra("com.mivorio.dev842139.app1074577.extra.PLAYER_TYPE", 0);

                // Enum.valueOf throws if the STATE extra is absent or is not a PlaybackState name.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    // Preparing already shows pause and a zeroed time, so the controls look active
                    // while the track loads.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getTrackTitle());
                        setPlayPauseVisible(true);

                        stopBlinking();

                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        updatePlaybackUi();

                        setPlayPauseVisible(true);

                        stopBlinking();

                        break;
                    // Paused shows the play button and blinks the current time until the next
                    // Playing or Stopped state stops it.
                    case Paused:
                        setPlayPauseVisible(false);

                        startBlinking();
                        break;
                    case Stopped:
                        if (seekBar == null)
                            seekBar = findViewById(R.id.seekbar);

                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");

                        setPlayPauseVisible(false);

                        stopBlinking();

                        // Stopped blanks a real title but leaves no_track or a null status as it
                        // is.
                        if (!(statusText == null ||
                                statusText.equals(getString(R.string.no_track))))
                            setTrackTitle("");

                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();

            } else if ("com.mivorio.dev842139.app1074577.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are dropped while the seek bar is not cached, as between onStop
                // and the next updatePlaybackUi.
                if (seekBar != null) {
                    // Required extra:
                    int seekPosition = intent.getIntExtra("com.mivorio.dev842139.app1074577.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev842139.app1074577.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Required extra:
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev842139.app1074577.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    // When the service is stopped and a real title is showing, a non-empty
                    // now-playing text is blanked, in line with the Stopped branch above.
                    if (audioService != null &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);

            } else if ("com.mivorio.dev842139.app1074577.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to update.
            } else if ("com.mivorio.dev842139.app1074577.broadcast.ERROR".equals(action)) {
                // Required extra:
                String message = intent.getStringExtra("com.mivorio.dev842139.app1074577.extra.ERROR_MESSAGE");

                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override protected boolean isToolbarEnabled() { return true; }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Brings the cache service's per-URI records into line with the playlist on a background
     * thread. Pins are dropped when the file is gone or caching is off, downloads are pinned or
     * reset to NONE, queued remote items are requested again, and the service's current item is
     * marked. owner must be set before execute, as cacheConnection does.
     */
    final class PlaylistCacheTask extends AsyncTask
    {
        Audio628087 owner;

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;

            // doInBackground returns a boolean on every path, so the unboxing here has a value.
            // Android calls onCancelled rather than this method after a cancel.
            if (!isCancelled() && changed) {
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = owner.playlist;
            boolean updated = false;

            if ((playlist != null) &&
                    (owner.audioCacheService != null)) {
                boolean allowCache = CacheSettings.isCacheEnabled();
                boolean allowQueue = CacheSettings.isQueueEnabled();

                if (owner.audioService != null) {
                    // isPlaying means the service holds this list, not that audio is running. When
                    // the service is on another list, AudioItem.empty() is used as the comparison
                    // item.
                    boolean isPlaying = owner.playlist.isSameAs(owner.audioService.getPlaylist());

                    AudioItem servicePlaylistItem = isPlaying
                            ? owner.audioService.getCurrentItem()
                            : AudioItem.empty();

                    int size = owner.playlist.size();
                    for (int i = 0; (i < size) && !isCancelled(); ++i) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String uri = item.uri;
                        boolean isCurrent = item.isSameAs(servicePlaylistItem);

                        if (owner.audioCacheService.hasItem(uri)) {
                            CacheItem cacheItem = owner.audioCacheService.getItem(uri);

                            if (cacheItem.pinned) {
                                // Unpin items whose cached file is gone.
                                if (!(allowCache && owner.isCachedFileAvailable(cacheItem.filePath))) {
                                    owner.audioCacheService.setPinned(uri, false);
                                    updated = true;
                                }
                            } else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                                // Pin downloads whose file exists, clear the rest.
                                if (allowCache && owner.isCachedFileAvailable(cacheItem.filePath)) {
                                    owner.audioCacheService.setPinned(uri, true);
                                } else {
                                    owner.audioCacheService.setState(uri, CacheItem.State.NONE);
                                }
                                updated = true;
                            }

                            CacheItem.State state = cacheItem.state;
                            if (allowQueue && (state == CacheItem.State.QUEUED)) {
                                // Make sure a queued download has been requested.
                                if (item.isRemote() && !item.kind.isLive()) {
                                    owner.audioCacheService.requestDownload(item.uri);
                                }

                            } else if (((state == CacheItem.State.PLAYING) ||
                                    (state == CacheItem.State.STREAMING)) && (!isPlaying || !isCurrent)) {
                                owner.audioCacheService.setState(uri, CacheItem.State.STOPPED);
                                updated = true;
                            }
                        }

                        // The current row is marked STREAMING or PLAYING while audio runs and
                        // PAUSED when paused. Otherwise the continue leaves both the record and
                        // updated unchanged.
                        if (isPlaying && isCurrent) {
                            if (owner.audioService.isPlaying()) {
                                if (owner.audioService.isStreaming()) {
                                    owner.audioCacheService.setState(uri,
                                            CacheItem.State.STREAMING);
                                } else {
                                    owner.audioCacheService.setState(uri,
                                            CacheItem.State.PLAYING);
                                }
                            } else {
                                if (!owner.audioService.isPaused())
                                    continue;
                                owner.audioCacheService.setState(uri,
                                        CacheItem.State.PAUSED);
                            }
                            updated = true;
                        }
                    }
                } else {
                    // Without a bound service only pins and downloaded states are reconciled. Play
                    // states are left as they were.
                    int size = owner.playlist.size();
                    for (int i = 0; (i < size) && !isCancelled(); ++i) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String uri = item.uri;

                        if (owner.audioCacheService.hasItem(uri)) {
                            CacheItem cacheItem = owner.audioCacheService.getItem(uri);

                            if (cacheItem.pinned) {
                                if (allowCache && owner.isCachedFileAvailable(cacheItem.filePath))
                                    continue;
                                owner.audioCacheService.setPinned(uri, false);
                            } else {
                                if (cacheItem.state != CacheItem.State.DOWNLOADED)
                                    continue;
                                if (allowCache && owner.isCachedFileAvailable(cacheItem.filePath)) {
                                    owner.audioCacheService.setPinned(uri, true);
                                } else {
                                    owner.audioCacheService.setState(uri, CacheItem.State.NONE);
                                }
                            }
                            updated = true;
                        }
                    }
                }
            }

            return updated;
        }

        @Override
        protected final void onCancelled() {}
    }

    /**
     * Used as the analytics type.
     */
    private static final String EVENT_NAME = "Audio";

    private static final String LAST_BAD7_HTML_PREFERENCE_KEY = "LastBad7Html";

    /**
     * Keys in the activity's own preferences file, written by saveListPosition. listIndex is the
     * one restoreListPosition reads back.
     */
    private static final String PREFERENCE_KEY_LIST_INDEX = "listIndex";
    private static final String PREFERENCE_KEY_PLAYER_STATE = "playerState";
    private static final String PREFERENCE_KEY_CURRENT_INDEX = "currentTrack";

    /**
     * Keys in SHARED_PREFS_FILENAME that hold the enum names of the repeat and shuffle modes.
     */
    private static final String REPEAT_MODE_PREFERENCE_KEY = "REPEAT_MODE";
    private static final String PLAYLIST_MODE_PREFERENCE_KEY = "PLAYLIST_MODE";

    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate.
     */
    private static final String STATUS_TEXT_PREFERENCE_KEY = "StatusText";
    private static final String PROGRESS_START_PENDING_PREFERENCE_KEY =
            "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_PREFERENCE_KEY =
            "NeedRefreshAction";
    private static final String PLAYLIST_EXPANDABLE_PREFERENCE_KEY =
            "PlaylistIsExpandable";

    private static final String TRACK_INFO_SHOWING_PREFERENCE_KEY =
            "ShowingTrackInfo";
    private static final String TRACK_INFO_PENDING_ITEM_PREFERENCE_KEY =
            "GettingTrackInfo";

    private static final String TRACK_INFO_TITLE_PREFERENCE_KEY =
            "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_PREFERENCE_KEY =
            "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_PREFERENCE_KEY =
            "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_PREFERENCE_KEY =
            "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_PREFERENCE_KEY =
            "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_PREFERENCE_KEY =
            "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y_PREFERENCE_KEY =
            "TrackInfoScrollY";

    private static final String AUTOPLAY_TRACK_INTENT_KEY =
            "AutoPlayTrack";

    /**
     * Context menu group ids. onContextItemSelected switches on these, and each menu entry carries
     * the row index as its item id.
     */
    private static final int GROUP_TRACK_INFO = 6;

    private static final int GROUP_RINGTONE = 1;
    private static final int GROUP_NOTIFICATION = 2;
    private static final int GROUP_ALARM = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_PLAY_FETCH = 11;
    private static final int GROUP_FETCH = 12;
    private static final int GROUP_CANCEL_FETCH = 13;
    private static final int GROUP_PLAY = 14;
    private static final int GROUP_RESUME = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_SKIP_TO_START = 18;
    private static final int GROUP_DELETE_CACHE = 19;

    /**
     * Name of the preferences file that getPreferences() opens for the shuffle and repeat modes.
     */
    private static final String SHARED_PREFS_FILENAME = "com.mivorio.dev842139.app1074577" + "." + "AudioActivity";

    private static boolean enabled = true;

    // Color of the top banner, if any.
    private int themeColor;

    private String statusText;

    int appIconRes = -1;

    /**
     * Carry the ringtone, notification or alarm choice and its row through the write-settings and
     * permission steps. -1 means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestIndex = -1;

    private PlayerType playerType = PlayerType.STREAM;

    private Toast toast = null;

    private int toolbarColor = -536870913;
    private int controlColor = -536870913;

    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy, so it can outlive
     * an onServiceDisconnected.
     */
    private AudioService audioService;

    private AudioServiceReceiver audioServiceReceiver;

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * serviceBound is true from onServiceConnected until onStop or a disconnect. bindingRequested
     * is true from a bindService call until onStop.
     */
    private boolean serviceBound = false;
    private boolean bindingRequested = false;

    private Playlist playlist;

    // Configuration
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    // Whether the next blink step shows the current time.
    private boolean blinkVisible = false;

    /**
     * Created during construction on the activity's thread. Track-info results are posted through
     * it to reach the dialogs.
     */
    private final Handler handler = new Handler();

    /**
     * On connect, takes the service from the binder's serviceRef and refreshes the UI. It then
     * reconciles playlists: a service with an empty list gets this playlist, a service on the same
     * list lends its own instance to this activity and the adapter, and any other list is left
     * alone. A pending autoplay track starts afterwards.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

            serviceBound = true;

            updatePlaybackUi();

            if ((audioService != null) && isCurrentPlaylistPlaying() &&
                    (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                startBlinking();
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist =
                        audioService.getPlaylist();

                if ((servicePlaylist == null) ||
                        (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    // From here on, the activity and the service share one playlist object, so
                    // current-index changes made on either side show up on both.
                    playlist = servicePlaylist;

                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)
                            recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }

                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;

                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Only the flag is cleared. audioService keeps its reference, which lets playTrack bind
        // again.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private AudioCacheService audioCacheService;

    private boolean cacheBound = false;

    private StatusNotifier statusNotifier;

    /**
     * When the cache service connects, it switches to audio_cache.dat, merges in
     * Audio628087_cache.dat, and only then starts the reconcile task, so the task reads the merged
     * records.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();

            cacheBound = true;

            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.mergeCache("Audio628087_cache.dat");

            // A new task starts on every connection. onStop cancels the current one before
            // unbinding.
            cacheTask = new PlaylistCacheTask();
            cacheTask.owner = Audio628087.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            statusNotifier = null;
        }
    };

    // Toggles the current time display while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                // blinkVisible flips on each tick, so the current time shows and hides on
                // alternate ticks.
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Updates the seek bar and current time once a second while playing.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Reposts only while playing, so the loop ends by itself after a pause or
                        // stop.
                        seekBar.postDelayed(Audio628087.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    private LocalBroadcastManager localBroadcastManager;

    private PlaylistCacheTask cacheTask;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * Null until onCreateOptionsMenu runs with needRefreshAction set, and null again when the menu
     * drops the refresh item.
     */
    private MenuItem refreshItem;

    /**
     * Set when showRefreshIcon runs before the menu exists. It is saved in the bundle so the
     * spinner can come back after recreation.
     */
    private boolean progressStartPending;

    private boolean needRefreshAction;

    /**
     * Contents of dialog 2. Filled by showTrackInfo or the TrackInfoTask listener, and saved in
     * the bundle so the dialog can be rebuilt after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * The item whose info is being fetched. Non-null means dialog 3 is in progress, which onCreate
     * treats as an active request.
     */
    AudioItem pendingTrackItem;

    TrackInfoTask currentTask;
    /**
     * URI of the last live stream whose info load returned null or the empty result. isNewHtml
     * compares against it.
     */
    volatile String lastBadHtml;

    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean retainingConfig;
    private SeekBar seekBar;
    private TextView timeTotalView;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private int rotation = -1;
    /**
     * Track index from the launch intent, or -1 when none was given. It is reset to -1 once it has
     * been played.
     */
    private int autoPlayTrack = -1;
}
