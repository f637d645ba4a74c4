/*
 * Reacts to a push notification that arrives while the app is running. It reads the status,
 * service id, message flag, subject and body from the additional data, stores the service id in
 * DataModel and plays a sound chosen by the status. The reload statuses open their screen at once.
 * New job, push test, no-workers and message pushes open screens only inside the foreground
 * branch, which first clears every shown notification. Nothing happens when the payload has no
 * additional data or no status, and that includes a message push without a status.
 */
package com.midalio.servihogar;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.midalio.servihogar.views.CongratsScreenActivity;
import com.midalio.servihogar.views.CustomersScreenActivity;
import com.midalio.servihogar.views.MessageScreenActivity;
import com.midalio.servihogar.views.WaitingScreenActivity;
import com.midalio.servihogar.views.WorkersScreenActivity;
import com.onesignal.OSNotification;
import com.onesignal.OneSignal;

import org.json.JSONObject;

public class AppNotificationReceivedHandler implements OneSignal.NotificationReceivedHandler {
    protected Context context;
    protected SharedPreferences _preference;
    public AppNotificationReceivedHandler(Context c)
    {
        // Only the application context is kept, so every intent started from it needs
        // FLAG_ACTIVITY_NEW_TASK.
        context = c.getApplicationContext();

    }

    public void notificationReceived(OSNotification notification) {
        JSONObject data = notification.payload.additionalData;
        _preference = context.getSharedPreferences("neptuno",
                Context.MODE_PRIVATE);
        if (data != null) {
            // The null fallback turns each missing key into null, which the checks below test for.
            String status = data.optString("status", null);
            String ServiceID = data.optString("service_id", null);
            String is_message = data.optString("isMessage", null);
            String subject = data.optString("subject", null);
            String body = data.optString("body", null);
            Log.d("SERVIHOGAR", "ONESIGNAL-> Received Message: " + data);
            Log.d("SERVIHOGAR", "ONESIGNAL-> AppNotificationReceivedHandler->status: "+status);
            // Without a status, all handling is skipped, including the message screen.
            if(status != null) {
                if(ServiceID != null) {
                    // The id is stored before any screen starts so the opened screen reads the
                    // current service id; an absent id keeps the previous one.
                    DataModel.service_id = ServiceID;
                }
                // Exactly one sound plays here: newJob, testing_push, or alert for any other
                // status, including unknown ones. For example, "reload_worker_screen" plays alert
                // and then opens WorkersScreenActivity.
                if (status.equalsIgnoreCase("new_job_request")) {
                    Config.playSound(context, "newJob");
                } else if (status.equalsIgnoreCase("push_testing")) {
                    Config.playSound(context, "testing_push");
                } else {
                    Config.playSound(context, "alert");
                }
                // These three reload statuses start their screen whether or not the app is paused,
                // and they do not clear notifications first.
                if(status.equalsIgnoreCase("reload_customer_screen")) {

                    Intent custScrIntent = new Intent(context, CustomersScreenActivity.class);
                    custScrIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);

                    context.startActivity(custScrIntent);
                }
                if(status.equalsIgnoreCase("reload_worker_screen")) {

                    Intent workingScrIntent = new Intent(context, WorkersScreenActivity.class);
                    workingScrIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);

                    context.startActivity(workingScrIntent);
                }
                if(status.equalsIgnoreCase("job_accepted_reload_customer")) {

                    Intent custScrIntent = new Intent(context, CustomersScreenActivity.class);
                    custScrIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);

                    context.startActivity(custScrIntent);
                }

                // Only open screens directly while the app is in the foreground
                if (!Config.appIsPaused) {
                    NotificationManager notificationManager = (NotificationManager) context
                            .getSystemService(Context.NOTIFICATION_SERVICE);
                    // Every notification the app shows is removed before a screen opens.
                    notificationManager.cancelAll();
                    OneSignal.clearOneSignalNotifications();
                    OneSignal.cancelNotification(notification.androidNotificationId);



                    // new_job_request, push_testing and no_workers_nearby open a screen only from
                    // this branch; while the app is paused they produce just the sound above.
                    if (status.equalsIgnoreCase("new_job_request")) {
                        Config.playSound(context, "newJob");
                        Intent waitingIntent = new Intent(context, WaitingScreenActivity.class);
                        waitingIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(waitingIntent);
                    }
                    if (status.equalsIgnoreCase("push_testing")) {
                        Config.playSound(context, "testing_push");
                        // Congrats shows its push-test text only while this is set.
                        DataModel.isPushTest = true;
                        Intent congratsIntent = new Intent(context, CongratsScreenActivity.class);
                        congratsIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(congratsIntent);
                    }


                    if (status.equalsIgnoreCase("no_workers_nearby")) {
                        // The flag is set before the customers screen starts so that screen can
                        // read it as it opens.
                        DataModel.noWorkers = true;
                        Intent custScrIntent = new Intent(context, CustomersScreenActivity.class);
                        custScrIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);

                        context.startActivity(custScrIntent);
                    }
                    // The message flag is checked after the status checks, so one push can open
                    // both a status screen and the message screen.
                    if (is_message != null) {
                        if (is_message.equalsIgnoreCase("yes")) {
                            if (subject != null) {
                                // Subject and body reach MessageScreenActivity through its static
                                // fields, and a missing value keeps the earlier one.
                                MessageScreenActivity.SUBJECT = subject;
                            }
                            if (body != null) {
                                MessageScreenActivity.BODY = body;
                            }
                            Intent msgIntent = new Intent(context, MessageScreenActivity.class);
                            msgIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(msgIntent);
                        }
                    }
                }


            }

        }
    }


}
