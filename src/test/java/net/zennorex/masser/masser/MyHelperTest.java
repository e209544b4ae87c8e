/*
 * Unit tests for myHelper, run against the application's "MASSER" preferences and the single file
 * FILE. Before each test, a fresh helper gets the application context, and FILE is made current
 * with a stored position of 60.5, 25.5. Each test sets the file's contents through AppTestBase,
 * calls the helper, and reads the lines back. A row holds the caliper values, then latitude,
 * longitude, date and time, and an ID.
 */
package net.zennorex.masser.masser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MyHelperTest {

    static final String FILE = "elms_2026.02.01_07:00.txt";
    /**
     * Row timestamps carry seconds, unlike the date and time in file names.
     */
    static final String DATETIME = "\\d{4}\\.\\d\\d\\.\\d\\d_\\d\\d:\\d\\d:\\d\\d";

    myHelper helper;

    @Before
    public void chooseFile() {
        helper = new myHelper();
        helper.addContext(RuntimeEnvironment.getApplication());
        SharedPreferences.Editor editor = RuntimeEnvironment.getApplication().getSharedPreferences("MASSER", Context.MODE_PRIVATE).edit();
        editor.putString("current_file", FILE);
        editor.putString("measurement latitude", "60.5");
        editor.putString("measurement longitude", "25.5");
        // commit() writes the values synchronously, so they are in place before any test reads
        // them.
        editor.commit();
    }

    private String[] lines() throws Exception {
        return AppTestBase.read(FILE).split("\n");
    }

    @Test
    public void namesSplitIntoBaseAndDateTime() {
        assertEquals("old_elms", helper.getFileNameBaseFromNameWDateTime("old_elms_2026.02.01_07:00.txt"));
        assertEquals("2026.02.01_07:00.txt", helper.getDateTimeFromNameWDateTime("old_elms_2026.02.01_07:00.txt"));
        // A name without a date and time part gives "incorrect name format" from both splitters.
        assertEquals("incorrect name format", helper.getFileNameBaseFromNameWDateTime("elms_07:00.txt"));
        assertEquals("incorrect name format", helper.getDateTimeFromNameWDateTime("masser.log"));
    }

    @Test
    public void aNewFileGetsTheTitlesAfterTheCaliperPairThenTheMasserColumns() throws Exception {
        AppTestBase.write(FILE, "");
        // The header takes the titles from the caliper pairs, then the four Masser columns; the
        // row takes the stored 60.5, 25.5 and ID 1.
        assertTrue(helper.writeToActiveFile(helper.getTestLineForNewMeasurement()));
        String[] lines = lines();
        assertEquals("SITE NO.,TREE NO.,SPECIES,QUALITY,DIAMETER,HEIGHT M,"
                + "LATITUDE_MASSER,LONGITUDE_MASSER,DATETIME_MASSER,ID_MASSER", lines[0]);
        assertTrue(lines[1], lines[1].matches("1234,11,1,2,55,10,60\\.5,25\\.5," + DATETIME + ",1"));
    }

    @Test
    public void laterRowsTakeTheNextIdAndThePositionOfTheRowBefore() throws Exception {
        AppTestBase.write(FILE, AppTestBase.HEADER + "4,30,61.0,24.0,2026.02.01_07:01:00,41\n");
        // The new row copies 61.0, 24.0 from the row before instead of the stored position, and
        // its ID is 41 + 1 = 42.
        helper.writeToActiveFile("$CAREC,12,SITE NO.,4,DIAMETER,31,*");
        assertTrue(lines()[2], lines()[2].matches("4,31,61\\.0,24\\.0," + DATETIME + ",42"));

        // an ID that is no number is left empty
        AppTestBase.write(FILE, AppTestBase.HEADER + "4,30,61.0,24.0,2026.02.01_07:01:00,x\n");
        helper.writeToActiveFile("$CAREC,12,SITE NO.,4,DIAMETER,31,*");
        assertTrue(lines()[2], lines()[2].matches("4,31,61\\.0,24\\.0," + DATETIME + ","));
    }

    @Test
    public void withoutRowsTheNextRowTakesTheStoredPositionAndIdOne() throws Exception {
        // With a header and no rows, the next row takes the stored position and ID 1.
        AppTestBase.write(FILE, AppTestBase.HEADER);
        assertTrue(helper.writeToActiveFile("$CAREC,12,SITE NO.,4,DIAMETER,31,*"));
        assertEquals(2, lines().length);
        assertTrue(lines()[1], lines()[1].matches("4,31,60\\.5,25\\.5," + DATETIME + ",1"));

        // a file that is gone is made again, header first
        AppTestBase.file(FILE).delete();
        assertTrue(helper.writeToActiveFile("$CAREC,12,SITE NO.,4,DIAMETER,31,*"));
        assertEquals(AppTestBase.HEADER.trim(), lines()[0]);
        assertTrue(lines()[1], lines()[1].matches("4,31,60\\.5,25\\.5," + DATETIME + ",1"));
    }

    @Test
    public void withNoFileChosenNothingIsWrittenOrRead() {
        // An empty current file makes writing return false and every read come back empty.
        RuntimeEnvironment.getApplication().getSharedPreferences("MASSER", Context.MODE_PRIVATE).edit().putString("current_file", "").commit();
        assertFalse(helper.writeToActiveFile(helper.getTestLineForNewMeasurement()));
        assertTrue(helper.readActiveFile().isEmpty());
        assertTrue(helper.readCurrentLine(1, true).isEmpty());
    }

    @Test
    public void rewrittenAndEditedFilesKeepOneRowPerLine() throws Exception {
        AppTestBase.write(FILE, AppTestBase.HEADER + FileActivityTest.ROWS.replace("12,4", "4,3"));
        String[] rows = lines();
        // Only the row flagged true, rows[1], is dropped; the other two keep their order.
        helper.rewriteCurrentFile(rows[0], new ArrayList<>(Arrays.asList(rows[1], rows[2], rows[3])),
                new ArrayList<>(Arrays.asList(true, false, false)));
        assertEquals(AppTestBase.HEADER + rows[2] + "\n" + rows[3] + "\n", AppTestBase.read(FILE));

        RuntimeEnvironment.getApplication().getSharedPreferences("MASSER", Context.MODE_PRIVATE).edit().putInt("current_line", 1).commit();
        helper.changeValueInMeasurement("DIAMETER", "39");
        helper.writeToActiveFile("$CAREC,12,SITE NO.,4,DIAMETER,33,*");
        String[] edited = lines();
        assertEquals(4, edited.length);
        assertEquals(rows[2].replace("4,31,", "4,39,"), edited[1]);
        assertEquals(rows[3], edited[2]);
        // The appended row takes its position and the next ID from the row before it, as shown
        // above for later rows.
        assertTrue(edited[3], edited[3].matches("4,33,60\\.1,24\\.9,[^,]+,4"));
    }
}
