/*
 * Adds no members of its own and only inherits everything from PlaybackEvents.
 */
package com.altaro.quranpak;

public interface PlayerCallbacks
        extends PlaybackEvents {
}
