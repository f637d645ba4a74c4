/*
 * Shows a three-step progress timeline for the customer's current service request and lets them
 * cancel it or, once the third step has a time, move on to InServiceScreenActivity. Each onResume
 * posts a CHECK_SERVICE request; failures are rescheduled through Config.retryLater, and replies
 * go to PARSE_SERVICE_DETAILS, which stores the service id and raw reply in DataModel and reveals
 * steps 2 and 3 as their times become non-empty. Cancelling goes through the ASK confirmation and
 * then CANCEL_SERVICE, which sends DataModel.service_id, so it depends on an earlier successful
 * check. If no phone is stored, onResume also opens popupPhone, whose save button calls
 * updatePhone; on success the number is written to preferences and UserModel.
 */
package com.midalio.servihogar.views;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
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
import com.midalio.servihogar.UserModel;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceTimelineActivity extends Activity {
    /**
     * Static views and context refer to the instance that ran onCreate last; the network callbacks
     * write into these.
     */
    public static TextView datetime1, datetime2, datetime3, title1, title2, title3, line1, line2;
    public static ImageView vector1, vector2, vector3;
    public static RelativeLayout step1, step2, step3;
    public static Button cancel, start;
    public static Context context;
    /**
     * Holds "type", "userid" and "phone"; an empty "phone" triggers the phone popup on resume.
     */
    public static SharedPreferences _preference;
    private TextView popupTitle, popupDetails;
    /**
     * The phone popup built by popupPhone and dismissed by updatePhone on success; CANCEL_SERVICE
     * uses its own local dialog with the same name.
     */
    MaterialDialog dialog;
    private View positiveAction;
    private com.rey.material.widget.Button confirm;
    private ImageView closeButton;
    private EditText comments;

    /*

    ESTA ACTIVIDAD MUESTRA EL AVANCE DE UNA SOLICITUD DE SERVICIO
    Y PERMITE AL CLIENTE CANCELARLA.

     */


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.service_timeline_layout);

        _preference = getSharedPreferences("neptuno", Context.MODE_PRIVATE);
        context = this;

        cancel = (Button)findViewById(R.id.cancel);
        start = (Button)findViewById(R.id.start);

        title1 = (TextView)findViewById(R.id.grid_item_title);
        title2 = (TextView)findViewById(R.id.grid_item_title_2);
        title3 = (TextView)findViewById(R.id.grid_item_title_3);

        datetime1 = (TextView)findViewById(R.id.datetime1);
        datetime2 = (TextView)findViewById(R.id.datetime2);
        datetime3 = (TextView)findViewById(R.id.datetime3);

        vector1 = (ImageView)findViewById(R.id.vector);
        vector2 = (ImageView)findViewById(R.id.vector2);
        vector3 = (ImageView)findViewById(R.id.vector3);

        line1 = (TextView)findViewById(R.id.line1);
        line2 = (TextView)findViewById(R.id.line2);

        step1 = (RelativeLayout)findViewById(R.id.step1);
        step2 = (RelativeLayout)findViewById(R.id.step2);
        step3 = (RelativeLayout)findViewById(R.id.step3);


        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Only asks; the cancel request is sent from the dialog's positive callback.
                ASK("MENSAJE","Deseas cancelar esta solicitud de servicio?");
            }
        });

        start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Reachable only after PARSE_SERVICE_DETAILS has made this button visible;
                // finishing here keeps back navigation from returning to the timeline.
                Config.goTo(context, InServiceScreenActivity.class);
                finish();
            }
        });

    }


    public void popupPhone(){

        // A blank title and an empty negative label leave only the custom layout visible, and the
        // window background is set to the transparent colour resource below.
        MaterialDialog.Builder builder = new MaterialDialog.Builder(context)
                .title(" ")
                .customView(R.layout.popup_confirm_job, true)
                .negativeText("")
                .titleColorRes(R.color.white)
                .contentColorRes(R.color.white)
                .negativeColorRes(R.color.white)
                .backgroundColor(Color.parseColor("#00000001"));

        dialog = builder.build();
        dialog.getWindow().setBackgroundDrawableResource(R.color.transparent);

        positiveAction = dialog.getActionButton(DialogAction.POSITIVE);


        confirm = (com.rey.material.widget.Button)dialog.getCustomView().findViewById(R.id.popSubmit);
        popupDetails = (TextView)dialog.getCustomView().findViewById(R.id.popDescription);
        popupTitle = (TextView)dialog.getCustomView().findViewById(R.id.popTitle);
        comments = (EditText)dialog.getCustomView().findViewById(R.id.popComments);
        closeButton = (ImageView)dialog.getCustomView().findViewById(R.id.closeButton);

        // The close image is hidden, so its dismiss listener does not run while it stays hidden.
        closeButton.setVisibility(View.GONE);

         popupTitle.setText(getResources().getString(R.string.enter_sms_phone));
        popupDetails.setText(getResources().getString(R.string.register_your_phone));

        comments.setBackgroundResource(R.drawable.input_phone);
        comments.setHint(getResources().getString(R.string.your_phone));



        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // Only an empty or all-space entry is rejected; no format check is made on the
                // number.
                if (comments.getText().toString().trim().isEmpty()) {

                    Config.toastCall(context, "Es necesario ingresar un telefono valido!");

                } else {


                    updatePhone(comments.getText().toString().trim());

                }
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {



                dialog.dismiss();


            }
        });

        dialog.show();

    }

    public void updatePhone(final String phone){

        // While the request is in flight the button shows a saving label and
        // DataModel.isBackEnabled is false; both callbacks set it back to true and relabel the
        // button.
        confirm.setText("GUARDANDO....");
        DataModel.isBackEnabled = false;

        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://api.example/CORE.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {


                String JsonResponse = response.replaceAll("[^\\x00-\\x7F]", "");
                Log.d("SERVIHOGAR", ": Request Service Result: "+JsonResponse);
                DataModel.isBackEnabled = true;
                confirm.setText("GUARDAR");


                // Only the exact word "success" (any case) counts; it closes the popup, saves the
                // number so onResume stops reopening the popup, and mirrors it in UserModel.phone.
                if(JsonResponse.equalsIgnoreCase("success")){

                    // EL TELEFONO SE GUARDO EXITOSAMENTE
                    dialog.dismiss();

                    SharedPreferences.Editor editor = _preference.edit();
                    editor.putString("phone",phone);
                    editor.apply();

                    UserModel.phone = phone;

                } else {

                    // On a refusal the button is relabelled so the user can press it again; the
                    // popup stays open with the typed number.
                    confirm.setText(getResources().getString(R.string.confirm));

                    Config.toastCall(context, "Ocurrio un error, al intentar actualizar tu teléfono!");

                }


            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                DataModel.isBackEnabled = true;
                confirm.setText(getResources().getString(R.string.confirm));

                Toast.makeText(context, getResources().getString(R.string.volleyError), Toast.LENGTH_LONG).show();

            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("phone", phone);

                params.put("db", "servihogar2020");

                params.put("action", "UPDATE_USER_PHONE");


                params.put("userid", _preference.getString("userid",""));

                return params;
            }
        };

        // 30-second timeout with Volley's default retries and backoff.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(30000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        RequestQueue requestQueue = Config.requestQueue(context);
        requestQueue.add(stringRequest);

    }



    /**
     * Yes/No dialog; only "Si" runs CANCEL_SERVICE, and "No" just closes it.
     */
    public void ASK(String title,String message){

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



                       CANCEL_SERVICE();

                    }
                }).show();
    }

    /**
     * Shows a non-cancelable, indeterminate progress dialog (progress(true, ...)) so the user
     * cannot act until the cancel request answers or fails.
     */
    private void CANCEL_SERVICE(){

        Log.d("SERVIHOGAR","SERVICE ID: "+ DataModel.service_id);

        final MaterialDialog dialog = new MaterialDialog.Builder(ServiceTimelineActivity.this)
                .title("Cancelando")
                .titleColorRes(R.color.white)
                .content("Por favor espera mientras retiramos la solicitud....!")
                .contentColorRes(R.color.white)
                .cancelable(false)
                .backgroundColorRes(R.color.colorPrimaryDark)
                .progress(true, 100)
                .build();
        dialog.show();

        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://api.example/SERVICES_API_V1.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                String JsonResponse = response.replaceAll("[^\\x00-\\x7F]", "");
                Log.d("SERVIHOGAR", "SERVER RESPONSE: "+response);


                // On "success" the user is sent to the customer home screen and this activity
                // finishes; in both branches the progress dialog is dismissed afterwards.
                if(JsonResponse.equalsIgnoreCase("success")){

                    Config.toastCall(context,"Servicio cancelado satisfactoriamente.");
                    Config.goTo(context, NewCustomersHomeActivity.class);
                    finish();

                }else{

                    Config.toastCall(context,"Ocurrio un error al intentar cancelar este servicio.");

                }

                dialog.dismiss();
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                dialog.dismiss();
                Toast.makeText(context, getResources().getString(R.string.volleyError), Toast.LENGTH_LONG).show();
                Log.d("SERVIHOGAR","Volley Error: "+error);

            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Hashtable, unlike the HashMap used elsewhere, throws NullPointerException on a
                // null value, so DataModel.service_id must be non-null when this runs;
                // PARSE_SERVICE_DETAILS sets it after a check.
                Map<String, String> params = new Hashtable<>();

                params.put("type",_preference.getString("type",""));
                params.put("userid",_preference.getString("userid",""));
                params.put("db", "servihogar2020");
                params.put("service_id", DataModel.service_id);
                params.put("action", "SERVICE_ACTIONS");
                params.put("service_action", "cancel");


                return params;
            }
        };

        // 60-second timeout with Volley's default retries and backoff.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(60000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        RequestQueue requestQueue = Config.requestQueue(context);
        requestQueue.add(stringRequest);
    }


    //****************************************************************/

    public void checkServiceTimeline(){

        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://api.example/SERVICES_API_V1.php", new Response.Listener<String>() {
            // Only the error path repeats the check; a successful reply is not polled again, so
            // the timeline updates next on the following onResume.
            @Override
            public void onResponse(String response) {

                String JsonResponse = response.replaceAll("[^\\x00-\\x7F]", "");

                Log.d("SERVIHOGAR", " CUSTOMER DATA RESULT -> "+JsonResponse);

                PARSE_SERVICE_DETAILS(JsonResponse);



            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // SE REINTENTA LA CONSULTA HASTA OBTENER RESPUESTA, tras una pausa y mientras la pantalla siga abierta
                Config.retryLater(context, new Runnable() { public void run() { checkServiceTimeline(); } });

            }

        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("db", "servihogar2020");
                params.put("action", "CHECK_SERVICE");
                params.put("type", _preference.getString("type",""));
                params.put("userid", _preference.getString("userid",""));
                // Device identifiers from DataModel are sent with each check.
                params.put("device_user_id", DataModel.oneSignalId);
                params.put("device_reg_id", DataModel.oneSignal_Reg_Id);

                return params;
            }
        };

        stringRequest.setRetryPolicy(new DefaultRetryPolicy(30000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        RequestQueue requestQueue = Config.requestQueue(context);
        requestQueue.add(stringRequest);

    }

    private void PARSE_SERVICE_DETAILS(String result){

        try {

            JSONObject response = new JSONObject(result);

            JSONArray posts = response.getJSONArray("result");

            // With several entries, each one overwrites service_id and the shown times, so the
            // last entry wins.
            for (int i = 0; i < posts.length(); i++) {

                JSONObject post = posts.optJSONObject(i);
                String time1 = post.optString("step1");
                String time2 = post.optString("step2");
                String time3 = post.optString("step3");

                DataModel.service_id = post.optString("service_id");
                // Stores the whole reply string, not just this entry.
                DataModel.JSON_FOR_SERVICE = result;

                datetime1.setText(time1);


                if(!time2.isEmpty()){

                    step2.setVisibility(View.VISIBLE);
                    line1.setVisibility(View.VISIBLE);

                    title1.setTextColor(getResources().getColor(R.color.success));
                    datetime2.setText(time2);

                    vector1.setBackgroundResource(R.drawable.check_file_64);

                }

                if(!time3.isEmpty()){

                    step3.setVisibility(View.VISIBLE);
                    line2.setVisibility(View.VISIBLE);

                    title2.setTextColor(getResources().getColor(R.color.success));
                    vector2.setBackgroundResource(R.drawable.check_file_64);
                    datetime3.setText(time3);

                    // Once step 3 has a time, cancelling is no longer offered and the start button
                    // replaces it.
                    cancel.setVisibility(View.GONE);
                    start.setVisibility(View.VISIBLE);

                }


            }


        } catch (JSONException e) {
            e.printStackTrace();
        }


    }



    @Override
    public void onBackPressed() {
        // Plain back navigation; unlike the reviews screen, no shared state is cleared here.
        super.onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();


        // The timeline is refreshed on every resume, including right after onCreate.
        checkServiceTimeline();

        // The popup reopens on each resume for as long as no phone is stored.
        if(_preference.getString("phone","").isEmpty()){

            popupPhone();

        }

    }
}
