package com.pribeza.simplemusicalarm.deskclock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * BroadcastReceiver to handle timer events by showing the end popup.
 */
public class TimerReceiver extends BroadcastReceiver {
    public static final String TIMER = "com.pribeza.simplemusicalarm.deskclock.timer";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Shows the end popup for every broadcast, whatever its action or extras.
        Utils.showEndPopup(context);
    }
}
