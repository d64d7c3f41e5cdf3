package com.PelnoNia.RINGTONETITANICORIGINALMP3;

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
 * Downloads a URL into a file over HTTP(S).
 */
public final class FileDownloadTask {

    public interface DownloadCallback {
        int getBufferSize();

        /** Told the bytes received so far; returning true stops the download. */
        boolean shouldStop(long progressBytes);

        void setTotalBytes(long totalBytes);
    }

    private FileDownloadTask() {
    }

    /**
     * Fetches fromUri into toFile, asking for acceptHeader and refusing the content types in
     * unacceptableMimeTypes. The callback hears the length first, then the progress every
     * getBufferSize() bytes; when it asks to stop, the partial file is deleted. Any failure
     * throws, and leaves no file behind.
     *
     * @return the number of bytes written
     */
    public static long download(String fromUri, File toFile, String acceptHeader,
                                Collection<String> unacceptableMimeTypes, DownloadCallback cb) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null)
                connection.setRequestProperty("Accept", acceptHeader);
            final int status = connection.getResponseCode();
            // Only 200 is accepted; any other status, such as 206 or 304, fails before a file is
            // created.
            if (status != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + status + " " + connection.getResponseMessage() + ": " + fromUri);
            final String contentType = connection.getContentType();
            if ((contentType != null) && (unacceptableMimeTypes != null)) {
                // "Audio/MPEG; charset=x" becomes "audio/mpeg". Locale.US keeps the lower-casing
                // independent of the device language.
                final String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mimeType))
                    throw new IOException("Unacceptable content type " + contentType + ": " + fromUri);
            }
            // Stays -1 when the header is missing or not a number.
            long totalBytes = -1;
            final String length = connection.getHeaderField("Content-Length");
            if (length != null) {
                try {
                    totalBytes = Long.parseLong(length.trim());
                } catch (NumberFormatException e) {
                }
            }
            cb.setTotalBytes(totalBytes);
            // A step of 0 makes every read report.
            final long step = cb.getBufferSize();

            long bytes = 0;
            boolean stopped = false;
            final InputStream in = connection.getInputStream();
            try {
                final OutputStream out = new FileOutputStream(toFile);
                try {
                    final byte[] buffer = new byte[8192];
                    long nextReport = step;
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                        bytes += count;
                        // Reports fall after whole reads, not at exact multiples. With a step of
                        // 10000 and full 8192-byte reads, reports come at 16384, 24576, and 32768
                        // bytes.
                        if (bytes >= nextReport) {
                            nextReport += step;
                            if (cb.shouldStop(bytes)) {
                                stopped = true;
                                break;
                            }
                        }
                    }
                } finally {
                    // Closed before any delete, so the file is not held open.
                    out.close();
                }
            } catch (IOException e) {
                // A read or write failure removes the partial file before rethrowing.
                toFile.delete();
                throw e;
            } finally {
                // Runs on success, stop and failure alike.
                in.close();
            }
            // A stop still returns the bytes received so far, though the file is gone.
            if (stopped)
                toFile.delete();
            return bytes;
        } finally {
            // Runs on every path, including a bad status or content type.
            connection.disconnect();
        }
    }
}
