/*
 * Runs the screen shown while a service request is pending. For an account whose stored "type" is
 * "worker" it runs a countdown and lets the worker accept or cancel the offered service; for any
 * other account it shows a search message, and accepting only returns to the customer screen.
 * Accepting as a worker, cancelling, the timer running out and destroying the screen all go
 * through SUBMIT, which POSTs the action and routes on the plain-text reply. The flags isSuccess
 * and isAnswered, set by that reply, decide whether the timer and onDestroy still send a cancel.
 * checkCustomerDataStatus and PARSE_SERVICE_DETAILS fetch the current service status and jump to
 * the matching screen.
 */
package com.midalio.servihogar.views;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.widget.Button;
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
import com.midalio.servihogar.DataModel;
import com.midalio.servihogar.R;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WaitingScreenActivity extends Activity {

    /**
     * Static fields are rebound by every onCreate, so they always point at the views of the most
     * recently created instance.
     */
    public static Button cancel, accept;
    public static TextView title, details, TIMER,waitingTime;
    SharedPreferences.Editor prefsEditor;
    public static SharedPreferences _preference;
    public static Context context;

    CounterClass timer;

    /**
     * isSuccess turns true only for a reply outside the known keywords, and onDestroy sends a
     * cancel for workers while it is false; isAnswered is set on a worker's success and keeps the
     * timer's onFinish from sending its own cancel.
     */
    boolean isSuccess = false, isAnswered = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.waiting_screen_layout);

        //SHARED PREFERENCES (stored user & contact data of provider service)
        WaitingScreenActivity._preference = getSharedPreferences("neptuno", MODE_PRIVATE);
        context = this;
        waitingTime = (TextView)findViewById(R.id.waitingTime);
        TIMER = (TextView)findViewById(R.id.title);
        title = (TextView)findViewById(R.id.title);
        accept = (Button)findViewById(R.id.accept);
        cancel = (Button)findViewById(R.id.cancel);
        details = (TextView)findViewById(R.id.description);

        // The category is shown first; for customers it is replaced below by the estimated waiting
        // time.
        title.setText(DataModel.selectedCategory);
        accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Only workers send "accept" to the server; other accounts leave for the customer
                // screen without any request.
                if(_preference.getString("type","").equalsIgnoreCase("worker")){

                    SUBMIT("accept");

                }else{
                    Config.goTo(context, CustomersScreenActivity.class);
                    finish();
                }

            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Nothing is sent here; the "cancel" request goes out only from the dialog's "Si"
                // button.
                ASK("MENSAJE", "Deseas cancelar esta solicitud de servicio?");
            }
        });


        // Only workers get the countdown, which sends "cancel" when it runs out unless the worker
        // has already answered.
        if(_preference.getString("type","").equalsIgnoreCase("worker"))
        {
            details.setText(getResources().getString(R.string.accept_work));
            startTimer();
        }else{

            title.setText("Tiempo de espera aprox: 1 a 10 min");
            details.setText(getResources().getString(R.string.searching_user));


        }


    }



    /**
     * Cancels any running countdown before starting a new one, so only one timer ticks at a time;
     * Config.SECONDS is passed as the length in milliseconds, with one tick per second.
     */
    public void startTimer(){

        Log.d("TIMER: ","account type: "+_preference.getString("type",""));

        Log.d("TIMER: ","si");
        if(timer != null){
            timer.cancel();
            TIMER.setText("00:00:60");
            timer = new CounterClass(Config.SECONDS, 1000);
            timer.start();
        }else{
            timer = new CounterClass(Config.SECONDS, 1000);
            timer.start();
        }
    }

    /**
     * The title and message are only displayed; choosing "No" closes the dialog and sends nothing.
     */
    public void ASK(String title, String message){

        //SHOW CONFIRMATION DIALOG
        new MaterialDialog.Builder(context)
                .title(title)
                .titleColorRes(R.color.white)
                .content(message)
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

                        SUBMIT("cancel");
                    }
                }).show();
    }

    /**
     * Sends action ("accept" or "cancel") for DataModel.service_id and reacts to the reply; the
     * progress dialog cannot be dismissed by the user and is closed only by the listeners below.
     */
    private void SUBMIT(final String action){

        Log.d("SERVIHOGAR", "SERVICE ID: "+DataModel.service_id);
        final MaterialDialog progressDialog = new MaterialDialog.Builder(this)
                .title("Procesando")
                .titleColorRes(R.color.white)
                .content("Por favor espera....!")
                .contentColorRes(R.color.white)
                .cancelable(false)
                .backgroundColorRes(R.color.colorPrimaryDark)
                .progress(true, 100).build();
        // onDestroy sends the cancel too, when no window is left to show a dialog in.
        if (!isDestroyed()) progressDialog.show();

        RequestQueue requestQueue = Config.requestQueue(context);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://api.app.example/SERVICES_API_V1.php", new Response.Listener<String>(){
            @Override
            public void onResponse(String response) {

                // The notification id is saved before the destroyed check, so it is stored even
                // for the cancel that onDestroy sends after the screen is gone.
                prefsEditor = _preference.edit();
                prefsEditor.putString("last_notification_id", DataModel.last_notif_id);
                prefsEditor.apply();
                if (isDestroyed()) return; // the screen is gone: nothing left to show

                // Non-ASCII characters are stripped before the keyword comparisons, so stray bytes
                // around the reply do not stop a match; the raw reply is what gets logged.
                String serverResponse = response.replaceAll("[^\\x00-\\x7F]", "");
                Log.d("SERVIHOGAR", "SERVER RESPONSE: "+response);

                // Only a toast here; the progress dialog is dismissed at the end of the listener
                // and the countdown keeps running.
                if(serverResponse.equalsIgnoreCase("error")){
                    isSuccess = false;
                    Toast.makeText(context, getResources().getString(R.string.volleyError), Toast.LENGTH_LONG).show();


                }else  if(serverResponse.equalsIgnoreCase("RETRY")){
                    isSuccess = false;
                    Toast.makeText(context, "Reintentando! Por favor espera...", Toast.LENGTH_LONG).show();
                    progressDialog.dismiss();
                    // Each RETRY reply sends the same action again with a fresh progress dialog
                    // and request; no count of retries is kept.
                    SUBMIT(action);

                }else if(serverResponse.equalsIgnoreCase("service_was_accepted")){
                    // Each refusal reply shows a dialog that can be left only through ACEPTAR,
                    // which sends "cancel"; that reply comes back through this same listener.
                    isSuccess = false;

                    //SHOW MESSAGE DIALOG
                    new MaterialDialog.Builder(context)
                            .title("MENSAJE")
                            .titleColorRes(R.color.white)
                            .content("El servicio ya fué aceptado por otra persona, por favor queda atento a una siguiente notificación!.")
                            .contentColorRes(R.color.white)
                            .backgroundColorRes(R.color.colorPrimaryDark)
                            .positiveText("ACEPTAR")
                            .positiveColorRes(R.color.colorPrimary)
                            .iconRes(R.drawable.icon)
                            .maxIconSize(80)
                            .cancelable(false)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {

                                    SUBMIT("cancel");
                                }
                            }).show();


                }else if(serverResponse.equalsIgnoreCase("service_was_canceled")){
                    isSuccess = false;
                    //SHOW MESSAGE DIALOG
                    new MaterialDialog.Builder(context)
                            .title("MENSAJE")
                            .titleColorRes(R.color.white)
                            .content("Lamentamos informarte que el servicio fué cancelado por el cliente y no se puede continuar, no se te " +
                                    "ha descontado ningún credito. Lamentamos los inconvenientes!.")
                            .contentColorRes(R.color.white)
                            .backgroundColorRes(R.color.colorPrimaryDark)
                            .positiveText("ACEPTAR")
                            .positiveColorRes(R.color.colorPrimary)
                            .iconRes(R.drawable.icon)
                            .maxIconSize(80)
                            .cancelable(false)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {

                                    SUBMIT("cancel");
                                }
                            }).show();

                }else if(serverResponse.equalsIgnoreCase("no_credits")){
                    isSuccess = false;
                    //SHOW MESSAGE DIALOG
                    new MaterialDialog.Builder(context)
                            .title("MENSAJE")
                            .titleColorRes(R.color.white)
                            .content("Tu cuenta no tiene creditos suficientes para aceptar el trabajo! Por favor compra mas creditos para poder " +
                                    "continuar trabajando mediante la app! Recuerda que 1 credito equivale a 20bs.")
                            .contentColorRes(R.color.white)
                            .backgroundColorRes(R.color.colorPrimaryDark)
                            .positiveText("ACEPTAR")
                            .positiveColorRes(R.color.colorPrimary)
                            .iconRes(R.drawable.coins_200)
                            .maxIconSize(80)
                            .cancelable(false)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {

                                    SUBMIT("cancel");
                                }
                            }).show();

                }else{


                    // Any reply that is not one of the keywords above counts as success.
                    isSuccess = true;
                    if(_preference.getString("type","").equalsIgnoreCase("worker")){
                        // Stopping and clearing the timer first means its onFinish can no longer
                        // send a cancel after the server has answered.
                        cancelTimer();

                        isAnswered = true;

                        // Only an accept marks the worker as in service; a successful cancel also
                        // leads to the workers screen, without that mark.
                        if(action.equalsIgnoreCase("accept")){
                            Toast.makeText(context, "Servicio Aceptado!", Toast.LENGTH_LONG).show();

                            prefsEditor = _preference.edit();
                            prefsEditor.putString("is_in_service","1");
                            prefsEditor.apply();
                        }

                        Config.goTo(context, WorkersScreenActivity.class);
                    }else{
                        // For customers a success is always a cancel, since their accept button
                        // never calls SUBMIT, so the pending service id is cleared.
                        DataModel.service_id = "";
                        Toast.makeText(context, "Servicio Cancelado", Toast.LENGTH_LONG).show();
                        Config.goTo(context, CustomersScreenActivity.class);
                    }

                    finish();

                }


                // Runs after every branch, including RETRY, whose dialog was already dismissed,
                // and success, where finish() has already been called.
                progressDialog.dismiss();


            }
        },new Response.ErrorListener()

        {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network failure changes no flag, so for a worker the countdown still runs and
                // can send "cancel" later.
                progressDialog.dismiss();
                Toast.makeText(context, getResources().getString(R.string.volleyError), Toast.LENGTH_LONG).show();
                Log.d("SERVIHOGAR", "Volley Error: " + error);
            }
        }


        )
        {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {

                // A Hashtable holds the form fields; DataModel.service_id is read only when Volley
                // builds the body, not when SUBMIT is called.
                Map<String,String> toServer = new Hashtable<String,String>();
                toServer.put("type",_preference.getString("type",""));
                toServer.put("userid",_preference.getString("userid",""));
                toServer.put("db", "servihogar2020");
                toServer.put("service_id",DataModel.service_id);
                toServer.put("action", "SERVICE_ACTIONS");
                toServer.put("service_action", action);

                return toServer;
            }
        };

        // 30000 ms timeout with one retry; with Volley's default backoff multiplier of 1, the
        // retry's timeout grows from 30000 to 60000 ms.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(30000,1,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(stringRequest);

    }


    /**
     * Asks the server for the status of this user's service, sending the device ids kept in
     * DataModel, and hands the ASCII-only reply to PARSE_SERVICE_DETAILS; the timeout is 60000 ms
     * with one retry.
     */
    public void checkCustomerDataStatus(){

        RequestQueue requestQueue = Config.requestQueue(context);

        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://api.app.example/SERVICES_API_V1.php", new Response.Listener<String>(){
            @Override
            public void onResponse(String response) {

                String serverResponse = response.replaceAll("[^\\x00-\\x7F]", "");

                PARSE_SERVICE_DETAILS(serverResponse);
                Log.d("SERVIHOGAR", " CUSTOMER DATA RESULT -> "+serverResponse);



            }
        },new Response.ErrorListener()

        {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }


        )
        {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String,String> toServer = new HashMap<String,String>();
                toServer.put("db", "servihogar2020");
                toServer.put("action", "CHECK_SERVICE");
                toServer.put("type",_preference.getString("type",""));
                toServer.put("userid",_preference.getString("userid",""));
                toServer.put("device_user_id", DataModel.oneSignalId);
                toServer.put("device_reg_id", DataModel.oneSignal_Reg_Id);
                return toServer;
            }
        };

        stringRequest.setRetryPolicy(new DefaultRetryPolicy(60000,1,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(stringRequest);

    }

    /**
     * Expects an object with a "result" array; each element's "status" picks a destination, and
     * since the checks are separate ifs, every element is checked against every status. Invalid
     * JSON only prints a stack trace and leaves the screen as it is.
     */
    private void PARSE_SERVICE_DETAILS(String serverResponse) {

        try {
            JSONObject jobj = new JSONObject(serverResponse);

            JSONArray jarray = jobj.getJSONArray("result");

            for(int i=0; i<jarray.length(); i++){
                JSONObject jobFinal = jarray.optJSONObject(i);
                String status = jobFinal.optString("status");
                String banner = jobFinal.optString("banner");

                // "in_search" opens a new instance of this same screen and closes the current one.
                if(status.equalsIgnoreCase("in_search")){
                    Config.goTo(context, WaitingScreenActivity.class);
                    finish();
                }

                //busy
                if(status.equalsIgnoreCase("in_progress")){
                    //update preferences
                    prefsEditor = _preference.edit();
                    prefsEditor.putString("is_in_service", "1");
                    prefsEditor.apply();

                    // The whole raw reply, not just this element, is stored for the next screen to
                    // read.
                    DataModel.JSON_FOR_SERVICE = serverResponse;

                    Config.goTo(context, InServiceScreenActivity.class);
                    finish();

                }

                //pending review
                if(status.equalsIgnoreCase("pending_review")){

                    DataModel.JSON_FOR_SERVICE = serverResponse;
                    Config.goTo(context, LeaveReviewScreenActivity.class);
                    finish();


                }

                //reservations
                if(status.equalsIgnoreCase("service_booked")){
                    // For a booking the reply is stored at once, but the screen changes only if
                    // the user taps "Si".
                    DataModel.JSON_FOR_SERVICE = serverResponse;

                    new MaterialDialog.Builder(context)
                            .title("MENSAJE")
                            .titleColorRes(R.color.white)
                            .content("Te recordamos que tienes un servicio reservado, deseas revisarlo?")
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

                                    // The history screen reads its title and request parameter
                                    // from these Config fields, so they must be set before it
                                    // opens.
                                    Config.PAGE_NAME = "HISTORIAL DE RESERVAS";
                                    Config.PAGE_POST_PARAM = "RESERVATIONS_HISTORY";

                                    Config.goTo(context, HistoricalDataScreenActivity.class);
                                    finish();
                                }
                            }).show();
                }



            }


        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Counts down the worker's time to answer, showing the remaining time on the TIMER view.
     */
    public class CounterClass extends CountDownTimer {

        public CounterClass(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // The null check matters: cancelTimer clears the field, so a timer stopped after a
            // reply never sends a cancel.
            TIMER.setText("00:00");
            if(timer != null){
                timer.cancel();

                if(!isAnswered){
                    SUBMIT("cancel");
                }
            }
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Splits the remaining time into hours, minutes and seconds; for 65000 ms that gives 0
            // hours, 1 − 0 = 1 minute and 65 − 60 = 5 seconds, shown as "00:01:05".
            String hms = String.format("%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(millisUntilFinished), TimeUnit.MILLISECONDS
                            .toMinutes(millisUntilFinished) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished)),
                    TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)));

            System.out.println(hms);
            TIMER.setText(hms);

            if(hms.equalsIgnoreCase("00:00:10")){

            }
        }
    }

    /**
     * Clearing the field as well as cancelling lets startTimer and onFinish tell that no countdown
     * is active.
     */
    public void cancelTimer(){
        if(timer!=null){
            timer.cancel();
            timer = null;
        }
    }

    @Override
    public void onBackPressed() {

        // This comparison is case-sensitive, unlike the equalsIgnoreCase checks elsewhere in the
        // class.
        if(_preference.getString("type","").equals("worker")){
            Config.goTo(context, WorkersScreenActivity.class);
        }else{
            Config.goTo(context, CustomersScreenActivity.class);
        }

        finish();

    }


    @Override
    public void onPause() {
        super.onPause();
        // Marks the app as in the background while this screen is paused; onResume clears the
        // flag.
        Config.appIsPaused = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        Config.appIsPaused = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // A worker leaving without a successful reply sends "cancel" from here, which is why
        // SUBMIT checks isDestroyed before showing a dialog or acting on the reply.
        if(_preference.getString("type","").equalsIgnoreCase("worker")){
            if(!isSuccess){
                SUBMIT("cancel");
            }
            cancelTimer();
        }
    }

}
