/*
 * Stand-in for the AdMixer ad SDK (an ad service that is not served and not rebuilt here): there
 * is no ad service, so starting a full-screen ad reports at once that none was received.
 */
package com.admixer;

import android.app.Activity;
import android.content.Context;

public class InterstitialAd {
    public static final int ERROR_NO_AD = 1;

    private InterstitialAdListener mListener;

    public InterstitialAd(Context context) {
    }

    public void setAdInfo(AdInfo adInfo, Activity activity) {
    }

    public void setInterstitialAdListener(InterstitialAdListener listener) {
        mListener = listener;
    }

    public void startInterstitial() {
        if (mListener != null) {
            mListener.onInterstitialAdFailedToReceive(ERROR_NO_AD, "no ad service", this);
        }
    }
}
