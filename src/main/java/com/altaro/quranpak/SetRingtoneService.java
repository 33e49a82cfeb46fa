package com.altaro.quranpak;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes an episode the default ringtone, notification sound or alarm: copies its audio (the
 * downloaded file, the bundled asset, or else the remote file) to the shared folder of that kind,
 * adds it to the MediaStore and sets it as the RINGTONE_TYPE default. Broadcasts RINGTONE_SET, or
 * ERROR with the reason.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.altaro.quranpak.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result = new Intent().setPackage(getPackageName()).addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(PREFIX + "RINGTONE_TYPE", type);
        try {
            AudioCacheMap cache = new AudioCacheMap();
            File target = new File(Environment.getExternalStoragePublicDirectory(
                    type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_RINGTONES), cache.getDisplayName(item.getUri()));
            target.getParentFile().mkdirs();
            File downloaded = new File(cache.getTempPath(item.getUri()));
            if (item.isAsset()) {
                copy(getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.getUri() : item.getUri()), target);
            } else if (downloaded.exists()) {
                copy(new FileInputStream(downloaded), target);
            } else {
                HttpUtils.download(HttpUtils.openConnection(item.getUri(), "audio/*", null, 30000, 60000), target,
                        new HttpUtils.DownloadProgressListener() {
                            @Override
                            public boolean reportProgress(long bytes) {
                                return false;
                            }

                            @Override
                            public void addBytes(long bytes) {
                            }
                        });
            }
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.getTitle());
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath()), values);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result.setAction(PREFIX + "RINGTONE_SET");
        } catch (IOException | RuntimeException ex) {
            ex.printStackTrace();
            result.setAction(PREFIX + "ERROR").putExtra("com.altaro.quranpak.extra.ERROR_MESSAGE", String.valueOf(ex.getMessage()));
        }
        sendBroadcast(result);
    }

    private static void copy(InputStream in, File target) throws IOException {
        try {
            OutputStream out = new FileOutputStream(target);
            try {
                byte[] buffer = new byte[16384];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }
}
