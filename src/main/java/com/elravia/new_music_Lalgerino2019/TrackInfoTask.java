/*
 * Base for background tasks that look up a track. A subclass's doInBackground fills found and
 * errorCode and returns a Result. The main thread then calls onError when errorCode is set,
 * followed by onFinished with the track and the result. A cancelled task calls only onCancelled.
 * The static helpers let subclasses read tags with a MediaMetadataRetriever and release it.
 */
package com.elravia.new_music_Lalgerino2019;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads what can be known of a track in the background and hands it to its callback on the main
 * thread: the track as read, with its tags, and the status of its stream's server.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Result> {

    public interface Callback {
        void onFinished(AudioItem item, Result result);

        /**
         * What the task read at url could not be used, for one of the ERROR codes; onFinished
         * follows with what could be read.
         */
        default void onError(String url, int errorCode) {
        }

        /**
         * The task was cancelled; onFinished does not follow.
         */
        default void onCancelled() {
        }
    }

    /**
     * The page or file could not be read.
     */
    public static final int ERROR_UNREADABLE = -1;
    /**
     * The server did not answer in time.
     */
    public static final int ERROR_TIMED_OUT = -2;
    /**
     * The page holds no status.
     */
    public static final int ERROR_NOT_STATUS = -3;

    private final Callback callback;
    /**
     * The track as the task read it.
     */
    protected AudioItem found = AudioItem.empty();
    /**
     * One of the ERROR codes, or 0 when what was read could be used.
     */
    protected int errorCode;

    protected TrackInfoTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(Result result) {
        if (errorCode != 0) {
            callback.onError(found.url, errorCode);
        }
        callback.onFinished(found, result);
    }

    @Override
    protected void onCancelled(Result result) {
        callback.onCancelled();
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            // A failing release is logged and swallowed, so it never ends the task.
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The tags of a track opened in the retriever; a missing title falls back to the file name.
     */
    static AudioItem readTags(MediaMetadataRetriever retriever, String url, AudioItem.Source source) {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        if (title == null || title.isEmpty()) {
            // Falls back to the last URL segment, so .../music/song.mp3 gives song.mp3.
            title = url.substring(url.lastIndexOf('/') + 1);
        }
        AudioItem item = new AudioItem(url, title, "", source);
        // extractMetadata returns null for a missing tag, so artist, album and year may be null.
        item.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        item.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        item.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return item;
    }
}
