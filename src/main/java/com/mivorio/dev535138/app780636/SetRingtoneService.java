/*
 * Background IntentService that turns an AudioItem into a system sound. It reads the item, asset
 * folder and sound type from the intent extras, copies the bytes into the matching public folder,
 * registers the copy with the media store with flags for that type, and sets it as the default
 * sound of the type. It reports the outcome with a local broadcast of RINGTONE_SET or ERROR.
 */
package com.mivorio.dev535138.app780636;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track (a bundled asset, or a file fetched from its uri) to the public ringtone,
 * notification or alarm folder, adds it to the media store and makes it the default sound of that
 * type; broadcasts RINGTONE_SET, or ERROR when that fails.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Prefixed to every extra name and broadcast action this service uses.
     */
    static final String PREFIX = "com.mivorio.dev535138.app780636.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem track = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Without the extra the sound becomes the phone ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try {
            // Alarm and notification types get their own folders; any other type value is stored
            // in the ringtones folder.
            File dir = Environment.getExternalStoragePublicDirectory(
                    type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                            : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                            : Environment.DIRECTORY_RINGTONES);
            // The result is ignored; if the folder cannot be made, opening the output file throws
            // and ERROR is sent.
            dir.mkdirs();
            // The copy is named after the last path segment of the track's uri, e.g.
            // "sounds/bell.mp3" gives "bell.mp3"; an existing file with that name is overwritten.
            File file = new File(dir, Uri.parse(track.uri).getLastPathSegment());
            // Only asset reads use this path: a non-empty folder is prefixed, e.g. folder "tones"
            // and uri "bell.mp3" give "tones/bell.mp3".
            String path = folder != null && folder.length() > 0 ? folder + "/" + track.uri : track.uri;
            // Assets are read from the app's bundled assets; any other track is opened as a URL
            // from its uri.
            try (InputStream in = track.isAsset() ? getAssets().open(path) : new URL(track.uri).openStream();
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            }
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, track.title);
            // Exactly one of these three flags is true only when the type is ringtone,
            // notification or alarm; any other type leaves all three false.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            // The content uri is chosen by the file's path, so internal and external storage map
            // to their own media tables.
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            // The uri returned by the insert becomes the default sound for the chosen type.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = new Intent(PREFIX + "RINGTONE_SET");
        } catch (Exception e) {
            // Any failure from copying, inserting or setting the default ends here.
            result = new Intent(PREFIX + "ERROR");
        }
        // Sent through LocalBroadcastManager, so only receivers registered in this app's process
        // get the result.
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
