/*
 * Runs each of four screens' playlist manager service through an EXPAND and then a LOAD, and
 * checks both the broadcasts and the manager's static current playlist. A local server serves FEED
 * at /podcast.xml, so expanding fetches two episodes. The private static setCurrentPlaylist and
 * getCurrentPlaylist are reached by reflection, first to seed a template and later to read
 * results. The order is fixed: seed the template, start EXPAND, await EXPANDED and then SAVED,
 * start LOAD, then await LOADED.
 */
package com.dalrinor.ruthsahanayathebestsongs;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

/** Every screen's playlist manager expands, saves and loads a playlist. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {
    /**
     * Ends with a dot, so class names, actions and broadcasts are built by appending to it.
     */
    static final String P = "com.dalrinor.ruthsahanayathebestsongs.";
    /**
     * Extra keys use this prefix without the screen name, while actions and broadcasts put the
     * screen in front of ".PlaylistManager.".
     */
    static final String E = P + "PlaylistManager.";
    /**
     * Set as the template's cacheFile, and expected back both as the broadcast's PLAYLIST_ID and
     * as the expanded playlist's folder.
     */
    static final String FOLDER = "Audio357280/playlist_826143_495624_357280";
    /**
     * Its two items become positions 4 and 5 of the expanded playlist, after the four tracks from
     * the resource arrays. ScreensTest and StartApp serve the same feed.
     */
    static final String FEED = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>The Podcast</title>"
            + "<item><title>Episode 1</title><description>The first</description>"
            + "<enclosure url=\"http://127.0.0.1:8000/episode1.mp3\" type=\"audio/mpeg\" length=\"1\"/></item>"
            + "<item><title>Episode 2</title><description>The second</description>"
            + "<enclosure url=\"http://127.0.0.1:8000/episode2.mp3\" type=\"audio/mpeg\" length=\"1\"/></item>"
            + "</channel></rss>";

    /**
     * The name "{0}" labels each run with its screen name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][]{{"Audio357275"}, {"Audio357277"}, {"Audio357279"}, {"Audio357280"}});
    }

    private final String screen;
    private final Application context = RuntimeEnvironment.getApplication();
    private final LocalServer server;

    public PlaylistManagersTest(String screen) throws IOException {
        this.screen = screen;
        // Each test instance builds its own server here, and tearDown closes it.
        server = LocalServer.onAppPort().serve("/podcast.xml", "application/rss+xml", FEED.getBytes());
    }

    @After
    public void tearDown() {
        server.close();
    }

    /** The template playlist that a screen hands its manager before EXPAND. */
    static Playlist template(Application context) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.cacheFile = FOLDER;
        // Every screen gets the Audio357280 activity name, so the loaded playlist is expected to
        // carry that name whatever the screen is.
        expander.activityClassName = P + "Audio357280";
        return expander.build();
    }

    static Intent expandIntent(Application context, String screen, Class<?> manager, String filename) {
        // The action is specific to the screen, and the component is set explicitly to the manager
        // class.
        Intent intent = new Intent(P + screen + ".PlaylistManager.action.EXPAND", null, context, manager);
        // All screens are given Audio357280's arrays, so every run expects the same six items.
        intent.putExtra(E + "extra.FILES_RES_ID", R.array.Audio357280_track_files);
        intent.putExtra(E + "extra.TITLES_RES_ID", R.array.Audio357280_track_titles);
        intent.putExtra(E + "extra.DESCRIPTIONS_RES_ID", R.array.Audio357280_track_descriptions);
        intent.putExtra(E + "extra.TRACK_TYPES_RES_ID", R.array.Audio357280_track_types);
        intent.putExtra(E + "extra.FILENAME", filename);
        // This makes the manager write the file that the later LOAD reads, which is why the test
        // also awaits PLAYLIST_SAVED.
        intent.putExtra(E + "extra.SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    static void start(Class<? extends IntentService> manager, Intent intent) {
        // Calls onStartCommand by hand on the created service. Results are read only after
        // awaiting broadcasts, not right after this returns.
        Robolectric.buildService(manager, intent).create().get().onStartCommand(intent, 0, 1);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void expandsTheFeedSavesTheFileAndLoadsItBack() throws Exception {
        // The class name joins the screen with "_PlaylistManager", unlike the dotted form used for
        // actions.
        Class<? extends IntentService> manager = (Class<? extends IntentService>) Class.forName(P + screen + "_PlaylistManager");
        // Both methods are invoked with a null receiver, so they must be static.
        Method setCurrent = manager.getDeclaredMethod("setCurrentPlaylist", Playlist.class);
        Method getCurrent = manager.getDeclaredMethod("getCurrentPlaylist");
        setCurrent.setAccessible(true);
        getCurrent.setAccessible(true);
        String prefix = P + screen + ".PlaylistManager.broadcast.";
        // Registered before any start, so no broadcast can be sent before the listener exists.
        Broadcasts broadcasts = new Broadcasts(context, prefix + "PLAYLIST_EXPANDED", prefix + "PLAYLIST_SAVED", prefix + "PLAYLIST_LOADED");
        String filename = screen + "_playlist.json";
        setCurrent.invoke(null, template(context));

        start(manager, expandIntent(context, screen, manager, filename));

        Intent expandedBroadcast = broadcasts.await(prefix + "PLAYLIST_EXPANDED");
        broadcasts.await(prefix + "PLAYLIST_SAVED");
        Playlist expanded = (Playlist) getCurrent.invoke(null);
        assertEquals(FOLDER, expandedBroadcast.getStringExtra(E + "extra.PLAYLIST_ID"));
        // Six items are four from the resource arrays plus two from the feed: item 2 is remote,
        // item 3 is a live stream, and items 4 and 5 are the episodes.
        assertEquals(6, expanded.size());
        assertEquals("Remote Track", expanded.getItem(2).title);
        assertEquals(AudioItem.Type.LIVE_STREAM, expanded.getItem(3).type);
        assertEquals("http://127.0.0.1:8000/episode1.mp3", expanded.getItem(4).uri);
        assertEquals("Episode 2", expanded.getItem(5).title);
        assertEquals(FOLDER, expanded.folder);

        // Carries only the filename, so the playlist can come only from the file that EXPAND
        // saved.
        Intent load = new Intent(P + screen + ".PlaylistManager.action.LOAD", null, context, manager);
        load.putExtra(E + "extra.FILENAME", filename);
        start(manager, load);

        broadcasts.await(prefix + "PLAYLIST_LOADED");
        Playlist loaded = (Playlist) getCurrent.invoke(null);
        // A different object proves the current playlist was rebuilt from the file.
        assertNotSame(expanded, loaded);
        assertEquals(6, loaded.size());
        assertEquals("The second", loaded.getItem(5).description);
        assertEquals(P + "Audio357280", loaded.activityClassName);
        context.deleteFile(filename);
    }
}
