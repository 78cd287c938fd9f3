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
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("emo_prefs", 0);

    @Before
    public void sounds() throws Exception {
        Sounds.register();
    }

    private main open() {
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
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(services);
    }

    private static int picture(main screen, int button) {
        return shadowOf(screen.findViewById(button).getBackground()).getCreatedFromResId();
    }

    @Test
    public void opensWithSavedLevelAndVoiceAndTheServiceState() {
        main screen = open();
        assertEquals(R.drawable.bar_10_percent, picture(screen, R.id.batterybar));
        assertEquals(R.drawable.soldier_dying, picture(screen, R.id.soldier));
        assertEquals(R.drawable.off, picture(screen, R.id.activate));

        prefs.edit().putInt("battery", 40).putInt("voice", 3).commit();
        serviceRunning(true);
        screen = open();
        assertEquals(R.drawable.bar_40_percent, picture(screen, R.id.batterybar));
        assertEquals(R.drawable.passive_girlfriend_emo, picture(screen, R.id.gf));
        assertEquals(R.drawable.soldier_nice, picture(screen, R.id.soldier));
        assertEquals(R.drawable.on, picture(screen, R.id.activate));
    }
}
