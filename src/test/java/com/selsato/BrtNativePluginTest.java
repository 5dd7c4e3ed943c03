package com.selsato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import com.selsato.realtime.metropoline.MainActivity;

import org.apache.cordova.ExposedJsApi;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowWebView;

/**
 * Drives the app as the web app does: MainActivity starts, then each action goes through
 * Cordova's JS bridge.
 */
@RunWith(RobolectricTestRunner.class)
public class BrtNativePluginTest {
    private MainActivity activity;
    private WebView webView;
    private ExposedJsApi bridge;
    private int bridgeSecret;

    @Before
    public void startApp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        ShadowWebView shadowWebView = shadowOf(webView);
        String url = shadowWebView.getLastLoadedUrl();
        // Finish the page load as a real WebView would, then get the secret as cordova.js does.
        shadowWebView.getWebViewClient().onPageStarted(webView, url, null);
        shadowWebView.getWebViewClient().onPageFinished(webView, url);
        JsPromptResult prompt = new JsPromptResult(result -> { });
        shadowWebView.getWebChromeClient().onJsPrompt(webView, url, "", "gap_init:0", prompt);
        bridgeSecret = Integer.parseInt(prompt.getStringResult());
        bridge = (ExposedJsApi) shadowWebView.getJavascriptInterface("_cordovaNative");
    }

    /** Calls an action the way cordova.exec does and returns what the bridge queued back. */
    private String exec(String action) throws Exception {
        String queued = bridge.exec(bridgeSecret, "BrtNativePlugin", action, "cb1", "[]");
        return queued == null ? "" : queued;
    }

    /** The JSON that an action sent back through its callback. */
    private JSONArray execForArray(String action) throws Exception {
        String queued = exec(action);
        return new JSONArray(queued.substring(queued.indexOf(" S01 cb1 ") + 9));
    }

    /** Makes the database that the older app version left behind, as that version laid it out. */
    private SQLiteDatabase legacyDatabase() {
        java.io.File file = activity.getDatabasePath("MetropolineDb");
        file.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("CREATE TABLE buses (_id INTEGER PRIMARY KEY, stop_id TEXT, stop_code TEXT, stop_name TEXT,"
                + " stop_city TEXT, stop_address TEXT, stop_lat TEXT, stop_lon TEXT, route_id TEXT, agency_id TEXT,"
                + " route_name TEXT, route_dst TEXT, route_dst_city TEXT, route_dir TEXT, order_index INTEGER)");
        return db;
    }

    private void addLegacyBus(SQLiteDatabase db, int orderIndex, int stopId, String agencyId, String routeName) {
        ContentValues bus = new ContentValues();
        bus.put("stop_id", String.valueOf(stopId));
        bus.put("stop_code", String.valueOf(stopId + 20000));
        bus.put("stop_name", "stop " + stopId);
        bus.put("stop_city", "city");
        bus.put("stop_address", "address");
        bus.put("stop_lat", "32.1");
        bus.put("stop_lon", "34.8");
        bus.put("route_id", "9");
        bus.put("agency_id", agencyId);
        bus.put("route_name", routeName);
        bus.put("route_dst", "dst");
        bus.put("route_dst_city", "dst city");
        bus.put("route_dir", "1");
        bus.put("order_index", orderIndex);
        db.insert("buses", null, bus);
    }

    @Test
    public void appLoadsWebAppAndBridgeReachesPlugin() throws Exception {
        assertEquals("file:///android_asset/www/index.html", shadowOf(webView).getLastLoadedUrl());
        assertTrue(exec("getOldBuses").contains(" S01 cb1 "));
    }

    @Test
    public void getOldBusesSendsLegacyRowsAsStopRowsInSavedOrder() throws Exception {
        SQLiteDatabase db = legacyDatabase();
        addLegacyBus(db, 2, 100, "3", "12");
        addLegacyBus(db, 1, 200, "5", "א7");
        db.close();

        JSONArray stopRows = execForArray("getOldBuses");

        assertEquals(2, stopRows.length());
        JSONObject first = stopRows.getJSONObject(0);
        assertEquals(200, first.getInt("id"));
        assertEquals(20200, first.getInt("code"));
        assertEquals(32.1, first.getDouble("lat"), 0);
        JSONObject bus = first.getJSONArray("bus_rows").getJSONObject(0);
        assertEquals(5, bus.getInt("agency_id"));
        assertEquals("א7", bus.getString("route_name"));
        assertEquals(1, bus.getInt("dir"));
        assertEquals(20200, bus.getInt("stop_code"));
        assertEquals("stop 200", bus.getString("stop_name"));
        assertEquals(100, stopRows.getJSONObject(1).getInt("id"));
    }

    @Test
    public void getOldBusesRules() throws Exception {
        // No legacy database: an empty array.
        assertEquals(0, execForArray("getOldBuses").length());

        // Agency "0.1" is read as 15; two records of one stop stay two stop rows.
        SQLiteDatabase db = legacyDatabase();
        addLegacyBus(db, 1, 100, "0.1", "1");
        addLegacyBus(db, 2, 100, "3", "2");
        db.close();
        JSONArray stopRows = execForArray("getOldBuses");
        assertEquals(2, stopRows.length());
        assertEquals(15, stopRows.getJSONObject(0).getJSONArray("bus_rows").getJSONObject(0).getInt("agency_id"));
        assertEquals(100, stopRows.getJSONObject(1).getInt("id"));
    }

    @Test
    public void moveToBackgroundShowsHomeScreenAndKeepsApp() throws Exception {
        exec("moveToBackground");

        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void updateAlarmsStartsForegroundAlerterWithWakeLock() throws Exception {
        exec("updateAlarms");

        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(BusAlerterService.class.getName(), started.getComponent().getClassName());
        ServiceController<BusAlerterService> service =
                Robolectric.buildService(BusAlerterService.class, started).create().startCommand(0, 1);
        assertEquals(1, shadowOf(service.get()).getLastForegroundNotificationId());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    }
}
