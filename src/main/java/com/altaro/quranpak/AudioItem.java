package com.altaro.quranpak;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The URI is the key everywhere: the audio cache, the downloader and the
 * player's broadcasts name a track by it.
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track comes from. The names are the values of the Podcast115xx_track_types arrays.
     */
    public enum Type {
        /** A podcast feed; expanding the playlist replaces it with the feed's episodes. */
        FEED,
        /** A remote audio file that can be streamed or downloaded. */
        REMOTE,
        /** A remote stream that can't be downloaded. */
        STREAM,
        /** A radio station's live stream. */
        LIVE_STREAM,
        /** An audio file bundled in the app's assets, under the playlist's folder. */
        ASSET,
        /** An audio file on the device's storage. */
        LOCAL_FILE;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    private static final AudioItem EMPTY = new AudioItem(Type.REMOTE, "", "", "", "", 0, "", "");

    private final Type type;
    private final String uri;
    private final String title;
    private final String description;
    private final String date;
    private final int duration;
    private final String artist;
    private final String album;

    /**
     * @param date The publication date as the feed gives it (DateParser reads it).
     * @param duration The length in seconds; 0 or less when unknown.
     */
    public AudioItem(Type type, String uri, String title, String description, String date,
            int duration, String artist, String album) {
        this.type = type;
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.date = date;
        this.duration = duration;
        this.artist = artist;
        this.album = album;
    }

    /**
     * The shared empty item. It has no URI, so it matches no playlist entry.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * Null-safe: false when either item is null.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a != null && a.isSameItem(b);
    }

    /**
     * True when both items have the same, non-empty URI.
     */
    public boolean isSameItem(AudioItem other) {
        return other != null && uri != null && uri.length() > 0 && uri.equals(other.uri);
    }

    public Type getType() {
        return type;
    }

    public String getUri() {
        return uri;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getDate() {
        return date;
    }

    public int getDuration() {
        return duration;
    }

    public String getArtist() {
        return artist;
    }

    /**
     * The episode's subtitle for feed episodes.
     */
    public String getAlbum() {
        return album;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /**
     * Fetched over the network: a remote file or a stream.
     */
    public boolean isRemote() {
        return type == Type.REMOTE || type == Type.STREAM || type == Type.LIVE_STREAM;
    }

    public boolean isStreamOnly() {
        return type == Type.STREAM || type == Type.LIVE_STREAM;
    }

    public boolean isLiveStream() {
        return type.isLiveStream();
    }

    /**
     * A remote file that the audio cache can download.
     */
    public boolean isDownloadable() {
        return isRemote() && !isStreamOnly();
    }

    /**
     * On the device already: a file on its storage or a bundled asset.
     */
    public boolean isLocalFile() {
        return type == Type.LOCAL_FILE || type == Type.ASSET;
    }

    /**
     * An item without a URI has nothing to play.
     */
    public boolean isDisabled() {
        return uri == null || uri.length() == 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(type.name());
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(date);
        out.writeInt(duration);
        out.writeString(artist);
        out.writeString(album);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(Type.valueOf(in.readString()), in.readString(), in.readString(),
                    in.readString(), in.readString(), in.readInt(), in.readString(), in.readString());
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
