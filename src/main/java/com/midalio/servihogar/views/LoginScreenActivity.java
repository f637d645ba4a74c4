/*
 * Signs a user in by posting the email, password and, when one is known, a device id to the
 * server, then routes by the reply. checkInputs requires both fields before sendForm runs, and
 * sendForm blocks back navigation through DataModel.isBackEnabled while the request is pending.
 * parseJSON reads the first result entry. A "valid" login stores the profile in shared preferences
 * and UserModel when status is "0", then sends a worker with status "3" to a pending-approval
 * dialog, other workers to the workers screen and every other type to the customers screen. Failed
 * requests and refused logins restore the button and back navigation through volleyError.
 */
package com.midalio.servihogar.views;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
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
import com.rey.material.widget.Button;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginScreenActivity extends Activity {

    public EditText email,pass;
    public TextView forgot;
    public Button submit;
    public SharedPreferences _preference;
    public Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_screen);

        // Same preferences file the other screens read; a status "0" login writes the profile
        // keys, such as userid and type, into it.
        _preference = this.getSharedPreferences("neptuno", Context.MODE_PRIVATE);
        context = this;

        submit  = (Button) findViewById(R.id.submit);
        email   = (EditText)findViewById(R.id.email);
        pass    = (EditText)findViewById(R.id.pass);
        forgot  = (TextView)findViewById(R.id.textViewadditioninfo);

        forgot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Config.goTo(context, ForgotPassActivity.class);
            }
        });

        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                checkInputs();
            }
        });
    }

    public void checkInputs() {

        // Only fully empty fields are rejected; the email is not trimmed or checked for format
        // here and is sent as typed.
        if(email.getText().toString().equalsIgnoreCase("")){
            Config.toastCall(context, getResources().getString(R.string.email_is_mandatory));

        }else if(pass.getText().toString().equalsIgnoreCase("")){
            Config.toastCall(context, getResources().getString(R.string.password_is_mandatory));

        }else{
            sendForm();
        }
    }

    /**
     * Restores the submit button and allows back again; mostrar_toast is false when the server
     * answered but refused the login, because parseJSON then shows its own message.
     */
    public void volleyError(boolean mostrar_toast) {

        submit.setVisibility(View.VISIBLE);
        submit.setText(getResources().getString(R.string.login));
        DataModel.isBackEnabled = true;

        if(mostrar_toast){
            Toast.makeText(context, getResources().getString(R.string.volleyError), Toast.LENGTH_LONG).show();
        }
    }

    private void sendForm() {

        // The button shows the verifying text and back stays blocked until either listener runs.
        submit.setText(getResources().getString(R.string.veryfing));
        DataModel.isBackEnabled = false;

        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://api.example/USERS_API_V1.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        submit.setText(getResources().getString(R.string.veryfing));

                        // Non-ASCII characters are dropped before parsing, so accented letters
                        // vanish from every stored field, e.g. "José" is saved as "Jos".
                        String result = response.replaceAll("[^\\x00-\\x7F]", "");
                        // The response holds account data and tokens, so only its size is logged
                        Log.d("SERVIHOGAR", "-->LOGIN: " + result.length() + " chars");

                        parseJSON(result);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        volleyError(true);
                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();

                // The device id key is added only when DataModel holds a non-empty id; otherwise
                // the server receives no device_user_id at all.
                if(!DataModel.oneSignalId.isEmpty()) {
                    params.put("device_user_id", DataModel.oneSignalId);
                }

                params.put("account",       email.getText().toString());
                params.put("password",      pass.getText().toString());
                params.put("db",            "servihogar2020");
                params.put("action",        "LOGIN");

                return params;
            }
        };
        // 30-second timeout with one retry; with the default backoff multiplier of 1 the retry
        // waits 30000 + 30000 × 1 = 60000 ms.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        RequestQueue requestQueue = Config.requestQueue(context);
        requestQueue.add(stringRequest);
    }

    private void parseJSON(String result) {

        // Every field starts empty, so when the reply cannot be parsed login_status stays empty
        // and the invalid-access branch runs.
        String id="", fullname="", firstname="", lastname="", email="", phone="", address="", type="",
               status="", avatar="", notificationsPush="", cardToken="", document="", credits="", category="",
               category2="", login_status = "";

        try {
            JSONObject jsonObject = new JSONObject(result);
            JSONArray jsonArray = jsonObject.getJSONArray("result");

            // Only the first entry is read; getString throws on a missing key, which stops reading
            // there, keeps the fields already read and leaves the later ones empty.
            JSONObject object = jsonArray.getJSONObject(0);

            login_status      = object.getString("login_status");
            id                = object.getString("id");
            fullname          = object.getString("fullname");
            firstname         = object.getString("firstname");
            lastname          = object.getString("lastname");
            type              = object.getString("type");
            email             = object.getString("email");
            phone             = object.getString("phone");
            address           = object.getString("address");
            avatar            = object.getString("image");
            notificationsPush = object.getString("notificationsPush");
            cardToken         = object.getString("cardToken");
            document          = object.getString("document");
            credits           = object.getString("credits");
            status            = object.getString("status");
            category          = object.getString("category");
            category2         = object.getString("category2");

        }catch (JSONException e) {
            e.printStackTrace();
        }

        // Cleaned again so a status with non-ASCII characters or surrounding whitespace still
        // matches "valid".
        login_status = login_status.replaceAll("[^\\x00-\\x7F]", "").trim();

        if(login_status.equalsIgnoreCase("valid")) {

            // The profile reaches preferences and UserModel only when status is "0"; the routing
            // below checks type and status separately.
            if(status.equalsIgnoreCase("0")){

                SharedPreferences.Editor editor = _preference.edit();
                editor.putString("userid", id);
                editor.putString("fullname", fullname);
                editor.putString("firstname", firstname);
                editor.putString("lastname", lastname);
                editor.putString("email", email);
                editor.putString("phone", phone);
                editor.putString("address", address);
                editor.putString("type", type);
                editor.putString("image", avatar);
                editor.putString("notifications", notificationsPush);
                editor.putString("cardToken", cardToken);
                editor.putString("document", document);
                editor.putString("credits", credits);
                editor.putString("category", category);
                editor.putString("category2", category2);
                editor.apply();

                UserModel.uid = id;
                UserModel.phone = phone;
                UserModel.email = email;
                UserModel.fullname = fullname;
                UserModel.firstname = firstname;
                UserModel.lastname = lastname;
                UserModel.isLogged = true;
                UserModel.type = type;
                UserModel.credits = credits;
            }

            // A worker with status "3" gets the approval dialog, other workers go to the workers
            // screen, and every other type, including an empty one, goes to the customers screen;
            // both direct routes allow back again.
            if(type.equalsIgnoreCase("worker")){

                if(status.equalsIgnoreCase("3")){

                    new MaterialDialog.Builder(context)
                            .title("MENSAJE")
                            .titleColorRes(R.color.white)
                            .content("Tu cuenta aun esta pendiente de aprobación, ya nos enviastes tus documentos? si aún no lo has hecho hazlo hoy, es gratis y activaremos tu cuenta una ves revisados tus documentos.")
                            .contentColorRes(R.color.white)
                            .backgroundColorRes(R.color.colorPrimaryDark)
                            .positiveText("Aceptar")
                            .positiveColorRes(R.color.colorPrimary)
                            .negativeText("Ver Pasos")
                            .negativeColorRes(R.color.info )
                            .iconRes(R.drawable.icon)
                            .maxIconSize(80)
                            .cancelable(false)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override public void onClick(MaterialDialog dialog, DialogAction which) {

                                    // Accepting the dialog blanks the stored userid and
                                    // UserModel's login state before this screen closes.
                                    SharedPreferences.Editor editor = _preference.edit();
                                    editor.putString("userid", "");
                                    editor.apply();

                                    UserModel.uid = "";
                                    UserModel.isLogged = false;

                                    finish();
                                }
                            })
                            .onNegative(new MaterialDialog.SingleButtonCallback() {
                                @Override public void onClick(MaterialDialog dialog, DialogAction which) {
                                    // "Ver Pasos" opens the steps screen and closes this one.
                                    Config.goTo(context, StepsScreenActivity.class);
                                    finish();
                                }
                            }).show();

                }else{

                    Config.goTo(context, WorkersScreenActivity.class);
                    DataModel.isBackEnabled = true;
                    finish();
                }

            }else{

                Config.goTo(context, CustomersScreenActivity.class);
                DataModel.isBackEnabled = true;
                finish();
            }

        }else{

            // The server answered but refused the login: the button is restored without the
            // network toast, and the invalid-access message shows instead.
            volleyError(false);

            submit.setText(getResources().getString(R.string.login));
            Config.toastCall(context, getResources().getString(R.string.invalid_access));
        }
    }

    /**
     * isBackEnabled is false while a login request is pending, so back only shows a toast then;
     * otherwise it runs the default back handling, opens the first screen and finishes.
     */
    public void checkGoBack() {

        if(DataModel.isBackEnabled) {
            super.onBackPressed();

            Config.goTo(context, FirstScreenActivity.class);

            finish();

        }else{
            Config.toastCall(context, getResources().getString(R.string.back_not_allowed));
        }
    }

    @Override
    public void onBackPressed() {

        checkGoBack();
    }

    @Override
    public void onResume() {
        super.onResume();


    }
}
