/*
 * Logs the battery charge as a percentage for each battery broadcast it receives, computing level
 * times 100 over scale, so level 37 with scale 50 logs 74.0.
 */
package com.ralderia.emobattery.emobattery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class batteryReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        int level = intent.getIntExtra("level", 0);
        int scale = intent.getIntExtra("scale", 0);
        float batteryPct = level * 100 / (float) scale;

        Log.i("Emo Battery", "Battery is now at: " + batteryPct + "%");

    }
}
