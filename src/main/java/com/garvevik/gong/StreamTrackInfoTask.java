/*
 * doInBackground turns the stream URL into its status page URL, fetches the page with read, and
 * turns the text into TrackData with parse. Any exception along the way, including bad numbers,
 * goes to fail, so the base class reports an error instead of data. The connection is disconnected
 * in every case.
 */
package com.garvevik.gong;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a stream server's status page, http://host:port/7.html, whose body holds seven
 * comma-separated fields: current listeners, stream status, peak listeners, max listeners,
 * unique listeners, bitrate and song title (which may itself hold commas).
 */
public class StreamTrackInfoTask extends TrackInfoTask<String> {
    /**
     * Lazily captures everything after the opening body tag up to the closing tag or the end of
     * input; DOTALL lets it span lines.
     */
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)(</body>|$)",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    public StreamTrackInfoTask(Callback callback) {
        super(callback);
    }

    @Override
    protected TrackData doInBackground(String... streamUrls) {
        HttpURLConnection connection = null;
        try {
            // Only the first URL is used. An empty array throws, and that is reported through
            // fail.
            URL stream = new URL(streamUrls[0]);
            // Protocol, host and port are kept, and the path is replaced. A port of -1 (none
            // given) makes URL use the protocol's default.
            URL statusPage = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) statusPage.openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // The server sends its status page only to browsers; anything else gets the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Any status other than 200 is turned into an IOException, so an error page is never
            // parsed.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " from " + statusPage);
            }
            return parse(read(connection.getInputStream()));
        } catch (Exception e) {
            return fail(e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    static TrackData parse(String page) throws IOException {
        Matcher body = BODY.matcher(page);
        // For a body of "3,1,10,100,5,128,Artist - Song, Live", the limit of seven in split keeps
        // "Artist - Song, Live" as the title. With no body tag, the whole page is stripped of
        // tags.
        String text = (body.find() ? body.group(1) : page).replaceAll("<[^>]*>", "").trim();
        String[] fields = text.split(",", 7);
        if (fields.length < 7) {
            throw new IOException("Not a status page: " + text);
        }
        return new TrackData(number(fields[0]), number(fields[1]), number(fields[2]), number(fields[3]),
                number(fields[4]), number(fields[5]), fields[6].trim());
    }

    /**
     * A field that is not a number throws NumberFormatException, which doInBackground's catch
     * reports as the error.
     */
    private static int number(String field) {
        return Integer.parseInt(field.trim());
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            // Always decoded as UTF-8, whatever charset the server declares.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
