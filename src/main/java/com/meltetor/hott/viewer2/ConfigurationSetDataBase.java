/*
 * Keeps named measurement lists in one SQLite table and moves them to and from a text file in
 * shared storage. A single instance, made through getInstance, loads the supported and default
 * measurement names from string resources. setMeasurementList inserts a row when the list's id is
 * 0 and updates it otherwise, writing the row id back into the object. Export reads every row
 * through the title-sorted cursor and writes each as one "id@title@measurements@config" line with
 * newlines turned into '#'. Import reverses this, always inserting new rows because deserialize
 * resets the id to 0. Results are shown as toasts through HottDataViewer.context while that
 * activity is not finishing.
 */
package com.meltetor.hott.viewer2;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.util.Log;
import android.widget.Toast;

import gde.utils.FileUtils;
import gde.utils.StringHelper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import me.drakeet.support.toast.ToastCompat;

/**
 * Database support for settings
 */
public class ConfigurationSetDataBase extends SQLiteOpenHelper {
    final static private String CLASS             = "ConfigSetDataBase";
    final static private String MEASUREMENT_LIST  = "measurement_lists";
    final static private String MEASUREMENTS      = "measurements";
    final static private String CONFIGURATIONS    = "configurations";
    final static public  String ID                = "_id";
    final static public  String TITLE             = "title";

    /**
     * Every text column is declared not null, so each MeasurementList field must hold a string,
     * even an empty one, before it is stored.
     */
    final private static String MAIN_DATABASE_CREATE = "create table " + MEASUREMENT_LIST
                                                       + " (" + ID    + " integer primary key autoincrement, "
                                                               + TITLE        + " text not null, "
                                                               + MEASUREMENTS + " text not null, "
                                                               + CONFIGURATIONS + " text not null);";
    /**
     * This holds all 29 names from Measurement00 to Measurement28 in order, so a name's position
     * equals its resource number.
     */
    final public List<String> SUPPORTED_MEASUREMENTS;
    /**
     * A ten-name subset in its own display order, used only to build the default list.
     */
    private final List<String> INITIAL_MEASUREMENTS;
    private final  String INITIAL_MEASUREMENT_LIST;

    private static ConfigurationSetDataBase instance = null;

    /**
     * @return the only instance of the Data Base
     */
    public static synchronized ConfigurationSetDataBase getInstance(Context context) {
        // The method is synchronized, so two threads calling it at the same time still get one
        // shared helper.
        if (instance == null) {
            instance = new ConfigurationSetDataBase(context);
        }
        return instance;
    }

    @SuppressWarnings("deprecation")
    private ConfigurationSetDataBase(Context context) {
        // The database file has the same name as its table, at version 1. A higher version would
        // call onUpgrade, which leaves the existing table untouched.
        super(context, MEASUREMENT_LIST, null, 1);

        Resources res = context.getResources();
        SUPPORTED_MEASUREMENTS = new ArrayList<>(Arrays.asList(
                res.getString(R.string.Measurement00),
                res.getString(R.string.Measurement01),
                res.getString(R.string.Measurement02),
                res.getString(R.string.Measurement03),
                res.getString(R.string.Measurement04),
                res.getString(R.string.Measurement05),
                res.getString(R.string.Measurement06),
                res.getString(R.string.Measurement07),
                res.getString(R.string.Measurement08),
                res.getString(R.string.Measurement09),
                res.getString(R.string.Measurement10),
                res.getString(R.string.Measurement11),
                res.getString(R.string.Measurement12),
                res.getString(R.string.Measurement13),
                res.getString(R.string.Measurement14),
                res.getString(R.string.Measurement15),
                res.getString(R.string.Measurement16),
                res.getString(R.string.Measurement17),
                res.getString(R.string.Measurement18),
                res.getString(R.string.Measurement19),
                res.getString(R.string.Measurement20),
                res.getString(R.string.Measurement21),
                res.getString(R.string.Measurement22),
                res.getString(R.string.Measurement23),
                res.getString(R.string.Measurement24),
                res.getString(R.string.Measurement25),
                res.getString(R.string.Measurement26),
                res.getString(R.string.Measurement27),
                res.getString(R.string.Measurement28) ));

        INITIAL_MEASUREMENTS = new ArrayList<>(Arrays.asList(
                res.getString(R.string.Measurement24),
                res.getString(R.string.Measurement25),
                res.getString(R.string.Measurement00),
                res.getString(R.string.Measurement01),
                res.getString(R.string.Measurement02),
                res.getString(R.string.Measurement03),
                res.getString(R.string.Measurement06),
                res.getString(R.string.Measurement07),
                res.getString(R.string.Measurement22),
                res.getString(R.string.Measurement23) ));
        INITIAL_MEASUREMENT_LIST = res.getString(R.string.InitialConfig);
    }

    /**
     * Creates the data base with the table measurement_lists if not
     * yet available.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // SQLiteOpenHelper runs this only when the database file does not exist yet.
        db.execSQL(MAIN_DATABASE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    @Override
    public synchronized void close() {
        super.close();
    }

    /**
     * Insert or update a measurement list.
     * The ID is used to determine between insert and update.
     * @param measurementList is used to get title, measurements, and configurations. The ID is used to determine between insert and update
     * @return the ID of the inserted or updated measurement list
     */
    public long setMeasurementList(final MeasurementList measurementList) {
        ContentValues values = new ContentValues();
        // The id is left out for a new list so that SQLite assigns the next autoincrement value.
        if (measurementList.id != 0) values.put(ID, measurementList.id); // set the ID for updating an existing entity
        values.put(TITLE, measurementList.title);
        values.put(MEASUREMENTS, measurementList.measurements);
        values.put(CONFIGURATIONS, measurementList.announcementConfiguration);

        if (measurementList.id == 0) { // insert new
            // insert returns the new row id, or -1 on failure. That value is stored in the object
            // so a later call updates the same row instead of inserting again.
            measurementList.id = getWritableDatabase().insert(MEASUREMENT_LIST, null, values);
        }
        else { // update existing
            // The id is passed as a bound argument to the "_id=?" clause, so only that one row
            // changes.
            getWritableDatabase().update(MEASUREMENT_LIST, values, ID + "=?", new String[] {String.valueOf(measurementList.id)});
        }
        return measurementList.id;
    }

    /**
     * create a default measurement list
     */
    public long createDefaultMeasurementList() {
        // The default list has id 0, so this always inserts a new row and returns its id.
        return setMeasurementList(getDefaultMeasurementList());
    }

    private MeasurementList getDefaultMeasurementList() {
        MeasurementList measurementList = new MeasurementList();
        measurementList.title = INITIAL_MEASUREMENT_LIST;
        // The ten default names become one string, with '\n' passed to listToString as the
        // separator.
        measurementList.measurements = StringHelper.listToString(INITIAL_MEASUREMENTS, '\n');
        measurementList.announcementConfiguration = "";
        return measurementList;
    }

    /**
     * @param id the ID of the requested entity
     * @return a new MeasurementList instance from the entity with the requested ID, null if there is no such entity
     */
    public MeasurementList getMeasurementList(final long id) {
        MeasurementList measurementList = new MeasurementList();
        Cursor cursor = null;
        try {
            // The query selects at most one row, because _id is the primary key.
            cursor = getReadableDatabase().query(MEASUREMENT_LIST,
                    new String[]{ ID, TITLE, MEASUREMENTS, CONFIGURATIONS },
                    ID + "=?",      new String[] { String.valueOf(id) }, null, null, null);
            if (cursor.moveToFirst()) {
                measurementList.id = id;
                measurementList.title = cursor.getString(cursor.getColumnIndexOrThrow(TITLE));
                measurementList.measurements = cursor.getString(cursor.getColumnIndexOrThrow(MEASUREMENTS));
                measurementList.announcementConfiguration = cursor.getString(cursor.getColumnIndexOrThrow(CONFIGURATIONS));
                return measurementList;
            }
            // No row has this id, so the caller gets null.
            return null;
        } catch (RuntimeException e) {
            Log.e(CLASS, e.getMessage(), e);
        } finally {
            // This runs on every path, including both returns above, so the cursor never stays
            // open.
            if (cursor != null && !cursor.isClosed()) cursor.close();
        }
        // This is reached only after a RuntimeException was logged. The caller then gets a
        // non-null object that may be empty or only partly filled.
        return measurementList;
    }

    /**
     * @return the ID of the first entity of the table, 0 if there is none
     */
    public long getFirstMeasurementListID() {
        Cursor cursor = null;
        try {
            // With no ORDER BY, "first" is whatever row SQLite returns first, not the lowest
            // title.
            cursor = getReadableDatabase().query(MEASUREMENT_LIST,
                    new String[]{ ID },
                    null, null, null, null, null, null);
            if (cursor.moveToFirst()) {
                return cursor.getLong(cursor.getColumnIndexOrThrow(ID));
            }
        } catch (RuntimeException e) {
            Log.e(CLASS, e.getMessage(), e);
        } finally {
            if (cursor != null && !cursor.isClosed()) cursor.close();
        }
        // An empty table and a failed query both give 0. Autoincrement row ids start at 1, so 0
        // never names a real row.
        return 0;
    }

    /**
     * The caller owns the returned cursor and must close it. Rows come sorted by title using
     * Android's LOCALIZED collation.
     */
    public Cursor getMeasurementListsCursor() {
        return getReadableDatabase().query(MEASUREMENT_LIST,
                new String[]{ ID, TITLE, MEASUREMENTS, CONFIGURATIONS },
                null, null, null, null, TITLE+ " COLLATE LOCALIZED");
    }

    /**
     * @param id the ID of the entity to be deleted
     */
    public void removeMeasurementList(final long id) {
        // The id is a long, so the text joined into the WHERE clause is only digits.
        getWritableDatabase().delete(MEASUREMENT_LIST, ID + "=" + id, null);
    }

    /**
     * An id of 0 marks a list that has not been stored yet.
     */
    public static class MeasurementList {
        public String title, measurements, announcementConfiguration;
        /**
         * The id is package-private so only this package, in particular setMeasurementList, can
         * assign it.
         */
        long id;

        public MeasurementList() {
            id = 0;
            title = "";
            measurements = "";
            announcementConfiguration = "";
        }

        MeasurementList(long id, String title, String measurements, String announcementConfiguration) {
            this.id = id;
            this.title = title;
            this.measurements = measurements;
            this.announcementConfiguration = announcementConfiguration;
        }

        static String serialize(final MeasurementList measurementList) {
            // For id 3, title "Glider", measurements "A\nB" and an empty configuration this gives
            // "3@Glider@A#B@". Replacing newlines keeps each list on one line of the file.
            return String.format(Locale.getDefault(), "%d@%s@%s@%s", measurementList.id, measurementList.title, measurementList.measurements, measurementList.announcementConfiguration)
                    .replace("\n", "#");
        }

        @NonNull
        static MeasurementList deserialize(final String cfgString) {
            // -1 keeps the trailing empty configuration of a line such as "3@Glider@A#B@".
            String[] values = cfgString.split("@", -1);
            // The stored id in values[0] is ignored, so an imported list is always inserted as
            // new. Only the measurements and configuration get '#' turned back into newlines. A
            // line with fewer than four fields throws, and importMeasurementLists then catches it
            // and stops.
            return new ConfigurationSetDataBase.MeasurementList(0, values[1], values[2].replace("#", "\n"), values[3].replace("#", "\n"));
        }
    }

    /**
     * export all measurements list under /Documents/MeltetorHoTTViewer2.cfg
     */
    public void exportMeasurementLists() {
        BufferedWriter writer = null;
        Cursor cursor = null;
        try {
            cursor = getMeasurementListsCursor();
            // With an empty table no file is written, but the OK toast below still appears.
            if (cursor.moveToFirst()) {
                List<MeasurementList>measurementsLists = new ArrayList<>();
                do {
                    Log.i(HottDataViewer.class.getSimpleName(), "export add " + cursor.getString(cursor.getColumnIndexOrThrow(TITLE)));
                    measurementsLists.add(new MeasurementList(cursor.getLong(cursor.getColumnIndexOrThrow(ID)),
                        cursor.getString(cursor.getColumnIndexOrThrow(TITLE)),
                        cursor.getString(cursor.getColumnIndexOrThrow(MEASUREMENTS)),
                        cursor.getString(cursor.getColumnIndexOrThrow(CONFIGURATIONS))));
                } while(cursor.moveToNext());
                // The cursor is closed and set to null before the file work, so the finally block
                // does not close it a second time.
                cursor.close();
                cursor = null;

                // write new file
                File dir = Environment.getExternalStoragePublicDirectory("");
                FileUtils.validateDirectory(dir);
                String fileName = dir + "/Documents/MeltetorHoTTViewer2.cfg";
                // Passing false replaces any older file. In ISO-8859-1, characters outside Latin-1
                // are written as replacement characters, and import reads the file back with the
                // same charset.
                writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fileName, false), "ISO-8859-1"));
                for (MeasurementList measurementList : measurementsLists) {
                    writer.write(MeasurementList.serialize(measurementList));
                    writer.write("\n");
                }
                writer.flush();
                writer.close();
            }
            // The toast is shown only while the viewer activity exists and is not finishing, so a
            // closed screen is never used.
            if (HottDataViewer.context != null &&  !HottDataViewer.context.isFinishing())
                ToastCompat.makeText(HottDataViewer.context, "/Documents/MeltetorHoTTViewer2.cfg - OK", Toast.LENGTH_SHORT).show();
        }
        catch (Exception e) {
            e.printStackTrace();
            if (HottDataViewer.context != null &&  !HottDataViewer.context.isFinishing())
                ToastCompat.makeText(HottDataViewer.context, "/Documents/MeltetorHoTTViewer2.cfg - " + e.getClass().getSimpleName(), Toast.LENGTH_SHORT).show();
        }
        finally {
            if (cursor != null && !cursor.isClosed()) cursor.close();
            // Closing again after the earlier close does no harm, and this also covers the paths
            // where an exception skipped it.
            if (writer != null) try { writer.close(); } catch (IOException e) { e.printStackTrace(); }
        }
    }

    /**
     * import from /Documents/MeltetorHoTTViewer2.cfg
     */
    public void importMeasurementLists() {
        File dir = Environment.getExternalStoragePublicDirectory("");
        String fileName = dir + "/Documents/MeltetorHoTTViewer2.cfg";
        BufferedReader reader = null;
        try {
            FileUtils.validateDirectory(dir);
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(fileName), "ISO-8859-1"));
            String currentLine = reader.readLine();
            while (currentLine != null) {
                // Each line becomes a new row, so importing the same file twice stores every list
                // twice. Rows inserted before an error stay, because there is no transaction.
                setMeasurementList(MeasurementList.deserialize(currentLine));
                currentLine = reader.readLine();
            }
            reader.close();
        }
        catch (FileNotFoundException e) {
            // A missing file gets its own message instead of the generic exception toast.
            if (HottDataViewer.context != null &&  !HottDataViewer.context.isFinishing())
                ToastCompat.makeText(HottDataViewer.context, "No /Documents/MeltetorHoTTViewer2.cfg", Toast.LENGTH_SHORT).show();
        }
        catch (Exception e) {
            Log.e(CLASS, e.getMessage(), e);
            if (HottDataViewer.context != null &&  !HottDataViewer.context.isFinishing())
                ToastCompat.makeText(HottDataViewer.context, "/Documents/MeltetorHoTTViewer2.cfg - " + e.getClass().getSimpleName(), Toast.LENGTH_SHORT).show();
        } finally {
            if (reader != null) try { reader.close(); } catch (IOException e) { Log.e(CLASS, e.getMessage(), e);}
        }
    }
}
