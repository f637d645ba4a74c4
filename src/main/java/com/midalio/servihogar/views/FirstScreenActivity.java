/*
 * Runs the entry screen that offers email login, registration, a Facebook login and links to the
 * terms and privacy pages. onCreate binds the views, and enableActions attaches their click
 * handlers and registers the Facebook SDK callback. A Facebook login goes from the login button
 * through the SDK result in onActivityResult, a Graph request for the user's fields,
 * checkFacebookLogin's POST to the server, and parseJSON, which stores the returned profile in
 * SharedPreferences and UserModel and then opens the worker or customer home. Static flags in
 * DataModel (isFacebook, isCustomer, isBackEnabled) carry state between these steps and the
 * user-select popup. A chained guided tour highlights each control in turn and records in
 * preferences that it has finished.
 */
package com.midalio.servihogar.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.midalio.servihogar.Config;
import com.midalio.servihogar.DataModel;
import com.midalio.servihogar.R;
import com.midalio.servihogar.UserModel;
import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.happyfresh.showcase.GuideView;
import com.happyfresh.showcase.config.AlignType;
import com.happyfresh.showcase.listener.GuideListener;
import com.rey.material.widget.Button;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FirstScreenActivity extends Activity {
    /**
     * Private preferences file that parseJSON fills with the logged-in user's data and
     * finishTutorial marks when the tour ends.
     */
    SharedPreferences _preference;
    Context context;
    public Button fblogin, btn1, btn2;
    TextView tos, privacy;
    /**
     * Created in setupFacebook and fed by onActivityResult. onCreate reaches setupFacebook through
     * enableActions, so it is set before any login result can arrive.
     */
    private CallbackManager callbackManager;
    MaterialDialog dialog;
    private View positiveAction;
    private Button btn_customer;
    private Button btn_worker;
    private ImageView closeButton;
    private GuideView mGuideView;
    private GuideView.Builder builder;

    Profile profile;
    private AccessTokenTracker accessTokenTracker;
    private ProfileTracker profileTracker;
    AccessToken accessToken;
    /**
     * Filled by the Graph callback and sent as POST parameters by checkFacebookLogin. If that
     * request runs before a Facebook login completes, these empty defaults are what gets sent.
     */
    String facebookName = "", facebookLastname = "", facebookID = "", facebookEmail = "", facebookIMG = "";

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.first_screen);
        // Opened before enableActions so that the tour and login paths can write to it.
        _preference = getSharedPreferences("neptuno", Context.MODE_PRIVATE);
        context = this;

        btn1 = (Button) findViewById(R.id.btn1);
        btn2 = (Button) findViewById(R.id.btn2);
        fblogin = (Button) findViewById(R.id.btn3);
        tos = (TextView) findViewById(R.id.textView3);
        privacy = (TextView) findViewById(R.id.textView5);

        // Handlers are attached only after every view above has been found, because enableActions
        // dereferences each of them.
        enableActions();

    }

    /**
     * Attaches every click handler on this screen and ends by setting up Facebook login.
     * finishTutorial calls it again, which replaces the listeners and registers a new Facebook
     * callback.
     */
    public void enableActions() {
        btn1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The screen finishes after navigating, so going back from the login screen does
                // not return here.
                Config.goTo(context, LoginScreenActivity.class);
                finish();
            }
        });

        btn2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Clearing the flag means that a later choice in the user-select popup takes the
                // plain registration branch instead of the Facebook request.
                DataModel.isFacebook = false;
                Config.goTo(context, RegisterScreenActivity.class);
                finish();
            }
        });
        tos.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DataModel.isMainScreen = true;
                // The page title and address go into static Config fields, not Intent extras, and
                // are assigned before the navigation call. This screen does not finish, so the web
                // page opens on top of it.
                Config.WEBVIEW_PAGE_NAME = "TERMINOS & CONDICIONES";
                Config.URI_WEBVIEW_PAGE = "http://www.homeapp.example/TERMS_OF_USE/";
                Config.goTo(context, WebViewScreenActivity.class);
            }
        });
        privacy.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DataModel.isMainScreen = true;
                Config.WEBVIEW_PAGE_NAME = "POLITICAS DE PRIVACIDAD";
                Config.URI_WEBVIEW_PAGE = "http://www.homeapp.example/PRIVACY/";
                Config.goTo(context, WebViewScreenActivity.class);
            }
        });

        setupFacebook();
    }

    /**
     * Last step of the tour chain: saves the completion marker and re-runs enableActions.
     */
    public void finishTutorial() {
        SharedPreferences.Editor editor = _preference.edit();
        editor.putString("FIRST_SCREEN_TUTORIAL", "done");
        // apply() writes asynchronously, so the marker may reach disk after enableActions has
        // already run.
        editor.apply();
        enableActions();
    }

    /**
     * First of five GuideView steps. Each step's onDismiss builds and shows the next one,
     * targeting btn1, btn2, btn3, textView3 and textView5 in that order, and the last step calls
     * finishTutorial. The builder and mGuideView fields are overwritten at every step, so they
     * always refer to the current step only.
     */
    public void startTutorial() {
        builder = new GuideView.Builder(this)
                .setTitle("INICIAR SESIÓN")
                .setContentText("Ingreso a la aplicación con un correo y contraseña creados en el registro.")
                .setViewAlign(AlignType.center)
                .setTitleGravity(Gravity.CENTER)
                .setContentGravity(Gravity.CENTER)
                .setButtonGravity(Gravity.CENTER)
                .setContentTextSize(12)//optional
                .setTitleTextSize(14)//optional
                .setButtonText(getString(R.string.next))
                .setTargetView(findViewById(R.id.btn1))
                .setGuideListener(new GuideListener() {
                    @Override
                    public void onDismiss(View view) {
                        Log.d("Showcase:", "Success");
                        showcaseRegister();
                    }
                });

        // The guide is built only after the listener is attached, so dismissing it always moves
        // the chain forward.
        mGuideView = builder.build();
        mGuideView.show();
    }

    /**
     * Second tour step, highlighting the registration button. Dismissing it moves on to the
     * Facebook step.
     */
    public void showcaseRegister() {
        builder = new GuideView.Builder(this)
                .setTitle("REGISTRAR CUENTA")
                .setContentText("Aqui puedes registrar una nueva cuenta como cliente para solicitar servicios ó como trabajador para prestar tus servicio en la aplicación.")
                .setViewAlign(AlignType.center)
                .setTitleGravity(Gravity.CENTER)
                .setContentGravity(Gravity.CENTER)
                .setButtonGravity(Gravity.CENTER)
                .setContentTextSize(12)//optional
                .setTitleTextSize(14)//optional
                .setButtonText(getString(R.string.next))
                .setTargetView(findViewById(R.id.btn2))
                .setGuideListener(new GuideListener() {
                    @Override
                    public void onDismiss(View view) {
                        Log.d("Showcase:", "Success");
                        showcaseFacebook();
                    }
                });

        mGuideView = builder.build();
        mGuideView.show();
    }

    /**
     * Third tour step, highlighting the Facebook button. Dismissing it moves on to the terms step.
     */
    public void showcaseFacebook() {
        builder = new GuideView.Builder(this)
                .setTitle("LOGIN CON FACEBOOK")
                .setContentText("Al ingresar con facebook por primera vez el sistema te preguntara si deseas ingresar como cliente o trabajador.")
                .setViewAlign(AlignType.center)
                .setTitleGravity(Gravity.CENTER)
                .setContentGravity(Gravity.CENTER)
                .setButtonGravity(Gravity.CENTER)
                .setContentTextSize(12)//optional
                .setTitleTextSize(14)//optional
                .setButtonText(getString(R.string.next))
                .setTargetView(findViewById(R.id.btn3))
                .setGuideListener(new GuideListener() {
                    @Override
                    public void onDismiss(View view) {
                        Log.d("Showcase:", "Success");
                        showCaseTerms();
                    }
                });

        mGuideView = builder.build();
        mGuideView.show();
    }

    /**
     * Fourth tour step, highlighting the terms link. Dismissing it moves on to the privacy step.
     */
    public void showCaseTerms() {
        builder = new GuideView.Builder(this)
                .setTitle("Nuestros Términos")
                .setContentText("Términos y Condiciones que al utilizar nuestra app aceptas estar de acuerdo.")
                .setViewAlign(AlignType.center)
                .setTitleGravity(Gravity.CENTER)
                .setContentGravity(Gravity.CENTER)
                .setButtonGravity(Gravity.CENTER)
                .setContentTextSize(12)//optional
                .setTitleTextSize(14)//optional
                .setButtonText(getString(R.string.next))
                .setTargetView(findViewById(R.id.textView3))
                .setGuideListener(new GuideListener() {
                    @Override
                    public void onDismiss(View view) {
                        Log.d("Showcase:", "Success");
                        showCasePrivacy();
                    }
                });

        mGuideView = builder.build();
        mGuideView.show();
    }

    /**
     * Final tour step, which uses the finish button text. Its dismissal saves the tour-done marker
     * through finishTutorial.
     */
    public void showCasePrivacy() {
        builder = new GuideView.Builder(this)
                .setTitle("Políticas de Privacidad")
                .setContentText("Políticas de Privacidad que al utilizar nuestra app aceptas estar de acuerdo.")
                .setViewAlign(AlignType.center)
                .setTitleGravity(Gravity.CENTER)
                .setContentGravity(Gravity.CENTER)
                .setButtonGravity(Gravity.CENTER)
                .setContentTextSize(12)//optional
                .setTitleTextSize(14)//optional
                .setButtonText(getString(R.string.finish))
                .setTargetView(findViewById(R.id.textView5))
                .setGuideListener(new GuideListener() {
                    @Override
                    public void onDismiss(View view) {
                        Log.d("Showcase:", "Success");
                        finishTutorial();
                    }
                });

        mGuideView = builder.build();
        mGuideView.show();
    }

    /**
     * Shows the customer/worker chooser. The outcome of each button depends on
     * DataModel.isFacebook: when it is true, the choice is sent as the account type of a Facebook
     * login request. Otherwise, the choice sets DataModel.isCustomer and opens plain registration.
     */
    public void showPopupView() {
        dialog = new MaterialDialog.Builder(context)
                .title(" ")
                .customView(R.layout.user_select_popup, true)
                .negativeText("")
                .titleColorRes(R.color.white)
                .contentColorRes(R.color.white)
                .negativeColorRes(R.color.white)
                .backgroundColor(Color.parseColor("#00000001"))
                .build();

        // The window background is replaced with a transparent color resource so that only the
        // custom layout is visible.
        dialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
        // Stored but not read again within this screen.
        positiveAction = dialog.getActionButton(DialogAction.POSITIVE);
        btn_customer = (Button) dialog.getCustomView().findViewById(R.id.btn_customer);
        btn_worker = (Button) dialog.getCustomView().findViewById(R.id.btn_worker);
        closeButton = (ImageView) dialog.getCustomView().findViewById(R.id.closeButton);

        btn_customer.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                // The popup is dismissed first so it does not stay visible while the request runs
                // or the screen changes.
                if (DataModel.isFacebook) {
                    checkFacebookLogin("customer");
                } else {
                    DataModel.isCustomer = true;
                    Config.goTo(context, RegisterScreenActivity.class);
                    finish();
                }
            }
        });

        btn_worker.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                if (DataModel.isFacebook) {
                    checkFacebookLogin("worker");
                } else {
                    DataModel.isCustomer = false;
                    Config.goTo(context, RegisterScreenActivity.class);
                    finish();
                }
            }
        });

        // Closing the popup cancels a pending Facebook flow: the flag is reset and the user is
        // told. For a plain registration choice, closing just dismisses the popup.
        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                if (DataModel.isFacebook) {
                    DataModel.isFacebook = false;
                    Config.toastCall(context, "Login con facebook cancelado");
                }
            }
        });

        dialog.show();

    }


    /**
     * Initializes the Facebook SDK, registers the login callback with a new CallbackManager, and
     * makes the Facebook button start the read-permission login. The callback fires only after
     * onActivityResult forwards the login activity's result to callbackManager.
     */
    public void setupFacebook() {

        FacebookSdk.fullyInitialize();
        AppEventsLogger.activateApp(getApplication());
        callbackManager = CallbackManager.Factory.create();

        // On success it fetches the user's fields with a Graph "me" request. On cancel or error it
        // clears the Facebook flag and logs out of the SDK, so the next attempt starts fresh.
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(final LoginResult loginResult) {

                        // The request runs asynchronously. Its callback fills the facebook* fields
                        // and then starts the server login.
                        final GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(),
                                new GraphRequest.GraphJSONObjectCallback() {
                                    @Override
                                    public void onCompleted(final JSONObject object, GraphResponse response) {
                                        try {
                                            Log.i("SERVIHOGAR", "Facebook: " + object + " RESPONSE:" + response);

                                            // getString throws JSONException when the email field
                                            // is absent, for example when email permission was not
                                            // granted. The catch below then aborts the login with
                                            // a toast.
                                            facebookEmail = object.getString("email");

                                            accessToken = loginResult.getAccessToken();
                                            // The names, ID and picture come from the SDK's
                                            // current Profile, not from the Graph object. Any
                                            // exception while reading it is caught below the same
                                            // way as a missing email.
                                            profile = Profile.getCurrentProfile();

                                            facebookName = profile.getFirstName();
                                            facebookLastname = profile.getLastName();
                                            facebookID = profile.getId();

                                            Uri profile_pic = profile.getProfilePictureUri(400, 400);
                                            // The picture is requested at 400x400 and stored as
                                            // its URI string. That string is both sent to the
                                            // server and later saved as the user's image.
                                            facebookIMG = String.valueOf(profile_pic);

                                            DataModel.isFacebook = true;

                                            // The two checks are exclusive, so exactly one request
                                            // is sent. The type comes from DataModel.isCustomer as
                                            // set before this login.
                                            if (DataModel.isCustomer)
                                                checkFacebookLogin("customer");
                                            if (!DataModel.isCustomer)
                                                checkFacebookLogin("worker");

                                        } catch (Exception e) {
                                            // Resetting the flag keeps a later user-select popup
                                            // from taking the Facebook branch with incomplete
                                            // data.
                                            DataModel.isFacebook = false;
                                            Log.i("SERVIHOGAR", " Facebook error:" + e);
                                            Config.toastCall(context, "Error de facebook: " + e.getMessage());
                                        }

                                    }
                                });
                        Bundle parameters = new Bundle();
                        // Lists the fields the Graph request asks for. Only email is read from the
                        // response; the rest comes from Profile.
                        parameters.putString("fields", "id,name,first_name,last_name,email");
                        request.setParameters(parameters);
                        request.executeAsync();
                    }

                    @Override
                    public void onCancel() {
                        DataModel.isFacebook = false;
                        LoginManager.getInstance().logOut();
                        Config.toastCall(context, "Facebook Cancelado, vuelve a intentarlo ");
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        DataModel.isFacebook = false;
                        LoginManager.getInstance().logOut();
                        Config.toastCall(context, "Error de facebook: " + exception.getMessage());
                    }

                });

        fblogin.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Requests the public profile and email permissions. The result returns through
                // onActivityResult to the callback registered above.
                LoginManager.getInstance().logInWithReadPermissions(
                        FirstScreenActivity.this,
                        Arrays.asList("public_profile", "email"));

            }
        });
    }

    /**
     * POSTs the Facebook profile, device data and requested type to the server with the
     * FACEBOOKLOGIN action. A successful response goes to parseJSON with the same type; a network
     * failure goes to volleyError(true).
     */
    private void checkFacebookLogin(final String type) {
        // Back is disabled while the request is pending. volleyError or a navigation branch in
        // parseJSON turns it back on.
        DataModel.isBackEnabled = false;
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://users.devstudio.example/USERS_API_V1.php",
                new Response.Listener<String>() {
                    public void onResponse(String response) {
                        // Removes every non-ASCII character before parsing. For example, a body
                        // starting with a byte-order mark, or a value such as "válido", loses
                        // those characters ("vlido").
                        String result = response.replaceAll("[^\\x00-\\x7F]", "");
                        // the body carries the user's card token, so only its size is logged
                        Log.d("SERVIHOGAR", "-->FACEBOOK LOGIN: received " + result.length() + " chars");
                        parseJSON(result, type);
                    }
                },

                new Response.ErrorListener() {
                    public void onErrorResponse(VolleyError error) {
                        volleyError(true);
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("device_user_id", DataModel.oneSignalId);
                params.put("device_reg_id", DataModel.oneSignal_Reg_Id);
                params.put("device_model", DataModel.deviceModel);
                params.put("db", "servihogar2020");
                params.put("fbid", facebookID);
                params.put("firstname", facebookName);
                params.put("lastname", facebookLastname);
                params.put("email", facebookEmail);
                params.put("image", facebookIMG);
                params.put("topology", "ANDROID");
                params.put("type", type);
                params.put("action", "FACEBOOKLOGIN");
                return params;
            }
        };
        // Allows one retry with a multiplier of 1.0. Volley grows the timeout by timeout ×
        // multiplier on each retry, so the first attempt waits 30 s and the retry waits 60 s.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1.0f));
        // The request is queued on the shared queue from Config, and its callbacks run later on
        // the main thread.
        Config.requestQueue(context).add(stringRequest);

    }

    /**
     * Reads the first element of "result" and acts on login_status. "fb_first_time" resends the
     * request, "valid" stores the user and opens the matching home, and anything else, including
     * an empty status after a parse failure, ends with an invalid-access toast.
     */
    private void parseJSON(String res, String requestedType) {

        String userId = "", loginStatus = "", fullname = "", firstname = "", lastname = "", type = "", email = "", phone = "", address = "";
        String cardToken = "", notificationsPush = "", document = "", credits = "", status = "", category = "";

        // fields are read in order; on a parse error the remaining ones stay empty
        try {
            JSONObject jsonObj = new JSONObject(res);
            JSONArray jArray = jsonObj.getJSONArray("result");
            // An empty "result" array throws here, which leaves every field empty and leads to the
            // invalid-access branch.
            JSONObject userdata = jArray.getJSONObject(0);

            loginStatus = userdata.getString("login_status");
            userId = userdata.getString("id");
            fullname = userdata.getString("fullname");
            firstname = userdata.getString("firstname");
            lastname = userdata.getString("lastname");
            type = userdata.getString("type");
            email = userdata.getString("email");
            phone = userdata.getString("phone");
            address = userdata.getString("address");
            // the server image must be present, but the Facebook picture is the one stored
            userdata.getString("image");
            notificationsPush = userdata.getString("notificationsPush");
            cardToken = userdata.getString("cardToken");
            document = userdata.getString("document");
            credits = userdata.getString("credits");
            status = userdata.getString("status");
            category = userdata.getString("category");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Non-ASCII characters are stripped again so the comparisons below see only the plain
        // status text.
        loginStatus = loginStatus.replaceAll("[^\\x00-\\x7F]", "");

        //login FB user first time
        if (loginStatus.trim().equalsIgnoreCase("fb_first_time")) {
            // Sends the same request again with the same type, and the server's next answer is
            // parsed here once more.
            checkFacebookLogin(requestedType);
        }

        //FB user already registered
        else if (loginStatus.trim().equalsIgnoreCase("valid")) {

            // Every value is written, even if empty, and the whole batch is applied at once.
            SharedPreferences.Editor editor = _preference.edit();
            editor.putString("userid", userId);
            editor.putString("fullname", fullname);
            editor.putString("firstname", firstname);
            editor.putString("lastname", lastname);
            editor.putString("email", email);
            editor.putString("phone", phone);
            editor.putString("address", address);
            editor.putString("type", type);
            editor.putString("image", facebookIMG);
            editor.putString("notifications", notificationsPush);
            editor.putString("cardToken", cardToken);
            editor.putString("document", document);
            editor.putString("credits", credits);
            editor.putString("category", category);

            editor.apply();

            // UserModel mirrors a subset of the stored values for in-memory use. The document,
            // card token, address and category are kept only in preferences.
            UserModel.uid = userId;
            UserModel.phone = phone;
            UserModel.email = email;
            UserModel.fullname = fullname;
            UserModel.firstname = firstname;
            UserModel.lastname = lastname;

            UserModel.isLogged = true;

            UserModel.type = type;
            UserModel.credits = credits;

            //choose next view
            if (type.equalsIgnoreCase("worker")) {
                //pasar a la revision
                if (status.equalsIgnoreCase("3")) {
                    // A worker whose status is "3" gets a dialog that cannot be cancelled. Its
                    // only button undoes the login state just saved above.
                    new MaterialDialog.Builder(context)
                            .title("MENSAJE")
                            .titleColorRes(R.color.white)
                            .content("Te has registrado con facebook, tu cuenta ahora esta pendiente de aprobación, te hemos enviado mas información con los pasos a seguir a tu correo electrónico.")
                            .contentColorRes(R.color.white)
                            .backgroundColorRes(R.color.colorPrimaryDark)
                            .positiveText("Aceptar")
                            .positiveColorRes(R.color.colorPrimary)
                            .iconRes(R.drawable.icon)
                            .maxIconSize(80)
                            .cancelable(false)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                    // Only the stored user ID is cleared. The other values written
                                    // above stay in preferences.
                                    SharedPreferences.Editor editor = _preference.edit();
                                    editor.putString("userid", "");
                                    editor.apply();

                                    UserModel.uid = "";
                                    UserModel.isLogged = false;
                                    // Logs out of Facebook as well, so the next Facebook login
                                    // asks again instead of reusing the session.
                                    LoginManager.getInstance().logOut();
                                    finish();
                                }
                            })
                            .show();
                } else {
                    // Back is re-enabled and this screen finishes, so it is not left under the
                    // home screen.
                    Config.goTo(context, WorkersScreenActivity.class);
                    DataModel.isBackEnabled = true;
                    finish();
                }
            } else {
                // Any type other than "worker", including an empty one, opens the customer home.
                Config.goTo(context, NewCustomersHomeActivity.class);
                DataModel.isBackEnabled = true;
                finish();
            }

        } else {

            // Passing false re-enables back without the network toast; the invalid-access toast
            // follows instead.
            volleyError(false);

            Config.toastCall(context, getResources().getString(R.string.invalid_access_2));

        }
    }

    /**
     * Always re-enables back. The generic network-error toast appears only when the call comes
     * from a Volley error listener.
     */
    public void volleyError(boolean fromVolley) {
        DataModel.isBackEnabled = true;
        if (fromVolley)
            Toast.makeText(context, getResources().getString(R.string.volleyError), Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Forwarding to callbackManager is what triggers the Facebook onSuccess, onCancel and
        // onError callbacks registered in setupFacebook.
        callbackManager.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);

    }


    /**
     * Uses the default back behaviour; DataModel.isBackEnabled is not consulted here.
     */
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

}
