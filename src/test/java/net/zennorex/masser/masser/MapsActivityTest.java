/*
 * One end-to-end test follows a new file from the map screen to the file screen: a GPS fix is
 * simulated, the caliper is picked through StartApp, and a file is created. It then checks that
 * the position the map stores in preferences is the one the first measured row gets.
 */
package net.zennorex.masser.masser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class MapsActivityTest extends AppTestBase {

    @Test
    public void theMapStoresThePositionThatTheFirstRowOfTheNewFileGets() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The permission and the fix are set before launch, so a position is already there when
        // the map screen asks for it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(61.4981);
        fix.setLongitude(23.7610);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);

        MainActivity main = StartApp.launch();
        StartApp.pickCaliper(main);
        main.findViewById(R.id.new_file_button).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.new_file_user)).setText("larches");
        press(dialog, DialogInterface.BUTTON_POSITIVE);

        MapsActivity maps = next(main, MapsActivity.class);
        SharedPreferences prefs = app.getSharedPreferences("MASSER", Context.MODE_PRIVATE);
        assertEquals("61.4981", prefs.getString("measurement latitude", ""));
        // The stored text is the number's shortest form, 23.761, not the 23.7610 set above.
        assertEquals("23.761", prefs.getString("measurement longitude", ""));

        maps.findViewById(R.id.maps_continue_button).performClick();
        next(maps, FileActivity.class);
        // The caliper sends site 3, diameter 27, and the app answers with ACK.
        assertEquals(0x06, answerTo(Caliper.line("SITE NO.", "3", "DIAMETER", "27")));
        // Index 0 holds the header, so index 1 is the first measured row.
        String firstRow = read(prefs.getString("current_file", "")).split("\n")[1];
        assertTrue(firstRow, firstRow.startsWith("3,27,61.4981,23.761,"));
    }
}
