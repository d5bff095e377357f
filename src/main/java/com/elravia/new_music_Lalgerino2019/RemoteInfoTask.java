/*
 * Fetches the 7.html status page from the host of a live stream's URL in the background, strips
 * the page down to its body and splits that into the numbers and song title of a Result. The found
 * track is set before any step can fail, so even a failed read reports the stream's URL. Each
 * failure path stores an error code, which TrackInfoTask turns into onError before onFinished.
 */
package com.elravia.new_music_Lalgerino2019;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads the status of a live stream from its Shoutcast server's 7.html page, whose body is
 * "current listeners,status,peak listeners,max listeners,unique listeners,bitrate,song title".
 * A page that cannot be read gives Result.none().
 */
public class RemoteInfoTask extends TrackInfoTask<String> {
    static final int TIMEOUT_MS = 10000;

    public RemoteInfoTask(Callback callback) {
        super(callback);
    }

    @Override
    protected Result doInBackground(String... urls) {
        found = new AudioItem(urls[0], urls[0], "", AudioItem.Source.LIVE);
        try {
            URL stream = new URL(urls[0]);
            HttpURLConnection connection = (HttpURLConnection) new URL(stream, "/7.html").openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // Shoutcast answers browsers only.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream page = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int count;
                // Reading stops at the end of the stream or when the task is cancelled. A
                // cancelled task's partial page still goes to parse, but its result never reaches
                // onFinished.
                while ((count = in.read(buffer)) > 0 && !isCancelled()) {
                    page.write(buffer, 0, count);
                }
                Result result = parse(page.toString(StandardCharsets.ISO_8859_1.name()));
                // Comparing by identity works because parse returns the shared Result.none()
                // instance for a page with too few fields.
                if (result == Result.none()) {
                    errorCode = ERROR_NOT_STATUS;
                }
                return result;
            } finally {
                connection.disconnect();
            }
        } catch (SocketTimeoutException e) {
            errorCode = ERROR_TIMED_OUT;
        } catch (NumberFormatException e) {
            errorCode = ERROR_NOT_STATUS;
        } catch (IOException | RuntimeException e) {
            errorCode = ERROR_UNREADABLE;
        }
        return Result.none();
    }

    static Result parse(String html) {
        String body = html.replaceAll("(?s).*<body>", "").replaceAll("(?s)</body>.*", "");
        // The limit of 7 keeps commas inside the song title: "5,1,9,100,7,128,A, B" gives the
        // title "A, B". A number field that is not an integer throws NumberFormatException, which
        // doInBackground maps to ERROR_NOT_STATUS.
        String[] fields = body.split(",", 7);
        if (fields.length < 7) {
            return Result.none();
        }
        return new Result(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()),
                fields[6].trim());
    }
}
