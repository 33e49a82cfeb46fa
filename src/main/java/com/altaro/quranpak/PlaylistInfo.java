package com.altaro.quranpak;

/**
 * What a parsed feed says about itself. Plain mutable holder filled in by a parser; fields stay
 * null when the feed leaves them out.
 */
public final class PlaylistInfo {
    public String title;
    public String description;
    public String link;
    public String author;
    public String imageUrl;
    public String category;
    public String language;
}
