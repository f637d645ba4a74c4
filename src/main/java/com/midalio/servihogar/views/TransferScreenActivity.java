/*
 * Lets a worker transfer credits to another user, identified by code, email or ci. On the first
 * visit, when the "WORKER_TRANSFER_SCREEN_TUTORIAL" preference is empty, a four-step guided tour
 * runs, each step started from the previous one's dismiss listener; the last step saves the flag
 * and closes the screen. Later visits wire the submit button directly. Submitting validates the
 * inputs, then posts a TRANSFER_CREDITS form through Volley, blocking the button and back
 * navigation until the reply arrives. Views and context sit in static fields so the anonymous
 * callbacks can reach them.
 */
package com.midalio.servihogar.views;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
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
import com.happyfresh.showcase.GuideView;
import com.happyfresh.showcase.config.AlignType;
import com.happyfresh.showcase.listener.GuideListener;
import com.rey.material.app.Dialog;

import java.util.HashMap;
import java.util.Map;

public class TransferScreenActivity extends Activity{


    /**
     * Set to this activity in onCreate and used for every toast, dialog and the request queue on
     * this screen.
     */
    public static Context context;
    public static EditText userCode;
    public static EditText credits;
    public static TextView balance;
    public static Button submit;
    private GuideView.Builder builder;
    /**
     * Holds only the most recent tour step; each step method overwrites it.
     */
    private GuideView mGuideView;
    public static Dialog mDialog;
    public static SharedPreferences _preference;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.transfers_screen);
        // The same "neptuno" preferences also supply the userid and type that sendForm sends with
        // the transfer.
        _preference = getSharedPreferences("neptuno",Context.MODE_PRIVATE);
        context = this;

        balance = findViewById(R.id.balance);
        userCode = findViewById(R.id.usercode);
        credits  = findViewById(R.id.credits);
        submit   = findViewById(R.id.submit);

        // The balance label is written only here, so it shows the value UserModel held when the
        // screen opened.
        balance.setText("Tienes: " + UserModel.credits + " creditos");

        // Any non-empty stored value skips the tour. While the tour runs, submit has no click
        // listener, and finishTutorial closes the screen, so no transfer can be made on that first
        // visit.
        if(_preference.getString("WORKER_TRANSFER_SCREEN_TUTORIAL","").isEmpty()){
            startTutorial();
        }else{
            enableActions();
        }

    }
    /**
     * Attaches the only click handler for submit, which routes every press through checkInputs.
     */
    public void enableActions(){
        //CHECK CLICK ON SUBMIT TRANSFER
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkInputs();
            }
        });
    }

    /**
     * The flag is stored before finish() so the next opening of this screen takes the
     * enableActions branch in onCreate; apply() writes it asynchronously.
     */
    public void finishTutorial(){
        SharedPreferences.Editor edit = _preference.edit();
        edit.putString("WORKER_TRANSFER_SCREEN_TUTORIAL","done");
        edit.apply();
        enableActions();
        Config.toastCall(context,"El tutorial guiado a finalizado, gracias por tu tiempo");
        finish();
    }
    /**
     * First of four chained steps, in order balance, usercode, credits, submit, then
     * finishTutorial, each started from the previous step's onDismiss.
     */
    public void startTutorial(){

        // A new builder per step, because each step has its own title, text and target view.
        builder = new GuideView.Builder(this);
        builder.setTitle("Tus Creditos");
        builder.setContentText("Creditos disponibles en tu cuenta, solo puedes transferir a otro usuario si tienes balance suficiente.");
        builder.setViewAlign(AlignType.center);
        builder.setTitleGravity(Gravity.CENTER);
        builder.setContentGravity(Gravity.CENTER);
        builder.setButtonGravity(Gravity.CENTER);
        builder.setContentTextSize(14);
        builder.setTitleTextSize(17);
        builder.setButtonText(getString(R.string.next));
        builder.setTargetView(findViewById(R.id.balance));
        builder.setGuideListener(new GuideListener() {
            @Override
            public void onDismiss(View view) {
                Log.d("Showcase:","Success");
                showCaseUserCode();
            }
        });

        mGuideView = builder.build();
        mGuideView.show();

    }
    /**
     * Second tour step, targeting the user code field and moving on to showCaseAmount when
     * dismissed.
     */
    public void showCaseUserCode(){

        builder = new GuideView.Builder(this);
        builder.setTitle("Codigo de usuario");
        builder.setContentText("Ingresa el codigo, email o ci del usuario a transferir los creditos.");
        builder.setViewAlign(AlignType.center);
        builder.setTitleGravity(Gravity.CENTER);
        builder.setContentGravity(Gravity.CENTER);
        builder.setButtonGravity(Gravity.CENTER);
        builder.setContentTextSize(14);
        builder.setTitleTextSize(17);
        builder.setButtonText(getString(R.string.next));
        builder.setTargetView(findViewById(R.id.usercode));
        builder.setGuideListener(new GuideListener() {
            @Override
            public void onDismiss(View view) {
                Log.d("Showcase:","Success");
                showCaseAmount();
            }
        });

        mGuideView = builder.build();
        mGuideView.show();

    }
    /**
     * Third tour step, targeting the amount field and moving on to showCaseSubmit when dismissed.
     */
    public void showCaseAmount(){

        builder = new GuideView.Builder(this);
        builder.setTitle("MONTO");
        builder.setContentText("Ingresa la cantidad a transferir y ser debitado de tu cuenta.");
        builder.setViewAlign(AlignType.center);
        builder.setTitleGravity(Gravity.CENTER);
        builder.setContentGravity(Gravity.CENTER);
        builder.setButtonGravity(Gravity.CENTER);
        builder.setContentTextSize(14);
        builder.setTitleTextSize(17);
        builder.setButtonText(getString(R.string.next));
        builder.setTargetView(findViewById(R.id.credits));
        builder.setGuideListener(new GuideListener() {
            @Override
            public void onDismiss(View view) {
                Log.d("Showcase:","Success");
                showCaseSubmit();
            }
        });

        mGuideView = builder.build();
        mGuideView.show();

    }
    /**
     * Last tour step; its dismissal calls finishTutorial, which saves the flag and closes the
     * screen.
     */
    public void showCaseSubmit(){

        builder = new GuideView.Builder(this);
        builder.setTitle("PROCESAR");
        builder.setContentText("Una ves rellenados los campos correctamente, puedes procesar la transferencia haciendo click aqui.");
        builder.setViewAlign(AlignType.center);
        builder.setTitleGravity(Gravity.CENTER);
        builder.setContentGravity(Gravity.CENTER);
        builder.setButtonGravity(Gravity.CENTER);
        builder.setContentTextSize(14);
        builder.setTitleTextSize(17);
        builder.setButtonText(getString(R.string.next));
        builder.setTargetView(findViewById(R.id.submit));
        builder.setGuideListener(new GuideListener() {
            @Override
            public void onDismiss(View view) {
                Log.d("Showcase:","Success");
                finishTutorial();
            }
        });

        mGuideView = builder.build();
        mGuideView.show();

    }
    /**
     * Checks run in order and only the first failure is shown. The fields are compared with the
     * empty string, so text made only of spaces passes. Only a stored balance of zero or below is
     * rejected; the entered amount is not compared with the balance here.
     */
    public void checkInputs(){
        if(userCode.getText().toString().equalsIgnoreCase("")){
            Config.toastCall(context,"Ingresa el email o documento del usuario a transferir");
        } else if(credits.getText().toString().equalsIgnoreCase("")){
            Config.toastCall(context,"Ingresa los creditos que deseas transferir");
        } else if (Integer.valueOf(UserModel.credits) <= 0) {
            Config.toastCall(context,"No tienes el saldo suficiente para transferir");
        }else{
            sendForm();
        }
    }
    /**
     * Only called from checkInputs after all three checks pass.
     */
    private void sendForm(){

        // The button and back navigation stay locked while the request is in flight, so the form
        // can't be resubmitted and the screen can't be left; both callbacks unlock them.
        submit.setText(getResources().getString(R.string.processing));
        submit.setEnabled(false);

        DataModel.isBackEnabled = false;

        StringRequest request = new StringRequest(Request.Method.POST,"https://api.example/SERVICES_API_V1.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Every non-ASCII character is removed before matching, for example a
                        // leading byte-order mark. Whitespace is kept, so a reply like "error"
                        // followed by a newline matches none of the status words.
                        String FilteredResponse = response.replaceAll("[^\\x00-\\x7F]", "");

                        DataModel.isBackEnabled = true;
                        submit.setText(getResources().getString(R.string.process));
                        submit.setEnabled(true);

                        // The four status words are matched case-insensitively. Any other reply,
                        // including an empty one, falls through to the success dialog.
                        if(FilteredResponse.equalsIgnoreCase("not_found")){
                            Config.toastCall(context,"No se pudo encontrar al usuario ingresado!");
                        } else if(FilteredResponse.equalsIgnoreCase("no_funds")){
                            Config.toastCall(context,"No tienes creditos suficientes!");
                        } else if(FilteredResponse.equalsIgnoreCase("not_enough_funds")){
                            Config.toastCall(context,"No tienes suficientes creditos para poder transferir!");
                        } else if(FilteredResponse.equalsIgnoreCase("error")){
                            Config.toastCall(context,"Ocurrio un error al intentar transferir los creditos");
                        } else {
                            // The dialog can't be cancelled, so only ACEPTAR closes it, and that
                            // also finishes the activity.
                            new MaterialDialog.Builder(context)
                                    .title("MENSAJE")
                                    .titleColorRes(R.color.white)
                                    .content("Hemos procesado la transferencia de creditos al usuario especificado y hemos notificado al mismo. Gracias")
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
                                            finish();
                                        }
                                    })
                                    .show();
                        }

                    }

                },new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Restores the same button and back state as the success path, then shows a
                // generic network error.
                submit.setVisibility(View.VISIBLE);
                DataModel.isBackEnabled = true;
                submit.setText(getResources().getString(R.string.process));
                submit.setEnabled(true);
                Toast.makeText(context,getResources().getString(R.string.volleyError),Toast.LENGTH_LONG).show();
            }
        }){
            @Override
            protected Map<String,String> getParams() throws AuthFailureError {
                // Volley calls this when it builds the request body, so the field text is read at
                // send time.
                Map<String,String> params = new HashMap<String,String>();

                params.put("db","servihogar2020");
                params.put("action","TRANSFER_CREDITS");
                params.put("userCode",userCode.getText().toString());
                params.put("amount",credits.getText().toString());
                // Missing userid or type preferences are sent as empty strings.
                params.put("userid",_preference.getString("userid",""));
                params.put("type",_preference.getString("type",""));

                return params;
            }
        };
        // No retry: a transfer sent again could move the credits twice.
        request.setRetryPolicy(new DefaultRetryPolicy(120000,0,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // The queue comes from Config, so this request shares it with any others queued through
        // Config.requestQueue.
        RequestQueue queue = Config.requestQueue(context);
        queue.add(request);

    }
    /**
     * When back is allowed, the normal back handling runs first, then the workers screen is opened
     * explicitly and this one finished. While a transfer is pending, only a toast is shown.
     */
    public void checkGoBack(){
        if(DataModel.isBackEnabled){
            super.onBackPressed();
            Config.goTo(context,WorkersScreenActivity.class);
            finish();
        }else{
            Config.toastCall(context,getResources().getString(R.string.back_not_allowed));
        }
    }
    @Override
    public void onBackPressed(){
        checkGoBack();
    }
    @Override
    public void onResume() {
        super.onResume();
        //set resume variable to false
        Config.appIsPaused = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        Config.appIsPaused = true;
    }

}
