/*
 * Stand-in for the AdMixer ad SDK (an ad service that is not served and not rebuilt here): the
 * callbacks of a full-screen ad, as the app implements them.
 */
package com.admixer;

public interface InterstitialAdListener {
    void onInterstitialAdFailedToReceive(int errorCode, String msg, InterstitialAd ad);

    void onInterstitialAdReceived(String msg, InterstitialAd ad);

    void onLeftClicked(String msg, InterstitialAd ad);

    void onRightClicked(String msg, InterstitialAd ad);

    void onInterstitialAdClosed(InterstitialAd ad);

    void onInterstitialAdShown(String msg, InterstitialAd ad);
}
