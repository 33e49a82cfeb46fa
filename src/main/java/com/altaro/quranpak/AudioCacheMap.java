/*
 * Keeps one entry per track URI in memory and turns the entries into bytes for files and parcels.
 * Each access to a map's entries happens under its own lock. Reading an unknown URI gives the
 * shared empty item without storing it, while each setter creates the entry first. Only the state
 * setters call the listener, and they do so after the lock is released. writeTo and readFrom share
 * one field-by-field format, and the parcel wraps those same bytes in a byte array.
 */
package com.altaro.quranpak;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache held in memory. A mutator creates the URI's entry when there is none. Safe to
 * use from several threads; the listener is told of every state set and is not parcelled.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {
    /**
     * Stands for "no cache yet"; AudioCacheService replaces it with a new map.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Insertion order is kept, so writeTo writes entries in the order their URIs were first set.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
    private StatusListener listener;

    public AudioCacheMap() {
    }

    /**
     * Callers hold the lock, except readFrom, which fills a map nobody else can see yet.
     */
    private CacheItem entry(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    /**
     * The listener is copied to a local first, so a concurrent setStatusListener(null) cannot
     * clear it between the check and the call.
     */
    private void notifyStatus(String uri, CacheItem.CacheState status) {
        StatusListener l = listener;
        if (l != null) {
            l.onStatusChanged(uri, status);
        }
    }

    @Override
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * The app's folder on external storage.
     */
    @Override
    public String getCachePath() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/cache/audio").getPath();
    }

    @Override
    public synchronized void setStatusListener(StatusListener listener) {
        this.listener = listener;
    }

    @Override
    public synchronized void setProgress(String uri, int progress) {
        // Progress alone is not announced; only setStatus and setProgressStatus reach the
        // listener.
        entry(uri).progress = progress;
    }

    @Override
    public void setProgressStatus(String uri, int progress, CacheItem.CacheState status) {
        // The entry is changed under the lock, but the listener runs outside it, so a listener
        // that calls back into this map does not run while holding the lock.
        synchronized (this) {
            CacheItem item = entry(uri);
            item.progress = progress;
            item.state = status;
        }
        notifyStatus(uri, status);
    }

    @Override
    public void setStatus(String uri, CacheItem.CacheState status) {
        synchronized (this) {
            entry(uri).state = status;
        }
        notifyStatus(uri, status);
    }

    @Override
    public synchronized void setFilePath(String uri, String path) {
        entry(uri).filePath = path;
    }

    @Override
    public synchronized void setDownloaded(String uri, boolean downloaded) {
        entry(uri).downloaded = downloaded;
    }

    @Override
    public synchronized boolean contains(String uri) {
        return items.containsKey(uri);
    }

    @Override
    public synchronized boolean isCached(String uri) {
        // An unknown URI reads the empty item, so the result is whatever that item holds and no
        // entry is created.
        return getItem(uri).downloaded;
    }

    @Override
    public synchronized int getProgress(String uri) {
        return getItem(uri).progress;
    }

    @Override
    public synchronized CacheItem.CacheState getStatus(String uri) {
        return getItem(uri).state;
    }

    @Override
    public synchronized String getFilePath(String uri) {
        return getItem(uri).filePath;
    }

    @Override
    public String getDisplayName(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        return name != null ? name : uri;
    }

    /**
     * A name made from the whole URI, so that equal file names on different hosts or paths do not
     * meet.
     */
    @Override
    public String getTempPath(String uri) {
        // Every character outside letters, digits, dot, underscore and dash becomes "_", so "my
        // talk.mp3" ends as "my_talk.mp3" after the hex hash and an underscore; toHexString prints
        // a negative hash as eight digits without a minus sign.
        return new File(getCachePath(), Integer.toHexString(uri.hashCode()) + "_"
                + getDisplayName(uri).replaceAll("[^A-Za-z0-9._-]", "_")).getPath();
    }

    /**
     * Writes the entries field by field.
     */
    public synchronized void writeTo(DataOutputStream out) throws IOException {
        // The format is the entry count, then for each entry the URI, the state's enum name, the
        // progress, the file path and the downloaded flag.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            out.writeUTF(e.getKey());
            out.writeUTF(item.state.name());
            out.writeInt(item.progress);
            out.writeUTF(item.filePath);
            out.writeBoolean(item.downloaded);
        }
    }

    /**
     * Reads what writeTo wrote.
     */
    public static AudioCacheMap readFrom(DataInputStream in) throws IOException {
        AudioCacheMap map = new AudioCacheMap();
        // A count of zero or less gives an empty map; a URI that appears twice keeps the values
        // read last, since entry reuses the first one.
        for (int count = in.readInt(); count > 0; count--) {
            CacheItem item = map.entry(in.readUTF());
            // A state name that no longer matches the enum makes valueOf throw
            // IllegalArgumentException rather than IOException.
            item.state = CacheItem.CacheState.valueOf(in.readUTF());
            item.progress = in.readInt();
            item.filePath = in.readUTF();
            item.downloaded = in.readBoolean();
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Parcelled in the form writeTo gives.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            // The stream writes to memory, so the IOException that writeTo declares is only
            // rethrown as an unchecked exception.
            writeTo(new DataOutputStream(bytes));
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        }
        out.writeByteArray(bytes.toByteArray());
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            try {
                // The map is rebuilt from the byte array alone, so it starts with no listener.
                return readFrom(new DataInputStream(new ByteArrayInputStream(in.createByteArray())));
            } catch (IOException ex) {
                throw new IllegalStateException(ex);
            }
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
