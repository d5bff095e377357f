/*
 * Runs each request on the IntentService worker thread. It picks the public folder for the
 * requested ringtone type, copies the track's bytes there, registers the copy with the media store
 * and sets it as the system default for that type. The outcome goes out as a local broadcast:
 * RINGTONE_SET with the type, or ERROR with the exception's message. Both carry the AUDIO_ITEM
 * back.
 */
package com.elravia.new_music_Lalgerino2019;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track to the public folder of its sound type, adds it to the media store and makes
 * it the default ringtone, notification sound or alarm sound; answers RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    static final String PREFIX = "com.example.new_music_Lalgerino2019.SetRingtoneService.";
    static final String AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    static final String AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    static final String RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
    static final String ERROR = PREFIX + "ERROR";
    static final String EXTRA_MESSAGE = PREFIX + "MESSAGE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        // Without this extra the track becomes the phone ringtone.
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Starts as the failure answer and is replaced only after the default is set, so any
        // exception on the way ends in ERROR. A missing AUDIO_ITEM also ends there, through the
        // NullPointerException at item.url.
        Intent answer = new Intent(ERROR);
        try {
            // Any type other than alarm or notification, TYPE_RINGTONE included, goes to the
            // ringtones folder.
            String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS :
                    type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS :
                            Environment.DIRECTORY_RINGTONES;
            // The file name is the URL's last segment, so .../tones/bell.mp3 gives bell.mp3. A URL
            // with no slash is used whole, because lastIndexOf gives -1 and the substring starts
            // at 0.
            String name = item.url.substring(item.url.lastIndexOf('/') + 1);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri uri;
            if (Build.VERSION.SDK_INT >= 29) {
                // Scoped storage: the media store makes the file, which the app then writes.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                // A null uri skips the copy and falls through to the IOException below.
                if (uri != null) {
                    copy(item, folder, getContentResolver().openOutputStream(uri));
                }
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                dir.mkdirs();
                File file = new File(dir, name);
                // Before API 29 the file is written first and then registered by its absolute path
                // in DATA.
                copy(item, folder, new FileOutputStream(file));
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = getContentResolver().insert(
                        MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            }
            if (uri == null) {
                throw new IOException("The media store took no " + name);
            }
            // Setting the default needs the permission to write system settings; the
            // SecurityException thrown without it is a RuntimeException and ends in ERROR.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            answer = new Intent(RINGTONE_SET);
            answer.putExtra(RINGTONE_TYPE, type);
        } catch (IOException | RuntimeException e) {
            // String.valueOf turns a null message into "null", so the extra is always present on
            // the ERROR answer.
            answer.putExtra(EXTRA_MESSAGE, String.valueOf(e.getMessage()));
        }
        // A receiver's filter must list CATEGORY_DEFAULT to match, since every category of an
        // intent has to be in the filter.
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra(AUDIO_ITEM, item);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }

    private void copy(AudioItem item, String folder, OutputStream target) throws IOException {
        // Once the source is open, both streams are closed whether the copy ends or fails.
        try (InputStream in = open(item, folder); OutputStream out = target) {
            byte[] buffer = new byte[8192];
            for (int count; (count = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, count);
            }
        }
    }

    private InputStream open(AudioItem item, String folder) throws IOException {
        // ASSET reads from the app's assets under the given folder, FILE from the local path of a
        // file URI, and any other source over the network by URL.
        switch (item.source) {
            case ASSET:
                return getAssets().open(item.assetPath(folder));
            case FILE:
                return new FileInputStream(Uri.parse(item.url).getPath());
            default:
                return new URL(item.url).openStream();
        }
    }
}
