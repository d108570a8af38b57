/*
 * Exercises AudioService with a five-track playlist built from the Audio357280 resource arrays,
 * where ShadowMediaPlayer reports every track as 2000 ms long. Commands go straight to
 * onStartCommand, and the main looper is idled after each one, so the player's preparation, start
 * and state broadcasts have all run before any assertion. finishTrack moves the looper's clock
 * past a track's length, which fires its completion. Broadcasts keeps state, text, position, track
 * and error broadcasts in order, and lastState reads the latest state from them. The tests cover
 * asset and URL tracks, wrapping, repeat and shuffle orders, errors, and loading another playlist
 * through its manager.
 */
package com.dalrinor.ruthsahanayathebestsongs;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static com.dalrinor.ruthsahanayathebestsongs.PlaylistManagersTest.E;
import static com.dalrinor.ruthsahanayathebestsongs.PlaylistManagersTest.P;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String B = P + "broadcast.";
    /**
     * Length in milliseconds that every data source reports; finishTrack depends on it.
     */
    private static final int DURATION = 2000;

    private final Application context = RuntimeEnvironment.getApplication();
    private AudioService service;
    private Playlist playlist;
    private Broadcasts broadcasts;

    @Before
    public void setUp() {
        // Every data source, asset or URL, gets the same media info, DURATION long with no
        // preparation delay, so all tracks complete on the same schedule.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                return new ShadowMediaPlayer.MediaInfo(DURATION, 0);
            }
        });
        service = Robolectric.buildService(AudioService.class).create().get();
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        // activityClassName is the activity the notification opens, which
        // playsAnAssetTrackWithItsNotification checks.
        expander.cacheFile = PlaylistManagersTest.FOLDER;
        expander.activityClassName = P + "Audio357280";
        playlist = expander.fromResources(context, R.array.Audio357280_track_files, R.array.Audio357280_track_titles,
                R.array.Audio357280_track_descriptions, R.array.Audio357280_track_types).build();
        service.setPlaylist(playlist);
        broadcasts = new Broadcasts(context, B + "STATE_CHANGED", B + "NOW_PLAYING_TEXT_CHANGED", B + "POSITION_CHANGED",
                B + "TRACK_CHANGED", B + "ERROR");
    }

    @After
    public void tearDown() {
        // The info provider and the exceptions added with addException are static, so they would
        // leak into later tests without this reset.
        ShadowMediaPlayer.resetStaticState();
        // Removes the playlist file that the shuffle test saves.
        context.deleteFile("shuffled.json");
    }

    /**
     * A negative trackIndex leaves the extra out, so the service picks the track itself. Idling
     * the main looper afterwards runs whatever the command queued.
     */
    private void command(String action, int trackIndex) {
        Intent intent = new Intent(action, null, context, AudioService.class);
        if (trackIndex >= 0) {
            intent.putExtra(P + "extra.TRACK_INDEX", trackIndex);
        }
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void play(int trackIndex) {
        command(service.getPlayAction(), trackIndex);
    }

    /** Lets the current track play to its end. */
    private void finishTrack() {
        // Advances the clock to DURATION + 10 = 2010 ms, just past a track's end, so its
        // completion is reached.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION + 10));
    }

    /**
     * Gives the STATE extra of the last STATE_CHANGED broadcast received, or null if there was
     * none.
     */
    private String lastState() {
        String state = null;
        for (Intent intent : broadcasts.received) {
            if (intent.getAction().equals(B + "STATE_CHANGED")) {
                state = intent.getStringExtra(P + "extra.STATE");
            }
        }
        return state;
    }

    @Test
    public void playsAnAssetTrackWithItsNotification() {
        play(0);

        assertTrue(service.isPlaying());
        assertEquals(AudioService.PlayerState.Playing, playlist.playerState);
        assertEquals("Track One", service.getNowPlayingText());
        assertEquals(DURATION, service.getDuration());
        assertFalse(service.isStreaming());
        // One play gives two STATE_CHANGED broadcasts, both after the track and text changes; the
        // last one says Playing.
        assertEquals(Arrays.asList(B + "TRACK_CHANGED", B + "NOW_PLAYING_TEXT_CHANGED", B + "STATE_CHANGED", B + "STATE_CHANGED"),
                broadcasts.actions());
        assertEquals("Playing", lastState());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification);
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // The notification's content intent opens the playlist's activity and flags itself as
        // coming from the notification.
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(P + "Audio357280", opens.getComponent().getClassName());
        assertTrue(opens.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void playsAUrlTrack() {
        play(2);

        assertTrue(service.isPlaying());
        // Track 2 is the URL entry on port 8000, the port that LocalServer.onAppPort binds.
        assertEquals("http://127.0.0.1:8000/remote_track.mp3", service.getCurrentItem().uri);
        assertTrue(service.isStreaming());
    }

    @Test
    public void previousWrapsAtTheFirstTrackAndStopEndsPlayback() {
        play(0);

        // Previous from index 0 wraps to the last track, index 4.
        command(service.getPrevAction(), -1);
        assertEquals(4, playlist.getCurrentIndex());

        command(service.getStopAction(), -1);
        assertTrue(service.isStopped());
        assertEquals("Stopped", lastState());
        // Once stopped, the service has no current item and reports position -1.
        assertNull(service.getCurrentItem());
        assertEquals(-1, service.getCurrentPosition());
    }

    @Test
    public void completionFollowsTheRepeatMode() {
        // Worked order: ONE_TRACK keeps index 1 after completion; OFF moves 1 to 2; OFF at the
        // last track, 4, stops playback; ALL_TRACKS wraps 4 to 0 and keeps playing.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        play(1);
        finishTrack();
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        finishTrack();
        assertEquals(2, playlist.getCurrentIndex());

        play(4);
        finishTrack();
        assertTrue(service.isStopped());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        play(4);
        finishTrack();
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void shuffleVisitsEveryTrackOnceARound() {
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // shuffle is called after the mode is set so that the order exists before play.
        playlist.shuffle();
        play(0);
        // Ten completions make two rounds of five tracks with repeat on.
        int[] round = new int[10];
        for (int i = 0; i < round.length; i++) {
            round[i] = playlist.getCurrentIndex();
            finishTrack();
        }

        // The second round must repeat the first exactly, and the first must hold each of 0 to 4
        // once; e.g. [3, 0, 4, 1, 2] twice passes.
        int[] first = Arrays.copyOf(round, 5);
        assertEquals(Arrays.toString(first), Arrays.toString(Arrays.copyOfRange(round, 5, 10)));
        Arrays.sort(first);
        assertEquals("[0, 1, 2, 3, 4]", Arrays.toString(first));
    }

    /** Hands the playlist over, plays it and skips to each next track, giving the tracks in the order played. */
    private List<Integer> skipThrough(Playlist handedOver) {
        service.setPlaylist(handedOver);
        play(-1);
        List<Integer> played = new ArrayList<>();
        // Records the current index before each NEXT, size times, so each track of one pass is
        // captured.
        for (int i = 0; i < handedOver.size(); i++) {
            played.add(handedOver.getCurrentIndex());
            command(service.getNextAction(), -1);
        }
        return played;
    }

    @Test
    public void aShuffledPlaylistPlaysShuffledWhetherBuiltOrLoaded() throws IOException {
        // Six separate builds and loads must give more than one distinct order, which shows the
        // shuffle is random. Only one order from each set is checked for covering all five tracks.
        Set<List<Integer>> builtOrders = new HashSet<>();
        Set<List<Integer>> loadedOrders = new HashSet<>();
        for (int i = 0; i < 6; i++) {
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
            expander.cacheFile = PlaylistManagersTest.FOLDER;
            expander.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            Playlist built = expander.fromResources(context, R.array.Audio357280_track_files, R.array.Audio357280_track_titles,
                    R.array.Audio357280_track_descriptions, R.array.Audio357280_track_types).build();
            // Saved before skipping, so the file holds the playlist as it was built.
            new Playlist.PlaylistLoader(built).save(context, "shuffled.json");
            builtOrders.add(skipThrough(built));

            Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
            loader.load(context, "shuffled.json");
            loadedOrders.add(skipThrough(loader.read(context)));
        }

        for (Set<List<Integer>> orders : Arrays.asList(builtOrders, loadedOrders)) {
            assertTrue(orders.toString(), orders.size() > 1);
            List<Integer> tracks = new ArrayList<>(orders.iterator().next());
            Collections.sort(tracks);
            assertEquals(Arrays.asList(0, 1, 2, 3, 4), tracks);
        }
    }

    /** Hands the playlist over and plays it from the track to its end, giving the tracks in the order played. */
    private List<Integer> playThrough(Playlist handedOver, int from) {
        service.setPlaylist(handedOver);
        play(from);
        List<Integer> played = new ArrayList<>();
        // Stops recording once the service has stopped, which with repeat off happens after the
        // last track of the shuffled order.
        while (service.isPlaying()) {
            played.add(handedOver.getCurrentIndex());
            finishTrack();
        }
        return played;
    }

    @Test
    public void shuffledWithoutRepeatEveryTrackPlaysOnceFromAnyTrack() {
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        // From each starting track, the run must begin at that track and play all five exactly
        // once.
        for (int from = 0; from < playlist.size(); from++) {
            List<Integer> played = playThrough(playlist, from);

            assertEquals(from, (int) played.get(0));
            Collections.sort(played);
            assertEquals(Arrays.asList(0, 1, 2, 3, 4), played);
        }
    }

    @Test
    public void aTrackThatCannotBeReadIsAnError() {
        // Makes setting this data source throw; the exception's message is expected in the ERROR
        // broadcast's extra.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://127.0.0.1:8000/remote_track.mp3"), new IOException("no such track"));

        play(2);

        assertEquals("no such track", broadcasts.await(B + "ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertTrue(service.isStopped());
    }

    @Test
    public void playForAnotherPlaylistLoadsItThroughItsManager() throws Exception {
        new Playlist.PlaylistLoader(playlist).save(context, "Audio357280_playlist.json");
        // With no playlist held, the service can reach the playlist only through the load intent
        // carried in PLAYLIST_LOAD_INTENT.
        service.setPlaylist(null);
        Intent load = new Intent(P + "Audio357280.PlaylistManager.action.LOAD", null, context, Audio357280_PlaylistManager.class);
        load.putExtra(E + "extra.FILENAME", "Audio357280_playlist.json");
        load.putExtra(E + "extra.MAX_AGE_MILLISECS", 0L);
        Intent play = new Intent(service.getPlayAction(), null, context, AudioService.class);
        play.putExtra(P + "extra.TRACK_INDEX", 1);
        play.putExtra(P + "extra.PLAYLIST_ID", playlist.id);
        // The load intent is wrapped in a PendingIntent for the manager, and the playlist id tells
        // the service which playlist the track index belongs to.
        play.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 0, load, PendingIntent.FLAG_IMMUTABLE));

        service.onStartCommand(play, 0, 1);

        // The service's sending of the PendingIntent is recorded as a service start, so the
        // manager is run by hand below.
        Intent started = shadowOf(context).getNextStartedService();
        assertEquals(Audio357280_PlaylistManager.class.getName(), started.getComponent().getClassName());
        PlaylistManagersTest.start(Audio357280_PlaylistManager.class, started);
        // Idles the looper and sleeps 5 ms at a time, for up to 10 seconds, until the loaded
        // playlist has reached the service and started playing.
        long end = System.currentTimeMillis() + 10000;
        while (!service.isPlaying() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertTrue(service.isPlaying());
        assertEquals(playlist.id, service.getPlaylist().id);
        // Index 1 of the playlist is "Track Two".
        assertEquals("Track Two", service.getNowPlayingText());
        context.deleteFile("Audio357280_playlist.json");
    }
}
