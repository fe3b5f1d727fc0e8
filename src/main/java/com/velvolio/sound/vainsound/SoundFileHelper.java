/*
 * Copies the app's raw sound resources into public storage folders, registers the copies with
 * MediaStore as a ringtone or notification sound, and plays sounds. Each public method takes an
 * android.resource URI whose last path segment names a raw resource. copySound finds that resource
 * by name and copyFile streams its bytes into the target file. playSound frees its player when
 * playback ends.
 */
package com.velvolio.sound.vainsound;

import android.content.ContentValues;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SoundFileHelper {
    public static void saveRingtoneSound(Context context, String ringtoneName, Uri soundUri) throws IOException {
        // The file is named after the URI's last segment; for example, .../raw/bark becomes
        // Ringtones/bark.mp3.
        File output = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), soundUri.getLastPathSegment() + ".mp3");

        // The copy comes before the insert, so the DATA path points at a file that already exists.
        copySound(context, soundUri, output);

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, output.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, ringtoneName);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, true);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, false);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, false);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        // Chooses the MediaStore table for internal or external storage from the file's path.
        Uri uri = MediaStore.Audio.Media.getContentUriForPath(output.getAbsolutePath());
        context.getContentResolver().insert(uri, values);
    }

    public static File prepareFileForSoundUri(Context context, Uri soundUri) throws IOException {
        // Sharing reuses one file per sound in Downloads, and FileOutputStream overwrites it on
        // each share.
        File output = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), soundUri.getLastPathSegment() + ".mp3");

        copySound(context, soundUri, output);
        
        return output;
    }

    public static void saveNotificationSound(Context context, String notificationName, Uri soundUri) throws IOException {
        File output = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), soundUri.getLastPathSegment() + ".mp3");

        copySound(context, soundUri, output);

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, output.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, notificationName);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, false);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, true);
        // These flags list the sound for notifications and alarms, but not as a ringtone.
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, true);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        Uri uri = MediaStore.Audio.Media.getContentUriForPath(output.getAbsolutePath());
        context.getContentResolver().insert(uri, values);
    }

    public static void playSound(Context context, Uri soundUri) {
        // create prepares the player synchronously, so start can follow at once.
        MediaPlayer mp = MediaPlayer.create(context, soundUri);
        mp.setLooping(false);
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Releasing on completion frees each player after it plays once.
                mp.release();
            }
        });
        mp.start();
    }

    // Copies the raw resource named by the URI's last path segment into the destination file
    private static void copySound(Context context, Uri soundUri, File destination) throws FileNotFoundException, IOException {
        String file_name = soundUri.getLastPathSegment();
        // getIdentifier returns 0 when no raw resource has that name, and openRawResource then
        // throws Resources.NotFoundException.
        int resId = context.getResources().getIdentifier(file_name, "raw", context.getPackageName());
        InputStream in = context.getResources().openRawResource(resId);
        OutputStream out = null;
        // The finally closes the input in every case; out stays null if the FileOutputStream
        // constructor throws, for example when the folder is missing.
        try {
            out = new FileOutputStream(destination);

            copyFile(in, out);

            out.flush();
        } finally {
            in.close();
            if (out != null) {
                out.close();
            }
        }
    }

    private static void copyFile(InputStream in, OutputStream out) throws IOException {
        // Reads in 1024-byte chunks and writes only the bytes read; a 2500-byte sound goes out as
        // 1024, 1024 and 452.
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }
}
