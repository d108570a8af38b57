/*
 * Tests Audio357277_PlaylistManager's loads and saves and Audio357275_PlaylistManager's cancel,
 * starting each manager through PlaylistManagersTest.start and watching its local broadcasts. A
 * failed load reports PLAYLIST_NOT_LOADED with a STATUS extra: STALE, NOT_FOUND or ERROR_LOADING.
 * A save sets the manager's static current playlist first and then waits for PLAYLIST_SAVED. The
 * playlist file is deleted after each test, so a save in one test cannot affect another test's
 * missing-file case.
 */
package com.dalrinor.ruthsahanayathebestsongs;

import android.app.Application;
import android.content.Intent;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static com.dalrinor.ruthsahanayathebestsongs.PlaylistManagersTest.E;
import static com.dalrinor.ruthsahanayathebestsongs.PlaylistManagersTest.P;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A playlist manager's loads, saves and cancels, and the statuses it reports. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String A = P + "Audio357277.PlaylistManager.";
    private static final String FILE = "Audio357277_playlist.json";

    private final Application context = RuntimeEnvironment.getApplication();
    private Broadcasts broadcasts;

    @Before
    public void setUp() {
        broadcasts = new Broadcasts(context, A + "broadcast.PLAYLIST_LOADED", A + "broadcast.PLAYLIST_NOT_LOADED",
                A + "broadcast.PLAYLIST_SAVED", A + "broadcast.ERROR");
    }

    @After
    public void tearDown() {
        context.deleteFile(FILE);
    }

    /**
     * maxAge is the largest file age, in milliseconds, that the load may accept.
     */
    private void load(long maxAge) {
        Intent intent = new Intent(A + "action.LOAD", null, context, Audio357277_PlaylistManager.class);
        intent.putExtra(E + "extra.FILENAME", FILE);
        intent.putExtra(E + "extra.MAX_AGE_MILLISECS", maxAge);
        PlaylistManagersTest.start(Audio357277_PlaylistManager.class, intent);
    }

    private void save(Playlist playlist) {
        // The manager saves the statically set current playlist; the intent carries only the file
        // name.
        Audio357277_PlaylistManager.setCurrentPlaylist(playlist);
        Intent intent = new Intent(A + "action.SAVE", null, context, Audio357277_PlaylistManager.class);
        intent.putExtra(E + "extra.FILENAME", FILE);
        PlaylistManagersTest.start(Audio357277_PlaylistManager.class, intent);
        broadcasts.await(A + "broadcast.PLAYLIST_SAVED");
    }

    private String notLoadedStatus() {
        return broadcasts.await(A + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(E + "extra.STATUS");
    }

    @Test
    public void aFileOlderThanTheMaxAgeIsStale() throws InterruptedException {
        // Worked case: the file is saved, then 20 ms pass, so at load it is at least 20 ms old,
        // which is more than the 10 ms limit and gives STALE.
        save(PlaylistManagersTest.template(context));
        Thread.sleep(20);

        load(10);

        assertEquals("STALE", notLoadedStatus());
    }

    @Test
    public void aMissingFileIsNotFound() {
        load(0);

        assertEquals("NOT_FOUND", notLoadedStatus());
    }

    @Test
    public void aCorruptFileIsAnErrorLoading() throws IOException {
        try (FileOutputStream out = context.openFileOutput(FILE, 0)) {
            // Truncated JSON, with an array opened and never closed, so parsing fails.
            out.write("{\"written\": 1, \"playlist\": [".getBytes());
        }

        load(0);

        assertEquals("ERROR_LOADING", notLoadedStatus());
    }

    @Test
    public void cancelStopsAnExpansion() throws Exception {
        final CountDownLatch requested = new CountDownLatch(1);
        final CountDownLatch cancelled = new CountDownLatch(1);
        // The expansion fetches /podcast.xml from port 8000, so the server must bind that fixed
        // port; try-with-resources frees the port for later tests.
        try (LocalServer server = LocalServer.onAppPort()) {
            server.handle("/podcast.xml", new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    // Tells the test that the expansion is fetching, then blocks until the cancel
                    // has been sent, so the cancel lands during the fetch.
                    requested.countDown();
                    try {
                        cancelled.await(10, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        throw new IOException(e);
                    }
                    // The full feed is still sent, so the error that follows comes from the
                    // cancel, not from a failed request.
                    LocalServer.send(exchange, "application/rss+xml", PlaylistManagersTest.FEED.getBytes());
                }
            });
            String prefix = P + "Audio357275.PlaylistManager.";
            Broadcasts results = new Broadcasts(context, prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.ERROR");
            Audio357275_PlaylistManager.setCurrentPlaylist(PlaylistManagersTest.template(context));
            Intent expand = PlaylistManagersTest.expandIntent(context, "Audio357275", Audio357275_PlaylistManager.class, "Audio357275_playlist.json");
            Audio357275_PlaylistManager manager = Robolectric.buildService(Audio357275_PlaylistManager.class, expand).create().get();
            manager.onStartCommand(expand, 0, 1);
            assertTrue(requested.await(10, TimeUnit.SECONDS));

            manager.onStartCommand(new Intent(prefix + "action.CANCEL", null, context, Audio357275_PlaylistManager.class), 0, 2);
            cancelled.countDown();

            Intent error = results.await(prefix + "broadcast.ERROR");
            assertEquals("CANCELLED_EXPANDING", error.getStringExtra(E + "extra.STATUS"));
            // Only the ERROR broadcast came, with no PLAYLIST_EXPANDED, and no playlist file was
            // written.
            assertTrue(results.actions().size() == 1);
            assertTrue(!context.getFileStreamPath("Audio357275_playlist.json").exists());
        }
    }
}
