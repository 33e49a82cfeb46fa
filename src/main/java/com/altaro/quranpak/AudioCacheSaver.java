package com.altaro.quranpak;

import android.app.IntentService;
import android.content.Intent;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the AUDIO_CACHE map it is given to the FILENAME file in the app's private files, and
 * broadcasts SAVED, or ERROR when the file can't be written.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.altaro.quranpak.extra.FILENAME");
        AudioCacheMap cache = intent.getParcelableExtra("com.altaro.quranpak.extra.AUDIO_CACHE");
        String result = "SAVED";
        try {
            DataOutputStream out = new DataOutputStream(openFileOutput(fileName, MODE_PRIVATE));
            try {
                cache.writeTo(out);
            } finally {
                out.close();
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            result = "ERROR";
        }
        sendBroadcast(new Intent("com.altaro.quranpak.AudioCacheSaver.broadcast." + result)
                .setPackage(getPackageName())
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.altaro.quranpak.extra.FILENAME", fileName));
    }
}
