/*
 * Lists the measurement files in the helper's folder, newest first, and lets the user create,
 * open, delete or share them; it also connects to a Bluetooth device and stores each line it
 * sends. onCreate resets the shared preference keys, builds the list adapter and opens
 * DeviceListActivity at once. onStart either asks for Bluetooth to be enabled or creates the
 * service, and onActivityResult connects the device that was chosen. The service reports back
 * through mHandler, whose MESSAGE_READ branch checks each line's checksum, appends valid lines to
 * the active file, beeps and answers the device. The adapter's values and status lists are
 * index-aligned and must change together.
 */
package net.zennorex.masser.masser;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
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
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.ShareActionProvider;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The activity is itself the click listener for its three buttons and the item listener for the
 * list, so all of their events arrive in onClick and onItemClick.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    private static final String TAG = "MasserBt MainActivity";

    /**
     * Key that mHandler reads from the message's Bundle data for MESSAGE_DEVICE_NAME; TOAST below
     * is the same for MESSAGE_TOAST.
     */
    public static final String DEVICE_NAME = "device_name";
    public static final String TOAST = "toast";

    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult.
     */
    private static final int REQUEST_CONNECT_DEVICE = 1;
    private static final int REQUEST_ENABLE_BT = 2;

    // message type
    public static final int MESSAGE_STATE_CHANGE = 1;
    /**
     * For MESSAGE_READ, handleMessage casts msg.obj directly to String, so that message must carry
     * the received line there.
     */
    public static final int MESSAGE_READ = 2;
    public static final int MESSAGE_WRITE = 3;
    public static final int MESSAGE_DEVICE_NAME = 4;
    public static final int MESSAGE_TOAST = 5;

    ShareActionProvider mShareActionProvider;
    SharedPreferences mSharedPreferences;
    private static final String NOACTIVEFILE = "no active file";
    private static final String CURRENTFILE = "current_file";
    private static final boolean D = false;
    private static final String DEBUGTAG= "MasserDebug";
    private static final int NOACTIVELINE = 0;
    private static final String CURRENTLINE = "current_line";
    private static final String NOMEASUREMENTTIME = "no measurement yet";
    private static final String LASTMEASUREMENTTIME = "time of the previous measurement";
    private static final String MEASUREMENTLATITUDE = "measurement latitude";
    private static final String MEASUREMENTLONGITUDE = "measurement longitude";

    Button new_file_button, shareFilesButton, deleteFilesButton;
    EditText new_file_user_input;
    /**
     * Created in onCreate with the application context, and used for the folder, name parsing,
     * writing to the active file, deleting and logging.
     */
    myHelper globalFunctions;
    ListView listview;

    /**
     * getView reads this flag for every row, so each change must be followed by
     * notifyDataSetChanged, or visible rows keep their old checkbox visibility.
     */
    boolean checkBoxVisible;
    MySimpleArrayAdapter adapter;
    private static final String CHECKSUMTAG = "Masser: Checksum not correct";

    private TextView mTitle;

    private String mConnectedDeviceName = null;
    private BluetoothAdapter mBluetoothAdapter = null;

    private MainActivityService mMainActivityService = null;

    /**
     * Holds the last file name handled by the delete loops; the confirmation lambda writes to it
     * as well.
     */
    String deleteString;

    /**
     * While false, onCreateOptionsMenu hides the menu item that writes a test line.
     */
    final Boolean debug = false;

    MenuItem addFakeMeasurement;

    // one tone generator for every beep, released at destroy
    private ToneGenerator toneG;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Portrait is requested only before Android O; on O and later this code leaves the
        // orientation as it is.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar myToolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(myToolbar);
        // to be used from within class
        globalFunctions = new myHelper();
        globalFunctions.addContext(getApplicationContext());

        // to be used to communicate between classes without passing values
        mSharedPreferences = getSharedPreferences("MASSER", Context.MODE_PRIVATE);
        // The reset values go through one editor, and commit writes them synchronously, so they
        // are stored before any later activity in this run reads them.
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(CURRENTFILE, NOACTIVEFILE);
        editor.putInt(CURRENTLINE, NOACTIVELINE);
        editor.putString(LASTMEASUREMENTTIME, NOMEASUREMENTTIME);
        editor.putString(MEASUREMENTLATITUDE, "0.0");
        editor.putString(MEASUREMENTLONGITUDE, "0.0");

        editor.commit();

        mTitle = findViewById(R.id.bt_status);

        new_file_button = findViewById(R.id.new_file_button);
        new_file_button.setOnClickListener(this);
        new_file_button.setBackgroundColor(0xff0263a0);

        LayoutInflater li = getLayoutInflater();
        View promptsView = li.inflate(R.layout.new_file_dialog, null);
        new_file_user_input = promptsView.findViewById(R.id.new_file_user);

        // The list starts with the names that getFileNamesFromFolder keeps, already ordered newest
        // first.
        String[] fileNames = getFileNamesFromFolder(globalFunctions.getMasserFolderHelper());
        ArrayList<String> values = new ArrayList<String>(Arrays.asList(fileNames));

        checkBoxVisible = false;
        listview= findViewById(R.id.listview);
        adapter = new MySimpleArrayAdapter(this, values);

        listview.setAdapter(adapter);
        //Attach the on-click listener to
        //subscribe to user click events
        listview.setOnItemClickListener(this);

        deleteFilesButton = findViewById(R.id.delete_file_button);
        deleteFilesButton.setOnClickListener(this);

        shareFilesButton = findViewById(R.id.share_file_button);
        shareFilesButton.setOnClickListener(this);

        // Get local Bluetooth adapter
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // If the adapter is null, then Bluetooth is not supported
        if (mBluetoothAdapter == null) {
            Toast.makeText(this, "Bluetooth is not available", Toast.LENGTH_LONG).show();
            // Finishing inside onCreate moves straight to onDestroy, so onStart, which calls
            // mBluetoothAdapter.isEnabled, is not reached with a null adapter.
            finish();
            return;
        }
        // Launch the DeviceListActivity to see devices and do scan
        Intent serverIntent = new Intent(this, DeviceListActivity.class);
        // The result comes back in onActivityResult under REQUEST_CONNECT_DEVICE.
        startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
        globalFunctions.logToFile(DEBUGTAG,"Application started");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // The item stays in the menu but is hidden, so it is only reachable when debug is true.
        addFakeMeasurement = menu.findItem(R.id.action_edit);
        if (!debug) {
            addFakeMeasurement.setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_delete:
                // The same menu item toggles checkbox mode with only the delete button shown;
                // leaving the mode clears every selection flag.
                if (!checkBoxVisible) {
                    checkBoxVisible = true;
                    adapter.notifyDataSetChanged();
                    deleteFilesButton.setVisibility(View.VISIBLE);
                    shareFilesButton.setVisibility(View.GONE);
                }
                else {
                    checkBoxVisible = false;
                    adapter.notifyDataSetChanged();
                    deleteFilesButton.setVisibility(View.GONE);
                    shareFilesButton.setVisibility(View.GONE);
                    Collections.fill(adapter.status, false);
                }
                return true;
            case R.id.action_edit:
                // Appends a test line from the helper to the active file, the same way a valid
                // Bluetooth line is written.
                String newLine = globalFunctions.getTestLineForNewMeasurement();
                globalFunctions.writeToActiveFile(newLine);
                return true;
            case R.id.action_share:
                // Same toggle as delete, but showing only the share button.
                if (!checkBoxVisible) {
                    checkBoxVisible = true;
                    adapter.notifyDataSetChanged();
                    deleteFilesButton.setVisibility(View.GONE);
                    shareFilesButton.setVisibility(View.VISIBLE);
                }
                else {
                    checkBoxVisible = false;
                    adapter.notifyDataSetChanged();
                    deleteFilesButton.setVisibility(View.GONE);
                    shareFilesButton.setVisibility(View.GONE);
                    Collections.fill(adapter.status, false);
                }
                return true;
            case R.id.bluetooth:
                // Launch the DeviceListActivity to see devices and do scan
                Intent serverIntent = new Intent(this, DeviceListActivity.class);
                startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Builds a plain-text send intent whose text is the current file name from preferences; while
     * mShareActionProvider is null it does nothing.
     */
    private void setShareIntent() {
        if (mShareActionProvider != null) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra (Intent.EXTRA_SUBJECT, "Android Development");
            intent.putExtra (Intent.EXTRA_TEXT, mSharedPreferences.getString(CURRENTFILE, ""));
            mShareActionProvider.setShareIntent(intent);
        }
    }

    /**
     * The list passed in is handed to ArrayAdapter, which keeps that same list, so adding or
     * removing through values and then notifying changes what the ListView shows.
     */
    public class MySimpleArrayAdapter extends ArrayAdapter<String> {
        private final Context context;
        private final List<String> values;
        /**
         * One flag per row, in the same order as values; delete and share read it by position, so
         * its size must track values.
         */
        private final ArrayList<Boolean> status;

        public MySimpleArrayAdapter(Context context, List<String> values) {
            super(context, -1, values);
            this.context = context;
            this.values = values;
            // Arrays.asList over a new Boolean array gives values.size() null entries, which the
            // fill then sets to false.
            this.status = new ArrayList<Boolean>(Arrays.asList(new Boolean[values.size()]));
            Collections.fill(status, false);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call and convertView is ignored, so each row's
            // checkbox state is rebuilt from status alone.
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = inflater.inflate(R.layout.rowlayout, parent, false);
            TextView firstLine = rowView.findViewById(R.id.firstLine);

            TextView secondLine = rowView.findViewById(R.id.secondLine);
            CheckBox checkBox = rowView.findViewById(R.id.checkBox1);
            if (checkBoxVisible) {
                checkBox.setVisibility(View.VISIBLE);
            }
            else {
                checkBox.setVisibility(View.GONE);
            }
            // The listener captures this row's position and mirrors each check change into status;
            // setChecked below fires it when the state changes, writing the same value back.
            checkBox.setOnCheckedChangeListener((buttonView,isChecked) -> {
                if(isChecked){
                    status.set(position,true);
                } else{
                    status.set(position,false);
                }
            });
            // Rows past the end of status stay unchecked.
            if (status.size() > position) {
                checkBox.setChecked(status.get(position));
            }
            // Splitting with limit -1 keeps empty parts, so the last two parts are always the time
            // with extension and the date. Example: "beam_1.2.3_4.5.6.txt" gives time "4.5.6" and
            // date "1.2.3", which is shown reversed as "3.2.1 | 4.5.6". The date needs at least
            // three dot-separated pieces and the time a '.'.
            String[] splitString = values.get(position).split("_", -1);
            firstLine.setText(globalFunctions.getFileNameBaseFromNameWDateTime(values.get(position)));
            String timeWithExtension = splitString[splitString.length-1];
            String timeString = timeWithExtension.substring(0,timeWithExtension.lastIndexOf('.'));
            String dateString = splitString[splitString.length-2];
            String[] dateSplitter = dateString.split("\\.", -1);
            dateString = dateSplitter[2] + "." + dateSplitter[1] + "." + dateSplitter[0];
            secondLine.setText(dateString + " | " + timeString);

            return rowView;
        }

        /**
         * Reloads the names from disk and rebuilds status at the new size, so all selections are
         * lost; onResume calls it, so the list is current after returning from another activity.
         */
        public void updateFileViewAdapter() {
            File masserFolder = globalFunctions.getMasserFolderHelper();
            String[] fileNames = getFileNamesFromFolder(masserFolder);
            ArrayList<String> values = new ArrayList<String>(Arrays.asList(fileNames));
            this.clear();
            this.addAll(values);
            status.clear();
            status.addAll(Arrays.asList(new Boolean[values.size()]));
            Collections.fill(status, false);
            this.notifyDataSetChanged();
        }
    }

    /**
     * Keeps only names with at least two '_', which getView's parsing relies on. Returns an empty
     * array when the folder is missing or cannot be listed. listFiles gives no order, so the files
     * are sorted by the date and time in their names, and the reverse puts the newest first.
     */
    public String[] getFileNamesFromFolder (File folderName) {
        String[] files = new String[0];
        if (folderName.exists()) {
            File[] fileArray = folderName.listFiles();
            if (null != fileArray) {
                Arrays.sort(fileArray, (a, b) -> globalFunctions.getDateTimeFromNameWDateTime(a.getName())
                        .compareTo(globalFunctions.getDateTimeFromNameWDateTime(b.getName())));
                // Sized for every file, then cut down to the i names kept.
                files = new String[fileArray.length];
                int i = 0;
                for (File oneFile : fileArray) {
                    String fileNameWithPath = oneFile.toString();
                    // Only the part after the last '/' is kept, the same bare name that the
                    // helper's other methods receive.
                    String fileName = fileNameWithPath.substring(fileNameWithPath.lastIndexOf("/")+1);
                    String[] fileNameParts = fileName.split("_", -1);
                    if (fileNameParts.length >= 3) {
                        files[i] = fileName;
                        i++;
                    }
                }
                files = Arrays.copyOfRange(files,0,i);
                Collections.reverse(Arrays.asList(files));
            }
        }
        return files;
    }

    /**
     * MEDIA_MOUNTED is the state in which external storage can be read and written.
     */
    public boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The chosen name goes to FileActivity only through the CURRENTFILE preference; the intent
        // carries no extra.
        String item = adapter.values.get(position);
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(CURRENTFILE, item);
        editor.commit();
        setShareIntent();
        Intent i = new Intent(this, FileActivity.class);
        startActivity(i);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.new_file_button:
                // If storage is not writable the button does nothing, with no message to the user.
                if (isExternalStorageWritable()) {
                    File masserFolder = globalFunctions.getMasserFolderHelper();
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                    // set dialog message
                    LayoutInflater layoutInflater = getLayoutInflater();
                    // A fresh dialog view is inflated per click, so the lookup in the lambda reads
                    // this dialog's text field, not the one inflated in onCreate.
                    View promptView = layoutInflater.inflate(R.layout.new_file_dialog, null);
                    alertDialogBuilder.setView(promptView);
                    alertDialogBuilder.setPositiveButton("Continue", (dialog, which) -> {
                            new_file_user_input = promptView.findViewById(R.id.new_file_user);
                            String new_file_here = new_file_user_input.getText().toString();
                            String newFileName = globalFunctions.makeNewFile(masserFolder,new_file_here);
                            // The new file and its status flag go to the top to match the
                            // reversed folder order.
                            adapter.values.add(0, newFileName);
                            adapter.status.add(0, false);
                            adapter.notifyDataSetChanged();
                            // FLAG_ACTIVITY_NO_HISTORY keeps MapsActivity out of the back stack
                            // once the user leaves it.
                            Intent i = new Intent(getApplicationContext(),MapsActivity.class);
                            i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                            startActivity(i);
                    });
                    alertDialogBuilder.setNegativeButton("Cancel", (dialog, which) ->
                            dialog.cancel()
                    );
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                }
                break;
            case R.id.delete_file_button:
                // Checkbox mode is switched off before confirmation, but the flags in status stay
                // set until the dialog is answered.
                checkBoxVisible = false;
                adapter.notifyDataSetChanged();
                deleteFilesButton.setVisibility(View.GONE);
                StringBuilder filesToBeDeleted = new StringBuilder();
                deleteString = "";
                // First pass only builds the list of base names for the confirmation text; nothing
                // is removed yet.
                for (int x = adapter.values.size()-1; x >= 0; x--) {
                    if(adapter.status.get(x)){
                        Log.e("CB", "" + x);
                        deleteString = adapter.values.get(x);
                        filesToBeDeleted.append(globalFunctions.getFileNameBaseFromNameWDateTime(deleteString));
                        filesToBeDeleted.append("\n");
                    }
                }
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                // set dialog message
                LayoutInflater layoutInflater = getLayoutInflater();
                View promptView = layoutInflater.inflate(R.layout.delete_confirmation_layout, null);
                TextView filesText = promptView.findViewById(R.id.delete_confirmation_files);
                filesText.setText(filesToBeDeleted.toString());
                alertDialogBuilder.setView(promptView);
                alertDialogBuilder.setPositiveButton("yes", (dialog, which) -> {
                        // Walking from the end keeps lower indices valid while removing, and
                        // values and status lose the same index so they stay aligned. Example:
                        // with flags at 1 and 3 of five rows, index 3 goes first, then 1.
                        for (int x = adapter.values.size()-1; x >= 0; x--) {
                            if (adapter.status.get(x)) {
                                Log.e("CB", "" + x);
                                deleteString = adapter.values.get(x);
                                adapter.values.remove(x);
                                globalFunctions.deleteFile(deleteString);
                                adapter.status.remove(x);
                            }
                        }
                        adapter.notifyDataSetChanged();
                });
                alertDialogBuilder.setNegativeButton("No", (dialog, which) ->
                        dialog.cancel()
                );
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
                break;
            // Each checked name becomes a content URI from FileProvider with a fixed authority;
            // getUriForFile throws IllegalArgumentException for a file outside the provider's
            // configured paths.
            case R.id.share_file_button:
                checkBoxVisible = false;
                adapter.notifyDataSetChanged();
                shareFilesButton.setVisibility(View.GONE);
                ArrayList<Uri> files = new ArrayList<>();
                File masserFolder = globalFunctions.getMasserFolderHelper();
                for (int x = adapter.values.size()-1; x >= 0; x--) {
                    if (adapter.status.get(x)) {
                        Log.e("CB", "" + x);
                        String path = adapter.values.get(x);
                        String authority = "net.zennorex.masser.masser.provider";
                        File fileToSend = new File(masserFolder,path);
                        Uri uri = FileProvider.getUriForFile(this, authority, fileToSend);
                        files.add(uri);
                    }
                }
                // Selections are cleared once the URIs are collected; if nothing was checked the
                // intent is still sent with an empty list.
                Collections.fill(adapter.status, false);
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Measurements from Masser caliber");
                shareIntent.setType("text/plain");
                shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
                startActivity(shareIntent);

            // The share case has no break and falls through here, where default only breaks.
            default:
                break;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // If BT is not on, request that it be enabled.
        // setupCommand() will then be called during onActivityResult
        if (!mBluetoothAdapter.isEnabled()) {
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
            // Otherwise, setup the session
        } else {
            // The service is created only once; after that onResume decides whether it needs to
            // start.
            if (mMainActivityService == null) {
                setupCommand();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, so files added or removed elsewhere show up and all selections are
        // reset.
        adapter.updateFileViewAdapter();
        // Performing this check in onResume() covers the case in which BT was
        // not enabled during onStart(), so we were paused to enable it...
        // onResume() will be called when ACTION_REQUEST_ENABLE activity returns.
        if (mMainActivityService != null) {
            // Only if the state is STATE_NONE, do we know that we haven't started already
            if (mMainActivityService.getState() == MainActivityService.STATE_NONE) {
                // Start the Bluetooth services
                mMainActivityService.start();
            }
        }
    }

    /**
     * Handing mHandler to the service is how connection states, received lines and toasts come
     * back to this activity.
     */
    private void setupCommand() {
        // Initialize the MainActivityService to perform bluetooth connections
        mMainActivityService = new MainActivityService(this, mHandler);
    }

    @Override
    public synchronized void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Stops the Bluetooth service and frees the shared tone generator when the activity goes
        // away.
        super.onDestroy();
        // Stop the Bluetooth service
        if (mMainActivityService != null) mMainActivityService.stop();
        if (toneG != null) toneG.release();
    }

    /**
     * This is the XOR of every character except '$' and '*', wherever they occur. Assigning the
     * first value is the same as XOR with the starting 0. Example: "$AZ*" gives 0x41 ^ 0x5A =
     * 0x1B, returned as "1B". The result is the low byte in two digits, so 0x05 becomes "05",
     * also when a character above 0x7F makes a negative byte.
     */
    private static String getChecksum(String sentence) {
        // Loop through all chars to get a checksum
        int checksum = 0;
        for(int i=0; i<sentence.length(); i++) {
            char c = sentence.charAt(i);
            // No checksum for $ or *
            if (c == '$' || c == '*'){
                continue;
            }
            // When the running value returns to zero partway through, assigning the next byte
            // equals XOR with zero, so this branch never changes the result.
            if (checksum == 0){
                checksum = (byte) c;
            }
            else{
                checksum = checksum  ^ (byte) c;
            }
        }
        return String.format("%02X", checksum & 0xFF);
    }

    // The Handler that gets information back from the MainActivityService
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_STATE_CHANGE:
                    switch (msg.arg1) {
                        // The title appends mConnectedDeviceName as last stored by a
                        // MESSAGE_DEVICE_NAME message.
                        case MainActivityService.STATE_CONNECTED:
                            mTitle.setText(R.string.title_connected_to);
                            mTitle.append(" " + mConnectedDeviceName);
                            break;
                        case MainActivityService.STATE_CONNECTING:
                            mTitle.setText(R.string.title_connecting);
                            break;
                        case MainActivityService.STATE_LISTEN:
                        case MainActivityService.STATE_NONE:
                            mTitle.setText(R.string.title_not_connected);
                            break;
                    }
                    break;
                // Write confirmations need no action here.
                case MESSAGE_WRITE:
                    break;
                // A line counts only if it ends with '*', then the checksum in hex, then one
                // character before the final '\n'. A missing '\n' makes the end index -1 and
                // fails the check. Example: "$AZ*1B\r\n" has '*' at 3, so the start index is 4; '\n'
                // is at 7, so the received checksum is substring(4, 6) = "1B".
                case MESSAGE_READ:
                    String readMessage = (String) msg.obj;
                    boolean fileWritten = false;
                    //add the measurement line to the active file
                    int checksumIndexEnd = readMessage.lastIndexOf("\n");
                    int checksumIndexStart = readMessage.lastIndexOf("*") + 1;
                    // Also false when '*' is missing: the start index is then 0, which passes only
                    // if '\n' is at index 1 or later.
                    boolean wellFormed = checksumIndexEnd - 1 >= checksumIndexStart;
                    String receivedCheckSumString = "";
                    String calculatedCheckSum = "";
                    if (wellFormed) {
                        receivedCheckSumString = readMessage.substring(checksumIndexStart,checksumIndexEnd-1);
                        // The sentence runs up to and including '*', and getChecksum skips '$' and
                        // '*', so only the characters between them are counted.
                        String sentence = readMessage.substring(0,checksumIndexStart);
                        calculatedCheckSum = getChecksum(sentence);
                    }
                    // The whole received line, checksum and line ending included, is what gets
                    // written to the active file.
                    if (wellFormed && calculatedCheckSum.equals(receivedCheckSumString)) {
                        //if received checksum is correct
                        fileWritten =  globalFunctions.writeToActiveFile(readMessage);
                        // The beep marks a valid checksum, not a successful write.
                        if (toneG == null) toneG = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
                        toneG.startTone(ToneGenerator.TONE_PROP_BEEP2);
                        //tell the BT-device we received the line
                        if (fileWritten) {
                            // Replies 0x06 only when the line was both valid and written.
                            mMainActivityService.writeInt(Integer.parseInt("06",16));
                        }
                        else {
                            // A valid line that the helper failed to write gets the same 0x15
                            // reply as a bad checksum.
                            mMainActivityService.writeInt(Integer.parseInt("15", 16));
                        }
                    }
                    else
                    {
                        //tell the BT-device one of the lines was not received correctly
                        globalFunctions.logToFile(CHECKSUMTAG,"Calculated CheckSum= " + calculatedCheckSum + " Does Not Match to Received Checksum= " + receivedCheckSumString);
                        // For a malformed line both checksum strings are still empty in the log
                        // entry.
                        mMainActivityService.writeInt(Integer.parseInt("15",16));
                    }
                    break;
                case MESSAGE_DEVICE_NAME:
                    // save the connected device's name
                    mConnectedDeviceName = msg.getData().getString(DEVICE_NAME);
                    Toast.makeText(getApplicationContext(), "Connected to "
                            + mConnectedDeviceName, Toast.LENGTH_SHORT).show();
                    break;
                case MESSAGE_TOAST:
                    Toast.makeText(getApplicationContext(), msg.getData().getString(TOAST),
                            Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    /**
     * Handles both the device picker and the request to enable Bluetooth.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_CONNECT_DEVICE:
                // When DeviceListActivity returns with a device to connect
                if (resultCode == Activity.RESULT_OK) {
                    // Get the device MAC address
                    String address = data.getExtras()
                            .getString("device_address");
                    // Get the BLuetoothDevice object
                    BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
                    // Attempt to connect to the device
                    mMainActivityService.connect(device);
                }
                // A cancelled picker only shows a toast; no connection is attempted.
                if (resultCode == Activity.RESULT_CANCELED) {
                    Toast.makeText(this, R.string.device_not_found,
                            Toast.LENGTH_SHORT).show();
                }
                break;
            // A refused enable request finishes the activity, since the service cannot be set up
            // without Bluetooth.
            case REQUEST_ENABLE_BT:
                // When the request to enable Bluetooth returns
                if (resultCode == Activity.RESULT_OK) {
                    // Bluetooth is now enabled, so set up a session
                    setupCommand();
                } else {
                    // User did not enable Bluetooth or an error occurred
                    Log.d(TAG, "BT not enabled");
                    Toast.makeText(this, R.string.bt_not_enabled_leaving,
                            Toast.LENGTH_SHORT).show();
                    finish();
                }
        }
    }
}
