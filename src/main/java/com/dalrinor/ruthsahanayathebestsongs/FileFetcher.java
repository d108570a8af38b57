/*
 * Streams an HTTP response into a file in chunks; the callback sets the chunk size, hears the
 * total length and decides after each chunk whether to go on. The status code and content type are
 * checked before any byte is written. A read or write failure deletes the partial file and
 * rethrows, and a stop that the callback asks for deletes it too. The connection is closed on
 * every path.
 */
package com.dalrinor.ruthsahanayathebestsongs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads a URL over HTTP(S) into a file, reporting progress as it goes.
 */
public final class FileFetcher {

    public interface ProgressCallback {
        void setTotalBytes(long totalBytes);

        /** Bytes to write between two progress reports. */
        int getBufferSize();

        /** Returns true when the download must stop. */
        boolean onProgress(long progressPos);
    }

    private FileFetcher() {
    }

    /**
     * Fetches fromUri into file. A response whose content type is in unacceptableMimeTypes, or an
     * HTTP error, throws an IOException. When the callback asks to stop, the partial file is
     * removed and the method returns.
     */
    public static void fetch(String fromUri, File file, String acceptHeader,
            Collection<String> unacceptableMimeTypes, ProgressCallback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            // Codes of 400 and above fail before the body is read, and the finally block still
            // closes the connection.
            if (code >= 400) {
                throw new IOException("HTTP " + code + " for " + fromUri);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Example: "Audio/MPEG; charset=utf-8" becomes "audio/mpeg" and matches a listed
                // "audio/mpeg" written in any case.
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                for (String unacceptable : unacceptableMimeTypes) {
                    if (mimeType.equals(unacceptable.toLowerCase(Locale.US))) {
                        throw new IOException("Unacceptable content type " + mimeType + " for " + fromUri);
                    }
                }
            }
            // An unknown length, reported as -1, is passed on as 0.
            callback.setTotalBytes(Math.max(connection.getContentLengthLong(), 0));
            byte[] chunk = new byte[callback.getBufferSize()];
            long written = 0;
            boolean stopped = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                int filled = 0;
                int n;
                do {
                    n = in.read(chunk, filled, chunk.length - filled);
                    if (n > 0) {
                        filled += n;
                    }
                    // Example with an 8192-byte chunk and a 10000-byte body: the first report
                    // comes at 8192, then the end of the stream flushes the 1808 bytes left and
                    // reports 10000; a body of exactly 8192 bytes gives one report, as the last
                    // read finds nothing.
                    if (filled == chunk.length || (n < 0 && filled > 0)) {
                        out.write(chunk, 0, filled);
                        written += filled;
                        filled = 0;
                        stopped = callback.onProgress(written);
                    }
                } while (n >= 0 && !stopped);
            } catch (IOException e) {
                //noinspection ResultOfMethodCallIgnored
                file.delete();
                throw e;
            }
            if (stopped) {
                //noinspection ResultOfMethodCallIgnored
                file.delete();
            }
        } finally {
            connection.disconnect();
        }
    }
}
