package net.zennorex.masser.masser;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The caliper is paired and Bluetooth is on, unless a test changes that. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    static final String HEADER = "SITE NO.,DIAMETER,LATITUDE_MASSER,LONGITUDE_MASSER,DATETIME_MASSER,ID_MASSER\n";

    Caliper caliper;

    @Before
    public void pairCaliper() {
        caliper = new Caliper("Masser caliper");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** Presses the dialog's button; its listener runs from the main looper. */
    static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static File file(String name) {
        return new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), name);
    }

    static void write(String name, String text) throws Exception {
        Files.write(file(name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    static String read(String name) throws Exception {
        return new String(Files.readAllBytes(file(name).toPath()), StandardCharsets.UTF_8);
    }

    /** The caliper sends the text; returns the byte the app answers, -1 for none. */
    int answerTo(String text) throws Exception {
        caliper.sendRaw(text);
        int[] answer = {-1};
        StartApp.idleUntil(() -> (answer[0] = readAnswer()) != -1);
        return answer[0];
    }

    private int readAnswer() {
        try {
            return caliper.readAnswer();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The activity that the given one started, built and shown. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The list's row at the position, as its adapter makes it. */
    static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
