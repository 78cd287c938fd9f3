/*
 * Runs in the background and listens for battery-changed broadcasts, playing an alert tone
 * followed by a voice clip when the charge passes 50, 40, 30, 20, 10 or 2 percent while
 * discharging, and one clip near 60 percent while charging. The start intent supplies the voice
 * number and the highest threshold that should speak, and onStartCommand copies them into fields
 * that the receiver reads on each broadcast. onCreate clears the notification flags and registers
 * the receiver, and onDestroy unregisters it. The notified array makes each threshold fire once,
 * and any charging broadcast clears the discharge flags so the thresholds can fire again.
 */
package com.ralderia.emobattery.emobattery;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

public class batteryService extends Service {

    /**
     * Highest threshold the user wants to hear, from the "bat_level" extra. The 20 to 50 percent
     * alerts fire only when this is at least their threshold. It stays 0 until a start intent
     * arrives and becomes -1 if the extra is absent; in both cases only the 10 and 2 percent
     * alerts can fire.
     */
    int bat_level;
    /**
     * Voice number from the "voice" extra. Values 1 to 4 pick a clip name prefix; any other value
     * leaves the prefix empty.
     */
    int voice;
    /**
     * Static handle to the receiver created in registerBatteryReceiver, kept so onDestroy can
     * unregister that same object.
     */
    private static BroadcastReceiver m_Batt = null;
    /**
     * Index 0 marks the 2% alert, 1 the 10% alert and 2 to 5 the 20% to 50% alerts. Index 6 is set
     * by any discharging broadcast and allows the 60% charging clip to play once.
     */
    boolean[] notified;

    public batteryService() {}

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // When there is no intent, the previously stored voice and threshold are kept.
        if(intent != null) {
            voice = intent.getIntExtra("voice", -1);
            bat_level = intent.getIntExtra("bat_level", -1);
        }
        // If the process is killed, the system restarts the service and delivers the last intent
        // again, which restores voice and bat_level.
        return Service.START_REDELIVER_INTENT; // consider that service gets killed
    }

    @Override
    public void onCreate() {
        // Seven flags, matching the index scheme described on the field.
        notified = new boolean[7];
        for(int c = 0; c < 7; c++) {
            notified[c] = false;
        }

        // Registered once per service instance, so a stop followed by a start gives a fresh
        // receiver and cleared flags.
        registerBatteryReceiver();
    }

    @Override
    public void onDestroy() {
        // Unregisters the same object that was registered, then drops the static reference.
        unregisterReceiver(m_Batt);
        m_Batt = null;
    }

    /**
     * Builds a raw resource name from the voice prefix and the level, then resolves it by name.
     * For example, voice 2 with level 30 gives "mother_30". getIdentifier returns 0 when no
     * resource has that name.
     */
    private int playVoice(int level) {
        /* Looks up the user selected voice for the given battery level.
        *  level = battery percentage level
        *  Returns: The resource id value of the respective resource
        */
        String f = "";
        switch(voice) {
            case 1: // Soldier
                f = "soldier_";
                break;
            case 2: // Mother
                f = "mother_";
                break;
            case 3: // Girlfriend
                f = "girlfriend_";
                break;
            case 4: // Robot
                f = "robot_";
                break;
        }
        // With an unrecognised voice the name is just the number, for example "50".
        f = f.concat(String.valueOf(level));
        return getResources().getIdentifier(f, "raw", getPackageName());
    }

    /**
     * Builds the same resource name as playVoice, but returns it as an android.resource URI under
     * the app's fixed package name instead of a numeric id.
     */
    private Uri playVoiceURI(int level) {
        /* Looks up the user selected voice for the given battery level.
        *  level = battery percentage level
        *  Returns: The uri pointer value of the respective resource
        */
        String f = "";
        switch(voice) {
            case 1: // Soldier
                f = "soldier_";
                break;
            case 2: // Mother
                f = "mother_";
                break;
            case 3: // Girlfriend
                f = "girlfriend_";
                break;
            case 4: // Robot
                f = "robot_";
                break;
        }
        f = f.concat(String.valueOf(level));
        return Uri.parse("android.resource://com.ralderia.emobattery.emobattery/" + f);
    }

    private void registerBatteryReceiver() {
        // Every battery broadcast runs the whole body below. The charging and discharging branches
        // are exclusive, and the log lines at the end run each time.
        m_Batt  = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                int level = intent.getIntExtra("level", 0);
                int scale = intent.getIntExtra("scale", 0);
                // level times 100 is computed as an int before the division by a float. For
                // example, level 45 with scale 100 gives 45.0.
                float batteryPct = level * 100 / (float) scale;

                // Are we charging / charged?
                int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                // A full battery counts as charging, so it clears flags rather than triggering
                // low-battery alerts.
                boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                        status == BatteryManager.BATTERY_STATUS_FULL;

                if(! isCharging) {
                    // Testing targets
                    if (batteryPct <= 50 && batteryPct >= 49 && !notified[5] && bat_level >= 50) {
                        int res = playVoice(50);
                        // The alert tone plays first; the voice clip follows once the tone ends.
                        MediaPlayer mp = MediaPlayer.create(context, R.raw.alert);
                        mp.setVolume(1, 1);
                        mp.start();

                        Log.i("Emo Battery", "Duration: " + mp.getDuration());
                        // Blocks the receiver's thread for the tone's length plus 100 ms so the
                        // voice does not overlap the tone, and so the tone player can then be
                        // released.
                        SystemClock.sleep(mp.getDuration() + 100);
                        if (mp != null) {
                            mp.release();
                        }

                        mp = MediaPlayer.create(context, res);
                        // No reference to the voice player is kept, so it releases itself when
                        // playback finishes.
                        mp.setOnCompletionListener(MediaPlayer::release);
                        mp.setVolume(1, 1);
                        mp.start();
                        // Marking the threshold here stops the next broadcast inside the same
                        // window from replaying it.
                        notified[5] = true;
                    }
                    if (batteryPct <= 40 && batteryPct >= 39 && !notified[4] && bat_level >= 40) {
                        int res = playVoice(40);
                        MediaPlayer mp = MediaPlayer.create(context, R.raw.alert);
                        mp.setVolume(1, 1);
                        mp.start();

                        SystemClock.sleep(mp.getDuration() + 100);
                        if (mp != null) {
                            mp.release();
                        }

                        mp = MediaPlayer.create(context, res);
                        mp.setOnCompletionListener(MediaPlayer::release);
                        mp.setVolume(1, 1);
                        mp.start();
                        notified[4] = true;
                    }
                    if (batteryPct <= 30 && batteryPct >= 29 && !notified[3] && bat_level >= 30) {
                        int res = playVoice(30);
                        MediaPlayer mp = MediaPlayer.create(context, R.raw.alert);
                        mp.setVolume(1, 1);
                        mp.start();

                        SystemClock.sleep(mp.getDuration() + 100);
                        if (mp != null) {
                            mp.release();
                        }

                        mp = MediaPlayer.create(context, res);
                        mp.setOnCompletionListener(MediaPlayer::release);
                        mp.setVolume(1, 1);
                        mp.start();
                        notified[3] = true;
                    }
                    if (batteryPct <= 20 && batteryPct >= 19 && !notified[2] && bat_level >= 20) {
                        int res = playVoice(20);
                        MediaPlayer mp = MediaPlayer.create(context, R.raw.alert);
                        mp.setVolume(1, 1);
                        mp.start();

                        SystemClock.sleep(mp.getDuration() + 100);
                        if (mp != null) {
                            mp.release();
                        }

                        mp = MediaPlayer.create(context, res);
                        mp.setOnCompletionListener(MediaPlayer::release);
                        mp.setVolume(1, 1);
                        mp.start();
                        notified[2] = true;
                    }
                    // Unlike the higher thresholds, the 10% alert does not check bat_level, so it
                    // fires whatever level was chosen.
                    if (batteryPct <= 10 && batteryPct >= 9 && !notified[1]) {
                        int res = playVoice(10);
                        MediaPlayer mp = MediaPlayer.create(context, R.raw.alert);
                        mp.setVolume(1, 1);
                        mp.start();

                        SystemClock.sleep(mp.getDuration() + 100);
                        if (mp != null) {
                            mp.release();
                        }

                        mp = MediaPlayer.create(context, res);
                        mp.setOnCompletionListener(MediaPlayer::release);
                        mp.setVolume(1, 1);
                        mp.start();
                        notified[1] = true;
                    }
                    // There is no lower bound, so the first discharging reading at or below 2
                    // percent fires it once.
                    if (batteryPct <= 2 && !notified[0]) {
                        int res = playVoice(2);
                        MediaPlayer mp = MediaPlayer.create(context, R.raw.alert);
                        mp.setVolume(1, 1);
                        mp.start();

                        SystemClock.sleep(mp.getDuration() + 100);
                        if (mp != null) {
                            mp.release();
                        }

                        mp = MediaPlayer.create(context, res);
                        mp.setOnCompletionListener(MediaPlayer::release);
                        mp.setVolume(1, 1);
                        mp.start();
                        notified[0] = true;
                    }

                    // Reset charging boolean
                    notified[6] = true;
                }

                if(isCharging) {
                    // This compares the raw level, not the percentage, so 59 to 60 matches percent
                    // only when scale is 100. notified[6] limits the clip to one play per charge
                    // that follows a discharging broadcast.
                    if(notified[6] && level >= 59 && level <= 60) {
                        MediaPlayer mp = MediaPlayer.create(context, R.raw.alert);
                        mp.setVolume(1, 1);
                        mp.start();

                        SystemClock.sleep(mp.getDuration() + 100);
                        if (mp != null) {
                            mp.release();
                        }

                        // Play respective voice with notification.

                        switch(voice) {
                            // Voices 1 to 3 play their "_60" clip and voice 4 plays
                            // robot_charging. Any other voice gets the tone only.
                            case 1:
                                mp = MediaPlayer.create(context, R.raw.soldier_60);
                                mp.setOnCompletionListener(MediaPlayer::release);
                                mp.start();
                                break;
                            case 2:
                                mp = MediaPlayer.create(context, R.raw.mother_60);
                                mp.setOnCompletionListener(MediaPlayer::release);
                                mp.start();
                                break;
                            case 3:
                                mp = MediaPlayer.create(context, R.raw.girlfriend_60);
                                mp.setOnCompletionListener(MediaPlayer::release);
                                mp.start();
                                break;
                            case 4:
                                mp = MediaPlayer.create(context, R.raw.robot_charging);
                                mp.setOnCompletionListener(MediaPlayer::release);
                                mp.start();
                                break;
                        }
                        // Cleared so the clip stays silent until a discharging broadcast sets the
                        // flag again.
                        notified[6] = false;
                    }
                    // Reset all notifcations
                    for (int c = 0; c < 6; c++) {
                        // Clears only indices 0 to 5, on every charging broadcast, so all
                        // thresholds can fire again on the next discharge. Index 6 is left alone.
                        notified[c] = false;
                    }
                }

                Log.i("Emo Battery", "Battery notifaction: " + bat_level + "%");
                Log.i("Emo Battery", "Voice selected: " + voice);
                Log.i("Emo Battery", "Battery is now at: " + batteryPct + "%");
                Log.i("Emo Battery", "Is charging: " + isCharging);
            }
        };
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver also gets the current
        // battery state soon after registering, not only on later changes.
        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        registerReceiver(m_Batt, filter);
    }
}
