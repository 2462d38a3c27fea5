/*
 * doInBackground builds the status page URL from the stream URL, fetches at most about 64 KB and
 * matches the line against STATUS. The result is a filled TrackMetadata, or the shared empty one
 * after a warning. The warning always reaches the callback before onPostExecute delivers the
 * result.
 */
package com.prirenia.bests;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a live stream's status from the page /7.html on the stream's server (the scheme, host and
 * port of the stream URL). The page's body holds one line: current listeners, online (1 or 0),
 * peak, maximum, total listeners, bitrate and the current song, separated by commas.
 */
final class TrackLoadTask extends TrackInfoTask<String> {
    /**
     * Each number is capped at 9 digits, so Integer.parseInt never overflows: 999999999 is below
     * 2^31-1. The song in group 7 is matched lazily up to the whitespace before </body>. DOTALL
     * lets it span lines, and CASE_INSENSITIVE also accepts <BODY>. E.g.
     * "<body>3,1,10,100,57,128,Song</body>" gives 3 listeners and 128 kbps.
     */
    private static final Pattern STATUS = Pattern.compile(
            "<body>\\s*(\\d{1,9}),([01]),(\\d{1,9}),(\\d{1,9}),(\\d{1,9}),(\\d{1,9}),(.*?)\\s*</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final LoadCallback callback;

    TrackLoadTask(LoadCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(String... urls) {
        // Only the first parameter is read.
        String streamUrl = urls[0];
        String page;
        try {
            URL url = new URL(streamUrl);
            HttpURLConnection connection = (HttpURLConnection) new URL(url.getProtocol(),
                    url.getHost(), url.getPort(), "/7.html").openConnection();
            // Such servers send the stream itself, not the page, unless a browser asks.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Both timeouts turn a silent server into an IOException, which is reported as warning
            // -1.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                // A non-200 answer yields an empty page, which then fails the match and is
                // reported as -3, not -1.
                page = connection.getResponseCode() == HttpURLConnection.HTTP_OK
                        ? read(connection.getInputStream()) : "";
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // A malformed stream URL is an IOException too, so it also gets -1. This call runs on
            // the background thread.
            callback.onWarning(streamUrl, -1);
            return TrackMetadata.empty();
        }
        // find rather than matches, so anything around the body is ignored.
        Matcher m = STATUS.matcher(page);
        if (!m.find()) {
            callback.onWarning(streamUrl, -3);
            return TrackMetadata.empty();
        }
        // Group 2 can only be 0 or 1 because of the pattern.
        return new TrackMetadata(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)),
                Integer.parseInt(m.group(3)), Integer.parseInt(m.group(4)),
                Integer.parseInt(m.group(5)), Integer.parseInt(m.group(6)), m.group(7));
    }

    @Override
    protected void onPostExecute(Object metadata) {
        // Runs on the main thread and is skipped if the task was cancelled.
        callback.onTrackLoaded((TrackMetadata) metadata);
    }

    private static String read(InputStream source) throws IOException {
        try (InputStream in = source) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // A server that answers with its stream instead is read no further than 64 KB.
            for (int n; out.size() < 65536 && (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            // A multi-byte character cut off at the cap decodes to a replacement character.
            return out.toString("UTF-8");
        }
    }
}
