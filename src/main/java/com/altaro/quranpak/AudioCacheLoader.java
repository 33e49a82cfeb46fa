package com.altaro.quranpak;

import android.app.IntentService;
import android.content.Intent;

import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the FILENAME file that AudioCacheSaver wrote and broadcasts LOADED with the map as
 * AUDIO_CACHE; a file not written yet loads as an empty cache. A file that can't be read gives
 * ERROR.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.altaro.quranpak.extra.FILENAME");
        Intent reply = new Intent().setPackage(getPackageName())
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.altaro.quranpak.extra.FILENAME", fileName);
        AudioCacheMap cache;
        try {
            DataInputStream in = new DataInputStream(openFileInput(fileName));
            try {
                cache = AudioCacheMap.readFrom(in);
            } finally {
                in.close();
            }
        } catch (FileNotFoundException ex) {
            cache = new AudioCacheMap();
        } catch (IOException ex) {
            ex.printStackTrace();
            sendBroadcast(reply.setAction("com.altaro.quranpak.AudioCacheLoader.broadcast.ERROR"));
            return;
        }
        sendBroadcast(reply.setAction("com.altaro.quranpak.AudioCacheLoader.broadcast.LOADED")
                .putExtra("com.altaro.quranpak.extra.AUDIO_CACHE", cache));
    }
}
