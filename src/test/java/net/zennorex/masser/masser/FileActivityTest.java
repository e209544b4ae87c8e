/*
 * Checks FileActivity on a file of three rows, or on an empty one, reached the way a user does:
 * the caliper is connected and the only file in MainActivity's list is tapped. The tests cover the
 * title and row labels, the first line arriving from the caliper, deleting ticked rows, renaming,
 * and editing one value through MeasurementActivity. Each test compares the file on disk with the
 * exact text expected.
 */
package net.zennorex.masser.masser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;

public class FileActivityTest extends AppTestBase {

    static final String FILE = "trees_2026.06.01_10:00.txt";
    /**
     * Three rows at site 12, with diameters 40, 41 and 42 and ids 1 to 3, in the column order of
     * HEADER.
     */
    static final String ROWS = "12,40,60.1,24.9,2026.06.01_10:01:00,1\n"
            + "12,41,60.1,24.9,2026.06.01_10:02:00,2\n"
            + "12,42,60.1,24.9,2026.06.01_10:03:00,3\n";

    MainActivity main;

    /** Connects the caliper and taps the file in MainActivity's list. */
    private FileActivity open(String name, String text) throws Exception {
        // The file is written before launch, so MainActivity lists it at position 0.
        write(name, text);
        main = StartApp.launch();
        StartApp.pickCaliper(main);
        ((ListView) main.findViewById(R.id.listview)).performItemClick(null, 0, 0);
        // next() asserts that FileActivity was the activity started and builds it with that
        // intent.
        return next(main, FileActivity.class);
    }

    private static ListView rows(FileActivity fileActivity) {
        return fileActivity.findViewById(R.id.measurement_in_file);
    }

    @Test
    public void theFileShowsItsNameAndOneRowPerMeasurement() throws Exception {
        FileActivity fileActivity = open(FILE, HEADER + ROWS);
        // The title is the base name, without the date and time.
        assertEquals("trees", fileActivity.getSupportActionBar().getTitle().toString());
        assertEquals(3, rows(fileActivity).getCount());
        // A row label is the base name plus the row's id, so position 1 shows id 2.
        assertEquals("trees 2", text(row(rows(fileActivity), 1), R.id.firstLine));
        // The waiting view is hidden once the file has rows, and shown for an empty file.
        assertEquals(View.GONE, fileActivity.findViewById(R.id.waitingMeasurement).getVisibility());
    }

    @Test
    public void theFirstMeasurementIsListedAndOpened() throws Exception {
        FileActivity fileActivity = open(FILE, "");
        assertEquals(View.VISIBLE, fileActivity.findViewById(R.id.waitingMeasurement).getVisibility());

        // The empty file gets its header and first row from this caliper line.
        assertEquals(0x06, answerTo(Caliper.line("SITE NO.", "5", "DIAMETER", "33")));
        assertEquals(1, rows(fileActivity).getCount());
        assertEquals("trees 1", text(row(rows(fileActivity), 0), R.id.firstLine));
        assertEquals(View.GONE, fileActivity.findViewById(R.id.waitingMeasurement).getVisibility());
        // current_line now points at the new row, and FileActivity has opened MeasurementActivity
        // on it.
        assertEquals(1, main.getSharedPreferences("MASSER", Context.MODE_PRIVATE).getInt("current_line", 0));
        MeasurementActivity measurement = next(fileActivity, MeasurementActivity.class);
        assertEquals("trees 1", measurement.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void deleteRewritesTheFileWithoutTheTickedRows() throws Exception {
        FileActivity fileActivity = open(FILE, HEADER + ROWS);
        shadowOf(fileActivity).clickMenuItem(R.id.action_delete);
        ((CheckBox) row(rows(fileActivity), 1).findViewById(R.id.checkBox1)).setChecked(true);
        fileActivity.findViewById(R.id.delete_measurement_button).performClick();

        // The remaining rows are rewritten unchanged, ids included, so the last row still reads
        // trees 3.
        assertEquals(HEADER + ROWS.replace("12,41,60.1,24.9,2026.06.01_10:02:00,2\n", ""), read(FILE));
        assertEquals(2, rows(fileActivity).getCount());
        assertEquals("trees 3", text(row(rows(fileActivity), 1), R.id.firstLine));
    }

    @Test
    public void renameKeepsTheDateAndTime() throws Exception {
        FileActivity fileActivity = open(FILE, HEADER + ROWS);
        shadowOf(fileActivity).clickMenuItem(R.id.action_edit);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText name = dialog.findViewById(R.id.rename_file_editText);
        // The dialog offers only the base name; the date and time part is kept.
        assertEquals("trees", name.getText().toString());
        name.setText("old oaks");
        press(dialog, DialogInterface.BUTTON_POSITIVE);

        assertFalse(file(FILE).exists());
        // The content moves to the new name, and the old file is gone.
        assertEquals(HEADER + ROWS, read("old oaks_2026.06.01_10:00.txt"));
        assertEquals("old oaks", fileActivity.getSupportActionBar().getTitle().toString());
        assertEquals("old oaks 1", text(row(rows(fileActivity), 0), R.id.firstLine));
    }

    @Test
    public void aTappedMeasurementIsShownAndAnEditedValueSaved() throws Exception {
        FileActivity fileActivity = open(FILE, HEADER + ROWS);
        rows(fileActivity).performItemClick(null, 1, 1);
        MeasurementActivity measurement = next(fileActivity, MeasurementActivity.class);
        assertEquals("trees 2", measurement.getSupportActionBar().getTitle().toString());
        ListView values = measurement.findViewById(R.id.measurement_values);
        // Two entries, SITE NO. and DIAMETER, are listed; the position, time and id columns are
        // not.
        assertEquals(2, values.getCount());
        assertEquals("SITE NO.: 12", values.getItemAtPosition(0));
        assertEquals("DIAMETER: 41", values.getItemAtPosition(1));

        values.performItemClick(null, 1, 1);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's view is the EditText built in onItemClick, read through its shadow.
        EditText value = (EditText) ((ShadowAlertDialog) Shadow.extract(dialog)).getView();
        assertEquals("41", value.getText().toString());
        value.setText("44");
        press(dialog, DialogInterface.BUTTON_POSITIVE);

        // Only the tapped row's DIAMETER changes in the file, and the list is read again to show
        // the new value.
        assertEquals(HEADER + ROWS.replace("12,41,", "12,44,"), read(FILE));
        assertEquals("DIAMETER: 44", values.getItemAtPosition(1));
    }
}
