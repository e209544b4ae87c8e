package net.zennorex.masser.masser;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPausedLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

/**
 * The app's start here, not a test: `mvn test -Dtest=StartApp` runs MainActivity in Robolectric,
 * its host, as Android's launcher starts it, with the caliper stand-in paired and Bluetooth on.
 * As a user would, it picks the caliper in the device list MainActivity opens and goes back to
 * MainActivity, which connects. Each screen shown is written as a PNG to target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        new Caliper("Masser caliper");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        MainActivity main = launch();
        screen(main, "1-main");
        DeviceListActivity list = pickCaliper(main);
        screen(list, "2-device-list");
        screen(main, "3-connected");
    }

    /** Starts the app from the launcher intent that its manifest declares. */
    static MainActivity launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /**
     * Opens the device list that MainActivity asked for, taps the caliper, hands the result back to
     * MainActivity and waits until it is connected.
     */
    static DeviceListActivity pickCaliper(MainActivity main) {
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class, request).setup().get();
        ListView devices = list.findViewById(R.id.devices);
        for (int i = 0; i < devices.getCount(); i++) {
            if (devices.getItemAtPosition(i).toString().endsWith(Caliper.ADDRESS)) {
                devices.performItemClick(null, i, i);
            }
        }
        shadowOf(main).receiveResult(request, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        idleUntil(() -> main.<android.widget.TextView>findViewById(R.id.bt_status).getText().toString()
                .startsWith(main.getString(R.string.title_connected_to)));
        return list;
    }

    /** Runs what other threads post to the main looper until done, for five seconds at most. */
    static void idleUntil(BooleanSupplier done) {
        ShadowPausedLooper looper = Shadow.extract(Looper.getMainLooper());
        looper.idle();
        for (int i = 0; i < 50 && !done.getAsBoolean(); i++) {
            looper.poll(100);
            looper.idle();
        }
    }

    static void screen(Activity activity, String name) throws Exception {
        View view = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File("target/screens", name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
