/*
 * A Cordova plugin that lets the web layer drive native code by action name. updateAlarms starts
 * BusAlerterService, and each start restarts its alerter thread on the saved stop rows.
 * getOldBuses returns rows read from the legacy database, and moveToBackground opens the home
 * screen.
 */
package com.selsato;

import android.content.Intent;
import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

public class BrtNativePlugin extends CordovaPlugin {
    private static final String TAG = "BrtNativePlugin";

    public BrtNativePlugin(){

    }

    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        Log.d(TAG, "Initializing BrtNativePlugin");
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        Log.d(TAG, "Execute called, action: " + action);
        if (action.equals("updateAlarms")) {
            cordova.getActivity().startService(new Intent(cordova.getActivity(), BusAlerterService.class));
        } else if (action.equals("getOldBuses")){
            JSONArray oldStopRows = OldDbMigrator.getOldBuses(cordova.getActivity().getApplicationContext());
            Log.d(TAG, "Found " + oldStopRows.length() + " old stop rows");
            callbackContext.success(oldStopRows);
        } else if (action.equals("moveToBackground")){
            Intent i = new Intent();
            i.setAction(Intent.ACTION_MAIN);
            i.addCategory(Intent.CATEGORY_HOME);
            cordova.getActivity().startActivity(i);
        }

        // Returns true for every action, including unrecognised ones. Only getOldBuses reports a
        // result through the callback.
        return true;
    }
}
