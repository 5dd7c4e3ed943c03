/*
 * Builds and posts the notifications for tracked buses. buildNotification creates an ongoing
 * status notification and keeps its builder in a field. setNotificationBus later fills that same
 * builder with a custom view for one bus row and reposts it under STATUS_NOTIFICATION_ID, so
 * buildNotification must run first. notifyBusArrival builds a separate alert that cancels itself
 * when tapped and uses sound and vibration. Both methods read the same bus row keys and pass the
 * route name through fixRouteName.
 */
package android.com.arad;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.selsato.BusAlerterService;
import com.selsato.realtime.metropoline.MainActivity;
import com.selsato.realtime.metropoline.R;

import org.json.JSONException;
import org.json.JSONObject;

public class BusNotificationManager {
    private static final String TAG = "BrtNativePluginNotificationManager";

    /**
     * This is an Android vibration pattern: an initial delay, then alternating on and off times in
     * milliseconds. It waits 0 ms, then vibrates for 700, 700 and 1200 ms, with 300 ms pauses
     * between them.
     */
    private static final long[] VIBRATION_PATTERN = {0, 700, 300, 700, 300, 1200};

    /**
     * The service passes this id to startForeground, so posting under it replaces the foreground
     * notification instead of adding a second one.
     */
    public static final int STATUS_NOTIFICATION_ID = 1;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder builder;
    private Context context;

    public BusNotificationManager(Context context){
        this.context = context;
        this.notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * The first call also creates the shared builder that setNotificationBus mutates.
     */
    public Notification buildNotification(){
        if (builder == null){
            createNotificationBuilder();
        }
        return builder.build();
    }

    private void createNotificationBuilder(){
        // Open main activity when user selects the notification.
        PendingIntent contentIntent = PendingIntent.getActivity(
                this.context, 0, new Intent(this.context, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);

        // Ongoing keeps the status notification from being swiped away while the service runs. The
        // fixed title shows until the first setNotificationBus call replaces the content with a
        // custom view.
        builder =
                new NotificationCompat.Builder(this.context)
                        .setSmallIcon(R.drawable.ic_bus)
                        .setColor(0xfffb8c00)
                        .setContentTitle("מאתחל התראה")
                        .setContentText("")
                        .setShowWhen(false)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setOngoing(true)
                        .setContentIntent(contentIntent);
    }


    /**
     * A missing key or a non-numeric value makes this method log and return without touching the
     * notification.
     */
    public void setNotificationBus(JSONObject busRow){
        String stopName;
        String routeName;
        String agencyId;
        int arrivalTime, alertTime;
        try {
            stopName = busRow.getString("stop_name");
            routeName = busRow.getString("route_name");
            routeName = fixRouteName(routeName);
            agencyId = busRow.getString("agency_id");
            // The service stores the arrival time as a double. Rounding lets the switch match
            // whole minutes: 0.4 becomes 0, 2.6 becomes 3, and the no-info value -1.0 stays -1.
            arrivalTime = (int)Math.round(busRow.getDouble("arrival_time"));
            alertTime = busRow.getInt("alert_time");
        } catch (JSONException e){
            Log.e(TAG, "Unable to parse busRow", e);
            return;
        }

        RemoteViews remoteView =
                new RemoteViews(this.context.getPackageName(), R.layout.notification_status);
        remoteView.setTextViewText(R.id.route, routeName);
        remoteView.setTextViewText(R.id.notificationSubtext, stopName);
        remoteView.setTextViewText(R.id.alertText, String.valueOf(alertTime));

        // The drawable is looked up by a name built at run time, so agency id 15 gives agency_15.
        // getIdentifier returns 0 when no such drawable exists.
        int agency_drawable_id = context.getResources().getIdentifier(
                "agency_" + agencyId, "drawable", context.getPackageName());
        remoteView.setImageViewResource(R.id.agencyIcon, agency_drawable_id);

        // Set notification text
        switch (arrivalTime){
            case BusAlerterService.ARRIVAL_TIME_NO_INFO:
                remoteView.setTextViewText(R.id.notificationText, "אין מידע על הקו");
                break;

            case 0:
                remoteView.setTextViewText(R.id.notificationText, "הקו סמוך לתחנה");
                break;

            case 1:
                remoteView.setTextViewText(R.id.notificationText, "דקה להגעה");
                break;

            default:
                remoteView.setTextViewText(R.id.notificationText,
                        String.valueOf(arrivalTime) + " דקות להגעה");
                break;
        }

        // Update the Notification
        builder
                .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                .setCustomContentView(remoteView);
        notificationManager.notify(STATUS_NOTIFICATION_ID, builder.build());
    }

    /**
     * Reads the same keys as setNotificationBus except alert_time, and posts nothing if any of
     * them is missing.
     */
    public void notifyBusArrival(JSONObject busRow){
        String stopName;
        String routeName;
        int arrivalTime;
        String agencyId;
        try {
            stopName = busRow.getString("stop_name");
            routeName = busRow.getString("route_name");
            routeName = fixRouteName(routeName);
            agencyId = busRow.getString("agency_id");
            arrivalTime = (int)Math.round(busRow.getDouble("arrival_time"));
        } catch (JSONException e){
            Log.e(TAG, "Unable to parse busRow", e);
            return;
        }

        RemoteViews remoteView =
                new RemoteViews(this.context.getPackageName(), R.layout.notification_alert);
        remoteView.setTextViewText(R.id.notificationText, "התראה עבור קו " + routeName);
        remoteView.setTextViewText(R.id.notificationSubtext, stopName);

        int agency_drawable_id = context.getResources().getIdentifier(
                "agency_" + agencyId, "drawable", context.getPackageName());
        remoteView.setImageViewResource(R.id.agencyIcon, agency_drawable_id);

        // With no arrival information the subtext view is hidden, so the stop name set above is
        // not shown. Every other case overwrites the stop name with an arrival message.
        switch (arrivalTime){
            case BusAlerterService.ARRIVAL_TIME_NO_INFO:
                remoteView.setViewVisibility(R.id.notificationSubtext, View.GONE);
                break;

            case 0:
                remoteView.setTextViewText(R.id.notificationSubtext, "הקו סמוך לתחנה");
                break;

            case 1:
                remoteView.setTextViewText(R.id.notificationSubtext, "הקו יגיע לתחנה בעוד כדקה");
                break;

            default:
                remoteView.setTextViewText(R.id.notificationSubtext,
                        "הקו יגיע לתחנה בעוד " + String.valueOf(arrivalTime) + " דקות");
                break;
        }

        // Open main activity when user selects the notification.
        PendingIntent contentIntent =
                PendingIntent.getActivity(
                        this.context, 0, new Intent(this.context, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notification = new NotificationCompat.Builder(this.context)
                .setSmallIcon(R.drawable.ic_bell)
                .setColor(0xffba3030)
                .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                .setCustomContentView(remoteView)
                .setPriority(5)
                .setContentIntent(contentIntent)
                .setVibrate(VIBRATION_PATTERN)
                .setSound(getNotificationSound())
                .setAutoCancel(true)
                .build();

        // Math.random() returns a value in [0, 1), so ids fall between 100 and 1099 and never
        // equal STATUS_NOTIFICATION_ID. Each alert is therefore added beside the status
        // notification instead of replacing it.
        notificationManager.notify((int) (100 + (Math.random() * (1000))), notification);
    }

    private Uri getNotificationSound(){
        String ringtoneUriString =
                "android.resource://" + this.context.getPackageName() + "/raw/alert_sound";
        return Uri.parse(ringtoneUriString);
    }

    /**
     * Moves a leading Hebrew letter alef to the end of the name, so alef followed by 12 becomes 12
     * followed by alef. Names without that letter are returned unchanged.
     */
    private String fixRouteName(String routeName){
        if (routeName.startsWith("א")){
            routeName = routeName.substring(1) + "א";
        }
        return routeName;
    }
}
