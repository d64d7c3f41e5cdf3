package com.PelnoNia.RINGTONETITANICORIGINALMP3;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a live SHOUTCAST stream for its status page (7.html) and reads its listeners, bitrate and
 * song title.
 */
public class ShoutcastInfoTask extends BaseMetadataTask<String> {

    /** Told the result of a stream lookup, or the answer and code of a failed one. */
    public interface ItemListener {
        void onResult(ItemResult result);

        void onError(String html, int code);
    }

    private static final int TIMEOUT_MILLIS = 15000;

    public ShoutcastInfoTask(BaseMetadataTaskCallback cb) {
        super(cb);
    }

    @Override
    protected ItemResult load(String streamUrl) throws Exception {
        while (streamUrl.endsWith("/")) {
            streamUrl = streamUrl.substring(0, streamUrl.length() - 1);
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(streamUrl + "/7.html").openConnection();
        try {
            // Each timeout is 15 s and applies separately, so a slow connect followed by a slow
            // read can take up to 30 s in total.
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // A SHOUTCAST server sends the status page only to a browser; others get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " from " + connection.getURL());
            }
            return parse(read(connection.getInputStream()));
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Body text: current listeners, status, peak listeners, max listeners, unique listeners,
     * bitrate, song title (which may hold commas itself).
     */
    private static ItemResult parse(String html) throws IOException {
        // fromHtml drops tags and decodes entities, leaving the comma list in the body text.
        String text = Html.fromHtml(html).toString().trim();
        // A limit of 7 keeps commas inside the title. For example, "3,1,10,100,5,128,A, B" gives
        // the title "A, B".
        String[] fields = text.split(",", 7);
        if (fields.length < 7) {
            throw new IOException("Not a SHOUTCAST status page: " + html);
        }
        // Fields 0 to 5 must all be integers; any other value makes the whole page count as not a
        // status page.
        ItemResult result = new ItemResult(fields[6].trim(), "", "", "");
        try {
            result.currentListeners = Integer.parseInt(fields[0].trim());
            result.status = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.uniqueListeners = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            throw new IOException("Not a SHOUTCAST status page: " + html, e);
        }
        return result;
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // The body is decoded as UTF-8 whatever charset the server declares.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
