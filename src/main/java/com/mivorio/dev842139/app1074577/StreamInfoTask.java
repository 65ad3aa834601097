package com.mivorio.dev842139.app1074577;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Executes with a live stream's uri and reads the SHOUTcast status page http://host:port/7.html
 * of that stream's server. Its body is one line,
 * currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle,
 * usually wrapped in html and body tags. Anything unusable gives LoadResult.empty().
 */
public class StreamInfoTask extends TrackInfoTask<String, LoadResult> {
    private static final Pattern BODY =
            Pattern.compile("<body[^>]*>(.*?)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final LoadStreamInfoListener listener;
    private String url;

    public StreamInfoTask(LoadStreamInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected LoadResult doInBackground(String... params) {
        url = params[0];
        try {
            URI stream = new URI(url);
            URL page = new URL("http", stream.getHost(), stream.getPort(), "/7.html");
            return parse(fetch(page));
        } catch (Exception e) {
            // Bad uri, refused connection, error status or a line that is not a status line.
            e.printStackTrace();
            return LoadResult.empty();
        }
    }

    @Override
    protected void onPostExecute(LoadResult result) {
        listener.onStreamInfoLoaded(url, result);
    }

    private static String fetch(URL page) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) page.openConnection();
        // SHOUTcast 1 servers answer with the stream itself unless the client looks like a browser.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        try {
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            in.close();
            return out.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    private static LoadResult parse(String page) {
        Matcher body = BODY.matcher(page);
        String line = body.find() ? body.group(1) : page;
        // The song title is the last field and may itself hold commas.
        String[] fields = line.trim().split(",", 7);
        if (fields.length < 7) {
            return LoadResult.empty();
        }
        return new LoadResult(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6]);
    }
}
