/*
 * Handles a tap on a push notification. It reads the status, service id, JSON array, message flag,
 * subject and body from the notification's additional data. It copies the service id and JSON into
 * static DataModel fields, then opens the screen that matches the status. For any non-null status
 * it first clears every notification the app shows. The message check runs afterwards and on its
 * own, so one payload can start both a status screen and MessageScreenActivity. Screens read their
 * inputs from the static fields written here, so those writes come before each startActivity call.
 */
package com.midalio.servihogar;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.midalio.servihogar.views.CongratsScreenActivity;
import com.midalio.servihogar.views.CustomersScreenActivity;
import com.midalio.servihogar.views.InServiceScreenActivity;
import com.midalio.servihogar.views.LeaveReviewScreenActivity;
import com.midalio.servihogar.views.MessageScreenActivity;
import com.midalio.servihogar.views.WaitingScreenActivity;
import com.midalio.servihogar.views.WorkersScreenActivity;
import com.onesignal.OSNotificationAction;
import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OneSignal;

import org.json.JSONObject;

public class AppNotificationOpenedHandler implements OneSignal.NotificationOpenedHandler {
    protected    Context context;
    
    public AppNotificationOpenedHandler(Context c)
    {

        // Keeping the application context means the handler holds no activity, and every intent
        // started from it must carry FLAG_ACTIVITY_NEW_TASK.
        context = c.getApplicationContext();

    }

    public void notificationOpened(OSNotificationOpenResult result) {
       OSNotificationAction.ActionType actionType = result.action.type;
        // additionalData is null when the push carries no custom fields.
        JSONObject data = result.notification.payload.additionalData;
        String status="";
        String ServiceID = "";
        String json = "";
        String is_message = "";
        String subject = "";
        String body = "";

        if (data != null) {
        // optString with a null fallback yields null for a missing key, so each later null check
        // means the field was absent from the payload.
        status = data.optString("status", null);
        json = data.optString("jsonArray", null);
        ServiceID = data.optString("service_id", null);
        is_message = data.optString("isMessage", null);
        subject = data.optString("subject", null);
        body = data.optString("body", null);
            Log.d("SERVIHOGAR", "ONESIGNAL-> AppNotificationOpenedHandler->status: "+status);
            Log.d("SERVIHOGAR", "ONESIGNAL-> Received Message: " + data);
        }
        // ActionTaken means a button on the notification was tapped; only its id is logged, and
        // the routing below does not depend on it.
        if (actionType == OSNotificationAction.ActionType.ActionTaken){
            Log.i("OneSignalExample", "Button pressed with id: " + result.action.actionID);
        }

            // service_id and jsonArray are stored only when present, so DataModel keeps an earlier
            // value when a push omits them.
            if(data != null && ServiceID != null) {
                DataModel.service_id = ServiceID;
            }
            if(data != null && json != null){
                DataModel.JSON_FOR_SERVICE = json;
            }
            if(status != null) {
                // This removes every notification the app shows, not just the tapped one, before
                // any screen opens.
                NotificationManager notificationManager = (NotificationManager)context
                        .getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancelAll();
                OneSignal.clearOneSignalNotifications();
                OneSignal.cancelNotification(result.notification.androidNotificationId);

                // The checks are separate ifs, but each compares against a distinct string, so at
                // most one status branch starts a screen. Matching ignores case, so "IN_PROGRESS"
                // also routes to InServiceScreenActivity.
                if (status.equalsIgnoreCase("new_job_request")) {

                    Intent  waitingIntent = new Intent(context, WaitingScreenActivity.class);
                    // REORDER_TO_FRONT brings an existing instance of the screen forward instead
                    // of stacking a new one; NEW_TASK is required because the context is not an
                    // activity.
                    waitingIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(waitingIntent);
                }

                if (status.equalsIgnoreCase("push_testing")) {
                    // Congrats shows its push-test text only while this is set.
                    DataModel.isPushTest = true;
                    Intent  congratsIntent = new Intent(context, CongratsScreenActivity.class);
                    congratsIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(congratsIntent);
                }
                if (status.equalsIgnoreCase("in_progress")) {
                    Intent  inServiceIntent = new Intent(context, InServiceScreenActivity.class);
                    inServiceIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(inServiceIntent);
                }
                if (status.equalsIgnoreCase("pending_review")) {
                    Intent  reviewIntent = new Intent(context, LeaveReviewScreenActivity.class);
                    reviewIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(reviewIntent);
                }
                if (status.equalsIgnoreCase("reload_customer_screen")) {
                    Intent  customersIntent = new Intent(context, CustomersScreenActivity.class);
                    customersIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(customersIntent);
                }
                if (status.equalsIgnoreCase("reload_worker_screen")) {
                    Intent  workingScrIntent = new Intent(context, WorkersScreenActivity.class);
                    workingScrIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(workingScrIntent);
                }
                if (status.equalsIgnoreCase("no_workers_nearby")) {
                    // The flag is set before the customers screen starts so that screen can read
                    // it when it opens; reload_customer_screen and job_accepted_reload_customer
                    // open the same screen without setting it.
                    DataModel.noWorkers = true;
                    Intent  custScrIntent = new Intent(context, CustomersScreenActivity.class);
                    custScrIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);

                    context.startActivity(custScrIntent);
                }
                if (status.equalsIgnoreCase("job_accepted_reload_customer")) {

                    Intent  custScrIntent = new Intent(context, CustomersScreenActivity.class);
                    custScrIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(custScrIntent);
                }

            }
            // This runs whatever the status was, including none, so a message push that also has a
            // status opens the message screen after the status screen.
            if(is_message != null) {
                if(is_message.equalsIgnoreCase("yes")) {
                    if (subject != null) {
                        // Subject and body reach MessageScreenActivity through its static fields
                        // rather than intent extras, and a missing value leaves the previous one
                        // in place.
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
