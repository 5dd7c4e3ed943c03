/*
 * Reads the legacy MetropolineDb SQLite database, if its file exists, and turns each row of its
 * buses table into a stop row JSON object. Each stop row holds a one-element bus_rows array.
 * getOldBuses opens the database read-only, walks the rows in order_index order and collects the
 * results. cursorToStopRow converts one row and returns null for a row it cannot convert, which
 * the caller skips. Without the file the result is an empty array.
 */
package com.selsato;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OldDbMigrator {

    // Database Strings
    private static final String DATABASE_NAME = "MetropolineDb";

    /**
     * The columns array in getOldBuses lists these names in a fixed order, and cursorToStopRow
     * relies on that order when it reads by position.
     */
    public static final String ROUTE_TABLE_NAME = "routes";
    public static final String KEY_ROUTE_ID = "route_id";
    public static final String KEY_AGENCY_ID = "agency_id";
    public static final String KEY_ROUTE_NAME = "route_name";
    public static final String KEY_ROUTE_DST = "route_dst";
    public static final String KEY_ROUTE_DST_CITY = "route_dst_city";
    public static final String KEY_ROUTE_DIR = "route_dir";
    public static final String KEY_ROUTE_HASH = "route_hash";
    public static final String KEY_ROUTE_SRC = "route_src";
    public static final String KEY_ROUTE_SRC_CITY = "route_src_city";

    public static final String BUS_TABLE_NAME = "buses";
    public static final String KEY_STOP_ID = "stop_id";
    public static final String KEY_STOP_CODE = "stop_code";
    public static final String KEY_STOP_NAME = "stop_name";
    public static final String KEY_STOP_CITY = "stop_city";
    private static final String KEY_STOP_ADDRESS = "stop_address";
    private static final String KEY_STOP_LAT = "stop_lat";
    private static final String KEY_STOP_LON = "stop_lon";

    public static final String KEY_ROWID = "_id";
    public static final String KEY_ORDER = "order_index";

    private static final String TAG = "BrtNativePluginOldDbMigrator";

    public static JSONArray getOldBuses(Context context){
        Log.d(TAG, "getOldBuses called");
        JSONArray oldStopRows = new JSONArray();

        File dbFile = context.getDatabasePath(DATABASE_NAME);

        Cursor cursor;
        // When the legacy file is absent nothing is opened and the empty array is returned.
        if (dbFile.exists()){
            Log.d(TAG, "DB exists");
            SQLiteDatabase database =
                    SQLiteDatabase.openDatabase(dbFile.getPath(), null, SQLiteDatabase.OPEN_READONLY);

            // Buses table
            String[] columns = new String[] {KEY_STOP_ID,
                    KEY_STOP_CODE,
                    KEY_STOP_NAME,
                    KEY_STOP_CITY,
                    KEY_STOP_ADDRESS,
                    KEY_STOP_LAT,
                    KEY_STOP_LON,
                    KEY_ROUTE_ID,
                    KEY_AGENCY_ID,
                    KEY_ROUTE_NAME,
                    KEY_ROUTE_DST,
                    KEY_ROUTE_DST_CITY,
                    KEY_ROUTE_DIR};

            cursor = database.query(
                    BUS_TABLE_NAME, columns, null, null, null, null, KEY_ORDER);

            if (cursor != null){
                JSONObject stopRow;
                try {
                    while (cursor.moveToNext()) {

                        // Build stopRow
                        stopRow = cursorToStopRow(cursor);

                        if (stopRow != null) {
                            Log.d(TAG, "stopRow added");
                            oldStopRows.put(stopRow);
                        }
                    }
                } finally {
                    // Both the cursor and the database are closed even when the loop throws.
                    cursor.close();
                    database.close();
                }
            }
        }

        return oldStopRows;
    }

    /**
     * Reads values by position, following the order of the columns array. Positions 0 to 6 fill
     * the stop fields; 8 to 12 give the agency, route name, destination, destination city and
     * direction. The stop's id, code and name are copied into the bus row as stop_id, stop_code
     * and stop_name.
     */
    private static JSONObject cursorToStopRow(Cursor cursor){
        Log.d(TAG, "cursorToStopRow called");
        JSONObject stopRow = null;

        try {
            stopRow = new JSONObject();
            stopRow.put("id", Integer.valueOf(cursor.getString(0)));
            stopRow.put("code", Integer.valueOf(cursor.getString(1)));
            stopRow.put("name", cursor.getString(2));
            stopRow.put("city",cursor.getString(3));
            stopRow.put("address", cursor.getString(4));
            stopRow.put("lat", Double.valueOf(cursor.getString(5)));
            stopRow.put("lon", Double.valueOf(cursor.getString(6)));

            JSONObject busRow = new JSONObject();

            // Hard coded agency fix for "0.1"
            String agencyID = cursor.getString(8);
            if ("0.1".equals(agencyID)){
                agencyID = "15";
            }
            // Integer.valueOf would throw NumberFormatException on 0.1, so the mapping above lets
            // those rows convert instead of being dropped.
            busRow.put("agency_id", Integer.valueOf(agencyID));
            busRow.put("route_name", cursor.getString(9));
            busRow.put("dst", cursor.getString(10));
            busRow.put("dst_city", cursor.getString(11));
            busRow.put("dir", Integer.valueOf(cursor.getString(12)));
            busRow.put("stop_id", stopRow.getInt("id"));
            busRow.put("stop_code", stopRow.getInt("code"));
            busRow.put("stop_name", stopRow.getString("name"));

            JSONArray busRows = new JSONArray();
            busRows.put(busRow);

            stopRow.put("bus_rows", busRows);

        } catch (JSONException | NumberFormatException | NullPointerException e) {
            e.printStackTrace();
            // A non-numeric value throws NumberFormatException, and a null column read by
            // Double.valueOf throws NullPointerException. Either one drops the whole row.
            stopRow = null;
        }
        return stopRow;
    }
}
