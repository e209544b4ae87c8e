/*
 * Drives the Bluetooth side end to end under Robolectric. The simulated caliper from AppTestBase
 * is chosen in the device list, sends checksummed lines, and each test reads back the one-byte
 * answer, the file, the log or the toasts. The tests cover connecting and hanging up, scanning and
 * cancelling the device list, writing good lines with rising ids, and refusing lines that have a
 * wrong checksum or no current file.
 */
package net.zennorex.masser.masser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;

public class CaliperConnectionTest extends AppTestBase {

    /**
     * The answers the app sends back: ACK for a stored line, NAK for a refused one.
     */
    static final int ACK = 0x06;
    static final int NAK = 0x15;
    /**
     * A base name, then the date and time, joined by underscores and ending in .txt.
     */
    static final String FILE = "oaks_2026.03.01_09:15.txt";

    /** Connected, with FILE chosen in the list as the current file. */
    private MainActivity connectedWithCurrentFile() throws Exception {
        // The empty file is the only entry in MainActivity's list, so tapping position 0 makes it
        // the current file.
        write(FILE, "");
        MainActivity main = StartApp.launch();
        StartApp.pickCaliper(main);
        ((ListView) main.findViewById(R.id.listview)).performItemClick(null, 0, 0);
        return main;
    }

    @Test
    public void theCaliperChosenInTheDeviceListIsConnectedUntilItHangsUp() throws Exception {
        MainActivity main = StartApp.launch();
        StartApp.pickCaliper(main);
        // The status line and the toast both carry the device name that connected() posts.
        assertEquals("connected to Masser caliper", text(main.getWindow().getDecorView(), R.id.bt_status));
        assertEquals("Connected to Masser caliper", ShadowToast.getTextOfLatestToast());

        caliper.hangUp();
        // the toast goes to the handler before the state change
        String notConnected = main.getString(R.string.title_not_connected);
        // Polls the looper, because the hang-up is noticed on the reader thread.
        StartApp.idleUntil(() -> notConnected.equals(text(main.getWindow().getDecorView(), R.id.bt_status)));
        assertEquals(notConnected, text(main.getWindow().getDecorView(), R.id.bt_status));
        assertEquals(main.getString(R.string.connection_lost), ShadowToast.getTextOfLatestToast());

        // the Bluetooth menu item opens the device list again
        shadowOf(main).clickMenuItem(R.id.bluetooth);
        assertEquals(DeviceListActivity.class.getName(),
                shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void aScanAddsTheDevicesFound() {
        MainActivity main = StartApp.launch();
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class, request).setup().get();
        list.findViewById(R.id.button_scan).performClick();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The scan button has started discovery on the shadow adapter.
        assertTrue(adapter.isDiscovering());

        BluetoothDevice found = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(found).setName("second caliper");
        list.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        shadowOf(Looper.getMainLooper()).idle();
        ListView devices = list.findViewById(R.id.devices);
        // The paired caliper plus the device the broadcast reported.
        assertEquals(2, devices.getCount());
        devices.performItemClick(null, 1, 1);
        assertFalse(adapter.isDiscovering());
        // Position 1 is the found device, so its address is cut from the end of its entry; the tap
        // also stopped discovery.
        assertEquals("00:11:22:33:44:55", shadowOf(list).getResultIntent().getStringExtra("device_address"));
    }

    @Test
    public void cancellingTheDeviceListSaysNoDeviceWasFound() {
        MainActivity main = StartApp.launch();
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        ActivityController<DeviceListActivity> list = Robolectric.buildActivity(DeviceListActivity.class, request).setup();
        // Back finishes without a tap, so the result stays the RESULT_CANCELED set in onCreate,
        // and MainActivity must answer it with the not-found toast.
        list.get().getOnBackPressedDispatcher().onBackPressed();
        assertTrue(list.get().isFinishing());
        shadowOf(main).receiveResult(request, shadowOf(list.get()).getResultCode(), shadowOf(list.get()).getResultIntent());
        assertEquals(main.getString(R.string.device_not_found), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void goodLinesAreWrittenWithTheNextIdAndAcknowledged() throws Exception {
        connectedWithCurrentFile();
        assertEquals(ACK, answerTo(Caliper.line("SITE NO.", "7", "DIAMETER", "31")));
        assertEquals(ACK, answerTo(Caliper.line("SITE NO.", "7", "DIAMETER", "28")));

        // The header is written along with the first line, so the file holds it plus one row per
        // acknowledged line.
        String[] lines = read(FILE).split("\n");
        assertEquals(HEADER.trim(), lines[0]);
        // Latitude and longitude are 0.0 because no position was stored. The date and time follow
        // year.month.day_hour:minute:second, and the last column is the id: 1 here, 2 on the next
        // line.
        assertTrue(lines[1], lines[1].matches("7,31,0\\.0,0\\.0,\\d{4}\\.\\d\\d\\.\\d\\d_\\d\\d:\\d\\d:\\d\\d,1"));
        assertTrue(lines[2], lines[2].matches("7,28,0\\.0,0\\.0,[^,]+,2"));
        assertEquals(3, lines.length);
        // One tone per acknowledged line.
        assertEquals(2, ShadowToneGenerator.getPlayedTones().size());
        assertTrue(read("masser.log").contains("DataWroteToFileIn: "));
    }

    @Test
    public void aBadChecksumIsRefusedLoggedAndNotWritten() throws Exception {
        MainActivity main = connectedWithCurrentFile();
        String good = Caliper.line("SITE NO.", "7", "DIAMETER", "31");
        // Changing a value while keeping the old checksum makes the calculated and received sums
        // differ.
        String bad = good.replace("DIAMETER,31", "DIAMETER,32");
        assertEquals(NAK, answerTo(bad));

        // Nothing, not even the header, is written for a refused line.
        assertEquals("", read(FILE));
        String log = read("masser.log");
        assertTrue(log, log.contains("Masser: Checksum not correct: Calculated CheckSum= "));
        assertTrue(log, log.contains("Does Not Match to Received Checksum= " + good.substring(good.indexOf('*') + 1).trim()));
        // the log is no measurement file
        main.adapter.updateFileViewAdapter();
        assertEquals(1, ((ListView) main.findViewById(R.id.listview)).getCount());
    }

    @Test
    public void theChecksumMustMatchInBothDigits() throws Exception {
        connectedWithCurrentFile();
        String leadingZero = Caliper.line("SITE NO.", "7", "SPECIES", "1");
        // The checksum here is 0D, whose leading zero the next step drops.
        assertTrue(leadingZero, leadingZero.endsWith("*0D\r\n"));
        // A one-digit checksum is refused even though its value is the same; the correct line is
        // then accepted.
        assertEquals(NAK, answerTo(leadingZero.replace("*0D", "*D")));
        assertEquals(ACK, answerTo(leadingZero));
        // The header and one row; the refused line left nothing behind.
        assertEquals(2, read(FILE).split("\n").length);
    }

    @Test
    public void withoutACurrentFileTheLineIsRefused() throws Exception {
        StartApp.pickCaliper(StartApp.launch());
        // With no file tapped there is nowhere to write, so the line is refused and the user is
        // told to choose a file.
        assertEquals(NAK, answerTo(Caliper.line("SITE NO.", "7")));
        assertEquals("Choose file for the measurements", ShadowToast.getTextOfLatestToast());
    }
}
