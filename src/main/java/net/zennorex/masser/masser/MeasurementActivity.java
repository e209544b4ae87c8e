/*
 * Reads one row of the current file as an ordered map from column title to value and lists it as
 * "title: value". The row is chosen by the "current_line" index in the "MASSER" preferences and
 * read through myHelper.readCurrentLine. The title bar joins the current file's base name with
 * getMasserID(), giving "trees 2" for the second row in the tests. Tapping an entry opens a dialog
 * holding its value. Save hands the title and new text to changeValueInMeasurement and reads the
 * row again, so the list shows what the file now holds.
 */
package net.zennorex.masser.masser;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Shows one measurement of the current file, the line stored under "current_line", as its titles
 * and values. Tapping a value lets the user change it in the file.
 */
public class MeasurementActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    private static final String CURRENTFILE = "current_file";
    private static final String CURRENTLINE = "current_line";

    SharedPreferences mSharedPreferences;
    myHelper globalFunctions;
    ArrayAdapter<String> mAdapter;
    LinkedHashMap<String, String> mMeasurement;
    /**
     * Titles in the map's insertion order, so a list position maps back to its column title.
     */
    ArrayList<String> mTitles;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.measurement_activity_layout);
        Toolbar toolbar = findViewById(R.id.measurement_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        globalFunctions = new myHelper();
        globalFunctions.addContext(getApplicationContext());
        mSharedPreferences = getSharedPreferences("MASSER", MODE_PRIVATE);

        String currentFile = mSharedPreferences.getString(CURRENTFILE, "");
        getSupportActionBar().setTitle(globalFunctions.getFileNameBaseFromNameWDateTime(currentFile)
                + " " + globalFunctions.getMasserID());

        ListView lv = findViewById(R.id.measurement_values);
        mAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        lv.setAdapter(mAdapter);
        lv.setOnItemClickListener(this);
        showMeasurement();
    }

    @SuppressWarnings("unchecked")
    private void showMeasurement() {
        // Row 0 is read when no index is stored. The map and the titles are rebuilt on every call,
        // so after an edit both match the file again.
        mMeasurement = globalFunctions.readCurrentLine(mSharedPreferences.getInt(CURRENTLINE, 0), false);
        mTitles = new ArrayList<>(mMeasurement.keySet());
        // Cleared first, because this also runs after every save.
        mAdapter.clear();
        for (String title : mTitles) {
            mAdapter.add(title + ": " + mMeasurement.get(title));
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // For example, in the test row "12,41", position 1 is DIAMETER and the dialog starts out
        // holding 41.
        String title = mTitles.get(position);
        EditText input = new EditText(this);
        input.setText(mMeasurement.get(title));
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setView(input)
                .setPositiveButton(R.string.save, (dialog, which) -> {
                    // Only the title and the new text are passed; the helper decides which row
                    // changes. In the test, row 2's 41 becomes 44 in the file.
                    globalFunctions.changeValueInMeasurement(title, input.getText().toString());
                    showMeasurement();
                })
                .setNegativeButton(R.string.cancel, (dialog, which) -> dialog.cancel())
                .show();
    }
}
