package com.altaro.quranpak;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * The screens' lifecycle hooks, which keep the app's interstitial going: created with the first
 * screen, told of each screen start, and shown before a deferred screen opens.
 */
public final class LifecycleHelper {
    private static InterstitialHelperBase interstitial;

    /**
     * The list screens' creation, with the layout their content sits in.
     */
    public static void initContentLayout(Activity activity, LinearLayout contentLayout) {
        onCreate(activity);
    }

    /**
     * Sets up the interstitial with the first screen created.
     */
    public static void onCreate(Activity activity) {
        if (interstitial == null) {
            interstitial = new MobileCoreInterstitial(activity.getString(R.string.mobilecore_developer_hash));
            interstitial.initialize(activity);
        }
    }

    public static void onStart(Activity activity) {
        if (interstitial != null) {
            interstitial.onActivityStart(activity);
        }
    }

    /**
     * Nothing to do when a screen resumes.
     */
    public static void onResume(Activity activity) {
    }

    /**
     * Nothing to do when a screen pauses.
     */
    public static void onPause(Activity activity) {
    }

    /**
     * An interstitial showing over the stopped screen lets go of it.
     */
    public static void onStop(Activity activity) {
        if (interstitial != null && interstitial.currentActivity == activity) {
            interstitial.releaseActivity();
        }
    }

    /**
     * Nothing to do when a screen is destroyed.
     */
    public static void onDestroy(Activity activity) {
    }

    /**
     * Nothing to do when a list screen restarts.
     */
    public static void onRestart() {
    }

    /**
     * Nothing to do before a screen closes on back.
     */
    public static void onBackPressed(Activity activity) {
    }

    /**
     * Shows the interstitial when one is ready and starts deferred once it is closed or fails;
     * otherwise starts deferred at once.
     */
    public static void runDeferred(Activity activity, DeferredIntent deferred) {
        if (interstitial != null) {
            interstitial.showThen(activity, deferred);
        } else {
            deferred.start();
        }
    }
}
