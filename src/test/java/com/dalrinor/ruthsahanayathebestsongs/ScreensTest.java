/*
 * Drives each of four screen activities through AppHost, which records and runs the services they
 * start and exposes the audio service. A LocalServer serves the podcast feed and a /7.html status
 * page. Each parameter row gives the screen, its expected track count, what a failed stream lookup
 * shows, and what the track-info dialog shows of a file's tags. Helpers that click or tap run the
 * started services afterwards, so the work a click starts is finished before the asserts. tearDown
 * removes the screen's saved playlist so the next test starts without it.
 */
package com.dalrinor.ruthsahanayathebestsongs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import com.google.common.io.ByteStreams;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Each playlist screen's jobs, run as Android runs them. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreensTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // The 4-track screen is the one the last two tests expect to save no playlist file and to
        // have no refresh menu item.
        return Arrays.asList(new Object[][]{
                {"Audio357275", 6, "toast", "title+artist"},
                {"Audio357277", 4, "nothing", "title"},
                {"Audio357279", 6, "title", "tags"},
                {"Audio357280", 6, "title", "title"},
        });
    }

    private final String screen;
    private final int trackCount;
    /** What the screen shows when a stream's lookup fails: nothing, the track's title, or a toast. */
    private final String onFailedLookup;
    /** What the screen shows of a file's tags: none (its title), its title and artist, or the tags. */
    private final String shownOfTags;
    private AppHost host;
    private LocalServer server;
    private ActivityController<? extends Activity> controller;
    private Activity activity;

    public ScreensTest(String screen, int trackCount, String onFailedLookup, String shownOfTags) {
        this.screen = screen;
        this.trackCount = trackCount;
        this.onFailedLookup = onFailedLookup;
        this.shownOfTags = shownOfTags;
    }

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        server = LocalServer.onAppPort()
                .serve("/podcast.xml", "application/rss+xml", PlaylistManagersTest.FEED.getBytes())
                .serve("/7.html", "text/html", "<html><body>12,1,30,100,9,128,Now On Air</body></html>".getBytes());
        start();
    }

    @After
    public void tearDown() {
        server.close();
        host.app.deleteFile(screen + "_playlist.json");
    }

    @SuppressWarnings("unchecked")
    private void start() throws Exception {
        Class<? extends Activity> activityClass = (Class<? extends Activity>) Class.forName(PlaylistManagersTest.P + screen);
        // setup() takes the activity through create, start and resume, and the services it started
        // are then run.
        controller = Robolectric.buildActivity(activityClass).setup();
        activity = controller.get();
        host.runStartedServices();
    }

    private String[] titles() {
        return array("titles");
    }

    private String[] array(String name) {
        Context context = activity;
        // Builds names such as "Audio357275_track_titles". An unknown name gives id 0, and
        // getStringArray then throws.
        int id = context.getResources().getIdentifier(screen + "_track_" + name, "array", context.getPackageName());
        return context.getResources().getStringArray(id);
    }

    private RecyclerView list() {
        return list(2000);
    }

    /**
     * Rows get view holders only after measure and layout, so the list is laid out 480 wide at the
     * given height. The default 2000 holds every row; goesToTheCurrentTrack uses height 1 so that
     * only the top row counts as visible.
     */
    private RecyclerView list(int height) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, height);
        return list;
    }

    private View row(int index) {
        // Gives a NullPointerException if that position has no laid-out row.
        return list().findViewHolderForAdapterPosition(index).itemView;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        host.runStartedServices();
    }

    private void tapRow(int index) throws Exception {
        row(index).performClick();
        host.runStartedServices();
    }

    /** Long-presses a row and picks the context menu item with that title. */
    private void pickFromRowMenu(int index, int titleId) throws Exception {
        // ContextMenu has no public constructor, so the internal builder is made by reflection and
        // filled by the row's own context-menu creation.
        ContextMenu menu = (ContextMenu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
                .getConstructor(Context.class).newInstance(activity);
        row(index).createContextMenu(menu);
        String title = activity.getString(titleId);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (title.contentEquals(item.getTitle())) {
                activity.onContextItemSelected(item);
                host.runStartedServices();
                return;
            }
        }
        // Reached only when no item in the row's menu has that title.
        throw new AssertionError("no " + title + " in the menu of row " + index);
    }

    private AssetFileDescriptor asset(String name) throws IOException {
        // substring(5) drops "Audio", so Audio357275 opens
        // "Audio357275/playlist_826143_495624_357275/<name>".
        return activity.getAssets().openFd(screen + "/playlist_826143_495624_" + screen.substring(5) + "/" + name);
    }

    private Intent nextSharedText() {
        // Takes the next started intent off the shadow's queue and fails unless it is a send.
        Intent shared = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        return shared;
    }

    /** Waits for the lookup's background work, then shows what the track-info dialog says. */
    private String trackInfoShown() throws Exception {
        // Polls for up to 10 s. Each sleep lets the background lookup progress, and each idle runs
        // what it posted to the main thread. A dialog counts only once it is showing and has a
        // title_text view; otherwise the method returns null.
        long end = System.currentTimeMillis() + 10000;
        Dialog dialog;
        do {
            Thread.sleep(5);
            ShadowLooper.idleMainLooper();
            dialog = ShadowDialog.getLatestDialog();
        } while ((dialog == null || dialog.findViewById(R.id.title_text) == null || !dialog.isShowing())
                && System.currentTimeMillis() < end);
        if (dialog == null || dialog.findViewById(R.id.title_text) == null || !dialog.isShowing()) {
            return null;
        }
        // Joins the visible texts in title, artist, shoutcast order, each followed by '|', for
        // example "Tagged Title|Tagged Artist|".
        StringBuilder shown = new StringBuilder();
        for (int id : new int[]{R.id.title_text, R.id.artist_text, R.id.shoutcast_text}) {
            TextView view = (TextView) dialog.findViewById(id);
            if (view.getVisibility() == View.VISIBLE) {
                shown.append(view.getText()).append('|');
            }
        }
        return shown.toString();
    }

    @Test
    public void opensAndListsItsTracks() {
        RecyclerView.Adapter<?> adapter = list().getAdapter();
        assertEquals(trackCount, adapter.getItemCount());
        TextView firstTitle = (TextView) row(0).findViewById(R.id.row_title);
        assertEquals(titles()[0], firstTitle.getText().toString());
    }

    @Test
    public void aTappedRowPlaysAndTheControlsShowIt() throws Exception {
        tapRow(1);

        assertTrue(host.audioService.isPlaying());
        assertEquals(titles()[1], host.audioService.getNowPlayingText());
        assertEquals(titles()[1], text(R.id.track_title));
        // The total time is shown as m:ss.
        assertEquals("0:03", text(R.id.time_total));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.row_current).getVisibility());
    }

    @Test
    public void pausesGoesNextAndBackAndSeeks() throws Exception {
        tapRow(0);

        click(R.id.next);
        assertEquals(titles()[1], text(R.id.track_title));
        click(R.id.prev);
        assertEquals(titles()[0], text(R.id.track_title));

        click(R.id.pause);
        assertTrue(host.audioService.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());

        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // fromUser is true, so the change counts as a user drag; 2000 ms shows as "0:02".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        AppHost.idle();
        assertEquals(2000, host.audioService.getCurrentPosition());
        assertEquals("0:02", text(R.id.time_current));

        click(R.id.play);
        assertTrue(host.audioService.isPlaying());
    }

    @Test
    public void goesToTheCurrentTrack() throws Exception {
        // Sends the stop action straight to the audio service, so no track is current when the
        // menu item is clicked.
        host.audioService.onStartCommand(new Intent(host.audioService.getStopAction()), 0, 1);
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        int last = trackCount - 1;
        tapRow(last);
        // Scrolls back to the top, so the later jump to the last row is visible in the layout.
        list().scrollToPosition(0);
        int toasts = ShadowToast.shownToastCount();
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);

        assertEquals(last, ((LinearLayoutManager) list(1).getLayoutManager()).findFirstVisibleItemPosition());
        // An unchanged toast count proves that no "no current track" toast was shown this time.
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    @Test
    public void aFreshStartLeavesTheTrackPlayingAlone() throws Exception {
        tapRow(2);

        // Restarts the activity while audio plays; the asserts check that the new start did not
        // reset playback.
        start();

        assertTrue(host.audioService.isPlaying());
        assertEquals(titles()[2], host.audioService.getNowPlayingText());
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuAreKeptAcrossARestart() throws Exception {
        click(R.id.indicator_shuffle);
        click(R.id.indicator_repeat);
        // Preference values are enum-like names stored under PLAYLIST_MODE and REPEAT_MODE.
        assertEquals("SHUFFLE", prefs().getString("PLAYLIST_MODE", null));
        assertEquals("ONE_TRACK", prefs().getString("REPEAT_MODE", null));

        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals("ALL_TRACKS", prefs().getString("REPEAT_MODE", null));
        assertEquals("SEQUENTIAL", prefs().getString("PLAYLIST_MODE", null));

        // The first activity is fully destroyed, so the new one can only get the modes from the
        // preferences.
        controller.pause().stop().destroy();
        start();
        // Rebuilds the options menu so its checked items reflect the restored modes.
        activity.invalidateOptionsMenu();
        AppHost.idle();
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.shuffle_mode_off).isChecked());
    }

    private android.content.SharedPreferences prefs() {
        // One preferences file is shared by all screens.
        return activity.getSharedPreferences("com.dalrinor.ruthsahanayathebestsongs.AudioActivity", Context.MODE_PRIVATE);
    }

    @Test
    public void sharesFromTheMenuAndFromARow() throws Exception {
        tapRow(0);
        shadowOf(activity).clickMenuItem(R.id.share);
        assertTrue(nextSharedText().getStringExtra(Intent.EXTRA_TEXT).contains(titles()[0]));

        pickFromRowMenu(2, R.string.audio_context_menu_share);
        // Sharing from a row puts that row's file entry, not its title, in the text.
        assertTrue(nextSharedText().getStringExtra(Intent.EXTRA_TEXT).contains(array("files")[2]));
    }

    @Test
    public void showsTrackInfoOfAnAssetTrack() throws Exception {
        AssetFileDescriptor file = asset("track_1.wav");
        // Only the descriptor, offset and length are needed for the metadata key, so the file is
        // closed at once.
        file.close();
        // Keys the data source by offset alone, so the metadata matches any descriptor the app
        // opens for the same asset.
        DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
            @Override
            public String toString(java.io.FileDescriptor fd, long offset) {
                return "asset@" + offset;
            }
        });
        DataSource source = DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged Title");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tagged Artist");

        pickFromRowMenu(0, R.string.audio_context_menu_track_info);

        // Worked out per screen mode: "tags" shows both tags; "title+artist" shows the list title
        // with the tagged artist; any other mode shows only the title.
        String expected = shownOfTags.equals("tags") ? "Tagged Title|Tagged Artist|"
                : shownOfTags.equals("title+artist") ? titles()[0] + "|Tagged Artist|" : titles()[0] + "|";
        assertEquals(expected, trackInfoShown());
    }

    @Test
    public void aFileWithoutTagsShowsItsOwnInfo() throws Exception {
        // Row 1 has no metadata added, so only its title is expected.
        pickFromRowMenu(1, R.string.audio_context_menu_track_info);

        assertEquals(titles()[1] + "|", trackInfoShown());
    }

    @Test
    public void showsTrackInfoOfALiveStreamFromItsServer() throws Exception {
        // Row 3 is the live stream, which is looked up on the local server.
        pickFromRowMenu(3, R.string.audio_context_menu_track_info);

        String shown = trackInfoShown();
        assertTrue(shown, shown.contains("Now On Air"));
        assertTrue(shown, shown.contains(activity.getString(R.string.metadata_status_online)));
        assertTrue(shown, shown.contains(activity.getString(R.string.metadata_current_listeners, 12, 9)));
    }

    @Test
    public void aFailedLookupShowsNoStreamInfo() throws Exception {
        // The new server serves no paths, so the stream lookup fails.
        server.close();
        server = LocalServer.onAppPort();

        pickFromRowMenu(3, R.string.audio_context_menu_track_info);

        String shown = trackInfoShown();
        if (onFailedLookup.equals("title")) {
            assertEquals(titles()[3] + "|", shown);
        } else {
            assertNull(shown);
            // Only the "toast" mode expects a toast; "nothing" expects none at all.
            assertEquals(onFailedLookup.equals("toast") ? activity.getString(R.string.unable_to_get_track_info) : null,
                    ShadowToast.getTextOfLatestToast());
        }

        // The failed stream is not looked up again: its own info shows, though its server answers now.
        server.serve("/7.html", "text/html", "<html><body>12,1,30,100,9,128,Now On Air</body></html>".getBytes());
        pickFromRowMenu(3, R.string.audio_context_menu_track_info);
        assertEquals(titles()[3] + "|", trackInfoShown());
    }

    @Test
    public void setsATrackAsTheRingtone() throws Exception {
        // The ringtone path is run with external storage mounted and write permission granted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(host.app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));

        pickFromRowMenu(1, R.string.audio_context_menu_ringtone);

        android.net.Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE);
        assertNotNull(ringtone);
        try (AssetFileDescriptor track = asset("track_2.wav");
             InputStream copy = activity.getContentResolver().openInputStream(ringtone)) {
            // The copy behind the ringtone URI must be as long as the asset track_2.wav.
            assertEquals(track.getLength(), ByteStreams.toByteArray(copy).length);
        }

        // The remote track is not served: the copy fails, and its media store row goes again.
        pickFromRowMenu(2, R.string.audio_context_menu_ringtone);
        assertEquals(ringtone, RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));
        ShadowContentResolver mediaStore = shadowOf(activity.getContentResolver());
        // Two inserts, one for each attempt. The one delete removes the failed row, not the first
        // ringtone's row.
        assertEquals(2, mediaStore.getInsertStatements().size());
        assertEquals(1, mediaStore.getDeletedUris().size());
        assertFalse(mediaStore.getDeletedUris().contains(ringtone));
    }

    @Test
    public void aSecondStartLoadsTheSavedPlaylist() throws Exception {
        // The 4-track screen saves no playlist file, so only its absence is checked.
        if (trackCount == 4) {
            assertFalse(host.app.getFileStreamPath(screen + "_playlist.json").exists());
            return;
        }
        assertTrue(host.app.getFileStreamPath(screen + "_playlist.json").exists());
        // With nothing served, the second start cannot expand the feed, so a full list proves the
        // playlist was loaded from the file.
        server.close();
        server = LocalServer.onAppPort();

        controller.pause().stop().destroy();
        // Clears the recorded starts so that only the second start's actions are checked.
        host.started.clear();
        start();

        String manager = PlaylistManagersTest.P + screen + ".PlaylistManager.action.";
        assertTrue(host.started.toString(), host.started.contains(manager + "LOAD"));
        assertFalse(host.started.toString(), host.started.contains(manager + "EXPAND"));
        assertEquals(trackCount, list().getAdapter().getItemCount());
    }

    @Test
    public void refreshExpandsTheFeedAgain() throws Exception {
        if (trackCount == 4) {
            // The 4-track screen's menu has no refresh item.
            assertNull(shadowOf(activity).getOptionsMenu().findItem(R.id.refresh));
            return;
        }
        // Deleted first, so that the file existing afterwards proves refresh saved it again.
        host.app.deleteFile(screen + "_playlist.json");

        shadowOf(activity).clickMenuItem(R.id.refresh);
        host.runStartedServices();

        assertTrue(host.app.getFileStreamPath(screen + "_playlist.json").exists());
        assertEquals(trackCount, list().getAdapter().getItemCount());
    }
}
