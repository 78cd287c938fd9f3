/*
 * Checks which sounds the battery service plays as fake battery broadcasts arrive under
 * Robolectric. Each test starts the service with an alert level and a voice through start, then
 * feeds levels and charge states through battery, which returns only the sounds made since the
 * previous call. Sounds.register must run first so that the app's raw sounds can load and the list
 * of players starts empty.
 */
package com.ralderia.emobattery.emobattery;

import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import static android.os.BatteryManager.BATTERY_STATUS_CHARGING;
import static android.os.BatteryManager.BATTERY_STATUS_DISCHARGING;
import static android.os.BatteryManager.BATTERY_STATUS_FULL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BatteryBroadcastTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void sounds() throws Exception {
        // This runs before each test, and it also clears players left over from an earlier test,
        // because Sounds keeps them in a static list.
        Sounds.register();
    }

    /** Starts the service with the extras that main gives it. */
    private void start(int level, int voice) {
        Intent intent = new Intent(app, batteryService.class).putExtra("bat_level", level).putExtra("voice", voice);
        Robolectric.buildService(batteryService.class, intent).create().startCommand(0, 1);
    }

    /** Sends the phone's battery broadcast and returns the sounds it played. */
    private List<Integer> battery(int level, int status) {
        // The scale is always 100, so the level is the percentage: level 30 means 30%.
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, status));
        // The broadcast waits in the queue until the main looper runs, so idling it delivers the
        // broadcast and its sounds before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        return Sounds.played();
    }

    @Test
    public void alertAndVoicePlayAtTheChosenLevel() {
        start(30, 1);
        assertEquals(List.of(R.raw.alert, R.raw.soldier_30), battery(30, BATTERY_STATUS_DISCHARGING));
    }

    @Test
    public void lowAlertsFollowTheChosenLevelAndPlayOnceUntilCharging() {
        start(20, 2);
        // With the level set to 20, higher readings stay silent and 20 plays once. After that, 10
        // and 1 each play their own line, and 1 uses the mother_2 clip.
        assertEquals(List.of(), battery(50, BATTERY_STATUS_DISCHARGING));
        assertEquals(List.of(), battery(40, BATTERY_STATUS_DISCHARGING));
        assertEquals(List.of(), battery(30, BATTERY_STATUS_DISCHARGING));
        assertEquals(List.of(R.raw.alert, R.raw.mother_20), battery(20, BATTERY_STATUS_DISCHARGING));
        assertEquals(List.of(), battery(20, BATTERY_STATUS_DISCHARGING));
        assertEquals(List.of(R.raw.alert, R.raw.mother_10), battery(10, BATTERY_STATUS_DISCHARGING));
        assertEquals(List.of(R.raw.alert, R.raw.mother_2), battery(1, BATTERY_STATUS_DISCHARGING));
        assertEquals(List.of(), battery(1, BATTERY_STATUS_DISCHARGING));

        // A charging broadcast plays nothing but rearms the alerts, so discharging at 20 plays the
        // first alert again.
        assertEquals(List.of(), battery(20, BATTERY_STATUS_CHARGING));
        assertEquals(List.of(R.raw.alert, R.raw.mother_20), battery(20, BATTERY_STATUS_DISCHARGING));
    }

    @Test
    public void chargingAlertPlaysOnceAtSixty() {
        start(10, 3);
        // After one discharging reading, the charging alert plays at 60 and stays quiet at 59.
        assertEquals(List.of(), battery(70, BATTERY_STATUS_DISCHARGING));
        assertEquals(List.of(R.raw.alert, R.raw.girlfriend_60), battery(60, BATTERY_STATUS_CHARGING));
        assertEquals(List.of(), battery(59, BATTERY_STATUS_CHARGING));
    }

    @Test
    public void chargingAlertNeedsADischargingBroadcastFirst() {
        start(10, 4);
        // Charging at 60 with no discharging broadcast before it stays silent. After a discharge
        // at 58, status full at 59 plays the robot's charging line.
        assertEquals(List.of(), battery(60, BATTERY_STATUS_CHARGING));
        assertEquals(List.of(), battery(58, BATTERY_STATUS_DISCHARGING));
        assertEquals(List.of(R.raw.alert, R.raw.robot_charging), battery(59, BATTERY_STATUS_FULL));
    }

    @Test
    public void receiverLogsThePercentage() {
        // No service is started and no status is sent. Level 15 of scale 50 must be logged as 15 /
        // 50 × 100 = 30.0%.
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 15)
                .putExtra(BatteryManager.EXTRA_SCALE, 50));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowLog.getLogsForTag("Emo Battery").stream()
                .anyMatch(log -> log.msg.equals("Battery is now at: 30.0%")));
    }
}
