package com.altaro.quranpak;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Shows an ad network's interstitial before an action, such as opening an episode, and runs the
 * action when its trigger says. Audio playing before the ad is paused by the subclass and resumed
 * here once the ad is gone.
 */
public abstract class InterstitialHelperBase {
    /** The activity the ad shows over while it shows. */
    protected Activity currentActivity;
    protected boolean interstitialShowing;
    /** Whether AudioService took the pause request, so there is audio to resume. */
    protected boolean audioServiceExists;

    private Context appContext;
    private DeferredIntent pending;

    protected abstract boolean isReady();

    protected abstract boolean initialize(Activity activity);

    protected abstract InterstitialTrigger getTrigger();

    protected abstract boolean show(Activity activity);

    protected void onActivityStart(Activity activity) {
        appContext = activity.getApplicationContext();
    }

    /**
     * Shows the ad and runs deferred when the trigger fires, or runs it at once when no ad is
     * ready or the ad does not show.
     */
    public void showThen(Activity activity, DeferredIntent deferred) {
        if (isReady()) {
            pending = deferred;
            if (show(activity)) {
                return;
            }
            pending = null;
        }
        deferred.start();
    }

    protected void prepareAudioService(Context context) {
        appContext = context.getApplicationContext();
        audioServiceExists = false;
    }

    /**
     * Resumes the audio that the ad paused.
     */
    protected void restoreAudioState(Context context) {
        if (audioServiceExists) {
            context.startService(new Intent("com.altaro.quranpak.audio.action.PLAY_IF_PAUSED", null,
                    context, AudioService.class));
        }
    }

    protected void releaseActivity() {
        currentActivity = null;
    }

    protected void notifyClosed() {
        finish();
    }

    protected void notifyFailed() {
        finish();
    }

    private void finish() {
        boolean showing = interstitialShowing;
        interstitialShowing = false;
        if (showing) {
            restoreAudioState(appContext);
        }
        DeferredIntent action = pending;
        pending = null;
        if (action != null && getTrigger() == InterstitialTrigger.RUN_ON_CLOSED_OR_FAILED) {
            action.start();
        }
    }
}
