/*
 * Runs on IntentService's worker thread, one intent at a time. The extras keyed with P give the
 * item, its asset folder and the RingtoneManager type. From these it picks the public directory
 * and builds the media-store columns. It then opens an output stream, through the media store on
 * Android Q and later and as a plain file before that, copies the asset or URL bytes into it and
 * sets the default. The outcome is broadcast locally as P plus the result, with the default
 * category.
 */
package com.dalrinor.ruthsahanayathebestsongs;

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
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the phone's ringtone, notification or alarm sound: copies it into the public
 * folder of that kind of sound, adds it to the media store and sets it as the default. Reports
 * RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Prefix for both the extra keys and the broadcast actions, so a receiver listens for P +
     * "RINGTONE_SET" or P + "ERROR".
     */
    private static final String P = "com.dalrinor.ruthsahanayathebestsongs.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(P + "AUDIO_ITEM");
        String folder = intent.getStringExtra(P + "AUDIO_FOLDER");
        // A missing type means ringtone; any type other than notification or alarm goes to the
        // ringtones folder.
        int type = intent.getIntExtra(P + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Stays ERROR unless both the copy and the default-setting finish; the cleanup and the
        // broadcast below depend on it.
        String result = "ERROR";
        Uri uri = null;
        try {
            String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
            // The file name is the part after the last slash, so "songs/a.mp3" gives "a.mp3"; with
            // no slash, lastIndexOf is -1 and the whole uri is kept. A missing item throws
            // NullPointerException, which is caught below, so ERROR is broadcast.
            String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType(name));
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            OutputStream out;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The media store writes the public folders itself.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                // insert may return null; then nothing is written and ERROR is reported.
                out = uri != null ? getContentResolver().openOutputStream(uri) : null;
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                //noinspection ResultOfMethodCallIgnored
                dir.mkdirs();
                File file = new File(dir, name);
                // Before Q, the DATA column tells the media store where the file lies.
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                out = new FileOutputStream(file);
                // getContentUriForPath picks the audio table that matches the file's path.
                uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            }
            if (uri != null && out != null) {
                // Assets are opened under the folder when one is given, so folder "music" and uri
                // "a.mp3" give "music/a.mp3"; other items are fetched by URL.
                InputStream in = item.isAsset()
                        ? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri)
                        : new URL(item.uri).openStream();
                // try-with-resources closes both streams even if a read or a write throws.
                try (InputStream source = in; OutputStream target = out) {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = source.read(buffer)) > 0) {
                        target.write(buffer, 0, n);
                    }
                }
                // The default is set only after the whole copy, so it is never pointed at a partly
                // written file.
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                result = "RINGTONE_SET";
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        if (uri != null && result.equals("ERROR")) {
            // A copy that failed leaves no row in the media store.
            getContentResolver().delete(uri, null, null);
        }
        Intent broadcast = new Intent(P + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Only receivers registered with LocalBroadcastManager in this process hear the result.
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    private static String mimeType(String name) {
        // Locale.US keeps lowercasing independent of the device language, for example Turkish
        // dotless i.
        String lower = name.toLowerCase(java.util.Locale.US);
        // Anything that is not .wav or .ogg, including a name with no extension, is treated as
        // MP3; "Bell.OGG" gives audio/ogg.
        return lower.endsWith(".wav") ? "audio/x-wav" : lower.endsWith(".ogg") ? "audio/ogg" : "audio/mpeg";
    }
}
