/*
 * Lets a user ask the server to reset the password for an account given by e-mail. The submit
 * button runs checkInputs, which either shows a toast or calls sendForm, and sendForm queues a
 * Volley POST. The response is stripped to ASCII and handed to parseJSON, which shows the server's
 * message in a dialog. While the request is pending, the static DataModel.isBackEnabled flag is
 * false, and checkGoBack reads it to refuse the back key until the request succeeds or fails.
 */
package com.midalio.servihogar.views;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;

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
import com.rey.material.widget.Button;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Back navigation here depends on the shared DataModel.isBackEnabled flag, which this screen sets
 * while a request runs.
 */
public class ForgotPassActivity extends Activity {
    /**
     * Its label also shows progress: sendForm changes it to the verifying text, and both Volley
     * callbacks put back the forgot text.
     */
    public Button submit;
    public Context context;
    public SharedPreferences _preference;
    public EditText username;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forgot_screen);
        _preference = getSharedPreferences("neptuno", Context.MODE_PRIVATE);
        context = ForgotPassActivity.this;

        username = findViewById(R.id.email);
        submit = findViewById(R.id.submit);
        //Submit button
        submit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                checkInputs();
            }
        });
    }
    //VALIDATE THE EMAIL USER
    public void checkInputs(){
        // Only an exactly empty field is refused, so a field holding only spaces is still sent.
        if (username.getText().toString().equalsIgnoreCase("")){
            Config.toastCall(context, getResources().getString(R.string.email_is_mandatory));
        }else {
            sendForm();
        }
    }

    //SEND THE REQUEST TO RESET PASSWORD
    private void sendForm(){
        submit.setText(getResources().getString(R.string.veryfing));
        // Blocks checkGoBack until one of the two listeners below sets the flag back to true.
        DataModel.isBackEnabled = false;
        // A form-encoded POST whose body comes from getParams; the success listener receives the
        // raw response text.
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                "https://api.example/USERS_API_V1.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Replace all non-ascii characters.
                        String data = response.replaceAll("[^\\x00-\\x7F]", "");
                        //PARSE JSON RESPONSE
                        parseJSON(data);
                        // Back is re-enabled only after parseJSON returns, so the dialog it opens
                        // appears while back is still blocked.
                        DataModel.isBackEnabled = true;
                        submit.setText(getResources().getString(R.string.forgot));
                        // Show the server response.
                        Log.d("FORGOT PASS:", data);
                    } // onResponse() end.
                }, // Response listener end.
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        submit.setVisibility(View.VISIBLE);
                        // Failure also re-enables back and resets the label, so a network error
                        // never leaves the screen locked.
                        DataModel.isBackEnabled = true;
                        submit.setText(getResources().getString(R.string.forgot));
                        Toast.makeText(context, getResources().getString(R.string.volleyError), Toast.LENGTH_LONG).show();
                    } // onErrorResponse end.
                } // Error listener end.
        ) // Request end.
        {
            // Volley calls this when it builds the body, so the account is the field's text at
            // that moment, sent untrimmed.
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Creating Map String Params.
                Map<String, String> params = new HashMap<>();
                // Adding All values to Params.
                params.put("account", username.getText().toString());
                params.put("db","servihogar2020");
                params.put("action", "FORGOT");

                return params;
            } // getParams() end.
        };

        //Retry policy, in case of server fails it will retry once more.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1f));
        // The app's one RequestQueue.
        RequestQueue requestQueue = Config.requestQueue(context);
        // Adding the StringRequest to the RequestQueue.
        requestQueue.add(stringRequest);
    }
    //PARSE JSON RESPONSE
    private void parseJSON(String response){
        // Both start empty, so they stay empty when parsing fails before they are read.
        String STATUS = "";
        String MESSAGE = "";

        try {
            JSONObject obj = new JSONObject(response);
            // Only the first element of "result" is read; a missing array, an empty array or a
            // missing key throws JSONException and reaches the catch below.
            JSONArray result = obj.getJSONArray("result");
            JSONObject user = result.getJSONObject(0);
            STATUS = user.getString("status");
            MESSAGE = user.getString("message");

            //Clear the field on success
            if (STATUS.equalsIgnoreCase("valid")){
                username.setText("");
            }
            //CUSTOM POP-UP
            MaterialDialog dialog = new MaterialDialog.Builder(context)
                    .title("MENSAJE")
                    .titleColorRes(R.color.white)
                    .content(MESSAGE)
                    .contentColorRes(R.color.white)
                    .backgroundColorRes(R.color.colorPrimaryDark)
                    .positiveText("Aceptar")
                    .positiveColorRes(R.color.colorPrimary)
                    .iconRes(R.drawable.icon)
                    .maxIconSize(80)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            //Nothing to do
                        }
                    }).show();

        } catch (JSONException e) {
            // Any parse failure shows the same generic network-error toast as the Volley error
            // path.
            e.printStackTrace();
            Config.toastCall(context, getResources().getString(R.string.volleyError));
        }

        //Cleaning non-ascii characters
        STATUS =  STATUS.replaceAll("[^\\x00-\\x7F]", "");
        MESSAGE = MESSAGE.replaceAll("[^\\x00-\\x7F]", "");
    }

    //IF USER CLICKS ON BACK
    public void checkGoBack(){
        // When a request is pending the flag is false and only a toast is shown; otherwise the
        // default back runs, LoginScreenActivity is passed to Config.goTo, and this screen
        // finishes.
        if (DataModel.isBackEnabled){
            super.onBackPressed();
            Config.goTo(context, LoginScreenActivity.class);
            finish();
        }else{
            Config.toastCall(context, getResources().getString(R.string.back_not_allowed));
        }
    }


    @Override
    public void onResume() {
        super.onResume();
    }
    // On press back button from Android softkeys
    @Override
    public void onBackPressed() {
        // Sends the system back key through the same flag check as the rest of the screen.
        checkGoBack();
    }
}
