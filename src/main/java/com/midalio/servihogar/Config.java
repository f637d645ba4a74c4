package com.midalio.servihogar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.midalio.servihogar.views.NewCustomersHomeActivity;
import com.midalio.servihogar.views.WorkersScreenActivity;
import com.onesignal.OSPermissionSubscriptionState;
import com.onesignal.OneSignal;

/**
 * App-wide helpers and the settings the screens share.
 */
public class Config {

    public static boolean appIsPaused = false;

    public static String CATEGORIES_JSON = "";
    public static String PAGE_NAME = "";
    public static String PAGE_POST_PARAM = "";
    public static String WEBVIEW_PAGE_NAME = "";
    public static String URI_WEBVIEW_PAGE = "";
    public static String REVIEWS_ID = "";

    // Countdown of a job offer, in milliseconds ("00:00:60").
    public static long SECONDS = 60000;

    // Pause before a failed status or list download is sent again, in milliseconds.
    public static long RETRY_DELAY = 5000;

    private static RequestQueue requestQueue;

    /**
     * @description: the app's one request queue (each queue runs threads that are never stopped)
     */
    public static RequestQueue requestQueue(Context context) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return requestQueue;
    }

    /**
     * @description: send a failed request again after a pause, unless its screen has closed by then
     */
    public static void retryLater(final Context context, final Runnable request) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!(context instanceof Activity) || !((Activity) context).isFinishing() && !((Activity) context).isDestroyed()) {
                    request.run();
                }
            }
        }, RETRY_DELAY);
    }

    /**
     * @description: open a screen (the callers finish() themselves)
     */
    public static void goTo(Context context, Class<?> screen) {
        Intent intent = new Intent(context, screen);
        // The push handlers and the services call this with a context that is not an activity.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static void toastCall(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    public static void playSound(Context context, String param) {
        WorkersScreenActivity.playSound(context, param);
    }

    /**
     * @description: forget the request in progress (Location and Booking check these for "")
     */
    public static void CLEAR() {
        DataModel.selectedCategory = "";
        DataModel.selectedDate = "";
        DataModel.selectedTime = "";
        DataModel.selectedLat = "";
        DataModel.selectedLng = "";
        DataModel.addressComments = "";
        DataModel.isBooking = false;
    }

    /**
     * @description: back to the home screen of the user's kind (as Settings and Splash decide)
     */
    public static void BACK_TO_USERS_HOME(Context context) {
        SharedPreferences _preference = context.getSharedPreferences("neptuno", Context.MODE_PRIVATE);
        if (_preference.getString("type", "").equalsIgnoreCase("customer")) {
            goTo(context, NewCustomersHomeActivity.class);
        } else {
            goTo(context, WorkersScreenActivity.class);
        }
    }

    public static void noDeviceId(Context context) {
        new MaterialDialog.Builder(context)
                .title("MENSAJE")
                .titleColorRes(R.color.white)
                .content("No se pudo obtener el identificador de tu dispositivo para recibir notificaciones, verifica tu conexión a internet y vuelve a abrir la aplicación!")
                .contentColorRes(R.color.white)
                .backgroundColorRes(R.color.colorPrimaryDark)
                .positiveText("Aceptar")
                .positiveColorRes(R.color.colorPrimary)
                .show();
    }

    public static void noworkersNearby(Context context) {
        new MaterialDialog.Builder(context)
                .title("MENSAJE")
                .titleColorRes(R.color.white)
                .content("Hemos detectado que no hay trabajadores para el servicio solicitado, cerca de tu zona, por favor intenta mas tarde o prueba con una zona diferente!")
                .contentColorRes(R.color.white)
                .backgroundColorRes(R.color.colorPrimaryDark)
                .positiveText("Aceptar")
                .positiveColorRes(R.color.colorPrimary)
                .iconRes(R.drawable.helmet)
                .maxIconSize(80)
                .show();
    }

    public static void deviceModel() {
        DataModel.deviceModel = Build.MANUFACTURER + " " + Build.MODEL;
    }

    /**
     * @description: read the device's OneSignal ids (runs on the splash's worker thread)
     */
    public static void checkOneSignal(Context context) {
        // null until OneSignal has been initialised (the home screens do that).
        OSPermissionSubscriptionState state = OneSignal.getPermissionSubscriptionState();
        if (state != null) {
            String userId = state.getSubscriptionStatus().getUserId();
            String pushToken = state.getSubscriptionStatus().getPushToken();
            if (userId != null) {
                DataModel.oneSignalId = userId;
            }
            if (pushToken != null) {
                DataModel.oneSignal_Reg_Id = pushToken;
            }
        }
        Log.d("SERVIHOGAR", "ONESIGNAL-> Device id:" + DataModel.oneSignalId);
    }
}
