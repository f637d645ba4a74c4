/*
 * A started, unbound service that, from onCreate until onDestroy, reads the last known location
 * every 30 seconds and posts it with the stored user id and type as an UPDATE_WORKER_LOCATION
 * request. A single Runnable on a Handler drives the loop: it sends once, then reposts itself.
 * onDestroy removes that Runnable and stops the service's own Volley queue. Replies, stripped of
 * non-ASCII characters, are logged and passed to WorkersScreenActivity.output and parseJSON, but
 * only when that screen's static context is set.
 */
package com.midalio.servihogar.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.midalio.servihogar.views.WorkersScreenActivity;

import java.util.HashMap;
import java.util.Map;

/**
 * While the worker is available (started and stopped by WorkersForeGroundService), sends the
 * worker's location to the backend every 30 seconds, so nearby job requests reach the worker.
 * The reply says whether a job request waits ("newJob") and goes to WorkersScreenActivity.
 */
public class GPSService extends Service {

    /**
     * Per-request socket timeout: 1000 * 120 = 120000 ms, handed to the DefaultRetryPolicy below.
     */
    public static int socketTimeout = 1000 * 120;// 120 segundos

    /**
     * Gap between posts in milliseconds; the first post goes out at once from onCreate.
     */
    static final int INTERVAL = 30000;

    SharedPreferences _preference;
    RequestQueue requestQueue;
    Handler handler;
    /**
     * Reposts itself right after queuing a send, without waiting for the reply, so posts keep
     * going every INTERVAL even while earlier ones wait up to the 120 s timeout.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            sendLocation();
            handler.postDelayed(this, INTERVAL);
        }
    };

    public GPSService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means no client can bind; the service runs only when started.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(WorkersForeGroundService.LOGSERVICE, "GPS-> GPSService onCreate().");
        _preference = getSharedPreferences("neptuno", Context.MODE_PRIVATE);
        // This queue belongs to the service, not Config.requestQueue, so stopping it in onDestroy
        // leaves the app-wide queue running.
        requestQueue = Volley.newRequestQueue(this);
        // The no-argument Handler uses the looper of the thread running onCreate, which for a
        // service is the main thread, so each send starts there.
        handler = new Handler();
        handler.post(runnable);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(WorkersForeGroundService.LOGSERVICE, "GPS-> GPSService onDestroy().");
        handler.removeCallbacks(runnable);
        requestQueue.stop();
    }

    public void sendLocation() {
        // A new tracker each cycle re-reads the last known fix; without permission or a fix both
        // coordinates stay 0.0 and are sent as "0.0".
        GPSTracker gps = new GPSTracker(this);
        final String lat = String.valueOf(gps.getLatitude());
        final String lng = String.valueOf(gps.getLongitude());

        StringRequest postRequest = new StringRequest(Request.Method.POST, "https://api.example/USERS_API_V1.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Drops every character outside 0x00 to 0x7F before the reply is logged and
                // parsed.
                String ResponseServer = response.replaceAll("[^\\x00-\\x7F]", "");
                Log.d(WorkersForeGroundService.LOGSERVICE, "GPS-> LOCATION -> " + ResponseServer);

                // The worker screen's hooks run on that screen: only while it has been opened.
                if (WorkersScreenActivity.context != null) {
                    WorkersScreenActivity.output(ResponseServer);
                    WorkersScreenActivity.parseJSON(ResponseServer);
                }
            }
        },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d(WorkersForeGroundService.LOGSERVICE, "GPS-> LOCATION ERROR -> " + error);
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("db", "servihogar2020");
                params.put("action", "UPDATE_WORKER_LOCATION");
                params.put("lat", lat);
                params.put("lng", lng);
                // Read when Volley builds the body, so after a log-out that clears the preferences
                // the post carries empty strings.
                params.put("userid", _preference.getString("userid", ""));
                params.put("type", _preference.getString("type", ""));
                return params;
            }
        };

        // A 120 s timeout combined with Volley's default retry count and backoff multiplier.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(
                socketTimeout,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        requestQueue.add(postRequest);
    }
}
