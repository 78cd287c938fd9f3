/*
 * Lets the user pick one of four voices and a highest warning level from 10 to 50 percent, and
 * starts or stops batteryService with those choices as intent extras. onCreate reads the saved
 * choices from "emo_prefs", sends clicks from six image buttons to one listener, and sets button
 * images from the saved values and from whether the service is live. Changing the voice or level
 * while the service runs saves the choice and restarts the service. The mp field holds the current
 * greeting clip; it is released before the next greeting and on pause, stop, restart and destroy.
 */
package com.ralderia.emobattery.emobattery;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;

public class main extends Activity {

    ImageButton btn;
    ImageButton batt_btn;
    ImageButton soldier_btn;
    ImageButton mom_btn;
    ImageButton gf_btn;
    ImageButton robot_btn;

    /**
     * Warning level passed to the service as "bat_level". It cycles through 10, 20, 30, 40 and 50.
     */
    Integer battery;
    /**
     * Voice number from 1 to 4, passed to the service as "voice".
     */
    Integer selected;
    /**
     * Tracks whether this activity believes the service is on; startEmoBatteryService uses it to
     * decide whether to stop a live instance first.
     */
    boolean running;

    // Dirty way to play sounds with onClick
    MediaPlayer mp;

    /**
     * A single listener serves all six buttons and picks the action by view id.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.activate:
                    changeActivation();
                    break;
                case R.id.batterybar:
                    changeBatteryLevel();
                    break;
                case R.id.soldier:
                    soldier(v.getContext());
                    break;
                case R.id.mom:
                    mom(v.getContext());
                    break;
                case R.id.gf:
                    gf(v.getContext());
                    break;
                case R.id.robot:
                    robot(v.getContext());
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        // Falls back to a 10% level and voice 1 when nothing has been saved yet.
        SharedPreferences sp = getSharedPreferences("emo_prefs", MODE_PRIVATE);
        battery = sp.getInt("battery", 10);
        selected = sp.getInt("voice", 1);

        btn = findViewById(R.id.activate);
        batt_btn = findViewById(R.id.batterybar);

        soldier_btn = findViewById(R.id.soldier);
        mom_btn = findViewById(R.id.mom);
        gf_btn = findViewById(R.id.gf);
        robot_btn = findViewById(R.id.robot);

        btn.setOnClickListener(onClickListener);
        batt_btn.setOnClickListener(onClickListener);

        soldier_btn.setOnClickListener(onClickListener);
        mom_btn.setOnClickListener(onClickListener);
        gf_btn.setOnClickListener(onClickListener);
        robot_btn.setOnClickListener(onClickListener);

        // A stored value outside 10 to 50 leaves the button with its layout background.
        switch(battery) {
            case 10:
                batt_btn.setBackgroundResource(R.drawable.bar_10_percent);
                break;
            case 20:
                batt_btn.setBackgroundResource(R.drawable.bar_20_percent);
                break;
            case 30:
                batt_btn.setBackgroundResource(R.drawable.bar_30_percent);
                break;
            case 40:
                batt_btn.setBackgroundResource(R.drawable.bar_40_percent);
                break;
            case 50:
                batt_btn.setBackgroundResource(R.drawable.bar_50_percent);
                break;
        }

        // Only the selected voice's button is given its highlighted image here; the others keep
        // their layout images.
        switch(selected) {
            case 1: // Soldier selected
                soldier_btn.setBackgroundResource(R.drawable.soldier_dying);
                break;
            case 2: // Mom selected
                mom_btn.setBackgroundResource(R.drawable.disappointed_mom_pissed);
                break;
            case 3: // Girlfriend selected
                gf_btn.setBackgroundResource(R.drawable.passive_girlfriend_emo);
                break;
            case 4: // Robot selected
                robot_btn.setBackgroundResource(R.drawable.sad_robot_panic);
                break;
        }

        // The On/Off state comes from the system's list of running services, not from saved data.
        if(isMyServiceRunning(batteryService.class)) {
            btn.setBackgroundResource(R.drawable.on);
            running = true;
        }
        else {
            btn.setBackgroundResource(R.drawable.off);
            running = false;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mp != null) { // Media plays and gets released when the activity pauses
            mp.release();
            mp = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mp != null) {
            mp.release();
            mp = null;
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (mp != null) {
            mp.release();
            mp = null;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mp != null) {
            mp.release();
            mp = null;
        }
    }

    /**
     * Saves both choices, then makes sure a new service instance receives them. If the service is
     * live, it is stopped first, so the following startService creates a new instance whose
     * onCreate clears the notification flags.
     */
    private void startEmoBatteryService() {
        // Write user preferences into app preferences
        SharedPreferences sp = getSharedPreferences("emo_prefs", MODE_PRIVATE);
        SharedPreferences.Editor spe = sp.edit();
        spe.putInt("voice", selected);
        spe.putInt("battery", battery);
        // commit writes the preferences synchronously, so they are stored before the service
        // starts.
        spe.commit();

        // Make sure the service is running
        if(running) {
            // If the service is already running then restart it.
            if (isMyServiceRunning(batteryService.class)) {
                stopService(new Intent(this, batteryService.class));
            }
        }
        else {
            // When the service was not marked running, it is marked on and the button image is
            // updated instead of stopping anything.
            running = true;
            btn.setBackgroundResource(R.drawable.on);
        }

        // Start a new service with the new paramaters.
        Intent serviceIntent = new Intent(this, batteryService.class);
        // These extras are read back in the service's onStartCommand.
        serviceIntent.putExtra("bat_level", battery);
        serviceIntent.putExtra("voice", selected);
        startService(serviceIntent);
    }

    /**
     * Toggles according to whether the service is actually running, not according to the running
     * field.
     */
    private void changeActivation() {
        Log.i("Emo Battery", "Pressed button");
        if(isMyServiceRunning(batteryService.class)) {
            // Stops the background service
            stopService(new Intent(this, batteryService.class));
            running = false;
            btn.setBackgroundResource(R.drawable.off);
        }
        else {
            // Starts the background service
            running = true;
            btn.setBackgroundResource(R.drawable.on);
            startEmoBatteryService();
        }
    }

    private void changeBatteryLevel() {
        Log.i("Emo Battery", "BatteryPressed button");
        // Steps to the next level and wraps after 50. For example, 30 becomes 40, and 50 becomes
        // 60, then 60 % 60 = 0, which is replaced by 10.
        battery += 10;
        battery = battery % 60;
        if(battery == 0)
            battery = 10;

        switch(battery) {
            case 10:
                batt_btn.setBackgroundResource(R.drawable.bar_10_percent);
                break;
            case 20:
                batt_btn.setBackgroundResource(R.drawable.bar_20_percent);
                break;
            case 30:
                batt_btn.setBackgroundResource(R.drawable.bar_30_percent);
                break;
            case 40:
                batt_btn.setBackgroundResource(R.drawable.bar_40_percent);
                break;
            case 50:
                batt_btn.setBackgroundResource(R.drawable.bar_50_percent);
                break;
        }

        // The new level is saved and sent only while the service is live. Otherwise it reaches the
        // preferences at the next activation.
        if(isMyServiceRunning(batteryService.class)) {
            startEmoBatteryService();
        }
    }

    /**
     * Selects voice 1, replaces any greeting still playing with the soldier greeting, highlights
     * only the soldier button and restarts a live service with the new voice.
     */
    private void soldier(Context context) {
        Log.i("Emo Battery", "Soldier button pressed");
        selected = 1;
        // Releasing the previous greeting player first prevents two greetings from playing at
        // once.
        if(mp != null) {
            mp.release();
            mp = null;
        }
        mp = MediaPlayer.create(context, R.raw.soldier_greeting);
        mp.start();

        soldier_btn.setBackgroundResource(R.drawable.soldier_dying);
        mom_btn.setBackgroundResource(R.drawable.disappointed_mom_smile);
        gf_btn.setBackgroundResource(R.drawable.passive_girlfriend_nice);
        robot_btn.setBackgroundResource(R.drawable.sad_robot);

        if(isMyServiceRunning(batteryService.class)) {
            startEmoBatteryService();
        }
    }

    /**
     * Same flow as soldier, for voice 2 with the mother greeting and image.
     */
    private void mom(Context context) {
        Log.i("Emo Battery", "Mom button pressed");
        selected = 2;
        if(mp != null) {
            mp.release();
            mp = null;
        }
        mp = MediaPlayer.create(context, R.raw.mother_greeting);
        mp.start();

        soldier_btn.setBackgroundResource(R.drawable.soldier_nice);
        mom_btn.setBackgroundResource(R.drawable.disappointed_mom_pissed);
        gf_btn.setBackgroundResource(R.drawable.passive_girlfriend_nice);
        robot_btn.setBackgroundResource(R.drawable.sad_robot);

        if(isMyServiceRunning(batteryService.class)) {
            startEmoBatteryService();
        }
    }

    /**
     * Same flow as soldier, for voice 3 with the girlfriend greeting and image.
     */
    private void gf(Context context) {
        Log.i("Emo Battery", "GF button pressed");
        selected = 3;
        if(mp != null) {
            mp.release();
            mp = null;
        }
        mp = MediaPlayer.create(context, R.raw.girlfriend_greeting);
        mp.start();

        soldier_btn.setBackgroundResource(R.drawable.soldier_nice);
        mom_btn.setBackgroundResource(R.drawable.disappointed_mom_smile);
        gf_btn.setBackgroundResource(R.drawable.passive_girlfriend_emo);
        robot_btn.setBackgroundResource(R.drawable.sad_robot);

        if(isMyServiceRunning(batteryService.class)) {
            startEmoBatteryService();
        }
    }

    /**
     * Same flow as soldier, for voice 4 with the robot greeting and image.
     */
    private void robot(Context context) {
        Log.i("Emo Battery", "Robot button pressed");
        selected = 4;
        if(mp != null) {
            mp.release();
            mp = null;
        }
        mp = MediaPlayer.create(context, R.raw.robo_greeting);
        mp.start();

        soldier_btn.setBackgroundResource(R.drawable.soldier_nice);
        mom_btn.setBackgroundResource(R.drawable.disappointed_mom_smile);
        gf_btn.setBackgroundResource(R.drawable.passive_girlfriend_nice);
        robot_btn.setBackgroundResource(R.drawable.sad_robot_panic);

        if(isMyServiceRunning(batteryService.class)) {
            startEmoBatteryService();
        }
    }

    /**
     * Returns true on the first running service whose component class name equals the given
     * class's name, and false when no entry matches.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every entry. Matching uses the fully qualified class name,
        // e.g. "com.ralderia.emobattery.emobattery.batteryService".
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                Log.i("Emo Battery", "Services running: " + service.service.getClassName());
                return true;
            }
        }
        Log.i("Emo Battery", "Service not found.");
        return false;
    }
}
