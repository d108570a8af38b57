/*
 * Builds the status page's URL from the stream URL's scheme, host and port, fetches it in the
 * background, strips the markup and parses seven comma-separated fields into a LoadResult. Every
 * failure goes through fail() with one of the error codes, and MetadataTask then hands the outcome
 * to whichever callback the constructor received.
 */
package com.dalrinor.ruthsahanayathebestsongs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads a live stream's status from its SHOUTcast server's /7.html page: current listeners,
 * status, peak, maximum and unique listeners, bitrate and the song title.
 */
public class LiveStreamInfoTask extends MetadataTask<String> {
    /** Error codes: the server could not be reached, the lookup was cancelled, the page was not understood. */
    public static final int ERROR_CONNECTION = -1;
    public static final int ERROR_CANCELLED = -2;
    public static final int ERROR_BAD_PAGE = -3;

    public interface ResultListener {
        void onLoaded(LoadResult result);

        /** The message is the page itself when it was not understood. */
        void onError(String message, int code);
    }

    public LiveStreamInfoTask(LoadResultCallback callback) {
        super(callback);
    }

    public LiveStreamInfoTask(StreamInfoCallback callback) {
        super(callback);
    }

    public LiveStreamInfoTask(MetadataTask.Callback callback) {
        super(callback);
    }

    public LiveStreamInfoTask(ResultListener listener) {
        super(listener);
    }

    @Override
    protected Boolean doInBackground(String... uris) {
        String page;
        try {
            URL stream = new URL(uris[0]);
            // The stream URL's path and query are replaced by the status page; a URL without a
            // port gives -1, which keeps the scheme's default port.
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
            // The server gives the page to browsers only.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return fail("HTTP " + connection.getResponseCode(), ERROR_CONNECTION);
                }
                try (InputStream in = connection.getInputStream()) {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        bytes.write(buffer, 0, n);
                    }
                    page = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return fail(e.toString(), ERROR_CONNECTION);
        }
        // Checked only after the download, so a cancel stops the parsing alone; the page becomes
        // the error message.
        if (isCancelled()) {
            return fail(page, ERROR_CANCELLED);
        }
        // Example: "<html><body>12,1,40,500,30,128,Artist, Song</body></html>" loses its tags and
        // splits into 12, 1, 40, 500, 30, 128 and "Artist, Song"; the limit of 7 keeps commas
        // inside the title.
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return fail(page, ERROR_BAD_PAGE);
        }
        try {
            LoadResult result = new LoadResult();
            result.currentListeners = Integer.parseInt(fields[0].trim());
            result.streamStatus = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.uniqueListeners = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
            result.streamTitle = fields[6].trim();
            loadResult = result;
            return true;
        } catch (NumberFormatException e) {
            return fail(page, ERROR_BAD_PAGE);
        }
    }
}
