/*
 * Stand-in for the ironSource MobileCore ad SDK (see MobileCore): how a shown interstitial ended.
 */
package com.ironsource.mobilcore;

public interface CallbackResponse {
    enum TYPE { INTERSTITIAL_ALREADY_SHOWING, AGREEMENT_BACK, AGREEMENT_AGREE, INTERSTITIAL_BACK, INTERSTITIAL_QUIT }

    void onConfirmation(TYPE type);
}
