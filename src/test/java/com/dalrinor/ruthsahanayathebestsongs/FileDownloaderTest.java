/*
 * Tests the FileDownloader service on its own. Each request intent names a source URL on a
 * loopback server, a target path in the cache directory, an Accept header and the MIME types to
 * refuse. The test calls onStartCommand and uses Broadcasts to wait for the DOWNLOADING, PROGRESS,
 * DOWNLOADED, CANCELLED or ERROR broadcasts, then checks their order, their extras and the file on
 * disk. Latches in custom handlers hold the server in the middle of a response, so a cancel can
 * arrive while a download is still in flight.
 */
package com.dalrinor.ruthsahanayathebestsongs;

import android.content.Context;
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

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private static final String P = "com.dalrinor.ruthsahanayathebestsongs.";
    private static final String B = P + "FileDownloader.broadcast.";

    private Context context;
    private LocalServer server;
    private Broadcasts broadcasts;
    private FileDownloader downloader;
    private File target;

    @Before
    public void setUp() throws IOException {
        context = RuntimeEnvironment.getApplication();
        server = new LocalServer();
        broadcasts = new Broadcasts(context, B + "DOWNLOADING", B + "PROGRESS", B + "DOWNLOADED", B + "CANCELLED", B + "ERROR");
        downloader = Robolectric.buildService(FileDownloader.class).create().get();
        target = new File(context.getCacheDir(), "track.mp3");
    }

    @After
    public void tearDown() {
        server.close();
    }

    private Intent request(String path) {
        Intent intent = new Intent(context, FileDownloader.class);
        intent.putExtra(P + "extra.FROM_URI", server.url(path));
        intent.putExtra(P + "extra.TO_PATH", target.getPath());
        intent.putExtra(P + "extra.ACCEPT_HEADER", "audio/*");
        // The refusal test serves "text/html; charset=utf-8" and still expects an error, so the
        // check must see past the content type's parameters.
        intent.putStringArrayListExtra(P + "extra.UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("text/html")));
        return intent;
    }

    @Test
    public void downloadsTheFileReportingItsProgress() throws IOException {
        // The test expects two PROGRESS broadcasts for this 3145728-byte body, the first reporting
        // 2097152 bytes out of 3145728.
        final byte[] body = new byte[3 * 1024 * 1024];
        Arrays.fill(body, (byte) 7);
        // A one-element array lets the handler, which runs on the server's thread, pass the Accept
        // header it received back to the test.
        final String[] accept = new String[1];
        server.handle("/track.mp3", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                accept[0] = exchange.getRequestHeaders().getFirst("Accept");
                LocalServer.send(exchange, "audio/mpeg", body);
            }
        });

        downloader.onStartCommand(request("/track.mp3"), 0, 1);

        Intent downloaded = broadcasts.await(B + "DOWNLOADED");
        assertEquals(Arrays.asList(B + "DOWNLOADING", B + "PROGRESS", B + "PROGRESS", B + "DOWNLOADED"), broadcasts.actions());
        // Index 1 is the first PROGRESS, right after DOWNLOADING.
        Intent progress = broadcasts.received.get(1);
        assertEquals(2097152L, progress.getLongExtra(P + "extra.PROGRESS_BYTES", -1));
        assertEquals(body.length, progress.getLongExtra(P + "extra.TOTAL_BYTES", -1));
        // DOWNLOADED reports the target's absolute path.
        assertEquals(target.getAbsolutePath(), downloaded.getStringExtra(P + "extra.TO_PATH"));
        assertEquals("audio/*", accept[0]);
        assertArrayEquals(body, Files.readAllBytes(target.toPath()));
    }

    @Test
    public void refusesAnUnacceptableContentType() {
        server.serve("/page", "text/html; charset=utf-8", "<html></html>".getBytes());

        downloader.onStartCommand(request("/page"), 0, 1);

        Intent error = broadcasts.await(B + "ERROR");
        assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
        assertFalse(broadcasts.actions().contains(B + "DOWNLOADED"));
        // A refused download leaves no file at the target.
        assertFalse(target.exists());
    }

    @Test
    public void cancelStopsThatDownloadAloneAndRemovesItsPartialFile() throws Exception {
        // firstChunkSent lets the test cancel only after 2 MiB has gone out. cancelSent holds back
        // the rest of the body until the cancel has been sent, so the cancel lands during the
        // download.
        final CountDownLatch firstChunkSent = new CountDownLatch(1);
        final CountDownLatch cancelSent = new CountDownLatch(1);
        server.handle("/long.mp3", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] chunk = new byte[2097152];
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                // Declares 6291456 bytes, three chunks, so the download cannot finish early.
                exchange.sendResponseHeaders(200, 3L * chunk.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(chunk);
                    out.flush();
                    firstChunkSent.countDown();
                    // If the latch is never counted down, the handler resumes after 10 seconds.
                    cancelSent.await(10, TimeUnit.SECONDS);
                    out.write(chunk);
                    out.write(chunk);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
        });

        server.serve("/next.mp3", "audio/mpeg", new byte[]{1, 2, 3});
        File next = new File(context.getCacheDir(), "next.mp3");

        downloader.onStartCommand(request("/long.mp3"), 0, 1);
        // A second request, with its own target, is queued behind the long one and must still
        // complete after the cancel.
        downloader.onStartCommand(request("/next.mp3").putExtra(P + "extra.TO_PATH", next.getPath()), 0, 2);
        assertTrue(firstChunkSent.await(10, TimeUnit.SECONDS));
        // The cancel intent has no component and names the download only by its source URL.
        Intent cancel = new Intent(P + "FileDownloader.action.CANCEL");
        cancel.putExtra(P + "extra.FROM_URI", server.url("/long.mp3"));
        downloader.onStartCommand(cancel, 0, 3);
        // The service keeps running after the cancel, because the next.mp3 request is still
        // outstanding.
        assertFalse(shadowOf(downloader).isStoppedBySelf());
        cancelSent.countDown();

        broadcasts.await(B + "CANCELLED");
        Intent downloaded = broadcasts.await(B + "DOWNLOADED");
        assertEquals(next.getAbsolutePath(), downloaded.getStringExtra(P + "extra.TO_PATH"));
        // The partial file may still exist when CANCELLED arrives, so this polls for up to 10
        // seconds for it to go.
        long end = System.currentTimeMillis() + 10000;
        while (target.exists() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertFalse(target.exists());
        assertFalse(broadcasts.actions().contains(B + "ERROR"));
    }
}
