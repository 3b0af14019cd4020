/*
 * Stand-in for the AdMixer ad SDK (an ad service that is not served and not rebuilt here): the
 * banner is an empty view that shows no ad.
 */
package com.admixer;

import android.app.Activity;
import android.content.Context;
import android.view.View;

public class AdView extends View {
    public AdView(Context context) {
        super(context);
    }

    /** There is no ad to show, so the banner takes no room. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(0, 0);
    }

    public void setAdInfo(AdInfo adInfo, Activity activity) {
    }

    public void setAlwaysShowAdView(boolean alwaysShow) {
    }
}
