package com.altaro.quranpak;

/**
 * When an interstitial helper runs the action waiting on its ad.
 */
public enum InterstitialTrigger {
    /** Once the ad is closed or fails to show. */
    RUN_ON_CLOSED_OR_FAILED
}
