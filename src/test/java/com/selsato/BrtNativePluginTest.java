package com.selsato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.com.arad.BusNotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.selsato.realtime.metropoline.MainActivity;
import com.selsato.realtime.metropoline.R;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.apache.cordova.ExposedJsApi;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowWebView;

import transitserver.ArrivalServer;

/**
 * Drives the app as the web app does: MainActivity starts, then each action goes through
 * Cordova's JS bridge.
 */
@RunWith(RobolectricTestRunner.class)
public class BrtNativePluginTest {
    /**
     * Built fresh for each test by startApp; its getDatabasePath and getSharedPreferences are the
     * storage the plugin and service read.
     */
    private MainActivity activity;
    private WebView webView;
    private ExposedJsApi bridge;
    /**
     * Returned by the gap_init prompt and passed with every exec call; without it the bridge calls
     * would not match the page's session.
     */
    private int bridgeSecret;
    private ArrivalServer arrivalServer;
    private ServiceController<BusAlerterService> alerter;

    @Before
    public void startApp() {
        // setup() runs the activity through create, start and resume, so onCreate has already
        // called loadUrl before the WebView is looked up.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        ShadowWebView shadowWebView = shadowOf(webView);
        String url = shadowWebView.getLastLoadedUrl();
        // Finish the page load as a real WebView would, then get the secret as cordova.js does.
        shadowWebView.getWebViewClient().onPageStarted(webView, url, null);
        shadowWebView.getWebViewClient().onPageFinished(webView, url);
        JsPromptResult prompt = new JsPromptResult(result -> { });
        // The secret comes back as decimal text in the prompt result, which is why it is parsed as
        // an int.
        shadowWebView.getWebChromeClient().onJsPrompt(webView, url, "", "gap_init:0", prompt);
        bridgeSecret = Integer.parseInt(prompt.getStringResult());
        // The bridge object is looked up under the name Cordova registers it with on the WebView.
        bridge = (ExposedJsApi) shadowWebView.getJavascriptInterface("_cordovaNative");
    }

    @After
    public void stopAlerterAndArrivalServer() throws Exception {
        // A test that fails midway can leave the alerter thread alive, and later tests would see
        // its notifications and its stored-row writes.
        if (alerterRunning()) {
            endAlerter();
        }
        // Only the arrival tests create a server; it holds port 8080, so leaving it running would
        // make the next test's constructor fail to bind.
        if (arrivalServer != null) {
            arrivalServer.stop();
        }
    }

    /** Calls an action the way cordova.exec does and returns what the bridge queued back. */
    private String exec(String action) throws Exception {
        // Every action is sent with no arguments and callback id cb1; the return value is the
        // bridge's queue of messages waiting for JavaScript.
        return bridge.exec(bridgeSecret, "BrtNativePlugin", action, "cb1", "[]");
    }

    /** The JSON that an action sent back through its callback. */
    private JSONArray execForArray(String action) throws Exception {
        String queued = exec(action);
        // The payload follows the nine-character marker " S01 cb1 ", so for "... S01 cb1 [{...}]"
        // the substring starts at the bracket.
        return new JSONArray(queued.substring(queued.indexOf(" S01 cb1 ") + 9));
    }

    /** Makes the database that the older app version left behind, as that version laid it out. */
    private SQLiteDatabase legacyDatabase() {
        // Opening the same path the plugin opens by name lets the test plant the legacy data where
        // the plugin looks.
        java.io.File file = activity.getDatabasePath("MetropolineDb");
        // A fresh app has no databases directory yet, and opening the file would fail without it.
        file.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        // Coordinates, codes and agency are stored as TEXT, so the plugin has to parse them into
        // the numbers the tests expect.
        db.execSQL("CREATE TABLE buses (_id INTEGER PRIMARY KEY, stop_id TEXT, stop_code TEXT, stop_name TEXT,"
                + " stop_city TEXT, stop_address TEXT, stop_lat TEXT, stop_lon TEXT, route_id TEXT, agency_id TEXT,"
                + " route_name TEXT, route_dst TEXT, route_dst_city TEXT, route_dir TEXT, order_index INTEGER)");
        return db;
    }

    /**
     * Only stop, agency, route name and order vary between calls; stop_code is stopId + 20000, so
     * stop 200 gets "20200".
     */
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
        // The marker shows the action answered through callback cb1 even with no legacy database
        // present.
        assertTrue(exec("getOldBuses").contains(" S01 cb1 "));
    }

    @Test
    public void getOldBusesSendsLegacyRowsAsStopRowsInSavedOrder() throws Exception {
        SQLiteDatabase db = legacyDatabase();
        // Inserted with order_index 2 before index 1, so the expected output order has to come
        // from order_index and not from insertion order.
        addLegacyBus(db, 2, 100, "3", "12");
        addLegacyBus(db, 1, 200, "5", "א7");
        db.close();

        JSONArray stopRows = execForArray("getOldBuses");

        assertEquals(2, stopRows.length());
        JSONObject first = stopRows.getJSONObject(0);
        // Text columns come out as numbers: stop_id "200" becomes id 200, and stop_code 200 +
        // 20000 becomes 20200.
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
        // Both records share stop 100, yet the expected output keeps one stop row per record
        // instead of merging them.
        addLegacyBus(db, 1, 100, "0.1", "1");
        addLegacyBus(db, 2, 100, "3", "2");
        db.close();
        JSONArray stopRows = execForArray("getOldBuses");
        assertEquals(2, stopRows.length());
        assertEquals(15, stopRows.getJSONObject(0).getJSONArray("bus_rows").getJSONObject(0).getInt("agency_id"));
        assertEquals(100, stopRows.getJSONObject(1).getInt("id"));

        // Records that do not convert are skipped: a missing stop_lat, an agency that is not an integer.
        db = SQLiteDatabase.openDatabase(activity.getDatabasePath("MetropolineDb").getPath(), null, 0);
        addLegacyBus(db, 3, 300, "0.2", "3");
        addLegacyBus(db, 4, 400, "3", "4");
        db.execSQL("UPDATE buses SET stop_lat = NULL WHERE stop_id = '400'");
        db.close();
        // Stop 300 (agency "0.2") and stop 400 (stop_lat NULL) are both dropped, so the count
        // stays at the earlier 2.
        assertEquals(2, execForArray("getOldBuses").length());
    }

    @Test
    public void moveToBackgroundShowsHomeScreenAndKeepsApp() throws Exception {
        exec("moveToBackground");

        // The home intent is captured instead of launched, and isFinishing confirms the action did
        // not close the activity.
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void updateAlarmsStartsForegroundAlerterWithWakeLock() throws Exception {
        updateAlarms();

        assertEquals(BusAlerterService.class.getName(), alerter.getIntent().getComponent().getClassName());
        // Foreground notification id 1 shows that the service called startForeground and did not
        // just post a notification.
        assertEquals(1, shadowOf(alerter.get()).getLastForegroundNotificationId());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    // The alerter, from the app's start: stored rows, updateAlarms, then the service as the system runs it.

    private static String busRow(String id, String routeName, int alertTime) {
        // Every row uses stop 20100, direction 1 and agency 15, matching the ArrivalServer keys.
        // An alert_time of -1 marks a row with no alert pending.
        return "{\"id\":\"" + id + "\",\"stop_code\":20100,\"route_name\":\"" + routeName
                + "\",\"dir\":1,\"agency_id\":15,\"stop_name\":\"Central\",\"alert_time\":" + alertTime + "}";
    }

    private void storeRows(String stopRows) {
        // commit writes synchronously, so the service started right after reads these rows and not
        // an older value.
        activity.getSharedPreferences("NativeStorage", 0).edit().putString("stop_rows", stopRows).commit();
    }

    private JSONObject storedBusRow(int stop) throws Exception {
        String stored = activity.getSharedPreferences("NativeStorage", 0).getString("stop_rows", null);
        return new JSONArray(stored).getJSONObject(stop).getJSONArray("bus_rows").getJSONObject(0);
    }

    /** updateAlarms through the bridge, then the started service run as the system would. */
    private void updateAlarms() throws Exception {
        exec("updateAlarms");
        // The service is built from the exact intent updateAlarms started, then given one start
        // command with startId 1.
        alerter = Robolectric.buildService(BusAlerterService.class, shadowOf(activity).getNextStartedService())
                .create().startCommand(0, 1);
    }

    /** Pumps the main looper, where Volley delivers, until done or 10 s pass. */
    private static void pumpUntil(BooleanSupplier done) throws InterruptedException {
        // Volley answers arrive on the main looper, which runs only when idled here; the sleep
        // gives the alerter thread and the HTTP call time to progress.
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private static boolean alerterRunning() {
        // The service offers no handle to its worker, so liveness is judged by any live thread
        // stack holding an AlerterThreadLogic frame.
        return Thread.getAllStackTraces().values().stream().anyMatch(stack -> Arrays.stream(stack)
                .anyMatch(frame -> frame.getClassName().endsWith("AlerterThreadLogic")));
    }

    /**
     * Ends the alerter as the web app does: nothing left stored, then updateAlarms again, which
     * interrupts a sleeping alerter; the fresh one stops the service.
     */
    private void endAlerter() throws Exception {
        storeRows("[]");
        exec("updateAlarms");
        // The second updateAlarms is delivered to the same service as start command 2, so the
        // fresh run sees the emptied rows.
        alerter.withIntent(shadowOf(activity).getNextStartedService()).startCommand(0, 2);
        pumpUntil(() -> shadowOf(alerter.get()).isStoppedBySelf() && !alerterRunning());
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private Notification statusNotification() {
        return notifications().getNotification(BusNotificationManager.STATUS_NOTIFICATION_ID);
    }

    private boolean statusShown() {
        // A notification without a contentView cannot be rendered by statusView, so both
        // conditions must hold.
        return statusNotification() != null && statusNotification().contentView != null;
    }

    private View statusView() {
        return statusNotification().contentView.apply(activity, null);
    }

    private Notification alertNotification() {
        // Alert notifications have no fixed id here, so the alert is picked out by its layout.
        return notifications().getAllNotifications().stream().filter(n -> n.contentView != null
                && n.contentView.getLayoutId() == R.layout.notification_alert).findFirst().orElse(null);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private String opens(Notification notification) {
        // The component of the PendingIntent's saved intent tells which activity a tap opens.
        return shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName();
    }

    @Test
    public void statusNotificationShowsClosestTrackedBusAndOpensApp() throws Exception {
        arrivalServer = new ArrivalServer();
        // Row "2" is 10 minutes out and row "1" 20 minutes, so the status must show row "2" with
        // its stop name and alert_time 2.
        arrivalServer.expect("20100", "א12", 1, System.currentTimeMillis() + 10 * 60000);
        arrivalServer.expect("20100", "3", 1, System.currentTimeMillis() + 20 * 60000);
        storeRows("[{\"bus_rows\":[" + busRow("1", "3", 2) + "," + busRow("2", "א12", 2) + "]}]");

        updateAlarms();
        pumpUntil(this::statusShown);

        View view = statusView();
        assertEquals("12א", text(view, R.id.route));
        assertEquals("Central", text(view, R.id.notificationSubtext));
        assertEquals("2", text(view, R.id.alertText));
        assertEquals("10 דקות להגעה", text(view, R.id.notificationText));
        assertEquals(R.drawable.agency_15,
                shadowOf(((ImageView) view.findViewById(R.id.agencyIcon)).getDrawable()).getCreatedFromResId());
        assertEquals(MainActivity.class.getName(), opens(statusNotification()));
    }

    @Test
    public void busWithinAlertTimeAlertsClearsStoredAlertAndBroadcasts() throws Exception {
        arrivalServer = new ArrivalServer();
        // The bus is 3 minutes away and alert_time is 5, so it falls within the alert window and
        // fires at once.
        arrivalServer.expect("20100", "א12", 1, System.currentTimeMillis() + 3 * 60000);
        storeRows("[{\"bus_rows\":[" + busRow("7", "א12", 5) + "]}]");
        AtomicReference<String> broadcastRow = new AtomicReference<>();
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcastRow.set(intent.getStringExtra("bus_row"));
            }
        }, new IntentFilter("busArrivalAlert"));

        updateAlarms();
        // After the alert the only row has nothing pending, so the service is expected to stop
        // itself and its thread to end.
        pumpUntil(() -> shadowOf(alerter.get()).isStoppedBySelf() && !alerterRunning());

        Notification alert = alertNotification();
        View view = alert.contentView.apply(activity, null);
        assertEquals("התראה עבור קו 12א", text(view, R.id.notificationText));
        assertTrue(text(view, R.id.notificationSubtext).contains(" 3 "));
        // Vibration must match this exact on/off pattern in milliseconds.
        assertTrue(Arrays.equals(new long[] {0, 700, 300, 700, 300, 1200}, alert.vibrate));
        assertEquals("android.resource://com.selsato.realtime.metropoline/raw/alert_sound", alert.sound.toString());
        assertTrue((alert.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        assertEquals(MainActivity.class.getName(), opens(alert));
        // The alert leaves the status notification's tap working.
        assertFalse(shadowOf(shadowOf(alerter.get()).getLastForegroundNotification().contentIntent).isCanceled());
        // Clearing the stored alert_time to -1 keeps the same bus from alerting again on a later
        // run.
        assertEquals(-1, storedBusRow(0).getInt("alert_time"));
        assertEquals("7", new JSONObject(broadcastRow.get()).getString("id"));
    }

    @Test
    public void alerterStopsItselfWithNothingToTrackAndReleasesWakeLock() throws Exception {
        // With the only row at -1 there is nothing to track, so the service should stop without
        // any arrival request.
        storeRows("[{\"bus_rows\":[" + busRow("1", "3", -1) + "]}]");

        updateAlarms();
        pumpUntil(() -> shadowOf(alerter.get()).isStoppedBySelf() && !alerterRunning());
        // The wake lock is checked after destroy, where the service has finished shutting down.
        alerter.destroy();

        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void arrivalTextBuckets() throws Exception {
        BusNotificationManager notifications = new BusNotificationManager(activity);
        // The status notification must exist before setNotificationBus, since statusView reads it
        // back by STATUS_NOTIFICATION_ID.
        notifications.buildNotification();
        // The cases probe the text buckets: no info at -1, under one minute at 0.4, and 1.4
        // against 1.6 on either side of rounding to 1 and 2 minutes.
        String[][] cases = {
                {"-1.0", "אין מידע על הקו"},
                {"0.4", "הקו סמוך לתחנה"},
                {"1.4", "דקה להגעה"},
                {"1.6", "2 דקות להגעה"}};
        for (String[] c : cases) {
            JSONObject row = new JSONObject(busRow("1", "3", 2)).put("arrival_time", Double.valueOf(c[0]));
            notifications.setNotificationBus(row);
            assertEquals(c[0], c[1], text(statusView(), R.id.notificationText));
        }

        // An alert with no arrival info hides its subtext.
        notifications.notifyBusArrival(new JSONObject(busRow("1", "3", 2)).put("arrival_time", -1.0));
        View alert = alertNotification().contentView.apply(activity, null);
        assertEquals(View.GONE, alert.findViewById(R.id.notificationSubtext).getVisibility());
    }

    @Test
    public void failedArrivalRequestCountsAsNoInfo() throws Exception {
        // No arrival server answers.
        storeRows("[{\"bus_rows\":[" + busRow("1", "3", 2) + "]}]");

        // No server listens on 8080 in this test, so the request fails and the status shows the
        // same text as an arrival of -1.
        updateAlarms();
        pumpUntil(this::statusShown);

        assertEquals("אין מידע על הקו", text(statusView(), R.id.notificationText));
    }

    @Test
    public void onlyStoredRowWhoseAlertTimeStillMatchesIsCleared() throws Exception {
        arrivalServer = new ArrivalServer();
        // Route "3" at 3 minutes is within its alert_time of 5, while route "4" at 20 minutes is
        // outside its alert_time of 2.
        arrivalServer.expect("20100", "3", 1, System.currentTimeMillis() + 3 * 60000);
        arrivalServer.expect("20100", "4", 1, System.currentTimeMillis() + 20 * 60000);
        // Two stored rows with one id; only the one whose alert_time matches the alerted row is cleared.
        storeRows("[{\"bus_rows\":[" + busRow("7", "3", 5) + "]},{\"bus_rows\":[" + busRow("7", "4", 2) + "]}]");

        updateAlarms();
        // Row two still has an alert pending, so the service keeps running; the test waits for the
        // status instead of a self-stop.
        pumpUntil(this::statusShown);

        // Both rows carry id "7", so only matching on alert_time (5 for the first) tells which row
        // to clear.
        assertEquals(-1, storedBusRow(0).getInt("alert_time"));
        assertEquals(2, storedBusRow(1).getInt("alert_time"));
    }
}
