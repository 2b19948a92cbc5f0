/*
 * Every system input is faked before the activity is built, because setup() runs onCreate through
 * onResume at once and a sticky broadcast is handed to any receiver registered after it was sent.
 * Native graphics mode lets View.draw put real pixels into the bitmap. The only assertion is that
 * the PNG is not empty, so any rendered frame passes and the picture itself is for a person to
 * look at.
 */
package com.calmevio.droidmaster.main;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.calmevio.droidmaster.utils.MemoryUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start command: runs the launcher activity as a phone would (with its sticky battery state
 * and memory figures), lets it settle and writes a picture of its screen to target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartMainActivity {

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
        // Level 76 on a scale of 100, so a reader computing level * 100 / scale gets 76 percent.
        battery.putExtra(BatteryManager.EXTRA_LEVEL, 76);
        battery.putExtra(BatteryManager.EXTRA_SCALE, 100);
        battery.putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING);
        battery.putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB);
        // BatteryManager gives voltage in millivolts and temperature in tenths of a degree
        // Celsius, so 312 reads as 31.2 °C.
        battery.putExtra(BatteryManager.EXTRA_VOLTAGE, 4120);
        battery.putExtra(BatteryManager.EXTRA_TEMPERATURE, 312);
        app.sendStickyBroadcast(battery);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // MemoryInfo.totalMem is in bytes, hence the scaling by 1024 * 1024.
        memory.totalMem = (long) (MemoryUtils.getTotalRam() * 1024 * 1024);
        // Two fifths of the total is free, 40 percent, rounded down to a whole byte by the integer
        // division.
        memory.availMem = memory.totalMem * 2 / 5;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        // 32 GB of storage in 4 KB blocks, 11 GB of them free
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 8 * 1024 * 1024, 2883584, 2883584);

        // setup() takes the activity through create, start, post-create, resume and visible.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Advances the paused main looper's clock by six seconds, running posted and delayed tasks
        // that fall due, so the picture shows the screen after they finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));

        View screen = controller.get().getWindow().getDecorView();
        // The decor view has been laid out by now, so its size is the configured window: 360x640
        // dp at xhdpi, 720x1280 pixels.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        File out = new File("target/main-screen.png");
        // The relative path resolves against the working directory of the test run; mkdirs creates
        // target if it is absent.
        out.getParentFile().mkdirs();
        FileOutputStream stream = new FileOutputStream(out);
        // The quality argument is ignored for PNG, which is lossless.
        picture.compress(Bitmap.CompressFormat.PNG, 100, stream);
        stream.close();
        System.out.println("Main screen picture: " + out.getAbsolutePath());
        assertTrue(out.length() > 0);
        // Runs the rest of the lifecycle after the picture; it is not reached if the assertion
        // fails.
        controller.pause().stop().destroy();
    }
}
