/*
 * Reads a track's metadata in the background with MediaMetadataRetriever, picking the data source
 * by the URI's scheme, and releases the retriever whether reading succeeds or throws.
 */
package com.elravia.new_music_Lalgerino2019;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.util.HashMap;

/**
 * Reads the tags of a track in a file or at a URL.
 */
public class FileInfoTask extends TrackInfoTask<String> {

    public FileInfoTask(Callback callback) {
        super(callback);
    }

    @Override
    protected Result doInBackground(String... urls) {
        String url = urls[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            Uri uri = Uri.parse(url);
            // A bare path or a file URI is opened by its path and tagged FILE; any other scheme is
            // opened as a remote URL with no extra headers and tagged URL.
            if (uri.getScheme() == null || "file".equals(uri.getScheme())) {
                retriever.setDataSource(uri.getPath());
                found = readTags(retriever, url, AudioItem.Source.FILE);
            } else {
                retriever.setDataSource(url, new HashMap<String, String>());
                found = readTags(retriever, url, AudioItem.Source.URL);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            errorCode = ERROR_UNREADABLE;
        } finally {
            release(retriever);
        }
        return Result.none();
    }
}
