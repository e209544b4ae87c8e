package net.zennorex.masser.masser;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.ShareActionProvider;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.location.LocationRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Serves as the delete button's click listener and the list's item listener, so onClick and
 * onItemClick below receive those events directly.
 */
public class FileActivity extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    /*
    Interval in which new measurements are requested
     */
    public static final int UPDATE_INTERVAL_IN_SECONDS = 5;
    /**
     * Preference key for the 1-based row MeasurementActivity is opened on; it is written when a
     * row is tapped or when a file gets its first measurement.
     */
    private static final String CURRENTLINE = "current_line";
    /*
    Interval in which the measurements occur, in milliseconds
     */
    private static final long UPDATE_INTERVAL = UPDATE_INTERVAL_IN_SECONDS * 1000;
    private static final String CURRENTFILE = "current_file";
    /**
     * Key whose change the preference listener takes as the sign that a new measurement was
     * written.
     */
    private static final String LASTMEASUREMENTTIME = "time of the previous measurement";
    private static final int MILLISECONDS_PER_SECOND = 1000;
    private static final int FASTEST_INTERVAL_IN_SECONDS = 1;
    /**
     * 1000 ms per second times 1 second gives 1000 ms.
     */
    private static final long FASTEST_INTERVAL = MILLISECONDS_PER_SECOND * FASTEST_INTERVAL_IN_SECONDS;
    private static final String MEASUREMENTLATITUDE = "measurement latitude";
    private static final String MEASUREMENTLONGITUDE = "measurement longitude";
    private static final String NOACTIVEFILE = "no active file";
    SharedPreferences mSharedPreferences;
    String currentFile;
    myHelper globalFunctions;
    boolean checkBoxVisible;
    TextView waitingMeasurement;
    Button deleteMeasurementsButton;
    FileArrayAdapter mAdapter;
    ShareActionProvider mShareActionProvider;
    EditText renameUserInput;
    SharedPreferences.OnSharedPreferenceChangeListener prefListener;
    private LocationRequest mLocationRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Portrait is forced only below Android 8.0 (API 26), and it is requested before
        // super.onCreate; newer versions keep their default orientation.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.file_activity_layout);
        Toolbar toolbar = findViewById(R.id.file_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        globalFunctions = new myHelper();
        globalFunctions.addContext(getApplicationContext());

        mSharedPreferences = getSharedPreferences("MASSER", Context.MODE_PRIVATE);

        //Show "waiting for a measurement" -text
        waitingMeasurement = findViewById(R.id.waitingMeasurement);
        // If measurements exist at launch, the waiting text is hidden at once; otherwise it stays
        // until the listener counts more than zero.
        if (globalFunctions.numberOfMeasurementsInFile() > 0) {
            waitingMeasurement.setVisibility(View.GONE);
        }

        checkBoxVisible = false;

        // Load current file name
        currentFile = mSharedPreferences.getString(CURRENTFILE, "");
        String fileNameToShow = globalFunctions.getFileNameBaseFromNameWDateTime(currentFile);
        getSupportActionBar().setTitle(fileNameToShow);

        ArrayList<String> fileTitlesAndValues = globalFunctions.readActiveFile();

        final ListView lv = findViewById(R.id.measurement_in_file);
        // The list from readActiveFile becomes the adapter's data, and the adapter creates one
        // FALSE checkbox flag per entry.
        mAdapter = new FileArrayAdapter(this, fileTitlesAndValues);
        lv.setAdapter(mAdapter);
        lv.setOnItemClickListener(this);

        // Set listeners
        deleteMeasurementsButton = findViewById(R.id.delete_measurement_button);
        deleteMeasurementsButton.setOnClickListener(this);

        // Set the rename input from Dialog
        LayoutInflater inflater = this.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.new_file_dialog, null);
        renameUserInput = dialogView.findViewById(R.id.rename_file_editText);

        // Set the update listener for preferences
        prefListener = (prefs, key) -> {
            if (key.equals(LASTMEASUREMENTTIME)) {
                ArrayList<String> fileTitles = globalFunctions.readActiveFile();
                mAdapter.updateFileViewAdapter(fileTitles);
                int numberOfMeasurements = globalFunctions.numberOfMeasurementsInFile();
                if (numberOfMeasurements == 1) {
                    // If this is the first measurement for the new file, then we start MeasurementActivity

                    // Set current measurement line
                    SharedPreferences.Editor editor = mSharedPreferences.edit();
                    editor.putInt(CURRENTLINE, 1);
                    editor.commit();

                    startActivity(new Intent(getApplicationContext(), MeasurementActivity.class));
                }

                // Show a new measurement appearing to user
                if (numberOfMeasurements > 0) {
                    waitingMeasurement.setVisibility(View.GONE);
                }
            }
        };
        // SharedPreferences holds its listeners only weakly, so the prefListener field is what
        // keeps this lambda reachable while it is registered.
        mSharedPreferences.registerOnSharedPreferenceChangeListener(prefListener);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_file, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        switch (id) {
            case R.id.action_delete:
                // action_delete toggles selection mode. Turning it on shows the checkboxes and the
                // delete button. Turning it off hides them and clears every flag, so nothing is
                // still selected the next time. notifyDataSetChanged redraws the rows so getView
                // applies the new checkBoxVisible.
                if (!checkBoxVisible) {
                    checkBoxVisible = true;
                    mAdapter.notifyDataSetChanged();
                    deleteMeasurementsButton.setVisibility(View.VISIBLE);

                } else {
                    checkBoxVisible = false;
                    mAdapter.notifyDataSetChanged();
                    deleteMeasurementsButton.setVisibility(View.GONE);
                    Collections.fill(mAdapter.status, Boolean.FALSE);
                }
                return true;

            case R.id.action_edit:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                LayoutInflater inflater = getLayoutInflater();
                View dialogView = inflater.inflate(R.layout.rename_file_layout, null);
                builder.setView(dialogView);
                final EditText userInput = dialogView.findViewById(R.id.rename_file_editText);
                // Get current file name
                String lastFileName = mSharedPreferences.getString(CURRENTFILE, "");
                // The dialog is prefilled with the stored name passed through
                // getFileNameBaseFromNameWDateTime, so the user edits that base name rather than
                // the full stored one.
                lastFileName = globalFunctions.getFileNameBaseFromNameWDateTime(lastFileName);
                userInput.setText(lastFileName);

                builder.setPositiveButton("Yes", (dialogInterface, i) -> {
                    String newFileName = userInput.getText().toString();
                    globalFunctions.renameCurrentFileTo(newFileName);
                    ArrayList<String> fileTitles = globalFunctions.readActiveFile();
                    mAdapter.updateFileViewAdapter(fileTitles);
                    // Update the title of the action bar to show the new current file without the date
                    String currentFileName = mSharedPreferences.getString(CURRENTFILE, "");
                    currentFileName = globalFunctions.getFileNameBaseFromNameWDateTime(currentFileName);
                    Objects.requireNonNull(getSupportActionBar()).setTitle(currentFileName);
                });
                builder.setNegativeButton("No", (dialog, whichButton) -> dialog.cancel());
                builder.create().show();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onClick(View view) {
        // Hiding the checkboxes only changes checkBoxVisible; the flags in status are kept,
        // because the rewrite and the loop below still need them.
        if (view.getId() == R.id.delete_measurement_button) {
            // Hide the checkboxes
            checkBoxVisible = false;
            mAdapter.notifyDataSetChanged();
            deleteMeasurementsButton.setVisibility(View.GONE);

            // Re-write current file without selected measurements
            ArrayList<String> fileIdsAndLocations = globalFunctions.readCurrentFileValuesToLines();
            String firstLine = globalFunctions.readCurrentFileTitles();
            // status is passed unchanged, so its order must match the order of the value lines
            // from readCurrentFileValuesToLines, with flag i belonging to line i.
            globalFunctions.rewriteCurrentFile(firstLine, fileIdsAndLocations, mAdapter.status);
            int fileArrayTotalLines = mAdapter.values.size();
            // Rows are removed from the last index down so that the indexes still to be checked do
            // not shift. With flags [false, true, true], i=2 and then i=1 are removed, leaving row
            // 0. Going upward, row 2 would move into slot 1 after the first removal and be
            // skipped. values and status lose the same index together, so they stay the same
            // length.
            for (int i = fileArrayTotalLines - 1; i >= 0; i--) {
                if (mAdapter.status.get(i)) {
                    // If the measurements have been checked
                    // Remove unwanted measurements
                    mAdapter.values.remove(i);
                    mAdapter.status.remove(i);
                }
            }
            // Refresh the list
            mAdapter.notifyDataSetChanged();
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // Store the selected line
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        // List positions start at 0 but CURRENTLINE starts at 1. Tapping the first row stores 1,
        // the same value written for a file's first measurement.
        editor.putInt(CURRENTLINE, position + 1);
        editor.commit();

        Intent fileIntent = new Intent(this, MeasurementActivity.class);
        startActivity(fileIntent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The file is reread on each resume because the listener was off while paused, so
        // measurements written in the meantime would otherwise be missing. This also resets all
        // checkbox flags.
        ArrayList<String> fileTitles = globalFunctions.readActiveFile();
        mAdapter.updateFileViewAdapter(fileTitles);
        // Register for the particular preferenceListener
        mSharedPreferences.registerOnSharedPreferenceChangeListener(prefListener);
    }

    @Override
    protected void onPause() {
        // With the listener removed, measurements written while the activity is paused do not
        // touch its views; onResume catches up by rereading the file.
        super.onPause();
        // Unregister for the particular preferenceListener
        mSharedPreferences.unregisterOnSharedPreferenceChangeListener(prefListener);
    }

    // Adapter with checkbox
    public class FileArrayAdapter extends ArrayAdapter<String> {
        /**
         * As an inner class, the adapter can read the activity's checkBoxVisible. status holds one
         * flag per row, at the same index as values.
         */
        private final Context context;
        private final List<String> values;
        private final ArrayList<Boolean> status;

        public FileArrayAdapter(Context context, List<String> values) {
            // The resource id is -1 because getView is overridden and inflates
            // rowlayout_file_activity itself, so the default row layout is never used.
            super(context, -1, values);
            this.context = context;
            this.values = values;
            // Arrays.asList over a new Boolean array yields values.size() nulls, and the fill
            // turns them into FALSE; for example, 3 rows give [false, false, false].
            this.status = new ArrayList<>(Arrays.asList(new Boolean[values.size()]));
            Collections.fill(status, Boolean.FALSE);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A fresh row is inflated on every call and convertView is ignored, so no checkbox
            // carries over a checked state or listener from another position.
            View rowView = inflater.inflate(R.layout.rowlayout_file_activity, parent, false);
            TextView textView = rowView.findViewById(R.id.firstLine);
            CheckBox checkbox = (CheckBox) rowView.findViewById(R.id.checkBox1);
            if (checkBoxVisible) {
                checkbox.setVisibility(View.VISIBLE);
            } else {
                checkbox.setVisibility(View.GONE);
            }

            // The listener is attached before the setChecked call below. Restoring the stored flag
            // may fire it, and it then writes back the same value.
            checkbox.setOnCheckedChangeListener((compoundButton, isChecked) -> {
                if (isChecked) {
                    status.set(position, true);
                } else {
                    status.set(position, false);
                }
            });

            checkbox.setChecked(status.get(position));

            textView.setText(values.get(position));

            return rowView;
        }

        public void updateFileViewAdapter(List<String> items) {
            // clear and addAll change the adapter's underlying list, which is the same list object
            // as values. That is why status is rebuilt from values.size() only after they run.
            this.clear();
            this.addAll(items);
            // Reset the checkboxes
            status.clear();
            status.addAll(Arrays.asList(new Boolean[values.size()]));
            Collections.fill(status, Boolean.FALSE);
            notifyDataSetChanged();
        }
    }

}
