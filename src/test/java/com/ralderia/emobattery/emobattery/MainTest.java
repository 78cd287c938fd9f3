/*
 * Drives the main activity under Robolectric and checks the pictures on its buttons, the sounds it
 * plays and the service intents it sends. Saved choices live in the emo_prefs preferences, and
 * whether the service runs is faked through serviceRunning, so each test arranges both before open
 * builds the screen. Started and stopped services are popped from the application shadow in order,
 * which lets a test check stop-then-start sequences and, through a null, that nothing was started.
 */
package com.ralderia.emobattery.emobattery;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Mode 0 is private mode, matching the file the activity reads and writes.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("emo_prefs", 0);

    @Before
    public void sounds() throws Exception {
        Sounds.register();
    }

    private main open() {
        // setup runs the activity through resume, so every test sees the screen after it has read
        // prefs and service state.
        return Robolectric.buildActivity(main.class).setup().get();
    }

    /** What the phone reports of running services. */
    private void serviceRunning(boolean running) {
        List<ActivityManager.RunningServiceInfo> services = new ArrayList<>();
        if (running) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app, batteryService.class);
            services.add(info);
        }
        // An empty list makes the activity treat the service as stopped.
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(services);
    }

    private static int picture(main screen, int button) {
        // Compares pictures by the resource id the background was created from, not by pixels.
        return shadowOf(screen.findViewById(button).getBackground()).getCreatedFromResId();
    }

    @Test
    public void opensWithSavedLevelAndVoiceAndTheServiceState() {
        main screen = open();
        // With nothing saved, the defaults are level 10 and voice 1 (the soldier), and the switch
        // is off.
        assertEquals(R.drawable.bar_10_percent, picture(screen, R.id.batterybar));
        assertEquals(R.drawable.soldier_dying, picture(screen, R.id.soldier));
        assertEquals(R.drawable.off, picture(screen, R.id.activate));

        // commit writes synchronously, so the second screen reads 40 and voice 3 at once.
        prefs.edit().putInt("battery", 40).putInt("voice", 3).commit();
        serviceRunning(true);
        screen = open();
        assertEquals(R.drawable.bar_40_percent, picture(screen, R.id.batterybar));
        assertEquals(R.drawable.passive_girlfriend_emo, picture(screen, R.id.gf));
        assertEquals(R.drawable.soldier_nice, picture(screen, R.id.soldier));
        assertEquals(R.drawable.on, picture(screen, R.id.activate));
    }

    private Intent nextStarted() {
        return shadowOf(app).getNextStartedService();
    }

    private void assertStarted(int level, int voice) {
        Intent started = nextStarted();
        assertEquals(batteryService.class.getName(), started.getComponent().getClassName());
        // A default of -1 makes a missing extra fail the comparison instead of passing as zero.
        assertEquals(level, started.getIntExtra("bat_level", -1));
        assertEquals(voice, started.getIntExtra("voice", -1));
    }

    private void assertStopped() {
        assertEquals(batteryService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void switchStartsTheServiceWithSavedChoicesAndStopsIt() {
        main screen = open();
        // Nothing is running, so the click starts the service with the defaults and saves them.
        screen.findViewById(R.id.activate).performClick();
        assertStarted(10, 1);
        assertEquals(10, prefs.getInt("battery", -1));
        assertEquals(1, prefs.getInt("voice", -1));
        assertEquals(R.drawable.on, picture(screen, R.id.activate));

        serviceRunning(true);
        // When the service is reported running, the click only stops it, and no new start follows.
        screen.findViewById(R.id.activate).performClick();
        assertStopped();
        assertNull(nextStarted());
        assertEquals(R.drawable.off, picture(screen, R.id.activate));
    }

    @Test
    public void levelCyclesTenToFiftyAndBack() {
        main screen = open();
        int[] bars = {R.drawable.bar_20_percent, R.drawable.bar_30_percent, R.drawable.bar_40_percent,
                R.drawable.bar_50_percent, R.drawable.bar_10_percent};
        // Each click moves up 10 points, and the fifth click wraps from 50 back to 10. The service
        // is not running, so it is never started.
        for (int bar : bars) {
            screen.findViewById(R.id.batterybar).performClick();
            assertEquals(bar, picture(screen, R.id.batterybar));
        }
        assertNull(nextStarted());
    }

    @Test
    public void eachVoicePlaysItsGreetingAndShowsItsPicture() {
        main screen = open();
        int[] buttons = {R.id.soldier, R.id.mom, R.id.gf, R.id.robot};
        int[] greetings = {R.raw.soldier_greeting, R.raw.mother_greeting, R.raw.girlfriend_greeting, R.raw.robo_greeting};
        int[] active = {R.drawable.soldier_dying, R.drawable.disappointed_mom_pissed,
                R.drawable.passive_girlfriend_emo, R.drawable.sad_robot_panic};
        int[] idle = {R.drawable.soldier_nice, R.drawable.disappointed_mom_smile,
                R.drawable.passive_girlfriend_nice, R.drawable.sad_robot};
        for (int chosen = 0; chosen < 4; chosen++) {
            // Sounds.played clears its list on every call, so each click is checked alone. Only
            // the chosen voice shows its active picture.
            screen.findViewById(buttons[chosen]).performClick();
            assertEquals(List.of(greetings[chosen]), Sounds.played());
            assertTrue(screen.mp.isPlaying());
            for (int other = 0; other < 4; other++) {
                assertEquals(other == chosen ? active[other] : idle[other], picture(screen, buttons[other]));
            }
        }
        assertNull(nextStarted());
    }

    @Test
    public void levelOrVoiceChangeRestartsARunningService() {
        serviceRunning(true);
        main screen = open();
        // Because the service runs, a change is applied by stopping it and starting it again. The
        // level moves from 10 to 20 with voice 1 kept.
        screen.findViewById(R.id.batterybar).performClick();
        assertStopped();
        assertStarted(20, 1);

        // Picking the mother keeps the new level 20 and saves voice 2.
        screen.findViewById(R.id.mom).performClick();
        assertStopped();
        assertStarted(20, 2);
        assertEquals(2, prefs.getInt("voice", -1));
    }
}
