/*
 * Copies one audio item into the shared MediaStore and makes it the system default sound of the
 * requested kind, then reports the outcome by broadcast. onHandleIntent first picks the source
 * stream: the bundled asset, the file at AudioCacheMap's temp path, or an HTTP fetch. It then
 * builds the MediaStore row for the matching public folder, copies the bytes into it and only then
 * sets the default. Any IOException or RuntimeException along the way ends in the ERROR broadcast
 * instead, so a handled request ends in one broadcast of either action.
 */
package com.altaro.quranpak;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;

/**
 * Makes an episode the default ringtone, notification sound or alarm: adds its audio (the bundled
 * asset, the downloaded file, or else the remote file) to the MediaStore in the shared folder of
 * that kind and sets it as the RINGTONE_TYPE default. Broadcasts RINGTONE_SET, or ERROR with the
 * reason.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Prefix for the extras read here and for both reply actions, so the reply's RINGTONE_TYPE
     * uses the same key as the request.
     */
    private static final String PREFIX = "com.altaro.quranpak.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A request without a type is treated as a phone ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // The reply is limited to this app's package and echoes the type, so a receiver can tell
        // which default the answer concerns.
        Intent result = new Intent().setPackage(getPackageName()).addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(PREFIX + "RINGTONE_TYPE", type);
        try {
            AudioCacheMap cache = new AudioCacheMap();
            // Where a finished download of this URI would sit; it is checked below only for items
            // that are not assets.
            File downloaded = new File(cache.getTempPath(item.getUri()));
            InputStream in;
            if (item.isAsset()) {
                in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.getUri() : item.getUri());
            } else if (downloaded.exists()) {
                in = new FileInputStream(downloaded);
            } else {
                HttpURLConnection connection = HttpUtils.openConnection(item.getUri(), "audio/*", null, 30000, 60000);
                // A non-200 answer becomes an IOException carrying code and message, such as "HTTP
                // 404 Not Found", after the connection is released; the outer catch reports it as
                // ERROR.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    IOException error = new IOException("HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
                    connection.disconnect();
                    throw error;
                }
                in = connection.getInputStream();
            }
            // Alarm and notification go to their own public folders; any other type, including an
            // unknown value, falls back to Ringtones.
            String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_RINGTONES;
            String name = cache.getDisplayName(item.getUri());
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.TITLE, item.getTitle());
            // The MIME type is guessed from the display name's extension, with audio/mpeg when it
            // can't be told.
            String mimeType = URLConnection.guessContentTypeFromName(name);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
            // Only the flag matching the type is true; a type outside the three leaves all three
            // false.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            // From Android 10 the row names a folder relative to shared storage; before that it
            // needs an absolute file path, whose folder is created first.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            } else {
                File target = new File(Environment.getExternalStoragePublicDirectory(directory), name);
                target.getParentFile().mkdirs();
                values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
            }
            Uri uri;
            OutputStream out;
            try {
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                out = getContentResolver().openOutputStream(uri);
            } catch (IOException | RuntimeException ex) {
                in.close();
                throw ex;
            }
            try {
                // Copies in 16 KB chunks until end of stream; both streams are closed even when a
                // read or write fails.
                byte[] buffer = new byte[16384];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
                in.close();
            }
            // The default is set only once the copy has finished without an exception.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result.setAction(PREFIX + "RINGTONE_SET");
        } catch (IOException | RuntimeException ex) {
            ex.printStackTrace();
            // String.valueOf turns a null exception message into the text "null", so the extra is
            // present on every error reply.
            result.setAction(PREFIX + "ERROR").putExtra("com.altaro.quranpak.extra.ERROR_MESSAGE", String.valueOf(ex.getMessage()));
        }
        // Sent on both paths; the action set above tells success from failure.
        sendBroadcast(result);
    }
}
