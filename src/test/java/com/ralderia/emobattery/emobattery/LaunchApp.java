/*
 * Finds the launcher activity, runs it, echoes its log lines and renders its window to a PNG file,
 * relying on native graphics mode so that drawing produces real pixels.
 */
package com.ralderia.emobattery.emobattery;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

/**
 * The start command: opens the app as a phone's launcher does, under Robolectric, which stands in
 * for the phone. It prints the app's log and writes the screen to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The package manager answers with whatever activity the manifest marks for the launcher,
        // so the class is resolved from the intent rather than named here.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> activity =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup takes the activity through create, start and resume. The decor view covers the
        // whole window, title area included.
        View screen = Robolectric.buildActivity(activity, launch).setup().get().getWindow().getDecorView();

        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Emo Battery")) {
            System.out.println(item.tag + ": " + item.msg);
        }

        // The bitmap takes the view's laid-out size, so a view that has not been measured would
        // give zero width and fail here.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // This path is relative to the working directory, and the target folder must already exist
        // or opening the stream throws.
        File file = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + file.getAbsolutePath());
    }
}
