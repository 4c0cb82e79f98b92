/*
 * Fetches now-playing statistics for a live stream. lookUp derives the statistics URL from the
 * stream URL, reads a bounded amount of the page, and parse splits its text into six numbers and a
 * title. Network and format failures never escape lookUp. It always returns a Runnable that
 * delivers either onResult alone or onError followed by onResult.
 */
package com.fentera.newdidikempot2019;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches the SHOUTcast-style statistics page /7.html of a live stream's server, executed with
 * the stream's URL. Its body is CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,
 * UNIQUELISTENERS,BITRATE,SONGTITLE; the song title may itself hold commas.
 */
final class StreamInfoTask extends TrackInfoTask<String> {

    /**
     * Receives the statistics on the main thread: onResult with them (never null). On a failure,
     * onError with the stream's URL and one of the codes ERROR_NOT_STATISTICS, ERROR_NO_PAGE or
     * ERROR_HTTP_STATUS, then onResult with TrackMetadata.empty(), so the basic info shows.
     */
    interface ResultListener {
        void onResult(TrackMetadata result);

        void onError(String streamUri, int code);
    }

    /** The server answered with a page that is not statistics. */
    static final int ERROR_NOT_STATISTICS = -1;
    /** No page was read: a network failure or a malformed address. */
    static final int ERROR_NO_PAGE = -2;
    /** The server answered with an HTTP error status. */
    static final int ERROR_HTTP_STATUS = -3;

    /**
     * Caps both the connect wait and the read wait at ten seconds.
     */
    private static final int TIMEOUT_MS = 10000;
    /** A server that sends its audio instead of the page is not read past this. */
    private static final int MAX_PAGE_BYTES = 64 * 1024;
    /**
     * (?is) makes the match case-insensitive and lets . span lines; the $ alternative accepts a
     * page whose body tag is never closed.
     */
    private static final Pattern BODY = Pattern.compile("(?is)<body[^>]*>(.*?)(?:</body>|$)");
    /**
     * Example: "text/html; charset=ISO-8859-1" captures ISO-8859-1; quotes around the name are
     * skipped.
     */
    private static final Pattern CHARSET = Pattern.compile("(?i)charset=\"?([^\";\\s]+)");

    private final ResultListener listener;

    StreamInfoTask(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    Runnable lookUp(String streamUri) {
        HttpURLConnection connection = null;
        try {
            // Example: http://host:8000/stream gives http://host:8000/7.html.
            URL page = new URL(new URL(streamUri), "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // SHOUTcast servers send this page to browsers only, and the stream to other agents.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            int status = connection.getResponseCode();
            // Statuses below 400, including redirects that are not followed, are read as a page
            // and left for parse to reject.
            if (status >= HttpURLConnection.HTTP_BAD_REQUEST) {
                return reportError(streamUri, ERROR_HTTP_STATUS);
            }
            String html = read(connection.getInputStream(), connection);
            final TrackMetadata result = parse(html);
            if (result == null) {
                return reportError(streamUri, ERROR_NOT_STATISTICS);
            }
            return new Runnable() {
                @Override
                public final void run() {
                    listener.onResult(result);
                }
            };
        } catch (IOException e) {
            e.printStackTrace();
            return reportError(streamUri, ERROR_NO_PAGE);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Always calls onResult after onError, so the listener gets exactly one onResult whatever the
     * outcome.
     */
    private Runnable reportError(final String streamUri, final int code) {
        return new Runnable() {
            @Override
            public final void run() {
                listener.onError(streamUri, code);
                listener.onResult(TrackMetadata.empty());
            }
        };
    }

    /**
     * Parses a statistics page.
     *
     * @return The statistics, or null when the page is not of that form.
     */
    static TrackMetadata parse(String html) {
        Matcher body = BODY.matcher(html);
        // fromHtml drops the tags and decodes entities such as &amp; in the song title.
        String text = Html.fromHtml(body.find() ? body.group(1) : html).toString().trim();
        // The limit of 7 keeps any commas of the song title in the last field. Example:
        // "3,1,10,100,2,128,Artist - A, B" gives the title "Artist - A, B".
        String[] fields = text.split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            // A non-integer among the first six fields, an empty one included, also marks the page
            // as not statistics.
            return new TrackMetadata(number(fields[0]), number(fields[1]), number(fields[2]),
                    number(fields[3]), number(fields[4]), number(fields[5]), fields[6].trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static int number(String field) {
        return Integer.parseInt(field.trim());
    }

    private static String read(InputStream in, HttpURLConnection connection) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[4096];
            int count;
            // The size is checked before each read, so the page can pass MAX_PAGE_BYTES by less
            // than one 4096-byte buffer.
            while (bytes.size() < MAX_PAGE_BYTES && (count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
        } finally {
            in.close();
        }
        String type = connection.getContentType();
        Matcher charset = CHARSET.matcher(type != null ? type : "");
        // Uses the Content-Type charset, else UTF-8. An unknown charset name throws
        // UnsupportedEncodingException, an IOException, so lookUp reports ERROR_NO_PAGE.
        return bytes.toString(charset.find() ? charset.group(1) : "UTF-8");
    }
}
