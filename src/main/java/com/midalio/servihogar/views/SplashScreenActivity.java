/*
 * Splash screen that waits 2.5 s on a background thread, runs device and OneSignal setup, then
 * downloads the category list. Only after the download succeeds does checkSession route the user.
 * A stored "userid" restores UserModel from the preferences and opens the customer or worker home,
 * and without one the customer home opens as a guest. On resume it starts the GPS foreground
 * service for a stored, non-busy worker.
 */
package com.midalio.servihogar.views;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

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
import com.midalio.servihogar.services.WorkersForeGroundService;
import com.firebase.jobdispatcher.JobTrigger;
import com.firebase.jobdispatcher.Trigger;

import java.util.HashMap;
import java.util.Map;

public class SplashScreenActivity extends Activity {
    Context context;
    SharedPreferences _preference;
    /**
     * Runs off the main thread; finally makes the setup calls and the download happen even if the
     * sleep is interrupted. context is assigned in onCreate after this thread starts and is read
     * only after the sleep.
     */
    public Runnable runnable = new Runnable()   {
        public void run() {
            try          {
                Thread.sleep(2500L);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
            finally
            {
                Config.deviceModel();
                Config.checkOneSignal(context);
                downloadCategories();                
            }
        }
    };




    @Override
    protected void onCreate(Bundle savedInstanceState)    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);

    
        _preference = getSharedPreferences("neptuno", Context.MODE_PRIVATE);
        
        new Thread(this.runnable).start();
        context = this;
    }

    /**
     * A non-empty "userid" counts as a session. Example: type "Customer" matches ignoring case and
     * opens the customer home, while "worker" or an empty type also loads credits and opens the
     * worker screen.
     */
    public void checkSession(){
        if (!_preference.getString("userid", "").equals(""))          {
            UserModel.uid = _preference.getString("userid", "");
            UserModel.type = _preference.getString("type", "");
            UserModel.phone = _preference.getString("phone", "");
            UserModel.email = _preference.getString("email", "");
            UserModel.image = _preference.getString("image", "");
            UserModel.firstname = _preference.getString("firstname", "");
            UserModel.lastname = _preference.getString("lastname", "");
            // fullname joins the two stored names with one space, so missing names give " ".
            UserModel.fullname = _preference.getString("firstname", "") + " " + _preference.getString("lastname", "");
            UserModel.isLogged = true;

            if (UserModel.type.equalsIgnoreCase("customer"))     {
                Config.goTo(context,NewCustomersHomeActivity.class);
                finish();
            }else{
                UserModel.credits = _preference.getString("credits", "");
                Config.goTo(context,WorkersScreenActivity.class);
                finish();
            }
        }else{
            
            Config.goTo(context,NewCustomersHomeActivity.class);
            finish();
            
            
        }
    }
    
  
    /**
     * Posts LIST_CATEGORIES to the core API. The reply, with non-ASCII characters stripped but not
     * trimmed, is stored in Config.CATEGORIES_JSON before routing, so later screens can read it.
     */
    private void downloadCategories(){

        StringRequest postRequest = new StringRequest(Request.Method.POST,  "https://api.example/CORE.php", new Response.Listener<String>()           {
            @Override
            public void onResponse(String response)
            {
                String ResponseServer = response.replaceAll("[^\\x00-\\x7F]", "");
                Log.d("SERVIHOGAR", "CATEGORIES-> "+ResponseServer);
                       
                Config.CATEGORIES_JSON=ResponseServer;                
                checkSession();
            }
        },
                new Response.ErrorListener()           {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        // On failure, Config.retryLater is handed a runnable that calls this
                        // method again, and routing waits for a later success.
                        Config.retryLater(context, new Runnable() { public void run() { downloadCategories(); } });
                    }
                }
        ){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError
            {
                Map<String, String>  params = new HashMap<String, String>();
                params.put("db","servihogar2020");                
                params.put("action","LIST_CATEGORIES");                
                return params;
            }
        };
        // 30000 ms timeout with one retry and the default backoff multiplier.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(
                30000, 
                1, 
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        RequestQueue requestQueue = Config.requestQueue(context);
        requestQueue.add(postRequest);
    }

    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
    @Override
    public void onPause()
    {
        super.onPause();
        Config.appIsPaused = true;

    }
    @Override
    public void onResume()
    {
        super.onResume();
        Config.appIsPaused = false;
        




 

        // The service starts only when type is exactly "worker", a userid is stored and "isBusy"
        // is exactly "0"; a missing "isBusy" does not start it.
        if (_preference.getString("type", "").equals("worker"))
        {
            if (!_preference.getString("userid", "").equals(""))
            {
           

            if (_preference.getString("isBusy", "").equals("0"))
            {
                if (!isMyServiceRunning(WorkersForeGroundService.class))
                {
                    // start your service here
                    startService(new Intent(getApplicationContext(), WorkersForeGroundService.class));
                    Log.d("SERVIHOGAR", "Iniciando servicio de monitoreo GPS");
                }
            }
        }
    }
}
    
    /**
     * The empty body means a back press has no effect.
     */
    public void onBackPressed() {
       
    }

 

   
    
    /**
     * Builds a JobDispatcher window from (windowStart - windowEnd) to windowStart. Example: (60,
     * 10) gives a window from 50 to 60.
     */
    public static JobTrigger periodicTrigger(int windowStart,int windowEnd) {
	        return Trigger.executionWindow(windowStart-windowEnd, windowStart);
    }
}
