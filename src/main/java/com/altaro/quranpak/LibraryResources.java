package com.altaro.quranpak;

/**
 * Resource ids that library-style code reads instead of R.styleable.
 */
public final class LibraryResources {
    public static final class Styleable {
        /**
         * Index 0 is the slide duration in milliseconds.
         */
        public static final int[] SlidingPanel = R.styleable.SlidingPanel;
    }
}
