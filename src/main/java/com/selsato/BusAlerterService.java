/*
 * A foreground service that watches saved bus alerts and fires each one when its bus gets close
 * enough. Each start replaces the single alerter thread. That thread flattens the stop rows stored
 * in shared preferences into bus rows and polls the arrival server for every row with a
 * non-negative alert_time. It shows the row nearest its alert in the ongoing status notification,
 * and fires and clears an alert once the arrival time drops to the alert time or below. Between
 * passes it sleeps for a time derived from the nearest alert, and it stops the service when no
 * pending alert is left.
 */
package com.selsato;

import android.app.Service;
import android.com.arad.BusNotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BusAlerterService extends Service {
    private static final String TAG = "BrtNativePluginService";

    /**
     * getBusRowArrivalTime returns this on any failure, and the notification code matches it. Rows
     * with this value stay tracked but never fire.
     */
    public static final int ARRIVAL_TIME_NO_INFO = -1;

    /**
     * These are the bounds, in seconds, that smartSleep clamps the polling pause to.
     */
    private static final int MIN_SAMPLE_TIME = 15; // Seconds
    private static final int MAX_SAMPLE_TIME = 60; // Seconds

    private static final String SERVER = "http://transit-server.example:8080";

    private Thread alerterThread;
    private RequestQueue volleyRequestQueue;
    private PowerManager.WakeLock wakeLock;

    private BusNotificationManager notificationManager;

    public BusAlerterService(){

    }

    /**
     * Building the foreground notification here also creates the builder that the later status
     * updates reuse.
     */
    public void onCreate(){
        super.onCreate();

        // Initialize NotificationManager
        this.notificationManager = new BusNotificationManager(getBaseContext());

        // Promote service to Foreground Service
        this.startForeground(
                BusNotificationManager.STATUS_NOTIFICATION_ID, this.notificationManager.buildNotification());

        // Initialize networking client
        volleyRequestQueue = Volley.newRequestQueue(this);

        // A partial wake lock keeps the CPU running, so the alerter's sleeps and requests continue
        // while the screen is off. It is released in onDestroy.
        startWakeLock();
    }

    /**
     * Interrupting the running alerter ends it without stopping the service. The new thread
     * rereads storage, so starting the service again after the stored rows change makes tracking
     * follow them.
     */
    public int onStartCommand(Intent intent, int flags, int startId){
        if (alerterThread != null){
            alerterThread.interrupt();
        }
        alerterThread = new Thread(new AlerterThreadLogic(startId));
        alerterThread.start();
        // The system does not recreate the service after killing it; tracking resumes only when
        // something starts it again.
        return Service.START_NOT_STICKY;
    }

    public void onDestroy(){
        if (alerterThread != null){
            alerterThread.interrupt();
        }
        volleyRequestQueue.stop();
        stopWakeLock();
        super.onDestroy();
    }

    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * The lock is created once and acquired without a timeout. stopWakeLock checks isHeld, so a
     * lock that was never acquired is not released.
     */
    private void startWakeLock(){
        if (wakeLock == null){
            wakeLock = (
                    (PowerManager)getSystemService(Context.POWER_SERVICE))
                        .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "BusAlerterService WakeLock");
        }

        Log.d(TAG, "Acquire wake lock");
        wakeLock.acquire();
    }

    private void stopWakeLock(){
        if (wakeLock != null && wakeLock.isHeld()){
            Log.d(TAG, "Release wake lock");
            wakeLock.release();
        }
    }

    /**
     * Blocks for up to 10 seconds, so it is called only from the alerter thread. It sends GET
     * /api/arrival/{stop_code} with r set to the URL-encoded route_name and d set to dir, and
     * expects a plain number as the body. Any network, timeout, parse or missing-key failure gives
     * ARRIVAL_TIME_NO_INFO. An interrupt while waiting propagates so that the alerter can exit.
     */
    private double getBusRowArrivalTime(JSONObject busRow) throws InterruptedException {
        try {
            String url = SERVER + "/api/arrival/" + busRow.getString("stop_code") + "?" +
                    "r=" + URLEncoder.encode(busRow.getString("route_name"), "UTF-8") + "&" +
                    "d=" + busRow.getInt("dir");

            // The future acts as both the success and the error listener, which turns Volley's
            // asynchronous callback into a blocking get.
            RequestFuture<String> f = RequestFuture.newFuture();
            StringRequest request = new StringRequest(Request.Method.GET, url, f, f);
            volleyRequestQueue.add(request);

            String response = f.get(10, TimeUnit.SECONDS);

            return Double.valueOf(response);
        } catch (ExecutionException e) {
            Log.e(TAG, "ExecutionException while getting arrival time", e);
        } catch (TimeoutException e) {
            Log.e(TAG, "Timeout while getting arrival time", e);
        } catch (NumberFormatException e){
            Log.e(TAG, "Unable to parse arrival time response", e);
        } catch (JSONException e){
            Log.e(TAG, "Unable to get busRow data for arrival time request", e);
        } catch (UnsupportedEncodingException e){
            Log.e(TAG, "UnsupportedEncodingException when getting arrival time", e);
        }
        return ARRIVAL_TIME_NO_INFO;
    }

    /**
     * Worked: 4 minutes to the alert gives 25 seconds, 12 gives 65 clamped to 60, and 1.5 gives
     * 12.5 raised to 15. A null means only no-info rows are left.
     */
    private void smartSleep(Double closestAlertTime) throws InterruptedException {
        // Default sleep time is 30 seconds, otherwise 5 times the distance to closest alert hit +5
        // e.g. 2 min distance will result in 15 seconds of sleep time
        double secondsToSleep;
        if (closestAlertTime == null) { secondsToSleep = 30;}
        else { secondsToSleep = closestAlertTime * 5D + 5;}

        secondsToSleep = Math.min(MAX_SAMPLE_TIME, secondsToSleep); // At most 60 seconds sleep
        secondsToSleep = Math.max(MIN_SAMPLE_TIME, secondsToSleep); // At least 15 seconds sleep

        Log.d(TAG, "Smart sleep for " + String.valueOf(secondsToSleep) + " seconds");
        Thread.sleep((long)(secondsToSleep * 1000));
    }

    // Broadcast the alerted bus row locally
    private void sendBusArrivalIntent(JSONObject busRow){
        Intent intent = new Intent("busArrivalAlert");
        Bundle extras = new Bundle();
        extras.putString("bus_row", busRow.toString());
        extras.putInt("bus_row_id", 1234);
        intent.putExtras(extras);
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(BusAlerterService.this);
        // The synchronous send runs matching local receivers on this thread before returning.
        localBroadcastManager.sendBroadcastSync(intent);
    }

    /**
     * clearBusRowAlertTime finds the stored row by matching both id and alert_time. It must
     * therefore run while the in-memory row still holds its alert_time, before iterateBusRows sets
     * it to -1.
     */
    private void alertBus(JSONObject busRow){
        notificationManager.notifyBusArrival(busRow);
        clearBusRowAlertTime(busRow);
        sendBusArrivalIntent(busRow);
    }

    // Logic that runs in an alerter thread
    private class AlerterThreadLogic implements Runnable {
        // The start that began this alerter; stopSelf(startId) leaves the service to a newer start.
        private final int startId;

        AlerterThreadLogic(int startId){
            this.startId = startId;
        }

        /**
         * A null busRows (parse failure) leaves nothing to track, so it stops the service too.
         */
        public void run(){
            Log.d(TAG, "Alerter thread started");

            // Get the bus rows
            JSONArray busRows = getBusRows();
            if (busRows != null){
                // True means tracking ended on its own. An interrupt returns false, so a thread
                // replaced by a newer start leaves the service running for its successor.
                boolean deadThread = iterateBusRows(busRows);
                if (deadThread){
                    // Close service
                    Log.d(TAG, "No more alerts to track, stopping service");
                    BusAlerterService.this.stopSelf(startId);
                }
            } else {
                BusAlerterService.this.stopSelf(startId);
            }
        }

        /**
         * Repeats passes over all rows until a pass finds nothing left to track. Each pass writes
         * arrival_time into every pending row, fires the rows that reached their alert, and picks
         * one row for the status notification. The smallest positive time to alert wins, and a
         * no-info row is picked only when no row still has time left.
         */
        private boolean iterateBusRows(JSONArray busRows){
            try {
                while(true) {
                    // Init a variable to hold the closest relevant busRow to an alert
                    Double closestAlertTime = null;
                    JSONObject closestAlertBusRow = null;

                    for (int i = 0; i < busRows.length(); i++) {
                        try {
                            JSONObject busRow = busRows.getJSONObject(i);
                            // A negative alert_time marks a row already alerted or cleared, and
                            // that row is skipped. A pass that sees only such rows therefore ends
                            // the loop.
                            double alertTime = busRow.getInt("alert_time");

                            if (alertTime >= 0) {
                                // Get arrival time
                                double arrivalTime = getBusRowArrivalTime(busRow);
                                busRow.put("arrival_time", arrivalTime);
                                Log.d(TAG, "Arrival Time: " + String.valueOf(arrivalTime));

                                // Calculate how far the bus is from the alert hit
                                double timeToAlert = arrivalTime - alertTime;

                                // Check if no info was sent (should be waiting for a bus)
                                if (arrivalTime == ARRIVAL_TIME_NO_INFO) {
                                    // Init / update closest relevant busRow to an alert
                                    if (closestAlertBusRow == null) {
                                        closestAlertBusRow = busRow;
                                    }
                                }
                                // Check if the alert has hit
                                else if (timeToAlert <= 0) {
                                    // Right after this call the in-memory alert_time is cleared,
                                    // which keeps this row out of later passes.
                                    alertBus(busRow);
                                    Log.d(TAG, "Alert for bus " + busRow.getString("route_name"));

                                    // Clear deleted alerts from stored data
                                    busRow.put("alert_time", -1);

                                    // Clear closest found alert if it was the one cleared
                                    if (closestAlertBusRow == busRow) {
                                        closestAlertBusRow = null;
                                        closestAlertTime = null;
                                    }
                                }
                                // Update the closest relevant bus row to alert. Where still time left
                                else {
                                    if (closestAlertTime == null || timeToAlert < closestAlertTime) {
                                        closestAlertTime = timeToAlert;
                                        closestAlertBusRow = busRow;
                                    }
                                }
                            }

                        } catch (JSONException e) {
                            Log.e(TAG, "Error parsing bus row #" + String.valueOf(i) + " JSON", e);
                        }
                        // The pause runs after every row, including skipped and failed ones, so a
                        // pass over n rows takes at least n times 100 ms. An interrupt here also
                        // ends the alerter.
                        Thread.sleep(100); // throttle calls to servers
                    }

                    // When a row is picked, the pass shows it and sleeps; when none is picked, the
                    // loop ends without sleeping.
                    if (closestAlertBusRow != null) {
                        try {
                            notificationManager.setNotificationBus(closestAlertBusRow);
                            Log.d(TAG, "Notification for bus " +
                                    closestAlertBusRow.getString("route_name") + ": " +
                                    String.valueOf(closestAlertBusRow.getDouble("arrival_time")));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        smartSleep(closestAlertTime);
                    }

                    // Exit condition
                    if (closestAlertBusRow == null){ break; }
                }
            } catch (InterruptedException e) {
                Log.d(TAG, "iterateBusRows interrupted");
                return false;
            }
            return true;
        }
    }

    /**
     * Returns null when the key is missing or its JSON cannot be parsed.
     */
    private JSONArray getStopRows(){
        // Reads the same preferences file and key that setStopRows writes.
        SharedPreferences sharedPref = getBaseContext().getSharedPreferences("NativeStorage", Context.MODE_PRIVATE);
        String stopRowsString = sharedPref.getString("stop_rows", null);
        JSONArray stopRows = null;
        if (stopRowsString == null){
            Log.d(TAG, "stopRowsString is null");
        } else {
            try {
                stopRows = new JSONArray(stopRowsString);
            } catch (JSONException e) {
                Log.e(TAG, "Error parsing bus rows JSON", e);
            }
        }
        return stopRows;
    }

    private void setStopRows(JSONArray stopRows){
        SharedPreferences sharedPref = getBaseContext().getSharedPreferences("NativeStorage", Context.MODE_PRIVATE);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // the next getStopRows already sees the change.
        sharedPref.edit().putString("stop_rows", stopRows.toString()).apply();
    }

    /**
     * Two stops holding two rows and one row give three bus rows. The objects are freshly parsed,
     * so the alerter's edits to them stay in memory. No stored data gives an empty array, which
     * ends tracking after one pass; a malformed stop row gives null, which stops the service.
     */
    private JSONArray getBusRows(){
        JSONArray busRows = null;
        try {
            busRows = new JSONArray();

            JSONArray stopRows = getStopRows();

            // No stored stop rows means there are no bus rows
            if (stopRows != null) {
                for (int i = 0; i < stopRows.length(); i++){
                    JSONArray stopBusRows = stopRows.getJSONObject(i).getJSONArray("bus_rows");

                    for (int j = 0; j < stopBusRows.length(); j++){
                        busRows.put(stopBusRows.getJSONObject(j));
                    }
                }
            }

        } catch (JSONException e) {
            Log.e(TAG, "Error parsing bus rows JSON", e);
            busRows = null;
        }
        return busRows;
    }

    /**
     * Rereads storage instead of using the alerter's copies, so edits saved since the thread
     * started are kept. A row whose stored alert changed in the meantime does not match and keeps
     * its new alert. The break ends only the current stop's scan, and each match is saved.
     */
    private void clearBusRowAlertTime(JSONObject busRow){
        try {
            JSONArray stopRows = getStopRows();
            for (int i = 0; i < stopRows.length(); i++){
                JSONObject stopRow = stopRows.getJSONObject(i);
                JSONArray stopBusRows = stopRow.getJSONArray("bus_rows");
                for (int j = 0; j < stopBusRows.length(); j++){
                    JSONObject currentBusRow = stopBusRows.getJSONObject(j);
                    if (busRow.getString("id").equals(currentBusRow.getString("id")) &&
                            busRow.getInt("alert_time") == currentBusRow.getInt("alert_time"))
                    {
                        // Clear alert time for the found row and save updated JSONs.
                        currentBusRow.put("alert_time", -1);
                        stopBusRows.put(j, currentBusRow);
                        stopRow.put("bus_rows", stopBusRows);
                        stopRows.put(i, stopRow);
                        setStopRows(stopRows);
                        break;
                    }
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "Error parsing bus rows JSON", e);
        }
    }
}
