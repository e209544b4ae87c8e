/*
 * Robolectric tests drive MainActivity as the launcher starts it, checking its start screen, how
 * it handles missing or disabled Bluetooth, and the new, delete and share actions on its file
 * list. Each test places files through the base class helpers, launches the activity, then reads
 * results back from shadows: started intents, the latest dialog or toast, and the "MASSER" shared
 * preferences. The list orders files newest first by the date and time in each name, and the
 * delete and share modes act only on the rows whose check box is ticked.
 */
package net.zennorex.masser.masser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

public class MainActivityTest extends AppTestBase {

    /**
     * The files are written before launch so the list that launch builds already holds them; the
     * request for a result that the launch starts is then taken off, so later checks see only what
     * the test itself starts.
     */
    private MainActivity startWithFiles(String... names) throws Exception {
        for (String name : names) write(name, "");
        MainActivity main = StartApp.launch();
        shadowOf(main).getNextStartedActivityForResult();
        return main;
    }

    /**
     * Positions count from the top of the list, so position 0 is the newest file.
     */
    private static void tick(MainActivity main, int position) {
        ((CheckBox) row(main.findViewById(R.id.listview), position).findViewById(R.id.checkBox1)).setChecked(true);
    }

    @Test
    public void startShowsFilesNewestFirstAndOpensTheDeviceList() throws Exception {
        // The write order differs from the date order, and by name oaks would come before pines,
        // so the expected birch_stand, pines, oaks order can only come from the dates in the
        // names.
        write("oaks_2026.03.01_09:15.txt", "");
        write("birch_stand_2026.05.20_14:05.txt", "");
        write("pines_2026.04.11_08:00.txt", "");
        MainActivity main = StartApp.launch();

        // With Bluetooth on, the request the launch makes for a result is the device list.
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(DeviceListActivity.class.getName(), request.getComponent().getClassName());
        assertEquals("Masser", main.getSupportActionBar().getTitle().toString());
        // No device has been picked yet, so the status still reads not connected.
        assertEquals(main.getString(R.string.title_not_connected), text(main.getWindow().getDecorView(), R.id.bt_status));
        ListView list = main.findViewById(R.id.listview);
        // the log written at start is not listed
        assertTrue(read("masser.log").contains(" MasserDebug: Application started\n"));
        assertEquals(3, list.getCount());
        // The base name keeps its inner underscore: only the trailing date and time part is split
        // off.
        assertEquals("birch_stand", text(row(list, 0), R.id.firstLine));
        // The second line turns "2026.05.20_14:05" into day, month, year, then "| " and the time.
        assertEquals("20.05.2026 | 14:05", text(row(list, 0), R.id.secondLine));
        assertEquals("pines", text(row(list, 1), R.id.firstLine));
        assertEquals("oaks", text(row(list, 2), R.id.firstLine));
    }

    @Test
    public void withoutBluetoothTheAppCloses() {
        // Only create() is run, since the toast and the finish are checked right after onCreate.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();
        assertEquals("Bluetooth is not available", ShadowToast.getTextOfLatestToast());
        assertTrue(main.isFinishing());
    }

    @Test
    public void bluetoothOffIsAskedForAndARefusalCloses() {
        // Turning the adapter off before launch makes MainActivity ask for it to be enabled.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        MainActivity main = StartApp.launch();
        ShadowActivity shadow = shadowOf(main);
        // the latest request comes first
        Intent enable = shadow.getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
        assertFalse(main.isFinishing());

        // Cancelling the enable request shows a toast and finishes the activity.
        shadow.receiveResult(enable, Activity.RESULT_CANCELED, null);
        assertEquals(main.getString(R.string.bt_not_enabled_leaving), ShadowToast.getTextOfLatestToast());
        assertTrue(main.isFinishing());
    }

    @Test
    public void newFileBecomesCurrentShowsOnTopAndOpensTheMap() throws Exception {
        // One older file is present so the check below shows the new file placed above it.
        MainActivity main = startWithFiles("oaks_2026.03.01_09:15.txt");
        main.findViewById(R.id.new_file_button).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.new_file_user)).setText("spruces");
        press(dialog, DialogInterface.BUTTON_POSITIVE);

        String current = main.getSharedPreferences("MASSER", Context.MODE_PRIVATE).getString("current_file", "");
        // The stored name takes the user's text, then the date and time in the same form as the
        // other file names.
        assertTrue(current, current.matches("spruces_\\d{4}\\.\\d\\d\\.\\d\\d_\\d\\d:\\d\\d\\.txt"));
        assertTrue(file(current).exists());
        ListView list = main.findViewById(R.id.listview);
        assertEquals(2, list.getCount());
        assertEquals("spruces", text(row(list, 0), R.id.firstLine));
        // The map is started without a result, and NO_HISTORY keeps it off the back stack once it
        // is left.
        Intent maps = shadowOf(main).getNextStartedActivity();
        assertEquals(MapsActivity.class.getName(), maps.getComponent().getClassName());
        assertTrue((maps.getFlags() & Intent.FLAG_ACTIVITY_NO_HISTORY) != 0);
    }

    @Test
    public void deleteAsksForConfirmationThenDeletesTheTickedFiles() throws Exception {
        MainActivity main = startWithFiles("oaks_2026.03.01_09:15.txt", "pines_2026.04.11_08:00.txt");
        // The delete menu item shows the delete button; the rows can then be ticked.
        shadowOf(main).clickMenuItem(R.id.action_delete);
        View deleteButton = main.findViewById(R.id.delete_file_button);
        assertEquals(View.VISIBLE, deleteButton.getVisibility());
        // Row 1 is oaks, the older of the two files.
        tick(main, 1);
        deleteButton.performClick();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog lists the base name of each ticked file, each followed by a newline.
        assertEquals("oaks\n", text(dialog.getWindow().getDecorView(), R.id.delete_confirmation_files));
        // Nothing is deleted until the dialog is confirmed.
        assertTrue(file("oaks_2026.03.01_09:15.txt").exists());
        press(dialog, DialogInterface.BUTTON_POSITIVE);

        assertFalse(file("oaks_2026.03.01_09:15.txt").exists());
        assertTrue(file("pines_2026.04.11_08:00.txt").exists());
        // After deleting, the list is rebuilt with the one remaining file.
        assertEquals(1, ((ListView) main.findViewById(R.id.listview)).getCount());
    }

    @Test
    public void aFileMadeWhilePausedCanBeTickedAfterResume() throws Exception {
        write("oaks_2026.03.01_09:15.txt", "");
        // setup() runs the activity through onResume; pausing, adding a file and resuming again
        // checks that the list is rebuilt on resume.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.pause().get();
        write("pines_2026.04.11_08:00.txt", "");
        controller.resume();
        shadowOf(main).clickMenuItem(R.id.action_delete);
        tick(main, 1);
        main.findViewById(R.id.delete_file_button).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // After the rebuild, pines sits on top and oaks at row 1; the dialog naming oaks shows
        // that the check boxes follow the rebuilt list.
        assertEquals("oaks\n", text(dialog.getWindow().getDecorView(), R.id.delete_confirmation_files));
    }

    @Test
    public void shareSendsAContentUriForEachTickedFile() throws Exception {
        // Newest first, the rows are pines, oaks, elms, so ticking rows 0 and 2 picks pines and
        // elms.
        MainActivity main = startWithFiles("oaks_2026.03.01_09:15.txt", "pines_2026.04.11_08:00.txt",
                "elms_2026.02.01_07:00.txt");
        shadowOf(main).clickMenuItem(R.id.action_share);
        tick(main, 0);
        tick(main, 2);
        main.findViewById(R.id.share_file_button).performClick();

        Intent share = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        ArrayList<Uri> uris = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, uris.size());
        for (Uri uri : uris) {
            assertEquals("content", uri.getScheme());
            // Each file goes out as a content URI under the app's provider authority rather than
            // as a file path.
            assertEquals("net.zennorex.masser.masser.provider", uri.getAuthority());
        }
        // The URIs come elms first, then pines, the opposite of their order in the list.
        assertTrue(uris.get(0).getPath().endsWith("/elms_2026.02.01_07:00.txt"));
        assertTrue(uris.get(1).getPath().endsWith("/pines_2026.04.11_08:00.txt"));
    }
}
