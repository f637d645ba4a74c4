/*
 * Settings screen that routes taps on its option rows to other screens, toggles push notifications
 * and handles logout. Rows that open a shared history or web screen first write a title and a
 * parameter into Config fields, which the target screen reads. The notification switch posts the
 * change to the users API and updates the stored "notifications" flag only when the server answers
 * "success". onResume keeps the switch in line with that stored flag. Logout clears the
 * preferences and the UserModel session right away for non-workers. For workers it first reports a
 * status to the server and stops the GPS foreground service.
 */
package com.midalio.servihogar.views;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.midalio.servihogar.Config;
import com.midalio.servihogar.R;
import com.midalio.servihogar.UserModel;
import com.midalio.servihogar.account.ChangePasswordScreenActivity;
import com.midalio.servihogar.services.GPSService;
import com.midalio.servihogar.services.WorkersForeGroundService;
import com.jaredrummler.materialspinner.MaterialSpinner;
import com.rey.material.widget.Button;

import java.util.HashMap;
import java.util.Map;

public class SettingsScreenActivity extends Activity{
    
    /**
     * Static so the anonymous listeners and Volley callbacks below can reach the preferences and
     * this screen; onCreate reassigns both on each creation, so they point to the newest instance.
     */
    public static  SharedPreferences _preference;
    public  static Context context;
    
    public static String selectedCategory = "";
    public static MaterialSpinner categories;
    public static Button logOutBtn;
    /**
     * Each row is a clickable layout; most rows set shared Config fields and then navigate, so the
     * fields must be set before goTo.
     */
    public static RelativeLayout option1,option2,option3,option4,option5,option6,option7,option8;
    public static TextView title;
    public static Switch switch1;
    TextView version;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);
        
        
        // The same "neptuno" file holds session keys such as "userid", "type" and "notifications",
        // which the splash screen also reads.
        _preference = getSharedPreferences("neptuno", Context.MODE_PRIVATE);
        context = this;
        
        version = (TextView)findViewById(R.id.version);

        switch1 = (Switch) findViewById(R.id.switch1);
        logOutBtn = (Button)findViewById(R.id.buttonsend);
        option1 = (RelativeLayout) findViewById(R.id.option1);
        option2 = (RelativeLayout) findViewById(R.id.option2);
        option3 = (RelativeLayout) findViewById(R.id.option3);
        option4 = (RelativeLayout) findViewById(R.id.option4);
        option5 = (RelativeLayout) findViewById(R.id.option5);
        option6 = (RelativeLayout) findViewById(R.id.option6);
        option7 = (RelativeLayout) findViewById(R.id.option7);
        option8 = (RelativeLayout) findViewById(R.id.option8);
        
        logOutBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logOut();
            }
        });
        option1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The history screen serves two rows: PAGE_NAME is its title and PAGE_POST_PARAM
                // selects which list it requests. finish() closes settings, so back from history
                // does not return here.
                Config.PAGE_NAME = "HISTORIAL DE SERVICIOS";
                Config.PAGE_POST_PARAM = "TRANSACTIONS_HISTORY";
                Config.goTo(context,HistoricalDataScreenActivity.class);
                finish();
            }
        });
        option2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Config.PAGE_NAME = "HISTORIAL DE RESERVAS";
                Config.PAGE_POST_PARAM = "RESERVATIONS_HISTORY";
                Config.goTo(context,HistoricalDataScreenActivity.class);
                finish();
            }
        });
        option3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Config.goTo(context,ChangePasswordScreenActivity.class);
                finish();
            }
        });
        option4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri = Uri.parse("market://details?id=" + getPackageName());
                Intent goToMarket = new Intent(Intent.ACTION_VIEW,uri);
                // NO_HISTORY keeps the store out of the back stack, and NEW_DOCUMENT with
                // MULTIPLE_TASK opens it in a separate task.
                goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                try
                {
                    startActivity(goToMarket);
                }
                catch (ActivityNotFoundException e)
                {
                    startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
                }

          
            }
        });
        option5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        option6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The three web rows share WebViewScreenActivity and differ only in the title and
                // URL written to Config.
                Config.WEBVIEW_PAGE_NAME = "TERMINOS & CONDICIONES";
                Config.URI_WEBVIEW_PAGE = "http://www.site.example/TERMS_OF_USE/";
                Config.goTo(context,WebViewScreenActivity.class);
                finish();
            }
        });
        option7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Config.WEBVIEW_PAGE_NAME = "POLITICAS DE PRIVACIDAD";
                Config.URI_WEBVIEW_PAGE = "http://www.site.example/PRIVACY/";
                Config.goTo(context,WebViewScreenActivity.class);
                finish();
            }
        });
        option8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Config.WEBVIEW_PAGE_NAME = "LICENCIAS DEL SOFTWARE";
                Config.URI_WEBVIEW_PAGE = "http://www.vendor.example/LICENCES/APP";
                Config.goTo(context,WebViewScreenActivity.class);
                finish();
            }
        });
        
        switch1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The new value comes from the stored flag, not from the switch's new state:
                // stored "1" sends "0", and anything else, including a missing key, sends "1".
                String NOTIFICATION_FIELD="notificationsPush";
                if (_preference.getString("notifications", "").equalsIgnoreCase("1")) {
        
                    UPDATENOTIFICATIONS(NOTIFICATION_FIELD,"0");
                }else{
                    UPDATENOTIFICATIONS(NOTIFICATION_FIELD,"1");
                }
            }
        });
        
        
        // If the package lookup fails the name stays empty and the label reads "Version ".
        String versionName="";
        try {
           versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        
        version.setText("Version "+versionName);
        
        
    }
    
    
    /**
     * Posts field, value and userid to the users API. On "success" it flips the stored flag by
     * reading it again rather than using status, which matches the choice made in the click
     * handler. Example: stored "1", click sends "0", success stores "0", unchecks the switch and
     * shows the deactivated toast.
     */
    private void UPDATENOTIFICATIONS(final String notificationName, final String status){

        StringRequest postRequest = new StringRequest(Request.Method.POST,  "https://api.example/USERS_API_V1.php", new Response.Listener<String>()
        {
            @Override
            public void onResponse(String response)
            {
                // Non-ASCII characters are removed and whitespace trimmed before comparing, so a
                // reply of " success\n" still matches, case-insensitively.
                String ResponseServer = response.replaceAll("[^\\x00-\\x7F]", "").trim();        
                if(ResponseServer.equalsIgnoreCase("success")){
                    if (_preference.getString("notifications", "").equalsIgnoreCase("1")) {                   
                        SharedPreferences.Editor editor = _preference.edit();
                        editor.putString("notifications", "0");
                        editor.apply();   
                        switch1.setChecked(false);   
                        Config.toastCall(context,"Notificaciones Desactivadas");                    
                    }else{
                        SharedPreferences.Editor editor = _preference.edit();
                        editor.putString("notifications", "1");
                        editor.apply();   
                        switch1.setChecked(true);   
                        Config.toastCall(context,"Notificaciones Activadas"); 
                    }
                }else{        
                    Config.toastCall(context,"No se pudo procesar!");
                   
                }
               
            }
        },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        // On a network error nothing is stored; onResume resets the switch from
                        // the stored flag when the screen next resumes.
                        Toast.makeText(context,"Error de conexión a internet", Toast.LENGTH_LONG).show();        
                    }
                }
        ){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError
            {
                Map<String, String>  params = new HashMap<String, String>();  
                params.put("field", notificationName);         
                params.put("value", status); 
                // userid comes from UserModel.uid, which the splash screen fills from the
                // preferences when a session exists.
                params.put("userid", UserModel.uid);    
                return params;
            }
        };

        RequestQueue requestQueue = Config.requestQueue(this);
        requestQueue.add(postRequest);
    }

    /**
     * Shows a confirmation dialog; only the positive button acts. A non-worker session is cleared
     * locally at once, while a worker goes through LOGOFFWORKER, which clears it only after the
     * server accepts.
     */
    public void logOut()
    {

        MaterialDialog.Builder builder = new MaterialDialog.Builder(context)
                .title("MENSAJE")
                .titleColorRes(R.color.white)
                .content("Deseas cerrar tu sesion actual?")
                .contentColorRes(R.color.white)
                .backgroundColorRes(R.color.colorPrimaryDark)
                .positiveText("Si")
                .positiveColorRes(R.color.colorPrimary)
                .negativeText("No")
                .negativeColorRes(R.color.danger)
                .iconRes(R.drawable.icon)
                .maxIconSize(80)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {

                        // Any type other than exactly "worker" (case-sensitive here) takes the
                        // local path.
                        if(_preference.getString("type","").equals("worker")){
                            LOGOFFWORKER("1");
                        }else{
                            SharedPreferences.Editor editor = _preference.edit();
                            editor.clear();
                            editor.apply();

                            UserModel.uid = "";
                            UserModel.isLogged = false;

                            Config.goTo(context,SplashScreenActivity.class);          
                        }
                        // For workers, finish() runs as soon as the request is queued, so
                        // LOGOFFWORKER's callbacks run after this screen has closed and use the
                        // static context.
                        finish();
                    }
                });

        builder.show();


    }
    /**
     * Reports the worker's location status to the server. Only on "success" does it stop the GPS
     * foreground service, clear every preference and the UserModel session, and open the splash
     * screen. Any other reply or a network error keeps the session and shows an error toast.
     */
    public void LOGOFFWORKER(final String status)
    {
        StringRequest postRequest = new StringRequest(Request.Method.POST,  "https://api.example/USERS_API_V1.php", new Response.Listener<String>()           {
            @Override
            public void onResponse(String response)
            {
                // Unlike the notifications reply, this one is not trimmed, so surrounding
                // whitespace makes the "success" comparison fail.
                String ResponseServer = response.replaceAll("[^\\x00-\\x7F]", "");        
                
                Log.d("SERVIHOGAR:GPS->", "GPS-> WORKER STATUS -> "+ResponseServer); 
                
                       
                if(ResponseServer.equalsIgnoreCase("success")){                    
                    
                    // Stops the foreground service only when the running-service scan finds it.
                    if(isMyServiceRunning(WorkersForeGroundService.class)){
                        stopService(new Intent(getApplicationContext(), WorkersForeGroundService.class));
                        Log.d("SERVIHOGAR", "Pausando servicio de monitoreo GPS");
                    }
                    
                    SharedPreferences.Editor editor = _preference.edit();
                    editor.clear();
                    editor.apply();

                    UserModel.uid = "";
                    UserModel.isLogged = false;

                    Config.goTo(context,SplashScreenActivity.class);
                    
                }else{        
                    Config.toastCall(context,"Ocurrio un error al intentar cerrar tu sesión!");
                   
                }
            }
        },
                new Response.ErrorListener()           {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        Config.toastCall(context,"Ocurrio un error al intentar cerrar tu sesión!");
                    }
                }
        ){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError
            {
                Map<String, String>  params = new HashMap<>();                
                params.put("db", "servihogar2020");                
                params.put("status", status);                
                params.put("action", "UPDATE_LOCATION_STATUS");                
                // type and userid are read from the stored preferences, not from UserModel.
                params.put("type",_preference.getString("type",""));                
                params.put("userid",_preference.getString("userid",""));                

                return params;
            }
        };

        // The timeout comes from GPSService.socketTimeout, and one retry is allowed with the
        // default backoff multiplier.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(
                GPSService.socketTimeout,
                1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        RequestQueue requestQueue = Config.requestQueue(context);
        requestQueue.add(postRequest);
    }

  
    public void goBack(View view)
    {
        checkGoBack();
    }

    /**
     * Scans the running services and compares fully qualified class names; returns false when none
     * match.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
    /**
     * Only a type equal to "customer", ignoring case, goes to the customer home; "worker" and an
     * empty or missing type go to the worker screen.
     */
    public void checkGoBack(){
        if (_preference.getString("type", "").equalsIgnoreCase("customer")){
            Config.goTo(context,NewCustomersHomeActivity.class);
        }else{
            Config.goTo(context,WorkersScreenActivity.class);
        }
        finish();
    }
    @Override
    public void onBackPressed() {
        // System back follows the same routing as the on-screen back button.
        checkGoBack();
    }
    @Override
    public void onPause()
    {
        super.onPause();
        // Config.appIsPaused is true while this screen is paused and false again once it resumes.
        Config.appIsPaused = true;
       
        

    }

    @Override
    public void onResume() {
        super.onResume();
        Config.appIsPaused = false;
       
        // Re-syncs the switch with the stored flag on every resume, which also undoes a toggle
        // whose request failed.
        if (_preference.getString("notifications", "").equalsIgnoreCase("1")) {                   
                   switch1.setChecked(true);
               }else{
                   switch1.setChecked(false);
               }
         
    }
}
