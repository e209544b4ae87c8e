/*
 * Keeps measurement rows in a comma-separated text file in the app's external files folder, with
 * the file chosen by the "current_file" entry of the "MASSER" shared preferences. Methods that
 * touch the active file look that preference up again on each call, so nothing about the file is
 * held between calls. writeToActiveFile turns a "title,value,...,*" line into a row, adds
 * coordinate, time and running ID columns, and writes the header first when the file has no lines.
 * The reading methods return the header, the raw rows, one row as a title-to-value map, or one
 * label per row, and two rewrite methods overwrite the whole file. addContext must be called
 * before the file and preference methods, since each of them goes through the stored Context.
 */
package net.zennorex.masser.masser;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;

public class myHelper {

    /**
     * Preference keys for the stored measurement position; writeToActiveFile reads them with "0.0"
     * as the default and uses them only for a file's first row.
     */
    private static final String MEASUREMENTLATITUDE = "measurement latitude";
    private static final String MEASUREMENTLONGITUDE = "measurement longitude";

    /**
     * A current-file preference with this value makes writeToActiveFile show a toast and return
     * false without writing.
     */
    private static final String NOACTIVEFILE = "no active file";

    /**
     * CURRENTFILE holds the active file's name inside the app folder; CURRENTLINE holds a 1-based
     * row number counted after the header, the same way readCurrentLine counts.
     */
    private static final String CURRENTFILE = "current_file";
    private static final String CURRENTLINE = "current_line";
    /**
     * writeToActiveFile stores the time of each successful write under this key.
     */
    private static final String LASTMEASUREMENTTIME = "time of the previous measurement";

    /**
     * Column titles appended after the measurement's own titles. readCurrentLine leaves these four
     * columns out unless asked to keep them, and readActiveFile and getMasserID find the ID column
     * by its title.
     */
    private static final String LATITUDEMASSER = "LATITUDE_MASSER";
    private static final String LONGITUDEMASSER = "LONGITUDE_MASSER";
    private static final String DATETIMEMASSER = "DATETIME_MASSER";
    private static final String IDMASSER = "ID_MASSER";

    /**
     * Tag for the log entry that holds how many nanoseconds a successful writeToActiveFile call
     * took.
     */
    private static final String WRITINGTIMINGTAG = "DataWroteToFileIn";

    // Has no '_', so MainActivity's file list leaves it out
    private static final String LOGFILE = "masser.log";

    private static final boolean D = false;

    public void addContext(Context context) {
        mContext = context;
    }
    /**
     * Null until addContext sets it, so calls that reach getMasserFolderHelper or the preferences
     * before then throw a NullPointerException.
     */
    Context mContext;

    String folder_masser = "Masser";


    /**
     * Reassigned by each method that reads the preferences, always with the same "MASSER" name and
     * private mode.
     */
    SharedPreferences mSharedPreferences;


    /**
     * The app-specific external folder that holds the measurement files and masser.log; every file
     * name in this class is resolved against it.
     */
    public File getMasserFolderHelper(){
        return mContext.getExternalFilesDir(null);
    }



    /**
     * Returns true only when the row, and the header if it was needed, reached the file. newLine
     * must contain a '*': everything from its last '*' on is dropped and the rest is split on
     * commas and '*' into title,value pairs, and with no '*' the substring call throws.
     */
    public boolean writeToActiveFile(String newLine) {

        // Timing starts here, so the logged duration covers reading, parsing and writing.
        long startTime = System.nanoTime();

        boolean successfulWriting = false;

        File myMasserFolder = getMasserFolderHelper();

        // Read again on every call, so a file chosen elsewhere takes effect on the next write.
        mSharedPreferences = mContext.getSharedPreferences("MASSER", Context.MODE_PRIVATE);
        String nameOfActiveFile = mSharedPreferences.getString(CURRENTFILE, "");

        // check that a file is selected
        if (nameOfActiveFile.equals(NOACTIVEFILE)) {
            CharSequence text = "Choose file for the measurements";
            int duration = Toast.LENGTH_LONG;
            Toast toast = Toast.makeText(mContext, text, duration);
            toast.show();
            return successfulWriting;
        }

        // import data to write to file
        String[] linesArray = newLine.substring(0,newLine.lastIndexOf("*")).split(",|\\*");


        // sb collects the row values and sbTitles the header titles, both in the order the pairs
        // appear.
        StringBuilder sb = new StringBuilder();
        StringBuilder sbTitles = new StringBuilder();

        // For the test line the split gives 14 strings, so 7 pairs; pairs 1 to 6 are kept, giving
        // titles SITE NO.,TREE NO.,SPECIES,QUALITY,DIAMETER,HEIGHT M and values 1234,11,1,2,55,10,
        // with no comma after the sixth. An odd count leaves the last title unpaired and ignored.
        for (int i = 0; i < linesArray.length / 2; i++ )
        {
            // The first pair is skipped, so for the test line the header starts at SITE NO. With
            // a single pair both builders stay empty, and the header begins with a comma.
            if(i != 0) {
                sbTitles.append(linesArray[2 * i]);
                sb.append(linesArray[2 * i + 1]);

                // Add separating commas if not last
                if (i < (linesArray.length / 2) - 1) {
                    sbTitles.append(",");
                    sb.append(",");
                }
            }
        }
        String linesArrayHeader = sbTitles.toString();


        // If the file doesn't exist, the FileReader below throws, the read is skipped, and the
        // FileWriter later creates the file.
        File myActiveFile = new File(myMasserFolder, nameOfActiveFile);
        BufferedReader mBufferedReader;
        // stays null for an empty or missing file, which then gets the header first
        String firstLine = null;
        String line = "";
        // the last row after the header, empty when there is none
        String lastLine = "";

        // Reads the whole file once only to get its header and its last row; the rows in between
        // are not kept.
        try {
            mBufferedReader = new BufferedReader(new FileReader(myActiveFile));
            firstLine = mBufferedReader.readLine();
            line = mBufferedReader.readLine();
            while (line != null) {
                lastLine = line;
                line = mBufferedReader.readLine();
            }
            mBufferedReader.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        int idMasser = 0;
        String idMasserString = "";
        String lastLatitude;
        String lastLongitude;

        // The ID is one more than the last row's final field, so a last row ending in ",7" gives
        // 8; a non-numeric field leaves the ID empty for this row. With no rows yet, the ID is 1.
        if (!lastLine.isEmpty()) {
            String[] lastLineArray = lastLine.split(",");
            try {
                idMasser = Integer.parseInt(lastLineArray[lastLineArray.length - 1]) + 1;
                idMasserString = String.valueOf(idMasser);
            } catch (NumberFormatException nfe) {
                System.out.println("Could not parse " + nfe);
            }
            // In the column order this method writes, the fourth- and third-from-last fields are
            // LATITUDE_MASSER and LONGITUDE_MASSER, so a new row repeats the previous row's
            // coordinates.
            lastLatitude = lastLineArray[lastLineArray.length - 4];
            lastLongitude = lastLineArray[lastLineArray.length - 3];
        } else {
            idMasserString = String.valueOf(1);
            lastLatitude = "";
            lastLongitude = "";
        }


        //Masser's own stuff - get measurement coordinates from SharedPreferences
        String positionLatitudeString = mSharedPreferences.getString(MEASUREMENTLATITUDE, "0.0");
        String positionLongitudeString = mSharedPreferences.getString(MEASUREMENTLONGITUDE, "0.0");
        String dateTimeMasserString = getDateTimeString();

        // The four Masser titles come after the measurement titles, so every written row ends with
        // latitude, longitude, date-time and ID, which the last-row parsing above relies on.
        String linesArrayHeaderWithMasserFields = linesArrayHeader +
                "," + LATITUDEMASSER +
                "," + LONGITUDEMASSER +
                "," + DATETIMEMASSER +
                "," + IDMASSER +
                "\n";

        // Only a file with no rows yet gets the stored position; each later row copies the
        // coordinates of the row before it, so changing the stored position does not affect those
        // rows.
        if (!lastLine.isEmpty()) {
            sb.append(",");
            sb.append(lastLatitude);
            sb.append(",");
            sb.append(lastLongitude);
            sb.append(",");
            sb.append(dateTimeMasserString);
            sb.append(",");
            sb.append(idMasserString);
            sb.append("\n");
        } else {
            sb.append(",");
            sb.append(positionLatitudeString);
            sb.append(",");
            sb.append(positionLongitudeString);
            sb.append(",");
            sb.append(dateTimeMasserString);
            sb.append(",");
            sb.append(idMasserString);
            sb.append("\n");
        }

        // write the data
        if (firstLine == null) {
            // A file that has a header but no rows gets only the row, numbered 1 and carrying the
            // stored position.
            try {
                FileWriter fwriter = new FileWriter(myActiveFile, true);
                fwriter.append(linesArrayHeaderWithMasserFields);
                fwriter.append(sb.toString());
                fwriter.close();
                successfulWriting = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                FileWriter fwriter = new FileWriter(myActiveFile, true);
                fwriter.append(sb.toString());
                fwriter.close();
                successfulWriting = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // set the previous measurement time
        if (successfulWriting) {
            // The time is taken again here, so it can differ slightly from the DATETIME_MASSER
            // value just written; commit writes the preference synchronously.
            SharedPreferences.Editor editor = mSharedPreferences.edit();
            editor.putString(LASTMEASUREMENTTIME, getDateTimeString());
            editor.commit();

            // Nanoseconds since the start of the method, appended to masser.log.
            long endTime = System.nanoTime();
            long duration = endTime - startTime;
            logToFile(WRITINGTIMINGTAG, String.valueOf(duration));
        }

        return successfulWriting;
    }




    /**
     * Builds one label per row, "base id", where base is the file name without its date and time
     * parts and id comes from the ID_MASSER column, or from the 1-based row count when the header
     * has no such column. A file "trees_A_B.txt" whose row holds ID 3 gives "trees 3". Any read
     * failure, including an empty file, returns the labels gathered up to that point.
     */
    public ArrayList<String> readActiveFile() {


        // get file info
        File myMasserFolder = getMasserFolderHelper();

        mSharedPreferences = mContext.getSharedPreferences("MASSER", Context.MODE_PRIVATE);
        String nameOfActiveFile = mSharedPreferences.getString(CURRENTFILE, "");
        File myActiveFile = new File(myMasserFolder, nameOfActiveFile);

        // Cuts at the second-to-last underscore, so "name_D_T.txt" gives "name".
        String fileNameBase = getFileNameBaseFromNameWDateTime(nameOfActiveFile);


        //read keys to map
        BufferedReader mBufferedReader;
        String line;

        String header;
        int masserIDColumnIndex = -1;
        String[] headerArray;

        ArrayList<String> keyStringsArrayList = new ArrayList<>();
        int lineCounter = 0;

        try {
            mBufferedReader = new BufferedReader(new FileReader(myActiveFile));
            header = mBufferedReader.readLine();
            // The header is split on '*' as well, matching how writeToActiveFile split the titles;
            // the rows are split on commas only.
            headerArray = header.split(",|\\*");

            // If ID_MASSER appears more than once, the last match wins.
            for (int i = 0; i < headerArray.length; i++) {
                if (IDMASSER.equals(headerArray[i])) {
                    masserIDColumnIndex = i;
                }
            }

            line = mBufferedReader.readLine();



            while (line != null) {
                lineCounter++;
                String[] lineArray = line.split(",");
                // A row shorter than the ID column throws, which ends the loop and returns the
                // labels collected before it.
                if (masserIDColumnIndex > -1) {
                    keyStringsArrayList.add(fileNameBase + " " + lineArray[masserIDColumnIndex]);
                } else {
                    keyStringsArrayList.add(fileNameBase + " " + lineCounter);
                }
                line = mBufferedReader.readLine();
            }
            mBufferedReader.close();
        } catch (Exception e) {
            e.printStackTrace();
        }




        return keyStringsArrayList;
    }


    /**
     * Returns each row after the header as it stands, in file order, or an empty list when the
     * file can't be read. numberOfMeasurementsInFile and changeValueInMeasurement rely on this
     * order matching the 1-based row numbers.
     */
    public ArrayList<String> readCurrentFileValuesToLines() {


        // get file info
        File myMasserFolder = getMasserFolderHelper();

        mSharedPreferences = mContext.getSharedPreferences("MASSER", Context.MODE_PRIVATE);
        String nameOfActiveFile = mSharedPreferences.getString(CURRENTFILE, "");
        File myActiveFile = new File(myMasserFolder, nameOfActiveFile);

        //read the measurement lines after the header
        BufferedReader mBufferedReader;
        String line;

        ArrayList<String> stringFieldsArrayList = new ArrayList<>();


        try {
            mBufferedReader = new BufferedReader(new FileReader(myActiveFile));
            // skips the header
            mBufferedReader.readLine();


            line = mBufferedReader.readLine();

            while (line != null) {

                stringFieldsArrayList.add(line);

                line = mBufferedReader.readLine();
            }
            mBufferedReader.close();
        } catch (Exception e) {
            e.printStackTrace();
        }


        return stringFieldsArrayList;
    }

    /**
     * Returns the header line as it stands: empty when the file can't be opened, and null when the
     * file exists but has no lines, because readLine returns null at end of file.
     */
    public String readCurrentFileTitles() {


        // get file info
        File myMasserFolder = getMasserFolderHelper();

        mSharedPreferences = mContext.getSharedPreferences("MASSER", Context.MODE_PRIVATE);
        String nameOfActiveFile = mSharedPreferences.getString(CURRENTFILE, "");
        File myActiveFile = new File(myMasserFolder, nameOfActiveFile);

        //read the header line
        BufferedReader mBufferedReader;
        String header = "";


        try {
            mBufferedReader = new BufferedReader(new FileReader(myActiveFile));
            header = mBufferedReader.readLine();
            mBufferedReader.close();
        } catch (Exception e) {
            e.printStackTrace();
        }


        return header;
    }


    /**
     * Overwrites the active file with titleLines followed by each row of values whose flag in
     * measurementToBeRemoved is false. Flags pair with values by index, so the flag list needs at
     * least as many entries as values; otherwise get throws outside the try and the exception
     * reaches the caller.
     */
    public void rewriteCurrentFile(String titleLines, ArrayList<String> values, ArrayList<Boolean> measurementToBeRemoved) {

        // get file info
        File myMasserFolder = getMasserFolderHelper();

        mSharedPreferences = mContext.getSharedPreferences("MASSER", Context.MODE_PRIVATE);
        String nameOfActiveFile = mSharedPreferences.getString(CURRENTFILE, "");
        File myActiveFile = new File(myMasserFolder, nameOfActiveFile);

        // The header goes first, so the file keeps the shape writeToActiveFile expects: header,
        // then one row per line.
        StringBuilder sb = new StringBuilder(titleLines + "\n");

        for (int i = 0; i < values.size(); i++) {
            if (!measurementToBeRemoved.get(i)) {
                sb.append(values.get(i));
                sb.append("\n");
            }
        }



        // write the data
        try {
            // false opens the file for overwriting rather than appending; the whole content is
            // built in memory before this point.
            FileWriter fwriter = new FileWriter(myActiveFile, false);
            fwriter.write(sb.toString());
            fwriter.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces one field of the row at CURRENTLINE and rewrites the whole file. The row is read as
     * a title-to-value map that includes the Masser columns; key's value is replaced, and the
     * values are joined back with commas in header order. A key not in the header is added as an
     * extra field at the end of that row. Titles that repeat in the header collapse into one map
     * entry, so the rebuilt row then has fewer fields.
     */
    public void changeValueInMeasurement(String key, String newValue) {

        // get file info
        File myMasserFolder = getMasserFolderHelper();

        mSharedPreferences = mContext.getSharedPreferences("MASSER", Context.MODE_PRIVATE);
        String nameOfActiveFile = mSharedPreferences.getString(CURRENTFILE, "");
        // A 1-based row number counted after the header. With 0 no row matches, readCurrentLine
        // returns an empty map, and the loop below replaces nothing.
        int iCurrentLine = mSharedPreferences.getInt(CURRENTLINE, 0);
        File myActiveFile = new File(myMasserFolder, nameOfActiveFile);


        // All three reads finish before the FileWriter truncates the file, so each of them sees
        // the original content.
        StringBuilder sb = new StringBuilder(readCurrentFileTitles());

        LinkedHashMap changedMeasurement = readCurrentLine(iCurrentLine, true);

        changedMeasurement.put(key, newValue);

        StringBuilder sbChanged = new StringBuilder();
        for (Object anEntrySet : changedMeasurement.entrySet()) {
            Map.Entry entry = (Map.Entry) anEntrySet;
            sbChanged.append((String) entry.getValue());
            sbChanged.append(",");
        }

        // Cuts the comma added after the last value, so "1234,11,8," becomes "1234,11,8".
        int posLastComma = sbChanged.lastIndexOf(",");

        StringBuilder sbChangedLine = new StringBuilder(sbChanged.substring(0, posLastComma));


        ArrayList<String> readLines = readCurrentFileValuesToLines();

        // iLines is 0-based while CURRENTLINE is 1-based, hence the minus one; every other row is
        // copied as read.
        for (int iLines = 0; iLines < readLines.size(); iLines++) {
            if (iLines != iCurrentLine - 1) {
                sb.append("\n");
                sb.append(readLines.get(iLines));
            } else {
                sb.append("\n");
                sb.append(sbChangedLine);
            }

        }
        // The file ends in "\n" as writeToActiveFile leaves it, so the next row starts a line
        sb.append("\n");

        // write the data
        try {
            FileWriter fwriter = new FileWriter(myActiveFile, false);
            fwriter.write(sb.toString());
            fwriter.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }



    /**
     * Counts the rows after the header; a header-only, empty or unreadable file gives 0.
     */
    public int numberOfMeasurementsInFile(){
        return readCurrentFileValuesToLines().size();
    }



    /**
     * Returns the row at the 1-based lineNumber, counted after the header, as a map from header
     * title to field in column order. Without includingMasserFields the four Masser columns are
     * left out; with it, every field is kept. A number that matches no row, or a file that can't
     * be read, yields an empty map.
     */
    public LinkedHashMap readCurrentLine(int lineNumber, Boolean includingMasserFields) {


        // get file info
        File myMasserFolder = getMasserFolderHelper();

        mSharedPreferences = mContext.getSharedPreferences("MASSER", Context.MODE_PRIVATE);
        String nameOfActiveFile = mSharedPreferences.getString(CURRENTFILE, "");
        File myActiveFile = new File(myMasserFolder, nameOfActiveFile);


        //read values to map
        BufferedReader mBufferedReader;
        String line;

        String header;
        String[] headerArray;

        LinkedHashMap publicMeasurementsMap = new LinkedHashMap();


        try {
            mBufferedReader = new BufferedReader(new FileReader(myActiveFile));
            header = mBufferedReader.readLine();
            // Titles are matched to fields by position. A row with more fields than titles throws
            // at headerArray[i], and the map returned then holds only the fields before that
            // point.
            headerArray = header.split(",|\\*");


            line = mBufferedReader.readLine();
            int lineCounter = 0;

            while (line != null) {
                lineCounter++;

                if (lineCounter == lineNumber) {
                    // split drops trailing empty fields, so a row that ends in empty values gives
                    // fewer map entries than the header has titles.
                    String[] lineArray = line.split(",");

                    for (int i = 0; i < lineArray.length; i++) {
                        // && binds tighter than ||, so the test reads "not a Masser column, or
                        // includingMasserFields".
                        if (!headerArray[i].equals(DATETIMEMASSER) &&
                                !headerArray[i].equals(IDMASSER) &&
                                !headerArray[i].equals(LATITUDEMASSER) &&
                                !headerArray[i].equals(LONGITUDEMASSER) || includingMasserFields) {
                            publicMeasurementsMap.put(headerArray[i], lineArray[i]);
                        }
                    }
                }
                line = mBufferedReader.readLine();
            }
            mBufferedReader.close();
        } catch (Exception e) {
            e.printStackTrace();
        }


        return publicMeasurementsMap;
    }


    /**
     * Returns the ID_MASSER field of the row at CURRENTLINE, or null when that row or column is
     * missing.
     */
    public String getMasserID() {

        // get current line number
        mSharedPreferences = mContext.getSharedPreferences("MASSER", Context.MODE_PRIVATE);
        int currentLine = mSharedPreferences.getInt(CURRENTLINE, 0);

        LinkedHashMap measurementMap = readCurrentLine(currentLine, true);

        String masserIDString = (String) measurementMap.get(IDMASSER);

        return masserIDString;
    }

    /**
     * Joins every "_" part except the last two, which makeNewFile fills with date and time, so
     * "a_b_c_d" gives "a_b". A name with fewer than three parts gives a fixed error text instead.
     */
    public String getFileNameBaseFromNameWDateTime(String nameWDateTime) {
        // Limit -1 keeps empty parts, so "a__b" splits into three parts and passes the length
        // check.
        String[] nameArray = nameWDateTime.split("_",-1);
        if (nameArray.length < 3) {
            return "incorrect name format";
        }
        StringBuilder sbFileNameBase = new StringBuilder(nameArray[0]);
        for (int i = 1; i < (nameArray.length - 2); i++) {
            sbFileNameBase.append("_").append(nameArray[i]);
        }
        return sbFileNameBase.toString();
    }

    /**
     * Rejoins the last two "_" parts with "_". For a name from makeNewFile this is the date, the
     * time and the ".txt" extension; "a_b_c_d" gives "c_d".
     */
    public String getDateTimeFromNameWDateTime(String nameWDateTime) {
        String[] nameArray = nameWDateTime.split("_",-1);
        if (nameArray.length < 3) {
            return "incorrect name format";
        }
        String timeString = nameArray[nameArray.length - 1];
        String dateString = nameArray[nameArray.length - 2];
        StringBuilder sbDateTime = new StringBuilder(dateString).append("_").append(timeString);
        return sbDateTime.toString();
    }

    /**
     * The current local time to the second; used for the DATETIME_MASSER column, the
     * last-measurement preference and log lines.
     */
    public String getDateTimeString() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd_HH:mm:ss");
        Calendar cal = Calendar.getInstance();
        String dateTimeString = dateFormat.format(cal.getTime());
        return dateTimeString;
    }

    /**
     * Deletes a file in the app folder by name. The result of delete is ignored, and the
     * current-file preference is left as it is, even when it names the deleted file.
     */
    public void deleteFile(String fileName) {

        File myMasserFolder = getMasserFolderHelper();

        File myFileToDelete = new File(myMasserFolder, fileName);

        myFileToDelete.delete();

    }

    /**
     * Keeps the date-time suffix: a current file "a_b_c.txt" renamed to "x" becomes "x_b_c.txt".
     * If the current name has fewer than three "_" parts, the suffix is the error text from
     * getDateTimeFromNameWDateTime.
     */
    public void renameCurrentFileTo(String newName){
        File myMasserFolder = getMasserFolderHelper();

        mSharedPreferences = mContext.getSharedPreferences("MASSER", Context.MODE_PRIVATE);
        String currentFileFullName = mSharedPreferences.getString(CURRENTFILE, "");
        String currentFileDateTime = getDateTimeFromNameWDateTime(currentFileFullName);

        String newFullName = newName + "_" + currentFileDateTime;

        File currentFile = new File(myMasserFolder, currentFileFullName);
        File renamedFile = new File(myMasserFolder, newFullName);
        // The preference keeps the old name when the rename fails.
        if (!currentFile.renameTo(renamedFile)) return;

        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(CURRENTFILE, newFullName);
        editor.commit();
    }


    /**
     * Builds the name from fileName, "_", the date, "_", the time to the minute and ".txt", which
     * gives the two trailing "_" parts the name helpers read. It creates the file empty in folder
     * and makes it the current file. If a file of that name already exists, it is kept and still
     * becomes current, since createNewFile then returns false without throwing. When creation
     * throws, the message is shown in a toast and the preference is left unchanged, but the name
     * is still returned.
     */
    public String makeNewFile(File folder, String fileName) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd_HH:mm");
        Calendar cal = Calendar.getInstance();
        String dateTimeString = dateFormat.format(cal.getTime());

        mSharedPreferences = mContext.getSharedPreferences("MASSER", Context.MODE_PRIVATE);

        String newFileFullName = fileName + "_" + dateTimeString + ".txt";
        File newFile = new File(folder, newFileFullName);
        try {
            newFile.createNewFile();
            SharedPreferences.Editor editor = mSharedPreferences.edit();

            editor.putString(CURRENTFILE, newFileFullName);
            editor.commit();
        } catch (Exception e) {
            Toast.makeText(mContext, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
        return newFileFullName;
    }



    /**
     * A sample in writeToActiveFile's input format: title,value pairs ending in "*", with the
     * first pair skipped when written.
     */
    public String getTestLineForNewMeasurement() {

        //returns a test data string to be written to file
        return "CAREC,12,SITE NO.,1234,TREE NO.,11,SPECIES,1,QUALITY,2,DIAMETER,55,HEIGHT M,10,*";
    }

    /**
     * Appends one line, "time tag: message", to masser.log in the app folder and creates the file
     * if needed; failures are only printed.
     */
    public void logToFile(String logMessageTag, String logMessage) {
        try {
            FileWriter fwriter = new FileWriter(new File(getMasserFolderHelper(), LOGFILE), true);
            fwriter.append(getDateTimeString() + " " + logMessageTag + ": " + logMessage + "\n");
            fwriter.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
