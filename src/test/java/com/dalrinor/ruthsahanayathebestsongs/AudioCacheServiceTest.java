/*
 * Drives AudioCacheService through its intents under Robolectric, against a loopback HTTP server
 * that serves a fixed body at /song.mp3. A DOWNLOAD command fetches nothing by itself. Each test
 * pulls the FileDownloader intent it starts, runs that service by hand, and waits for the
 * DOWNLOADED local broadcast before checking the cache. SAVE_CACHE and LOAD_CACHE work the same
 * way through AudioCacheSaver and AudioCacheLoader. The map registered under the test file name is
 * static state, so tearDown clears it to keep the tests apart.
 */
package com.dalrinor.ruthsahanayathebestsongs;

import android.app.Application;
import android.content.Intent;

import com.dalrinor.ruthsahanayathebestsongs.CacheItem.CacheState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefixes from which the service's action, extra and broadcast names are built, e.g. C +
     * "action.DOWNLOAD" or P + "extra.FROM_URI".
     */
    private static final String P = "com.dalrinor.ruthsahanayathebestsongs.";
    private static final String C = P + "AudioCache.";
    private static final String CACHE_FILE = "test_cache.dat";
    /**
     * Any bytes do for the track; the download test compares the cached file against them byte for
     * byte.
     */
    private static final byte[] BODY = "not really an mp3".getBytes();

    private Application context;
    private LocalServer server;
    private AudioCacheService service;
    private Broadcasts broadcasts;

    @Before
    public void setUp() throws IOException {
        context = RuntimeEnvironment.getApplication();
        server = new LocalServer().serve("/song.mp3", "audio/mpeg", BODY);
        service = Robolectric.buildService(AudioCacheService.class).create().get();
        broadcasts = new Broadcasts(context, C + "broadcast.DOWNLOADED", C + "broadcast.DELETED", C + "broadcast.SAVED");
    }

    @After
    public void tearDown() {
        server.close();
        // Registering null drops the statically held map, so the next test does not start with
        // this one's cache.
        AudioCacheService.registerCache(CACHE_FILE, null);
    }

    /**
     * Robolectric records a service start instead of running it, so this pops the recorded intent,
     * fails unless it targets the class given, and leaves creating and starting the service to the
     * caller.
     */
    private Intent nextStarted(Class<?> serviceClass) {
        Intent intent = shadowOf(context).getNextStartedService();
        assertEquals(serviceClass.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * Builds an explicit intent for AudioCacheService whose action is C + "action." + action and
     * whose single string extra is named P + "extra." + extra.
     */
    private Intent command(String action, String extra, String value) {
        Intent intent = new Intent(C + "action." + action, null, context, AudioCacheService.class);
        intent.putExtra(P + "extra." + extra, value);
        return intent;
    }

    /** Sends DOWNLOAD and runs the FileDownloader it starts. */
    private String download() {
        String url = server.url("/song.mp3");
        service.onStartCommand(command("DOWNLOAD", "FROM_URI", url), 0, 1);
        Intent request = nextStarted(FileDownloader.class);
        // The downloader runs only because it is built and started here; the await that follows
        // idles the main looper until its result has been broadcast.
        Robolectric.buildService(FileDownloader.class, request).create().get().onStartCommand(request, 0, 1);
        broadcasts.await(C + "broadcast.DOWNLOADED");
        return url;
    }

    @Test
    public void downloadIntentCachesTheTrack() throws IOException {
        String url = download();

        CacheItem item = service.getCacheItem(url);
        assertEquals(CacheState.DOWNLOADED, item.state);
        assertTrue(service.isInCache(url));
        assertArrayEquals(BODY, Files.readAllBytes(new File(service.getCachePath(url)).toPath()));
    }

    @Test
    public void aTrackAlreadyCachedIsNotDownloadedAgain() {
        String url = download();
        // Once the download completes, the service has left the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());

        service.onStartCommand(command("DOWNLOAD", "FROM_URI", url), 0, 2);

        // A second DOWNLOAD for a URL already cached starts no service at all, so a null here
        // shows the cache was consulted first.
        assertNull(shadowOf(context).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void saveAndLoadRoundTripTheCacheFile() {
        String url = download();
        String path = service.getCachePath(url);

        service.onStartCommand(command("SAVE_CACHE", "FILENAME", CACHE_FILE), 0, 2);
        // The saver must also be run by hand; its SAVED broadcast marks the point at which the
        // file is on disk.
        Robolectric.buildService(AudioCacheSaver.class, nextStarted(AudioCacheSaver.class)).create().startCommand(0, 1);
        broadcasts.await(C + "broadcast.SAVED");
        assertTrue(context.getFileStreamPath(CACHE_FILE).exists());

        // A new process holds no map in memory: the loader reads it back from the file.
        AudioCacheMap saved = AudioCacheService.getCache(CACHE_FILE);
        // Clearing the registration is what makes LOAD_CACHE build a new map from the file, not
        // reuse the saved one.
        AudioCacheService.registerCache(CACHE_FILE, null);
        service.onStartCommand(command("LOAD_CACHE", "FILENAME", CACHE_FILE), 0, 3);
        Robolectric.buildService(AudioCacheLoader.class, nextStarted(AudioCacheLoader.class)).create().startCommand(0, 1);
        // No broadcast marks the end of the load, so this polls for up to 10 seconds until a map
        // is registered again under the file name.
        long end = System.currentTimeMillis() + 10000;
        while (AudioCacheService.getCache(CACHE_FILE) == null && System.currentTimeMillis() < end) {
            Thread.yield();
        }

        AudioCacheMap loaded = AudioCacheService.getCache(CACHE_FILE);
        // A different instance shows the map really came from the file, while the checks below
        // show it kept the URL's state and path.
        assertNotSame(saved, loaded);
        assertEquals(CacheState.DOWNLOADED, loaded.getStatus(url));
        assertTrue(loaded.isCached(url));
        assertEquals(path, loaded.getPath(url));
    }

    @Test
    public void deleteIntentRemovesTheCachedFile() {
        String url = download();
        File file = new File(service.getCachePath(url));

        // No helper service is run for DELETE, yet the DELETED broadcast still arrives.
        service.onStartCommand(command("DELETE", "FROM_URI", url), 0, 2);

        broadcasts.await(C + "broadcast.DELETED");
        assertFalse(file.exists());
        assertFalse(service.isInCache(url));
        // The item survives the delete in state READY, so getCacheItem still returns it.
        assertEquals(CacheState.READY, service.getCacheItem(url).state);
    }
}
