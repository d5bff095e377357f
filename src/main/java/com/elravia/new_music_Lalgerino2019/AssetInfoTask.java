/*
 * Runs MediaMetadataRetriever on one asset's slice of a file descriptor in the background. The
 * tags it reads go to the task's found field; when the retriever throws, errorCode is set to
 * ERROR_UNREADABLE instead.
 */
package com.elravia.new_music_Lalgerino2019;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track in the app's assets.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    public AssetInfoTask(Callback callback) {
        super(callback);
    }

    @Override
    protected Result doInBackground(AssetFileDescriptor... assets) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The descriptor covers the whole packed file, so the offset and length are what bound
            // this one track inside it.
            retriever.setDataSource(assets[0].getFileDescriptor(), assets[0].getStartOffset(),
                    assets[0].getLength());
            found = readTags(retriever, "", AudioItem.Source.ASSET);
        } catch (RuntimeException e) {
            e.printStackTrace();
            errorCode = ERROR_UNREADABLE;
        } finally {
            // The retriever and the descriptor are both released even when reading fails, because
            // the task owns the descriptor once it is passed in.
            release(retriever);
            try {
                assets[0].close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The outcome travels through found and errorCode; the return value is always
        // Result.none().
        return Result.none();
    }
}
