package com.altaro.quranpak;

import android.graphics.Color;

/**
 * Reads colours written as "#rrggbb", "#aarrggbb" or a colour name.
 */
public final class ColorParser {

    /**
     * @throws IllegalArgumentException For text that is no colour.
     */
    public static int parseColor(String text) {
        return Color.parseColor(text);
    }
}
