/*
 * Holds an audio file's artist, album and year tags exactly as given, without checks; the fields
 * are final, so no value changes after construction.
 */
package com.altaro.quranpak;

/**
 * An audio file's tags.
 */
public class TrackInfo {
    private final String artist;
    private final String album;
    private final String year;

    public TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public String getYear() {
        return year;
    }
}
