package com.altaro.quranpak;

import java.io.ByteArrayInputStream;
import java.util.List;

/**
 * An interface for parsing playlist data.
 */
public interface PlaylistParser {
    /**
     * The result of a playlist parsing.
     */
    final class ParseResult {
        /**
         * Plain mutable holder filled in by a parser. Fields start as false and null until set.
         */
        public boolean valid;
        /**
         * A raw List, so element types are not enforced and callers must cast.
         */
        public List items;
        public PlaylistInfo info;
    }

    /**
     * Parses a playlist given the specified input.
     * @param inputStream Input stream to parse.
     * @param url The url of the playlist resource.
     * @param username Username for URL download.
     * @param password Password for URL download.
     * @param type The playlist type.
     * @param key A key passed on to the parser.
     */
    ParseResult parse(
            ByteArrayInputStream inputStream,
            String url,
            String username,
            String password,
            AudioItem.Type type,
            String key);

    /**
     * Gets the parsed items.
     * @return The parsed items.
     */
    List getItems();

    /**
     * Gets the loaded state.
     * @return True if the playlist loaded, false if it did not.
     */
    boolean isLoaded();

    /**
     * Instruct the parser to cancel.
     */
    void cancel();
}
