/*
 * Drives both audio pages through Robolectric, once per parameter row, each test getting its own
 * PageTestSupport in setUp and closing it in tearDown. Each test acts on the page as a user would,
 * through row clicks, buttons, toolbar items and context menu items. It then calls support.run(),
 * so pending main-thread work and any services the page started are carried out before the
 * assertions. The assertions read the page's views, the shared AudioService and AudioCacheService,
 * started intents, toasts and dialogs. Expected titles and uris come from the page's own resource
 * arrays, so their indices line up with the playlist rows.
 */
package com.mivorio.dev842139.app1074577;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * The jobs of both pages, each page started from its launcher intent: track 0 of each playlist is a
 * live stream, 1 a remote file, 2 an asset, then the entries of its feed.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PageTest {
    /**
     * Group ids of the row context menu items. contextItem finds an item only by its group, so
     * each value must equal the group the page gives that action; otherwise the lookup throws an
     * AssertionError.
     */
    private static final int GROUP_TRACK_INFO = 6, GROUP_ALARM = 3, GROUP_SHARE = 4, GROUP_PLAY_FETCH = 11, GROUP_DELETE_CACHE = 19;

    /**
     * The {1} pattern names each run after the page title in the second column.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{1}")
    public static List<Object[]> pages() {
        // Each row holds the page class, the expected toolbar title, then the ids of its files and
        // titles arrays, in the constructor's parameter order.
        return Arrays.asList(new Object[][] {
                {Audio628087.class, "Radio and Podcasts", R.array.Audio628087_track_files, R.array.Audio628087_track_titles},
                {Audio628090.class, "Music and Stories", R.array.Audio628090_track_files, R.array.Audio628090_track_titles}});
    }

    private final Class<? extends Activity> pageClass;
    private final String pageTitle;
    private final int filesArray;
    private final int titlesArray;
    /**
     * Filled in setUp from the opened page's resources, index for index with the first playlist
     * rows.
     */
    private String[] uris;
    private String[] titles;
    private PageTestSupport support;
    private Activity page;

    public PageTest(Class<? extends Activity> pageClass, String pageTitle, int filesArray, int titlesArray) {
        this.pageClass = pageClass;
        this.pageTitle = pageTitle;
        this.filesArray = filesArray;
        this.titlesArray = titlesArray;
    }

    @Before
    public void setUp() throws Exception {
        // A fresh support per test brings a new local server, new service instances and reset
        // local broadcasts. tearDown must close it so the proxy properties and the static
        // playlists do not carry into the next test.
        support = new PageTestSupport();
        page = support.open(pageClass);
        uris = page.getResources().getStringArray(filesArray);
        titles = page.getResources().getStringArray(titlesArray);
    }

    @After
    public void tearDown() {
        support.close();
    }

    private String text(int id) {
        return text(page.getWindow().getDecorView(), id);
    }

    /**
     * Looks the id up under the given root, so views inside a dialog can be read as well as the
     * page's own.
     */
    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void opensWithTitlePlaylistAndControls() {
        assertEquals(pageTitle, ((Toolbar) page.findViewById(R.id.toolbar)).getTitle());
        // live, remote, asset, and the feed's one episode
        assertEquals(4, support.list().getChildCount());
        assertEquals(titles[1], text(support.row(1), R.id.row_title));
        // The first feed request answers with one episode, so row 3 is Episode 1.
        assertEquals("Episode 1", text(support.row(3), R.id.row_title));
        assertEquals(View.VISIBLE, page.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.pause).getVisibility());
        // With nothing played yet, the track title shows the no-track text.
        assertEquals("No track", text(R.id.track_title));
    }

    @Test
    public void rowClickPlaysThroughTheService() {
        // The click only queues work; run() delivers it and hands the started AudioService intent
        // to the service.
        support.row(1).performClick();
        support.run();

        assertEquals(uris[1], support.audioService.getCurrentItem().uri);
        assertEquals(titles[1], text(R.id.track_title));
        // 3:20 is the 200000 ms that the support's media info provider gives every track.
        assertEquals("3:20", text(R.id.time_total));
        assertEquals(View.VISIBLE, page.findViewById(R.id.pause).getVisibility());

        SeekBar seekBar = (SeekBar) page.findViewById(R.id.seekbar);
        // Calls the listener directly as a user drag (fromUser is true); 61000 ms is shown as
        // 1:01.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 61000, true);
        support.run();
        assertEquals(61000, support.audioService.getPosition(), 100); // the seek itself takes a moment
        assertEquals("1:01", text(R.id.time_current));

        // Pausing swaps the pause button back to play.
        page.findViewById(R.id.pause).performClick();
        support.run();
        assertTrue(support.audioService.isPaused());
        assertEquals(View.VISIBLE, page.findViewById(R.id.play).getVisibility());

        // Next plays the asset after it.
        page.findViewById(R.id.next).performClick();
        support.run();
        assertTrue(support.audioService.isPlaying());
        assertEquals(titles[2], text(R.id.track_title));
    }

    @Test
    public void rowsMarkTheCurrentTrackAndItsState() {
        // While the service holds no playlist of this page, next and prev move only the selection.
        support.audioService.setPlaylist(null);
        page.findViewById(R.id.next).performClick();
        page.findViewById(R.id.next).performClick();
        page.findViewById(R.id.prev).performClick();
        // Nothing plays, so the clicks move the selection only. Row 0 ends up as the selected row,
        // with its state sign hidden.
        assertTrue(support.row(0).isActivated());
        assertFalse(support.row(1).isActivated());
        assertEquals(View.INVISIBLE, support.row(0).findViewById(R.id.row_state).getVisibility());

        // Clicking row 2 plays the asset. Its row then shows the play sign, while row 1 stays
        // unmarked.
        support.row(2).performClick();
        support.run();
        ImageView sign = (ImageView) support.row(2).findViewById(R.id.row_state);
        assertEquals(View.VISIBLE, sign.getVisibility());
        assertEquals(android.R.drawable.ic_media_play, shadowOf(sign.getDrawable()).getCreatedFromResId());
        assertFalse(support.row(1).isActivated());
        assertEquals(View.INVISIBLE, support.row(1).findViewById(R.id.row_state).getVisibility());
    }

    @Test
    public void shuffleAndRepeatChangePersistAndShow() {
        ImageButton repeat = (ImageButton) page.findViewById(R.id.indicator_repeat);
        // One click from the starting mode switches to repeating one track, announced by a toast
        // and shown with the repeat-one icon.
        repeat.performClick();
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, support.audioService.getServiceRepeatMode());

        // Acts as choosing that item in the options menu.
        support.menu().performIdentifierAction(R.id.shuffle_mode_on, 0);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, support.audioService.getServiceShuffleMode());

        // The modes are stored by enum name in this preferences file, which the reopened page
        // reads back.
        SharedPreferences preferences = page.getSharedPreferences(PageTestSupport.P + "AudioActivity", 0);
        assertEquals("ONE_TRACK", preferences.getString("REPEAT_MODE", null));
        assertEquals("SHUFFLE", preferences.getString("PLAYLIST_MODE", null));

        // Opened again, the page shows the stored modes.
        page = support.open(pageClass);
        repeat = (ImageButton) page.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertTrue(support.menu().findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(support.menu().findItem(R.id.shuffle_mode_on).isChecked());
    }

    @Test
    public void trackInfoShowsStreamStatusOrTags() {
        // Row 0 is the live stream, so the dialog shows the status line that the support's server
        // returns for /7.html: its song after the title, and the listener counts.
        page.onContextItemSelected(support.contextItem(0, GROUP_TRACK_INFO));
        support.run();

        Dialog dialog = ShadowDialog.getLatestDialog();
        View info = dialog.getWindow().getDecorView();
        assertTrue(dialog.isShowing());
        // The expected title text joins the title and the song with two platform line separators.
        String newline = System.getProperty("line.separator");
        assertEquals(titles[0] + newline + newline + "Artist - Song", text(info, R.id.title_text));
        assertTrue(text(info, R.id.shoutcast_text).contains("Listeners: 12 (9 unique)"));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        assertEquals(View.VISIBLE, info.findViewById(R.id.description_text).getVisibility());

        // A remote file shows its tags instead. (Robolectric prepares a managed dialog only when it
        // creates it, where Android prepares it at every showDialog: the page's dialog is dropped.)
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        page.removeDialog(2);
        // Registers an artist tag for the remote file's data source, which the metadata retriever
        // then returns for that uri.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(uris[1]), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Someone");
        page.onContextItemSelected(support.contextItem(1, GROUP_TRACK_INFO));
        support.run();
        info = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals(titles[1], text(info, R.id.title_text));
        assertEquals("Someone", text(info, R.id.artist_text));
        assertEquals(View.VISIBLE, info.findViewById(R.id.artist_text).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void shareSendsListeningToAndAlarmReachesRingtoneService() {
        // Share starts an ACTION_SEND activity whose text is the title followed by the uri.
        page.onContextItemSelected(support.contextItem(1, GROUP_SHARE));
        Intent send = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Listening to " + titles[1] + " " + uris[1], send.getStringExtra(Intent.EXTRA_TEXT));

        // Without the right to write settings, setting a sound sends the user to its screen first.
        shadowOf(page.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        allowWriteSettings(false);
        // Alarm on row 1 first asks for confirmation; its positive button leads on to the
        // write-settings check.
        page.onContextItemSelected(support.contextItem(1, GROUP_ALARM));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the click's handling finish, so the settings screen is started for a result.
        ShadowLooper.idleMainLooper();
        Intent settings = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The right is granted before the result arrives, so the page can go on when it sees
        // RESULT_OK.
        allowWriteSettings(true);
        shadowOf(page).receiveResult(settings, Activity.RESULT_OK, null);
        support.run();

        // run() only records SetRingtoneService intents, so the last recorded intent is the one
        // the page sent.
        Intent ringtone = support.started.get(support.started.size() - 1);
        assertEquals(SetRingtoneService.class.getName(), ringtone.getComponent().getClassName());
        assertEquals(RingtoneManager.TYPE_ALARM, ringtone.getIntExtra(SetRingtoneService.RINGTONE_TYPE, -1));
        assertEquals(uris[1], ((AudioItem) ringtone.getParcelableExtra(SetRingtoneService.AUDIO_ITEM)).uri);
    }

    /**
     * Sets the write-settings app op for this process's uid and the page's package; MODE_ERRORED
     * denies it.
     */
    private void allowWriteSettings(boolean allowed) {
        shadowOf(page.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), page.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    @Test
    public void refreshExpandsAgainThroughTheManager() {
        MenuItem refresh = support.menu().findItem(R.id.refresh);
        support.menu().performIdentifierAction(R.id.refresh, 0);
        assertTrue(refresh.isActionViewExpanded()); // the spinner
        support.run();

        // Once run() has finished the expansion, the spinner is collapsed again.
        assertFalse(refresh.isActionViewExpanded());
        // One EXPAND came from opening the page and one from the refresh. The second feed request
        // lists two episodes, newest first, which gives 3 + 2 = 5 rows with Episode 2 at row 3.
        assertEquals(2, support.startedCount("PlaylistManager.action.EXPAND"));
        assertEquals(5, support.list().getChildCount());
        assertEquals("Episode 2", text(support.row(3), R.id.row_title));

        // Opened again within a day, the page gets the saved playlist without expanding.
        page = support.open(pageClass);
        // The reopened page loads the saved playlist instead, so there is no third EXPAND and no
        // third feed request.
        assertEquals(2, support.startedCount("PlaylistManager.action.EXPAND"));
        assertEquals(2, support.feedRequests.get());
        assertEquals(5, support.list().getChildCount());
    }

    @Test
    public void downloadsPlaysThenDeletesTheCachedFile() {
        // Fetch on row 1 downloads the remote file through the cache service; the support's server
        // answers .mp3 paths with the 30000-byte SONG.
        page.onContextItemSelected(support.contextItem(1, GROUP_PLAY_FETCH));
        support.run();
        File file = new File(support.cacheService.getFilePath(uris[1]));
        assertEquals(PageTestSupport.SONG.length, file.length());
        assertEquals(CacheItem.State.DOWNLOADED, support.cacheService.getItem(uris[1]).state);
        // The finished download plays from its file.
        assertTrue(support.audioService.isPlaying() && !support.audioService.isStreaming());
        assertEquals(titles[1], text(R.id.track_title));

        // Deleting the cached copy removes the file and unpins its cache entry.
        page.onContextItemSelected(support.contextItem(1, GROUP_DELETE_CACHE));
        support.run();
        assertFalse(file.exists());
        assertFalse(support.cacheService.getItem(uris[1]).pinned);
    }
}
