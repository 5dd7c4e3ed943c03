package com.selsato.realtime.metropoline;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

/**
 * The app's start: loads the web app, whose start page config.xml names.
 */
public class MainActivity extends CordovaActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadUrl(launchUrl);
    }
}
