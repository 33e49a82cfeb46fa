/*
 * Shows ironSource MobileCore interstitials inside the lifecycle run by InterstitialHelperBase.
 * The base helper calls initialize with an activity, which starts MobileCore with the developer
 * hash. It then calls show, which checks readiness, asks AudioService to pause playback, and hands
 * the ad to MobileCore with this object as the callback. Every outcome comes back through
 * onAdUnitEvent or onConfirmation. Both release the activity and report either closed or failed to
 * the base class. The state they share (currentActivity, interstitialShowing, audioServiceExists)
 * is inherited from the base helper.
 */
package com.altaro.quranpak;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ironsource.mobilcore.AdUnitEventListener;
import com.ironsource.mobilcore.CallbackResponse;
import com.ironsource.mobilcore.MobileCore;

/**
 * Interstitial helper for ironSource MobileCore.
 */
public final class MobileCoreInterstitial
        extends InterstitialHelperBase
        implements AdUnitEventListener,
        CallbackResponse {

    /**
     * Supplied once in the constructor and passed to MobileCore.init on each initialize call.
     */
    private String developerHash;

    public MobileCoreInterstitial(String developerHash) {
        super();
        this.developerHash = developerHash;
    }

    @Override
    protected final boolean isReady() {
        return MobileCore.isInterstitialReady();
    }

    @Override
    protected final boolean initialize(final Activity activity) {
        // Returns false only when there is no activity, in which case MobileCore is not started.
        boolean result = false;
        if (activity != null) {
            MobileCore.init(activity, this.developerHash, MobileCore.LOG_TYPE.PRODUCTION, MobileCore.AD_UNITS.INTERSTITIAL);
            result = true;
        }
        return result;
    }

    @Override
    protected final InterstitialTrigger getTrigger() {
        return InterstitialTrigger.RUN_ON_CLOSED_OR_FAILED;
    }

    @Override
    protected final boolean show(final Activity activity) {
        boolean result = false;
        // MobileCore itself decides readiness, so a false result just logs a warning and returns
        // false to the caller.
        if (MobileCore.isInterstitialReady()) {
            currentActivity = activity;

            prepareAudioService((Context) activity);

            interstitialShowing = true;

            // The action asks the audio service to pause if it is playing while the ad covers the
            // screen. startService returns null when no such service component can be found.
            Intent intent = new Intent("com.altaro.quranpak.audio.action.PAUSE_IF_PLAYING",
                    null, activity, AudioService.class);
            ComponentName componentName = activity.startService(intent);
            audioServiceExists = componentName != null;
            // With no audio service, the helper's showing state is cleared and the audio state is
            // restored at once, yet the interstitial below is still shown.
            if (!audioServiceExists) {
                currentActivity = null;
                interstitialShowing = false;
                restoreAudioState((Context) activity);
            }

            MobileCore.showInterstitial(activity, this);
            result = true;
        } else {
            Log.w("MobileCoreInterstitialHelper", "Not showing interstitial, MobileCore.isInterstitialReady() returned false.");
        }
        return result;
    }

    @Override
    protected final void onActivityStart(final Activity activity) {
        super.onActivityStart(activity);

        // Runs after the base handling on every activity start, so offers are refreshed before a
        // later readiness check.
        MobileCore.refreshOffers();
    }

    // AdUnitEventListener implementation ------------------------------------------------------------
    @Override
    public final void onAdUnitEvent(MobileCore.AD_UNITS ad_units, EVENT_TYPE event_type) {
        // Only AD_UNIT_READY is ignored. Every other event type counts as a failure, so the base
        // class is told the ad will not run.
        switch(event_type) {
            case AD_UNIT_READY:
                break;
            default:
                releaseActivity();
                notifyFailed();
                break;
        }
    }

    // CallbackResponse implementation ---------------------------------------------------------------
    @Override
    public final void onConfirmation(TYPE type) {
        switch(type) {
            // Ignored so that a repeated show request does not report a close while the first ad
            // is still on screen.
            case INTERSTITIAL_ALREADY_SHOWING:
                break;
            // Back and quit presses on the ad, and either answer on the agreement screen, all
            // count as a normal dismissal.
            case AGREEMENT_BACK:
            case AGREEMENT_AGREE:
            case INTERSTITIAL_BACK:
            case INTERSTITIAL_QUIT:
                releaseActivity();
                notifyClosed();
                break;
            default:
                // Any other confirmation type is reported as a failure.
                releaseActivity();
                notifyFailed();
                break;
        }
    }

}
