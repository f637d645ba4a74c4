/*
 * Runs the booking screen: the user picks a service category, a time, a date, a location on a
 * separate screen and a payment method, and the app then posts a REQUEST_SERVICE booking. When the
 * preferences hold no userid, the booking button gives way to a login overlay that offers an SMS
 * pin flow or a Facebook login, and either one ends by calling PROCESSDATA directly. State is
 * shared through static fields, the "neptuno" SharedPreferences and the static DataModel and
 * UserModel holders. onCreate must set _preference, context and the views before the setup methods
 * run, and setupLoginOptions must run before setupFacebook, which puts its listener on option2.
 */
package com.midalio.servihogar.views;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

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
import com.jaredrummler.materialspinner.MaterialSpinner;
import com.rey.material.app.Dialog;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements both picker listener interfaces, and dpd is built with this activity as its listener.
 * However, showCalendar and showTimePicker install anonymous listeners that do the same formatting
 * and also fill DataModel.
 */
public class BookingScreenActivity extends AppCompatActivity implements TimePickerDialog.OnTimeSetListener, DatePickerDialog.OnDateSetListener {

    /**
     * Assigned in onCreate and read by almost every method. Because it is static, code that reads
     * it before onCreate finds null, and a later instance of the activity replaces it.
     */
    public static SharedPreferences _preference;
    /**
     * Holds this activity after onCreate and is used for toasts, dialogs and the Volley queue, so
     * it must be set before any setup method runs.
     */
    public static Context context;

    /**
     * Every view field is static and reassigned in onCreate, so the views always belong to the
     * most recently created instance.
     */
    public static TextView title;
    public static Button infoBtn;
    public static Button backBtn;
    public static Button bookBtn;
    public static TextView address;
    public static TextView TIME;
    public static TextView DATES;
    public static TextView pay1;
    public static TextView pay2;
    public static TextView pay3;
    public static MaterialSpinner categories;

    private GuideView mGuideView;
    private GuideView.Builder builder;

    public static Dialog mDialog;
    private final int CREATE_NEW_CARD = 0;
    private EditText cardName, cardNo, cardDate, cardCvv;
    private ImageView closeButton;

    private View positiveAction;
    private EditText code;
    private TextView shortDesc;
    /**
     * Set to "5" by the pay1 tap, "6" by pay2 and "7" by pay3, then sent unchanged as
     * "payment_id". It stays empty until a payment option is tapped, and it is static, so it keeps
     * its value across instances.
     */
    public static String payment_id = "";
    private com.rey.material.widget.Button submit;
    MaterialDialog dialog;
    /**
     * Filled only by the POPUPCODE submit and sent as "transcode" by PROCESSDATA. Nothing here
     * resets it, so a later card booking sends whatever code was typed last.
     */
    public static String transcode = "";

    //Facebook
    AccessToken accessToken;
    private AccessTokenTracker accessTokenTracker;
    private CallbackManager callbackManager;
    Profile profile;
    private ProfileTracker profileTracker;
    /**
     * The facebook* fields are written in the Graph callback before checkFacebookLogin is called,
     * and its getParams reads them only when Volley sends the request.
     */
    String facebookName = "";
    String facebookLastname = "";
    String facebookID = "";
    String facebookEmail = "";
    String facebookIMG = "";

    //LoginOptions
    public View loginOptions;
    RelativeLayout option1, option2;
    Button closeOptions;

    //SMSOptions
    public View smsOptions;

    /**
     * sms_layer_0 holds the phone entry and sms_layer_1 holds the pin entry; checkSmsUi shows
     * exactly one of them, depending on the is_sms_requested preference.
     */
    RelativeLayout sms_layer_0,sms_layer_1;
    TextView sms_options_text;
    EditText smsPhone;
    Button  confirmPhone;
    Button  closeSms;

    TextView helpingText;
    EditText pin_1, pin_2, pin_3, pin_4;

    //DatePicker
    Calendar now = Calendar.getInstance();
    /**
     * A single picker instance is reused by every showCalendar call. Passing this activity here is
     * only the initial listener, because showCalendar replaces it.
     */
    DatePickerDialog dpd = DatePickerDialog.newInstance(
            BookingScreenActivity.this,
            now.get(Calendar.YEAR), // Initial year selection
            now.get(Calendar.MONTH), // Initial month selection
            now.get(Calendar.DAY_OF_MONTH) // Inital day selection
    );
    /**
     * Cleared by the back button, but the category sent to the server is
     * DataModel.selectedCategory, which the spinner listener sets.
     */
    public static String selectedCategory = "";
    public static String monthname = "";
    /**
     * sysDate is day-month-year with a 1-based month and no zero padding, and sysTime is HH:mm in
     * 24-hour form. Both are sent next to the display strings as "sysDate" and "sysTime".
     */
    public static String sysDate = "";
    public static String sysTime = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout draws its own title and back button, so the action bar is hidden before the
        // content view is set.
        getSupportActionBar().hide();

        setContentView(R.layout.booking_screen_layout);
        // Opened before any view setup because setupSmsOptions calls checkSmsUi, which reads
        // is_sms_requested right away.
        _preference = getSharedPreferences("neptuno", MODE_PRIVATE);
        context = BookingScreenActivity.this;

        loginOptions = findViewById(R.id.loginOptions);
        smsOptions = findViewById(R.id.smsOptions);
        title = (TextView) findViewById(R.id.title);
        infoBtn = (Button) findViewById(R.id.settings);
        backBtn = (Button) findViewById(R.id.backBtn);
        bookBtn = (Button) findViewById(R.id.bookBtn);
        TIME = (TextView) findViewById(R.id.time);
        DATES = (TextView) findViewById(R.id.dates);
        address = (TextView) findViewById(R.id.address);
        pay1 = (TextView) findViewById(R.id.payment_1);
        pay2 = (TextView) findViewById(R.id.payment_2);
        pay3 = (TextView) findViewById(R.id.payment_3);
        categories = (MaterialSpinner) findViewById(R.id.categories);
        // The spinner starts with the placeholder as its only item, and parseResult replaces the
        // list a few lines later.
        categories.setHint(getResources().getString(R.string.choose_service));
        categories.setSelected(false);
        categories.setSelectedIndex(0);
        categories.setItems(getResources().getString(R.string.choose_service));

        categories.setOnItemSelectedListener(new MaterialSpinner.OnItemSelectedListener<String>() {
            @Override
            public void onItemSelected(MaterialSpinner view, int position, long id, String item) {
                // The chosen text, not its position, is kept, and PROCESSDATA posts it as
                // "category".
                DataModel.selectedCategory = item;
            }
        });
        // Fills the spinner from the category JSON held in Config, with the placeholder kept as
        // the first item.
        parseResult(Config.CATEGORIES_JSON);

        mDialog = new Dialog(context);

        // Listeners are wired before the overlays are prepared. setupFacebook must follow
        // setupLoginOptions because it sets a click listener on option2, which setupLoginOptions
        // looks up.
        enableActions();
        setupLoginOptions();
        setupSmsOptions();
        setupFacebook();
    }

    /**
     * Finds the login overlay controls. Only option1 and the close button get listeners here;
     * option2 receives its Facebook listener in setupFacebook.
     */
    public void setupLoginOptions() {
        option1 = (RelativeLayout) findViewById(R.id.option1);
        option2 = (RelativeLayout) findViewById(R.id.option2);
        closeOptions = (Button) findViewById(R.id.closeOptions);

        option1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Swaps the login overlay for the SMS overlay without touching
                // isModalOptionsVisible, so a back press still closes both overlays.
                loginOptions.setVisibility(View.GONE);
                smsOptions.setVisibility(View.VISIBLE);
            }
        });


        closeOptions.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Restores the booking button that checkInputs hid when it opened the overlay.
                bookBtn.setVisibility(View.VISIBLE);
                loginOptions.setVisibility(View.GONE);
                DataModel.isModalOptionsVisible = false;
            }
        });
    }

    public void setupSmsOptions() {
        sms_options_text = (TextView) findViewById(R.id.sms_options_text);
        helpingText = (TextView) findViewById(R.id.helpingText);
        smsPhone = (EditText) findViewById(R.id.phone);
        confirmPhone = (Button) findViewById(R.id.confirmPhone);
        closeSms = (Button) findViewById(R.id.closeSms);

        sms_layer_0 = (RelativeLayout) findViewById(R.id.sms_layer_0);
        sms_layer_1 = (RelativeLayout) findViewById(R.id.sms_layer_1);

        pin_1 = (EditText) findViewById(R.id.pin1);
        pin_2 = (EditText) findViewById(R.id.pin2);
        pin_3 = (EditText) findViewById(R.id.pin3);
        pin_4 = (EditText) findViewById(R.id.pin4);

        // Called once at setup so that a pin requested in an earlier session, whose flag persists
        // in the preferences, reopens directly at the pin entry layer.
        checkSmsUi();

        closeSms.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                smsOptions.setVisibility(View.GONE);
                loginOptions.setVisibility(View.VISIBLE);
                // Returns to the login options with the booking button still hidden. The flag is
                // cleared here, so a following back press goes to checkGoBack instead of hiding
                // the overlay.
                bookBtn.setVisibility(View.GONE);
                DataModel.isModalOptionsVisible = false;
            }
        });
    }

    /**
     * Posts the typed phone number to request a pin and blocks leaving the screen until the server
     * answers. Success goes to parseSmsJson and failure to volleyError(true), and both paths turn
     * leaving the screen back on.
     */
    private void generateSmsPin() {
        DataModel.isBackEnabled = false;

        StringRequest myReq = new StringRequest(Request.Method.POST,
                "https://api.example/CORE.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Removes every character outside 7-bit ASCII before parsing. For example,
                        // an accented letter in a returned name is dropped rather than kept.
                        response = response.replaceAll("[^\\x00-\\x7F]", "");
                        Log.d("SERVIHOGAR", "-->SMS response received");
                        DataModel.isBackEnabled = true;
                        parseSmsJson(response);
                    }
                },

                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        volleyError(true);
                    }
                })
        {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Volley builds these parameters when it sends the request, so the phone text is
                // read and trimmed at that moment.
                Map<String, String> MyData = new HashMap<String, String>();
                MyData.put("db", "servihogar2020");
                MyData.put("phone", smsPhone.getText().toString().trim());
                MyData.put("action", "GENEARTE_SMS_PIN");

                return MyData;
            }
        };
        // Allows 30 seconds per attempt, with Volley's default retry count and backoff.
        myReq.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        RequestQueue requestQueue = Config.requestQueue(context);
        requestQueue.add(myReq);
    }

    /**
     * Expects an object with a "result" array. Each element overwrites the same preference keys,
     * so with several elements the last one wins, and an empty array stores nothing and leaves the
     * UI as it was. Missing keys become "" through optString, while a missing "result" array or
     * non-JSON text ends in the toast below.
     */
    private void parseSmsJson(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            JSONArray resultArray = jsonObject.getJSONArray("result");

            for (int i = 0; i < resultArray.length(); i++) {
                JSONObject obj = resultArray.optJSONObject(i);

                String generated_pin = obj.optString("generated_pin");
                String default_pin = obj.optString("default_pin");
                String userid = obj.optString("userid");
                String firstname = obj.optString("firstname");
                String lastname = obj.optString("lastname");
                String email = obj.optString("email");
                String phone = obj.optString("phone");

                // The pins and the server's user data go into temp_* keys only; they become the
                // real login keys after the user types a matching pin.
                SharedPreferences.Editor editor = _preference.edit();
                editor.putString("sms_default_pin", default_pin);
                editor.putString("sms_generated_pin", generated_pin);
                editor.putString("is_sms_requested", "yes");

                editor.putString("temp_user_id", userid);
                editor.putString("temp_user_firstname", firstname);
                editor.putString("temp_user_lastname", lastname);
                editor.putString("temp_user_email", email);
                editor.putString("temp_user_phone", phone);

                editor.apply();
                // The flag is now "yes", so this switches the overlay to the pin layer with the
                // Confirmar button.
                checkSmsUi();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Config.toastCall(context, "Algo salio mal, vuelve a intentarlo!");
        }
    }

    /**
     * Sets the overlay layers and texts from the is_sms_requested flag and rebinds the confirm
     * listener on every call. The listener reads the flag again on each click, so it follows the
     * current preference and not the state at binding time.
     */
    public void checkSmsUi() {
        if (_preference.getString("is_sms_requested", "").isEmpty()) {
            closeSms.setVisibility(View.VISIBLE);
            sms_layer_0.setVisibility(View.VISIBLE);
            sms_layer_1.setVisibility(View.GONE);
            confirmPhone.setText("Solicitar Pin");
            helpingText.setText(context.getResources().getString(R.string.enter_sms_phone));
        } else {
            closeSms.setVisibility(View.GONE);
            sms_layer_0.setVisibility(View.GONE);
            sms_layer_1.setVisibility(View.VISIBLE);
            sms_options_text.setText("Ingresa el pin de 4 digitos");
            helpingText.setText(context.getResources().getString(R.string.no_pin_received));
            confirmPhone.setText("Confirmar");
        }

        confirmPhone.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // An empty flag means no pin has been requested yet, so the button requests one;
                // otherwise it checks the typed pin.
                if (_preference.getString("is_sms_requested", "").isEmpty()) {
                    if (smsPhone.getText().toString().isEmpty()) {
                        Config.toastCall(context, "Numero de celular no puede estar vacio!!!");
                    } else {
                        generateSmsPin();
                    }
                } else {
                    if (pin_1.getText().toString().isEmpty() ||
                            pin_2.getText().toString().isEmpty() ||
                            pin_3.getText().toString().isEmpty() ||
                            pin_4.getText().toString().isEmpty() ) {
                        Config.toastCall(context, "Rellena el pin de 4 digitos!!!");
                    } else {
                        // Joins the four fields in order; for example "1", "2", "3" and "4" give
                        // "1234". Only emptiness is checked, so a field that holds several
                        // characters makes a longer string.
                        String pin = pin_1.getText().toString() +
                                pin_2.getText().toString() +
                                pin_3.getText().toString() +
                                pin_4.getText().toString();

                        String sms_generated_pin = _preference.getString("sms_generated_pin", "");
                        String sms_default_pin = _preference.getString("sms_default_pin", "");

                        String temp_user_id = _preference.getString("temp_user_id", "");
                        String temp_user_firstname = _preference.getString("temp_user_firstname", "");
                        String temp_user_lastname = _preference.getString("temp_user_lastname", "");
                        String temp_user_email = _preference.getString("temp_user_email", "");
                        String temp_user_phone = _preference.getString("temp_user_phone", "");

                        // The typed pin passes if it matches either stored value, ignoring case. A
                        // pin that matches neither only shows a toast, and the stored values stay
                        // for another try.
                        if (!pin.equalsIgnoreCase(sms_generated_pin) && !pin.equalsIgnoreCase(sms_default_pin)) {
                            Config.toastCall(context, "El pin ingresado es invalido!!!");
                        } else {
                            //LOGIN DATA
                            SharedPreferences.Editor editor = _preference.edit();
                            // Clearing the flag and both pins means the next checkSmsUi shows the
                            // phone entry layer again.
                            editor.putString("sms_default_pin", "");
                            editor.putString("sms_generated_pin", "");
                            editor.putString("is_sms_requested", "");

                            // Copies the temp_* user into the keys that checkInputs and
                            // PROCESSDATA read; PROCESSDATA sends "userid" from here.
                            editor.putString("userid", temp_user_id);
                            editor.putString("type", "customer");
                            editor.putString("firstname", temp_user_firstname);
                            editor.putString("lastname", temp_user_lastname);
                            editor.putString("email", temp_user_email);
                            editor.putString("phone", temp_user_phone);

                            editor.apply();

                            //SETTING DATA
                            UserModel.uid = temp_user_id;
                            UserModel.phone = temp_user_phone;
                            UserModel.email = temp_user_email;
                            UserModel.firstname = temp_user_firstname;
                            UserModel.lastname = temp_user_lastname;
                            UserModel.isLogged = true;
                            UserModel.type = "customer";

                            // Books at once without calling checkInputs again. The overlay was
                            // opened by a checkInputs call that had already passed every check.
                            PROCESSDATA();
                        }
                    }
                }
            }
        });
    }

    /**
     * Initializes the Facebook SDK, registers the login callback and binds option2 to start the
     * login. The result comes back through onActivityResult into callbackManager, then a Graph
     * "me" request, then checkFacebookLogin.
     */
    public void setupFacebook() {
        FacebookSdk.fullyInitialize();
        AppEventsLogger.activateApp(getApplication());

        callbackManager  = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {

            @Override
            public void onSuccess(final LoginResult loginResult) {
                // Asks for the logged-in user's fields with the new token; the fields are set on
                // the Bundle below, before executeAsync.
                GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject user, GraphResponse response) {
                        try {
                            Log.i("SERVIHOGAR", "Facebook: " +  user + " RESPONSE:" + response);
                            // getString throws if the response has no email, and a null user
                            // throws too. Both fall to the catch, which resets isFacebook and
                            // shows the message.
                            facebookEmail = user.getString("email");
                            accessToken = loginResult.getAccessToken();

                            // The name, id and picture come from the current Profile, while the
                            // email comes from the Graph response. A null profile also ends in the
                            // catch below.
                            profile       = Profile.getCurrentProfile();
                            facebookName  = profile.getFirstName();
                            facebookLastname = profile.getLastName();
                            facebookID       = profile.getId();
                            // Asks for a 400 by 400 picture. String.valueOf turns a null Uri into
                            // the text "null" instead of throwing.
                            Uri imageUri  = profile.getProfilePictureUri(400,400);
                            facebookIMG = String.valueOf(imageUri);
                            DataModel.isFacebook = true;
                            // analizando el resultado del login
                            checkFacebookLogin("customer");
                        } catch (Exception e) {
                            DataModel.isFacebook = false;
                            Log.i("SERVIHOGAR", " Facebook error:" + e);
                            Config.toastCall(context, "Error de facebook: " + e.getMessage());
                        }
                    }
                });
                Bundle params = new Bundle();
                params.putString("fields", "id,name,first_name,last_name,email");
                request.setParameters(params);
                request.executeAsync();
            }

            @Override
            public void onCancel() {
                DataModel.isFacebook = false;
                // Logging out after a cancel or an error drops any partial session, so the next
                // option2 tap starts a fresh login.
                LoginManager.getInstance().logOut();
                Config.toastCall(context, "Facebook Cancelado, vuelve a intentarlo ");
            }

            @Override
            public void onError(FacebookException e) {
                DataModel.isFacebook = false;
                LoginManager.getInstance().logOut();
                Config.toastCall(context, "Error de facebook: " + e.getMessage());
            }
        });

        option2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Asks for public_profile and email; the email permission is what allows the Graph
                // request to return "email".
                LoginManager.getInstance().logInWithReadPermissions(BookingScreenActivity.this, Arrays.asList("public_profile", "email"));
            }
        });
    }

    /**
     * Posts the Facebook profile and the device ids stored in DataModel to the users API, blocking
     * leaving the screen meanwhile. The reply goes to parseJSON with the same type. On a "valid"
     * reply the booking is placed, and PROCESSDATA's handlers turn leaving the screen back on.
     */
    private void checkFacebookLogin(String type) {
        DataModel.isBackEnabled = false;

        StringRequest myReq = new StringRequest(Request.Method.POST,
                "https://api.example/USERS_API_V1.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        response = response.replaceAll("[^\\x00-\\x7F]", "");
                        Log.d("SERVIHOGAR", "-->FACEBOOK LOGIN response received");
                        // type is the method parameter, captured by the listener, so a repeated
                        // call keeps sending the same user type.
                        parseJSON(response, type);
                    }
                },

                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        volleyError(true);
                    }
                })
        {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> MyData = new HashMap<String, String>();
                // A HashMap, unlike the Hashtable in PROCESSDATA, accepts a null value from
                // DataModel without throwing at this point.
                MyData.put("device_user_id", DataModel.oneSignalId);
                MyData.put("device_reg_id", DataModel.oneSignal_Reg_Id);
                MyData.put("device_model", DataModel.deviceModel);
                MyData.put("db", "servihogar2020");
                MyData.put("fbid", facebookID);
                MyData.put("firstname", facebookName);
                MyData.put("lastname", facebookLastname);
                MyData.put("email", facebookEmail);
                MyData.put("image", facebookIMG);
                MyData.put("topology", "ANDROID");
                MyData.put("type", type);
                MyData.put("action", "FACEBOOKLOGIN");

                return MyData;
            }
        };
        myReq.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        RequestQueue requestQueue = Config.requestQueue(context);
        requestQueue.add(myReq);
    }

    /**
     * Reads only the first element of "result". Fields are read in order, so a missing key stops
     * reading there: for example, if "notificationsPush" is absent, id through image keep their
     * values while notifications, cardToken, document, credits, status and category stay "". The
     * exception is only printed, so the status checks below still run.
     */
    private void parseJSON(String response, String type) {
        String id = "", service_status = "", service_category = "",fullname = "", firstname = "", lastname = "", userType = "", status = "", email = "", phone = "", address = "",
                cardToken = "", document = "", credits = "", image = "", notifications = "";

        try {
            JSONObject jsonObject = new JSONObject(response);
            JSONArray resultArray = jsonObject.getJSONArray("result");

            JSONObject result = resultArray.getJSONObject(0);
            status = result.getString("login_status");

            id = result.getString("id");
            fullname = result.getString("fullname");
            firstname = result.getString("firstname");
            lastname = result.getString("lastname");
            userType = result.getString("type");
            email = result.getString("email");
            phone = result.getString("phone");
            address = result.getString("address");
            image = result.getString("image");

            notifications = result.getString("notificationsPush");
            cardToken = result.getString("cardToken");
            document = result.getString("document");
            credits = result.getString("credits");

            service_status = result.getString("status");
            service_category = result.getString("category");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Stripped of non-ASCII characters like the raw responses, so that stray bytes around the
        // word cannot break the comparisons below.
        status = status.replaceAll("[^\\x00-\\x7F]", "");

        // On "fb_first_time" the same FACEBOOKLOGIN request is sent again and its reply comes back
        // through this method.
        if (status.trim().equalsIgnoreCase("fb_first_time")) {
            checkFacebookLogin(type);
        } else if (status.trim().equalsIgnoreCase("valid")) {
            SharedPreferences.Editor editor = _preference.edit();
            editor.putString("userid", id);
            editor.putString("fullname", fullname);
            editor.putString("firstname", firstname);
            editor.putString("lastname", lastname);
            editor.putString("email", email);
            editor.putString("phone", phone);
            editor.putString("address", address);
            editor.putString("type", userType);
            // Saves the Facebook picture URI gathered in the Graph callback, not the "image" value
            // parsed from the server.
            editor.putString("image", facebookIMG);
            editor.putString("notifications", notifications);

            editor.putString("cardToken", cardToken);
            editor.putString("document", document);
            editor.putString("credits", credits);

            editor.putString("category", service_category);

            editor.apply();

            //SETTING DATA
            UserModel.uid = id;
            UserModel.phone = phone;
            UserModel.email = email;
            UserModel.fullname = fullname;
            UserModel.firstname = firstname;
            UserModel.lastname = lastname;
            UserModel.isLogged = true;
            UserModel.type = userType;
            UserModel.credits = credits;

            // The user fields are now in the preferences, which PROCESSDATA reads for "userid", so
            // the booking goes out for this account.
            PROCESSDATA();
        } else {
            // Turns leaving the screen back on without the generic network toast; the specific
            // invalid-access message is shown instead.
            volleyError(false);
            Config.toastCall(context, getResources().getString(R.string.invalid_access_2));
        }
    }

    /**
     * Turns leaving the screen back on after a failed request, shown by checkGoBack reading
     * DataModel.isBackEnabled, and shows the generic network message only when asked.
     */
    public void volleyError(boolean isToast) {
        DataModel.isBackEnabled = true;
        if (isToast) {
            Toast.makeText(context, getResources().getString(R.string.volleyError), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every activity result goes to the Facebook callback manager first, which is how the
        // login started from option2 reaches the callback registered in setupFacebook.
        callbackManager.onActivityResult(requestCode, resultCode, data);


        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Binds all booking-screen click listeners. It runs from onCreate and again from
     * finishTutorial, and the second run replaces each listener with an identical one.
     */
    public void enableActions() {
        address.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A missing service_id in the preferences means no service was chosen before this
                // screen, so the screen closes after the toast.
                if (_preference.getString("service_id", "").isEmpty()) {
                    Config.toastCall(context, "Debes seleccionar un servicio!");
                    finish();
                } else if(DataModel.selectedTime.equalsIgnoreCase("")) {
                    Config.toastCall(context, "Debes seleccionar un horario!");
                } else if(DataModel.selectedDate.equalsIgnoreCase("")) {
                    Config.toastCall(context, "Debes seleccionar una fecha!");
                } else {
                    // The location screen opens only after service, time and date pass. onResume
                    // then shows the confirmed-address text once DataModel holds both coordinates.
                    DataModel.isBooking = true;
                    Config.goTo(context, LocationScreenActivity.class);
                }
            }
        });

        TIME.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showTimePicker();
            }
        });

        DATES.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCalendar();
            }
        });

        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only this class's static copy of the category is cleared;
                // DataModel.selectedCategory keeps the spinner's last choice.
                BookingScreenActivity.selectedCategory = "";
                checkGoBack();
            }
        });

        infoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Config.goTo(context, PaymentsInfoScreenActivity.class);
            }
        });

        bookBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Runs the non-card checks, which end in either the login overlay or a direct
                // booking.
                checkInputs(false);
            }
        });

        pay1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each payment tile sets payment_id before opening its popup, because the popup
                // reads it to pick its description text.
                payment_id = "5";
                POPUPCARD();

            }
        });

        pay2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                payment_id = "6";
                POPUPCODE();
            }
        });

        pay3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                payment_id = "7";
                POPUPCODE();
            }
        });
    }

    /**
     * Stores a done marker under BOOKING_SCREEN_TUTORIAL and rebinds the screen listeners. It is
     * the last step of the guide chain, where each step starts the next one from its onDismiss:
     * category, time, date, address, info button, book button, then this method.
     */
    public void finishTutorial() {
        SharedPreferences.Editor editor = _preference.edit();
        editor.putString("BOOKING_SCREEN_TUTORIAL", "done");
        editor.apply();

        /**
         * Enabling Actions
         */
        enableActions();
    }

    /**
     * First guide step, pointing at the category spinner. The builder field is overwritten by
     * every step, and mGuideView always holds the step on screen.
     */
    public void startTutorial() {
        builder = new GuideView.Builder(this)
                .setTitle("TIPO DE SERVICIO")
                .setContentText("Selecciona el tipo de servicio a reservar.")
                .setViewAlign(AlignType.center)
                .setTitleGravity(Gravity.CENTER)
                .setContentGravity(Gravity.CENTER)
                .setButtonGravity(Gravity.CENTER)
                .setContentTextSize(14)
                .setTitleTextSize(17)
                .setButtonText(getString(R.string.next))
                .setTargetView(findViewById(R.id.categories))
                .setGuideListener(new GuideListener() {
                    @Override
                    public void onDismiss(View view) {
                        Log.d("Showcase:", "Success");
                        showCaseTime();
                    }
                });

        mGuideView = builder.build();
        mGuideView.show();
    }

    /**
     * Second guide step, pointing at the time field; its dismissal opens the date step.
     */
    public void showCaseTime() {
        builder = new GuideView.Builder(this)
                .setTitle("SELECCIONA HORA")
                .setContentText("Ingresa la hora en la cual deseas reservar tu servicio.")
                .setViewAlign(AlignType.auto)
                .setTitleGravity(Gravity.CENTER)
                .setContentGravity(Gravity.CENTER)
                .setButtonGravity(Gravity.CENTER)
                .setContentTextSize(14)
                .setTitleTextSize(17)
                .setButtonText(getString(R.string.next))
                .setTargetView(findViewById(R.id.time))
                .setGuideListener(new GuideListener() {
                    @Override
                    public void onDismiss(View view) {
                        Log.d("Showcase:", "Success");
                        showCaseDate();
                    }
                });

        mGuideView = builder.build();
        mGuideView.show();
    }

    /**
     * Third guide step, pointing at the date field; its dismissal opens the address step.
     */
    public void showCaseDate() {
        builder = new GuideView.Builder(this)
                .setTitle("SELECCIONA FECHA")
                .setContentText("Ingresa la fecha en la cual deseas reservar tu servicio.")
                .setViewAlign(AlignType.auto)
                .setTitleGravity(Gravity.CENTER)
                .setContentGravity(Gravity.CENTER)
                .setButtonGravity(Gravity.CENTER)
                .setContentTextSize(14)
                .setTitleTextSize(17)
                .setButtonText(getString(R.string.next))
                .setTargetView(findViewById(R.id.dates))
                .setGuideListener(new GuideListener() {
                    @Override
                    public void onDismiss(View view) {
                        Log.d("Showcase:", "Success");
                        showCaseLocation();
                    }
                });

        mGuideView = builder.build();
        mGuideView.show();
    }

    /**
     * Fourth guide step, pointing at the address field that leads to the map screen; its dismissal
     * opens the info step.
     */
    public void showCaseLocation() {
        builder = new GuideView.Builder(this)
                .setTitle("UBICACIÓN")
                .setContentText("Te lleva a una pantalla para capturar las coordenadas en un mapa de la ubicación donde recibir el servicio.")
                .setViewAlign(AlignType.auto)
                .setTitleGravity(Gravity.CENTER)
                .setContentGravity(Gravity.CENTER)
                .setButtonGravity(Gravity.CENTER)
                .setContentTextSize(14)
                .setTitleTextSize(17)
                .setButtonText(getString(R.string.next))
                .setTargetView(findViewById(R.id.address))
                .setGuideListener(new GuideListener() {
                    @Override
                    public void onDismiss(View view) {
                        Log.d("Showcase:", "Success");
                        showCaseInfo();
                    }
                });

        mGuideView = builder.build();
        mGuideView.show();
    }

    /**
     * Fifth guide step, pointing at the info button that opens PaymentsInfoScreenActivity; its
     * dismissal opens the final step.
     */
    public void showCaseInfo() {
        builder = new GuideView.Builder(this)
                .setTitle("INFORMACIONES")
                .setContentText("Presiona aqui para enterarte de los distintos métodos de pagos que te ofrecemos para pagar tus reservas o realizar futuros pagos en la app.")
                .setViewAlign(AlignType.center)
                .setTitleGravity(Gravity.CENTER)
                .setContentGravity(Gravity.CENTER)
                .setButtonGravity(Gravity.CENTER)
                .setContentTextSize(14)
                .setTitleTextSize(17)
                .setButtonText(getString(R.string.next))
                .setTargetView(findViewById(R.id.settings))
                .setGuideListener(new GuideListener() {
                    @Override
                    public void onDismiss(View view) {
                        Log.d("Showcase:", "Success");
                        showCaseSubmit();
                    }
                });

        mGuideView = builder.build();
        mGuideView.show();
    }

    /**
     * Final guide step on the booking button. It uses the finish label instead of next, and its
     * dismissal records completion through finishTutorial.
     */
    public void showCaseSubmit() {
        builder = new GuideView.Builder(this)
                .setTitle("FINALIZAR")
                .setContentText("Una ves configurada tu reserva, presiona para reservar ahora para completar la reserva.")
                .setViewAlign(AlignType.auto)
                .setTitleGravity(Gravity.CENTER)
                .setContentGravity(Gravity.CENTER)
                .setButtonGravity(Gravity.CENTER)
                .setContentTextSize(14)
                .setTitleTextSize(17)
                .setButtonText(getString(R.string.finish))
                .setTargetView(findViewById(R.id.bookBtn))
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
     * Shows the shared picker and then applies texts, colour and listeners to that same instance.
     * The date listener is replaced on every call with one that also fills DataModel.selectedDate.
     */
    public void showCalendar() {
        dpd.show(getSupportFragmentManager(), "Datepickerdialog");
        dpd.setCancelText("Cancelar");
        dpd.setOkText("Aplicar");
        dpd.setAccentColor(getResources().getColor(R.color.colorPrimary));
        dpd.setTitle("Elije una fecha");
        // Cancelling only logs, so any earlier date stays in DATES and DataModel.
        dpd.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                Log.d("Datepickerdialog", "Opening Time Dialog");
            }
        });

        dpd.setOnDateSetListener(new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {

                // monthOfYear is 0-based; for example, 2 maps to "Marzo". A value outside 0 to 11
                // falls through to its own digits.
                if (String.valueOf(monthOfYear).equalsIgnoreCase("0")) {
                    monthname = "Enero";
                } else if (String.valueOf(monthOfYear).equalsIgnoreCase("1")) {
                    monthname = "Febrero";
                } else if (String.valueOf(monthOfYear).equalsIgnoreCase("2")) {
                    monthname = "Marzo";
                } else if (String.valueOf(monthOfYear).equalsIgnoreCase("3")) {
                    monthname = "Abril";
                } else if (String.valueOf(monthOfYear).equalsIgnoreCase("4")) {
                    monthname = "Mayo";
                } else if (String.valueOf(monthOfYear).equalsIgnoreCase("5")) {
                    monthname = "Junio";
                } else if (String.valueOf(monthOfYear).equalsIgnoreCase("6")) {
                    monthname = "Julio";
                } else if (String.valueOf(monthOfYear).equalsIgnoreCase("7")) {
                    monthname = "Agosto";
                } else if (String.valueOf(monthOfYear).equalsIgnoreCase("8")) {
                    monthname = "Septiembre";
                } else if (String.valueOf(monthOfYear).equalsIgnoreCase("9")) {
                    monthname = "Octubre";
                } else if (String.valueOf(monthOfYear).equalsIgnoreCase("10")) {
                    monthname = "Noviembre";
                } else if (String.valueOf(monthOfYear).equalsIgnoreCase("11")) {
                    monthname = "Diciembre";
                } else {
                    monthname = String.valueOf(monthOfYear);
                }

                // The display text has the form "<day> de <month name> del <year>", while sysDate
                // uses the month number plus one, so monthOfYear 2 is written as 3.
                String date = dayOfMonth + " de " + monthname + " del " + year;
                sysDate = dayOfMonth + "-" + (monthOfYear + 1) + "-" + year;
                DATES.setText(date);
                // The Spanish display text, not sysDate, is what checkInputs tests and what
                // PROCESSDATA sends as "date".
                DataModel.selectedDate = date;
            }
        });
    }

    /**
     * Builds a new time picker on each call, starting at the current hour and minute. The 24-hour
     * flag is taken from TIME.isCursorVisible().
     */
    public void showTimePicker() {
        Calendar now = Calendar.getInstance();
        TimePickerDialog tpd = TimePickerDialog.newInstance(
                BookingScreenActivity.this,
                now.get(Calendar.HOUR_OF_DAY),
                now.get(Calendar.MINUTE),
                TIME.isCursorVisible()
        );

        tpd.setCancelText("Cancelar");
        tpd.setOkText("Aplicar");
        tpd.setAccentColor(getResources().getColor(R.color.colorPrimary));
        // The title is set after show on the same instance, and the listener set below replaces
        // the activity passed to newInstance.
        tpd.show(getSupportFragmentManager(), "Timepickerdialog");
        tpd.setTitle("ESCOGER HORARIO");

        tpd.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                Log.d("TimePicker", "Cancelled onTimeSet");
            }
        });

        tpd.setOnTimeSetListener(new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePickerDialog view, int hour, int minute, int second) {
                // Pads the hour and minute to two digits and marks hours 12 and above as PM
                // without converting them. For example, hour 9 and minute 5 give "09:05 AM", and
                // hour 14 with minute 30 gives "14:30 PM", while sysTime gets "09:05" or "14:30".
                String hourString = hour < 10 ? "0" + hour : "" + hour;
                String minuteString = minute < 10 ? "0" + minute : "" + minute;
                String amPm = (Integer.valueOf(hourString) >= 12) ? "PM" : "AM";
                String time = hourString + ":" + minuteString + " " + amPm;
                sysTime = hourString + ":" + minuteString;
                TIME.setText(time);
                // The display string, suffix included, is what checkInputs tests and what
                // PROCESSDATA sends as "time".
                DataModel.selectedTime = time;
            }
        });
    }

    /**
     * Spinner items. parseResult appends to this list, and it is filled once from onCreate.
     */
    List<String> mStrings = new ArrayList<>();

    /**
     * Puts the placeholder first, then each category's name. A category without an integer price
     * or hours makes getInt throw, which stops the loop; names added before it stay, and later
     * ones are left out. Three valid categories give four spinner items. The id, price and hours
     * values are read but only the name is kept.
     */
    private void parseResult(String result) {
        mStrings.add(getResources().getString(R.string.choose_service));
        try {
            JSONObject jsonObject = new JSONObject(result);
            JSONArray jsonArray = jsonObject.getJSONArray("result");

            for (int i = 0; i < jsonArray.length(); i++) {

                JSONObject jo = jsonArray.optJSONObject(i);

                String id = jo.optString("id");
                String name = jo.optString("name");
                int price = jo.getInt("price");
                int hours = jo.getInt("hours");

                mStrings.add(name);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The list is copied to an array because setItems is called here with an array.
        String[] mStringArray = new String[mStrings.size()];
        mStringArray = mStrings.toArray(mStringArray);
        categories.setItems(mStringArray);
    }

    /**
     * Formats the time like the listener in showTimePicker but only updates TIME and sysTime.
     * DataModel.selectedTime stays as it was, and checkInputs tests that value.
     */
    @Override
    public void onTimeSet(TimePickerDialog view, int hour, int minute, int second) {
        String hourString = hour < 10 ? "0" + hour : "" + hour;
        String minuteString = minute < 10 ? "0" + minute : "" + minute;
        String amPm = (Integer.parseInt(hourString) >= 12) ? "PM" : "AM";
        sysTime = hourString + ":" + minuteString;
        String time = hourString + ":" + minuteString + " " + amPm;

        TIME.setText(time);
    }

    /**
     * Same month mapping and formats as the listener in showCalendar, but it does not set
     * DataModel.selectedDate, so checkInputs would still see the previous date.
     */
    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
        if (String.valueOf(monthOfYear).equalsIgnoreCase("0")) {
            monthname = "Enero";
        } else if (String.valueOf(monthOfYear).equalsIgnoreCase("1")) {
            monthname = "Febrero";
        } else if (String.valueOf(monthOfYear).equalsIgnoreCase("2")) {
            monthname = "Marzo";
        } else if (String.valueOf(monthOfYear).equalsIgnoreCase("3")) {
            monthname = "Abril";
        } else if (String.valueOf(monthOfYear).equalsIgnoreCase("4")) {
            monthname = "Mayo";
        } else if (String.valueOf(monthOfYear).equalsIgnoreCase("5")) {
            monthname = "Junio";
        } else if (String.valueOf(monthOfYear).equalsIgnoreCase("6")) {
            monthname = "Julio";
        } else if (String.valueOf(monthOfYear).equalsIgnoreCase("7")) {
            monthname = "Agosto";
        } else if (String.valueOf(monthOfYear).equalsIgnoreCase("8")) {
            monthname = "Septiembre";
        } else if (String.valueOf(monthOfYear).equalsIgnoreCase("9")) {
            monthname = "Octubre";
        } else if (String.valueOf(monthOfYear).equalsIgnoreCase("10")) {
            monthname = "Noviembre";
        } else if (String.valueOf(monthOfYear).equalsIgnoreCase("11")) {
            monthname = "Diciembre";
        } else {
            monthname = String.valueOf(monthOfYear);
        }

        String date =  dayOfMonth + " de " + monthname + " del " + year;
        sysDate = dayOfMonth + "-" + (monthOfYear + 1) + "-" + year;
        DATES.setText(date);
        Log.d("Selected Dates: ", String.valueOf(date));
    }

    /**
     * Leaving is refused while a request has turned it off through DataModel.isBackEnabled;
     * otherwise Config.CLEAR() runs before the screen closes.
     */
    public  void checkGoBack() {
        if (DataModel.isBackEnabled) {
            Config.CLEAR(); finish();
        } else {
            Config.toastCall(context, getResources().getString(R.string.back_not_allowed));
        }
    }

    /**
     * Opens a transparent dialog for entering a transaction code. Its description depends on
     * payment_id, and submit stores the code in transcode, then runs the non-card checks, which
     * may still open the login overlay.
     */
    public void POPUPCODE()
    {
        dialog = new MaterialDialog.Builder(context)
                .title(" ")
                .customView(R.layout.popup_insert_code, false)
                .negativeText("")
                .titleColorRes(R.color.white)
                .contentColorRes(R.color.white)
                .negativeColorRes(R.color.white)
                .backgroundColor(Color.parseColor("#00000001"))
                .build();

        final Window window = dialog.getWindow();
        // The window background is made transparent so that only the custom layout shows.
        window.setBackgroundDrawableResource(R.color.transparent);
        positiveAction = dialog.getActionButton(DialogAction.POSITIVE);

        submit = (com.rey.material.widget.Button)dialog.getCustomView().findViewById(R.id.submit);
        code = (EditText)dialog.getCustomView().findViewById(R.id.code);
        shortDesc = (TextView)dialog.getCustomView().findViewById(R.id.shortDesc);
        closeButton = (ImageView)dialog.getCustomView().findViewById(R.id.closeButton);

        // "7" shows the account-number text and "6" shows the bank details. Any other id keeps the
        // layout's own text.
        if (payment_id.equalsIgnoreCase("7")) {
            shortDesc.setText("Numero TigoMoney: " + getResources().getString(R.string.tigo_money_account));
        }

        if (payment_id.equalsIgnoreCase("6")) {
            shortDesc.setText(getResources().getString(R.string.bankDetails));
        }

        submit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(code.getText().toString().equalsIgnoreCase("")) {
                    Config.toastCall(context, "Por favor ingresa el codigo");
                } else {
                    transcode = code.getText().toString();
                    // The button shows progress text. PROCESSDATA restores the label on an
                    // "already" or failed reply, but a failed checkInputs check leaves the
                    // progress text in place.
                    submit.setText("Realizando Reserva...");
                    checkInputs(false);
                }
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Opens the card dialog. Submit requires all four fields to be non-empty, checked in order
     * with a toast for the first empty one, and then runs checkInputs(true).
     */
    public void POPUPCARD()
    {
        dialog = new MaterialDialog.Builder(context)
                .title(" ")
                .customView(R.layout.popup_credit_card, false)
                .negativeText("")
                .titleColorRes(R.color.white)
                .contentColorRes(R.color.white)
                .negativeColorRes(R.color.white)
                .backgroundColor(Color.parseColor("#00000001"))
                .build();

        final Window window = dialog.getWindow();
        window.setBackgroundDrawableResource(R.color.transparent);
        positiveAction = dialog.getActionButton(DialogAction.POSITIVE);

        submit = (com.rey.material.widget.Button)dialog.getCustomView().findViewById(R.id.submit);
        cardName = (EditText)dialog.getCustomView().findViewById(R.id.fullname);
        cardNo = (EditText)dialog.getCustomView().findViewById(R.id.cardNo);
        cardDate = (EditText)dialog.getCustomView().findViewById(R.id.cardDate);
        cardCvv = (EditText)dialog.getCustomView().findViewById(R.id.cardCvv);
        closeButton = (ImageView)dialog.getCustomView().findViewById(R.id.closeButton);

        submit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(cardName.getText().toString().equalsIgnoreCase("")) {
                    Config.toastCall(context, "Por favor ingresa el nombre del dueño de la tarjeta!");
                } else if(cardNo.getText().toString().equalsIgnoreCase("")) {
                    Config.toastCall(context, "Por favor ingresa los digitos de la tarjeta!");
                } else if(cardDate.getText().toString().equalsIgnoreCase("")) {
                    Config.toastCall(context, "Por favor ingresa la fecha de exp de la tarjeta!");
                } else if(cardCvv.getText().toString().equalsIgnoreCase("")) {
                    Config.toastCall(context, "Por favor ingresa el CVV de la tarjeta!");
                } else {
                    submit.setText("Realizando Reserva...");
                    checkInputs(true);
                }
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Checks service, time, date and location in that order and stops at the first failure. With
     * isCard true it books through PROCESSCARD; otherwise it opens the login overlay when no
     * userid is stored, or books directly.
     */
    public void checkInputs(boolean isCard) {
        if (_preference.getString("service_id", "").isEmpty()) {
            Config.toastCall(context, "Debes seleccionar un servicio");
            // The screen closes when no service_id is stored, matching the address-field check.
            finish();
        } else if(DataModel.selectedTime.equalsIgnoreCase("")) {
            Config.toastCall(context, "Debes seleccionar un horario!");
        } else if(DataModel.selectedDate.equalsIgnoreCase("")) {
            Config.toastCall(context, "Debes seleccionar una fecha!");
        } else if(DataModel.selectedLat.equalsIgnoreCase("") && DataModel.selectedLng.equalsIgnoreCase("")) {
            Config.toastCall(context, "Debes seleccionar una dirección!");
        } else {

            // The card path goes straight to booking, without the stored-userid test the non-card
            // path makes.
            if (isCard) {
                PROCESSCARD();
            } else {
                if (_preference.getString("userid", "").isEmpty()) {
                    // The overlay replaces the booking button, and the flag makes onBackPressed
                    // close the overlay instead of leaving.
                    loginOptions.setVisibility(View.VISIBLE);
                    bookBtn.setVisibility(View.GONE);
                    DataModel.isModalOptionsVisible = true;
                } else {
                    PROCESSDATA();
                }
            }
        }
    }

    public void PROCESSCARD() {
        PROCESSDATA();
    }

    /**
     * Shows a non-cancelable progress dialog and posts the booking. The reply is a plain word
     * compared without case after removing non-ASCII characters. "success" clears Config state and
     * opens the reservation history, "already" means a pending service exists, and anything else
     * shows a generic error. Both outcome handlers turn leaving the screen back on and dismiss the
     * dialog.
     */
    public void PROCESSDATA() {
        final MaterialDialog dialog = new MaterialDialog.Builder(BookingScreenActivity.this)
                .title("Reservando...")
                .titleColorRes(R.color.colorPrimaryDark)
                .content("Por favor espera mientras realizamos la reserva!")
                .contentColorRes(R.color.colorPrimaryDark)
                .cancelable(false)
                .iconRes(R.drawable.icon)
                .maxIconSize(80)
                .backgroundColorRes(R.color.colorPrimary)
                .progress(true, 0)
                .build();
        dialog.show();

        StringRequest myReq = new StringRequest(Request.Method.POST,
                "https://api.example/SERVICES_API_V1.php",

                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        DataModel.isBackEnabled = true;
                        response = response.replaceAll("[^\\x00-\\x7F]", "");
                        Log.d("SERVIHOGAR", ": Booking Service Result: " +  response);
                        dialog.dismiss();

                        if (response.equalsIgnoreCase("success")) {
                            Config.CLEAR();
                            // The history page settings are assigned after Config.CLEAR() and
                            // before navigation.
                            Config.PAGE_NAME = "HISTORIAL DE RESERVAS";
                            Config.PAGE_POST_PARAM = "RESERVATIONS_HISTORY";
                            Config.goTo(context, HistoricalDataScreenActivity.class);
                            finish();
                        } else if (response.equalsIgnoreCase("already")) {
                            // submit is null when no payment popup was ever opened, for example
                            // when booking from the main button or through the SMS login.
                            if (submit != null) submit.setText(getResources().getString(R.string.confirm));
                            Config.toastCall(context, "Ya tiene un servicio pendiente no se puede continuar!");
                        } else {
                            if (submit != null) submit.setText(getResources().getString(R.string.confirm));
                            Config.toastCall(context, "Ocurrio un error, no se puede continuar!");
                        }
                    }
                },

                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        DataModel.isBackEnabled = true;
                        dialog.dismiss();
                        Toast.makeText(context, getResources().getString(R.string.volleyError), Toast.LENGTH_LONG).show();
                        Log.d("SERVIHOGAR", "Volley Error: " +  error);
                    }
                })
        {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Hashtable throws NullPointerException for a null value, so every DataModel field
                // and static string put here must be non-null when Volley builds the body.
                Map<String, String> MyData = new Hashtable<String, String>();
                MyData.put("db", "servihogar2020");
                MyData.put("isBooked","1");
                MyData.put("transcode", transcode);
                MyData.put("date", DataModel.selectedDate);
                MyData.put("time", DataModel.selectedTime);
                MyData.put("lat", DataModel.selectedLat);
                MyData.put("lng", DataModel.selectedLng);
                MyData.put("payment_id", payment_id);
                MyData.put("comments", DataModel.addressComments);
                MyData.put("category", DataModel.selectedCategory);
                MyData.put("sysTime", sysTime);
                MyData.put("sysDate", sysDate);
                MyData.put("action", "REQUEST_SERVICE");
                MyData.put("version", "NEW_VERSION");
                // Read at send time, so a userid just written by the SMS or Facebook login is
                // included, since apply updates the in-memory preferences at once.
                MyData.put("userid", _preference.getString("userid", ""));
                MyData.put("service_id", _preference.getString("service_id", ""));
                MyData.put("service_name", _preference.getString("service_name", ""));
                return MyData;
            }
        };
        // 30 seconds per attempt with one retry, so a timeout sends the same booking POST a second
        // time.
        myReq.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        RequestQueue requestQueue = Config.requestQueue(context);
        requestQueue.add(myReq);
    }
    @Override
    public void onBackPressed() {
        // When an overlay is marked visible, back closes both overlays and restores the booking
        // button instead of leaving the screen.
        if (DataModel.isModalOptionsVisible) {
            loginOptions.setVisibility(View.GONE);
            smsOptions.setVisibility(View.GONE);
            bookBtn.setVisibility(View.VISIBLE);
            DataModel.isModalOptionsVisible = false;
        } else {
            checkGoBack();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every return to this screen, including from the location screen, and marks the
        // address as confirmed only when both coordinates are non-empty.
        if(!DataModel.selectedLat.equalsIgnoreCase("") && !DataModel.selectedLng.equalsIgnoreCase("")) {
            address.setText("Dirección Confirmada");
        }
    }
}
