/*
 * Stand-in for the ironSource MobileCore ad SDK, which can't be had here. It holds no ads: after
 * init an interstitial counts as ready, and showing it reports it closed, as a user closing it
 * would. Only what MobileCoreInterstitial calls is here.
 */
package com.ironsource.mobilcore;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public final class MobileCore {
    public enum LOG_TYPE { PRODUCTION }

    public enum AD_UNITS { INTERSTITIAL }

    private static boolean initialized;
    private static boolean ready;

    public static void init(Activity activity, String developerHash, LOG_TYPE logType, AD_UNITS... units) {
        initialized = true;
        ready = true;
    }

    public static boolean isInterstitialReady() {
        return ready;
    }

    /** Readies the next interstitial once init has run. */
    public static void refreshOffers() {
        ready = initialized;
    }

    /** The interstitial is used up; its close is reported on the main thread. */
    public static void showInterstitial(Activity activity, final CallbackResponse callback) {
        ready = false;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onConfirmation(CallbackResponse.TYPE.INTERSTITIAL_BACK);
            }
        });
    }
}
