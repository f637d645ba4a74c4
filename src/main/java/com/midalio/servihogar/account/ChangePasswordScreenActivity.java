/*
 * Lets a signed-in user change their password. On submit, three fields are checked in order, then
 * the current and new password are posted with UserModel.uid to the backend. The server's reply
 * decides which toast is shown. DataModel.isBackEnabled is shared state: sendForm clears it, so
 * onBackPressed (through checkGoBack) refuses to leave until the success, rejection or error path
 * sets it back to true. Views live in static fields that onCreate assigns and that the Volley
 * callbacks read later.
 */
package com.midalio.servihogar.account;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.midalio.servihogar.Config;
import com.midalio.servihogar.DataModel;
import com.midalio.servihogar.R;
import com.midalio.servihogar.UserModel;
import com.midalio.servihogar.views.SettingsScreenActivity;
import com.jaredrummler.materialspinner.MaterialSpinner;

import java.util.HashMap;
import java.util.Map;

public class ChangePasswordScreenActivity extends Activity {

    public static String selectedCategory = "";
    /**
     * These static view references are assigned in onCreate and read by the Volley listeners and
     * getParams, so every other method assumes onCreate has already run.
     */
    public static EditText password;
    public static EditText newpass;
    public static EditText newpass2;
    public static Button submit;

    public static RelativeLayout registerForm, loadingScreen;
    public static TextView title;
    public static Context context;
    public static de.hdodenhof.circleimageview.CircleImageView avatar;
    public static SharedPreferences _preference;
    public static String Imageurl = "";
    public static MaterialSpinner categories;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.change_passwords_layout);

        _preference = getSharedPreferences("neptuno", Context.MODE_PRIVATE);

        context = this;

        avatar = (de.hdodenhof.circleimageview.CircleImageView) findViewById(R.id.avatar);
        password = (EditText) findViewById(R.id.current_password);
        newpass = (EditText) findViewById(R.id.password);
        newpass2 = (EditText) findViewById(R.id.password_2);
        title = (TextView) findViewById(R.id.title);
        registerForm = (RelativeLayout) findViewById(R.id.registerForm);
        loadingScreen = (RelativeLayout) findViewById(R.id.loadingScreen);
        submit = (Button) findViewById(R.id.submit);

        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkInputs();
            }
        });

    }


    public void checkInputs(){

        // The checks run in order, and only the first failing one shows a toast; nothing is sent
        // unless all pass. Comparing with equalsIgnoreCase("") is just an emptiness test, so a
        // field holding only spaces counts as filled.
        if(password.getText().toString().equalsIgnoreCase("")){
            Config.toastCall(context, getResources().getString(R.string.your_current_password) );
        }
        else if(newpass.getText().toString().equalsIgnoreCase("")){
            Config.toastCall(context, getResources().getString(R.string.your_new_password) );
        }
        else if(newpass2.getText().toString().equalsIgnoreCase("")){
            Config.toastCall(context, getResources().getString(R.string.your_new_password_2) );
        }
        else if(!newpass.getText().toString().equals(newpass2.getText().toString())){
            Config.toastCall(context, getResources().getString(R.string.your_new_password_is_invalid) );
        }
        else{

            sendForm();

        }
    }

    /**
     * Restores the idle button label and lets the user leave again; passing false resets the
     * screen without the connection toast.
     */
    public void volleyError( boolean error ){

        submit.setText( getResources().getString(R.string.process_change) );

        DataModel.isBackEnabled = true;

        if(error)
            Toast.makeText(context, getResources().getString(R.string.volleyError), Toast.LENGTH_LONG).show();

    }

    public void volleySuccess( ){

        submit.setText( getResources().getString(R.string.process_change) );

        DataModel.isBackEnabled = true;


        Toast.makeText(context, getResources().getString(R.string.password_changed), Toast.LENGTH_LONG).show();

        // Clearing all three fields means a second tap fails the first check instead of resending
        // the same change.
        password.setText("");
        newpass.setText("");
        newpass2.setText("");

    }


    /**
     * The label change and the back lock happen before the request is queued, and each listener
     * path below undoes both, so the screen cannot be left while a change is pending.
     */
    private void sendForm() {

        submit.setText( getResources().getString(R.string.updating) );
        DataModel.isBackEnabled = false;

        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://backend.example/USERS_API_V1.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        // strip non-ASCII characters before comparing
                        String clean_response = response.replaceAll("[^\\x00-\\x7F]", "").trim();

                        if(clean_response.equalsIgnoreCase("success")){
                            volleySuccess();
                        }
                        else{

                            // Any reply other than "success" is treated as a rejected current
                            // password; the fields are kept so the user can correct them.
                            submit.setText( getResources().getString(R.string.process_change) );

                            DataModel.isBackEnabled = true;

                            Toast.makeText(context, getResources().getString(R.string.password_not_valid), Toast.LENGTH_LONG).show();

                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        volleyError(true);

                    }
                }){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {


                // Volley calls getParams when it builds the POST body, so the field text and
                // UserModel.uid are read at send time, not when the button was tapped.
                Map<String, String>  params = new HashMap<String, String>();

                params.put("password", password.getText().toString() );

                params.put("new_password", newpass.getText().toString() );

                params.put("db", "servihogar2020");
                params.put("userid", UserModel.uid );
                params.put("action", "CHANGE_PASSWORD");

                return params;
            }
        };

        // The first attempt waits 120 s, and Volley's single retry grows that by the 1.0
        // multiplier to 240 s, so back stays locked for up to about six minutes before
        // onErrorResponse runs.
        stringRequest.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(120000,1,1.0f));

        RequestQueue requestQueue = Config.requestQueue(context);

        requestQueue.add(stringRequest);


    }

    public void checkGoBack(  ){

        // Leaving goes to SettingsScreenActivity and finishes this screen, but only while no
        // request is outstanding.
        if(DataModel.isBackEnabled){

            Config.goTo(context, SettingsScreenActivity.class);
            finish();

        }
        else{

            Config.toastCall(context, getResources().getString(R.string.back_not_allowed));

        }

    }

    @Override
    public void onBackPressed() {
        // Routes the system back key through the same lock that sendForm sets.
        checkGoBack();
    }

    @Override
    public void onResume() {
        super.onResume();


    }


}
