/*
 * Runs a foreground service that shows a persistent monitoring notification and starts or stops
 * GPSService alongside it. onStartCommand routes the intent action: start, also used when the
 * action is null, calls startForeground with the notification from getNotification and starts
 * GPSService if ActivityManager does not list it. Stop and pause stop GPSService if listed, remove
 * the notification and call stopSelf, and onDestroy runs those same steps. onCreate must run
 * before any of these, because it sets the static context that getNotification, createChannel and
 * showNotification use. showNotification builds and posts a separate notification, ID 1000, whose
 * tap starts GPSService with ACTION_PLAY.
 */
package com.midalio.servihogar.services;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.midalio.servihogar.Config;
import com.midalio.servihogar.R;

/**
 * GPS Background Foreground Service
 */
public class WorkersForeGroundService extends Service {

    public static final String LOGSERVICE = "SERVIHOGAR:GPS->";
    /**
     * These are the actions read by onStartCommand; ACTION_PLAY has no case there, so an intent
     * carrying it is only logged.
     */
    public static final String ACTION_START_FOREGROUND_SERVICE = "ACTION_START_FOREGROUND_SERVICE";
    public static final String ACTION_STOP_FOREGROUND_SERVICE = "ACTION_STOP_FOREGROUND_SERVICE";
    public static final String ACTION_PAUSE = "ACTION_PAUSE";
    public static final String ACTION_PLAY = "ACTION_PLAY";

    /**
     * Static and set to this service in onCreate; the notification code reads it, so it is null
     * until onCreate has run.
     */
    public static Context context;
    /**
     * Opened in onCreate from a private preferences file.
     */
    public static SharedPreferences _preference;
    public static Handler handler;
    public static Handler handler_GPS;
    public static Runnable runnable;
    public static Runnable runnable_GPS;

    /**
     * Both createChannel and showNotification register a channel under this ID, so both
     * notifications share it.
     */
    String CHANNEL_ID = "foreground_channel";
    String NOTIFICATION_TITLE = "* SERVICIO DE MONITOREO ACTIVADO *";
    String NOTIFICATION_DETAILS = "Se está ejecutando la aplicación en segundo plano, para poder capturar tu ubicación y enviarte nuevas solicitudes de trabajo cerca de tu ubicación, mientras utilizas la app";

    /**
     * mBuilder and the two fields below are reassigned each time createChannel or showNotification
     * runs.
     */
    NotificationCompat.Builder mBuilder;
    NotificationChannel mChannel;
    NotificationManager mNotificationManager;

    Notification foregroundNotification;

    public WorkersForeGroundService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding always throws, so clients must start this service rather than bind to it.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(LOGSERVICE, "My foreground service onCreate().");
        _preference = getSharedPreferences("neptuno", Context.MODE_PRIVATE);
        context = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(LOGSERVICE, "onStartCommand foreground service.");

        // With a null intent no action runs, and only the result of super.onStartCommand is
        // returned.
        if (intent != null) {

            String action = intent.getAction();

            if (action == null) {
                // A start request without an action counts as a start.
                action = ACTION_START_FOREGROUND_SERVICE;
            }

            switch (action) {
                case ACTION_START_FOREGROUND_SERVICE:
                    startForegroundService();
                    break;
                case ACTION_STOP_FOREGROUND_SERVICE:
                    // Only the explicit stop shows this toast; pause stops silently.
                    Config.toastCall(context, "Cancelando...");
                    stopForegroundService();
                    break;
                case ACTION_PAUSE:
                    stopForegroundService();
                    break;
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /* Used to build and start foreground service. */
    private void startForegroundService() {
        Log.d(LOGSERVICE, "Start foreground service.");

        // Called first so the service is in the foreground before GPSService is started; ID 1
        // identifies this notification.
        startForeground(1, getNotification());

        // The running check avoids a second startService for GPSService when it is already listed.
        if (!isMyServiceRunning(GPSService.class)) {
            startService(new Intent(getApplicationContext(), GPSService.class));
            Log.d(LOGSERVICE, "Iniciando servicio de monitoreo GPS");
        }
    }

    private void stopForegroundService() {
        Log.d(LOGSERVICE, "Stop foreground service.");

        if (isMyServiceRunning(GPSService.class)) {
            Log.d(LOGSERVICE, "Cancelando servicio de monitoreo GPS");
            stopService(new Intent(getApplicationContext(), GPSService.class));
        }

        /* Stop foreground service and remove the notification. */
        stopForeground(true);

        /* Stop the foreground service. */
        stopSelf();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(LOGSERVICE, "onDestroy - Destroying ForegroundService");

        // Destroying this service stops GPSService too and runs stopForeground and stopSelf again.
        stopForegroundService();
    }

    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Compares class names with each running service that ActivityManager returns, and the
        // first match ends the search.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }


    public Notification getNotification() {

        // Channels exist only from Android O, so older versions build with an empty channel ID.
        String channelId = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? createChannel() : "";

        Intent notificationIntent = new Intent();
        // Wraps an empty intent, which serves as the full-screen intent below.
        PendingIntent pendingIntent =
                PendingIntent.getActivity(this, 0, notificationIntent, 0);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                .setContentTitle(NOTIFICATION_TITLE);

        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.setBigContentTitle(NOTIFICATION_TITLE);
        bigTextStyle.bigText(NOTIFICATION_DETAILS);
        notificationBuilder.setStyle(bigTextStyle);

        notificationBuilder.setWhen(System.currentTimeMillis());
        notificationBuilder.setSmallIcon(R.drawable.helmet);
        Bitmap largeIconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon);
        notificationBuilder.setLargeIcon(largeIconBitmap);
        // Make the notification max priority.
        notificationBuilder.setPriority(Notification.PRIORITY_MAX);
        // Make head-up notification.
        notificationBuilder.setFullScreenIntent(pendingIntent, true);

        // Targets this service with the stop action, so sending pendingCancelIntent would reach
        // the stop branch of onStartCommand.
        Intent cancelIntent = new Intent(context, WorkersForeGroundService.class);
        cancelIntent.setAction(ACTION_STOP_FOREGROUND_SERVICE);
        PendingIntent pendingCancelIntent = PendingIntent.getService(context, 0,
                cancelIntent, 0);
        NotificationCompat.Action actionpause = new NotificationCompat.Action(android.R.drawable.ic_media_pause, "PAUSAR", pendingCancelIntent);

        // This group key differs from the FOREGROUND group used by showNotification.
        notificationBuilder.setGroup("JOBS_SERVICE");

        // setPriority here replaces the PRIORITY_MAX set earlier, so the built notification
        // carries PRIORITY_LOW.
        Notification notification = notificationBuilder
                .setPriority(Notification.PRIORITY_LOW)
                .setCategory(Notification.CATEGORY_SERVICE).build();

        return notification;

    }

    /**
     * Creates a low-importance channel with blue lights under CHANNEL_ID. If no
     * NotificationManager is returned, it calls stopSelf but still returns the ID.
     */
    private synchronized String createChannel() {
        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String name = NOTIFICATION_TITLE;
        int importance = NotificationManager.IMPORTANCE_LOW;

        mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
        mChannel.enableLights(true);
        mChannel.setLightColor(Color.BLUE);
        if (mNotificationManager != null) {
            mNotificationManager.createNotificationChannel(mChannel);
        } else {
            stopSelf();
        }
        return CHANNEL_ID;
    }

    /**
     * GPS service
     * */
    Notification showNotification() {
        // Differs from the ID 1 passed to startForeground, so this posts a second notification
        // rather than updating that one.
        int NOTIFICATION_ID = 1000;

        Intent notificationIntent = new Intent(this, GPSService.class);
        notificationIntent.setAction(ACTION_PLAY);
        // Each setFlags call replaces the flags set before it, so only FLAG_ACTIVITY_NEW_TASK
        // remains on the intent.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        PendingIntent pendingIntent =
                PendingIntent.getService(context, 0, notificationIntent, 0);

        Bitmap largeIconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon);

        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.bigText(NOTIFICATION_DETAILS);
        bigTextStyle.setBigContentTitle(NOTIFICATION_TITLE);
        bigTextStyle.setSummaryText("Monitoreo");

        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            Log.d(LOGSERVICE, "GPS-> SDK INT OREO ");

            CharSequence CHANNEL_NAME = "Channel human readable title";
            int CHANNEL_IMPORTANCE = NotificationManager.IMPORTANCE_LOW;

            // Registers a channel under CHANNEL_ID with its own display name; createChannel uses
            // the same ID.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, CHANNEL_IMPORTANCE);
            mNotificationManager.createNotificationChannel(channel);

            mBuilder = new NotificationCompat.Builder(context.getApplicationContext(), CHANNEL_ID);
            mBuilder.setContentIntent(pendingIntent);
            mBuilder.setSmallIcon(R.drawable.helmet);
            mBuilder.setLargeIcon(largeIconBitmap);
            mBuilder.setContentTitle(NOTIFICATION_TITLE);
            mBuilder.setContentText(NOTIFICATION_DETAILS);
            // This value is replaced by PRIORITY_LOW when the notification is built below.
            mBuilder.setPriority(18);
            mBuilder.setStyle(bigTextStyle);
            mBuilder.setChannelId(CHANNEL_ID);

        } else {
            Log.d(LOGSERVICE, "GPS-> SDK INT menor a OREO");
            // Below O the builder takes no channel, and the empty channel ID set next is ignored
            // on those versions.
            mBuilder = new NotificationCompat.Builder(context);
            mBuilder.setSmallIcon(R.drawable.helmet);
            mBuilder.setLargeIcon(largeIconBitmap);
            mBuilder.setChannelId("");
            mBuilder.setContentTitle(NOTIFICATION_TITLE);
            mBuilder.setContentText(NOTIFICATION_DETAILS);
            mBuilder.setContentIntent(pendingIntent);
            mBuilder.setStyle(bigTextStyle);
            mBuilder.setAutoCancel(true);
            mBuilder.setOnlyAlertOnce(true);
            mBuilder.setWhen(System.currentTimeMillis());
            mBuilder.setPriority(Notification.PRIORITY_MAX);
        }

        // Builds the notification to return, with low priority, the FOREGROUND group and the
        // service category.
        Notification notification = mBuilder
                .setPriority(Notification.PRIORITY_LOW)
                .setGroup("FOREGROUND")
                .setCategory(Notification.CATEGORY_SERVICE).build();

        // Posts a second build of the same builder under NOTIFICATION_ID, so the posted and
        // returned notifications carry the same settings.
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
        return notification;
    }
}
