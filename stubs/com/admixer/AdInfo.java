/*
 * Stand-in for the AdMixer ad SDK (an ad service that is not served and not rebuilt here): the
 * ad settings the app hands over. With no ad service, nothing reads them.
 */
package com.admixer;

public class AdInfo {
    public AdInfo(String adKey) {
    }

    public void setInterstitialTimeout(int seconds) {
    }

    public void setTestMode(boolean testMode) {
    }

    public void setDefaultAdTime(int seconds) {
    }

    public void setMaxRetryCountInSlot(int count) {
    }
}
