package com.altaro.quranpak;

import android.app.Activity;
import android.content.Intent;

/**
 * An activity start kept for later, such as after an interstitial.
 */
public class DeferredIntent {
    private final Activity activity;
    private final Intent intent;

    public DeferredIntent(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    public void start() {
        activity.startActivity(intent);
    }
}
