/*
 * Runs the customer home screen: a horizontal carousel of sector categories, a searchable list of
 * services loaded from the backend with Volley POST requests, and an options panel that opens when
 * a service row is tapped. From that panel the user can request the service now, book it, or start
 * a WhatsApp chat. On every resume the stored profile is posted to the backend, and the reply can
 * show a banner, offer a booked service, or move the user to the in-service, review, waiting or
 * timeline screen. Views, the service list, its adapter and the preferences are static, so the
 * static downloadServices and listView work without an instance, but only after onCreate has
 * assigned those fields.
 */
package com.midalio.servihogar.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.midalio.servihogar.AppNotificationOpenedHandler;
import com.midalio.servihogar.AppNotificationReceivedHandler;
import com.midalio.servihogar.Config;
import com.midalio.servihogar.DataModel;
import com.midalio.servihogar.R;
import com.midalio.servihogar.UserModel;
import com.midalio.servihogar.account.AccountScreenActivity;
import com.midalio.servihogar.grids.CategoriesRecyclerAdapter;
import com.midalio.servihogar.grids.ItemsName;
import com.midalio.servihogar.grids.ServicesAdapter;
import com.onesignal.OSPermissionObserver;
import com.onesignal.OSPermissionStateChanges;
import com.onesignal.OneSignal;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewCustomersHomeActivity extends Activity implements OSPermissionObserver {

    /**
     * Static so the static downloadServices can send its text as the search keywords;
     * parseServices shows the keyword in the title and then clears the field.
     */
    public static EditText keywords;
    CircleImageView userIcon;
    public static Button settings;
    RecyclerView recyclerView;
    /**
     * Gets a new adapter from listView(Context) on every non-empty services response, so each
     * search replaces the rows instead of adding to them.
     */
    public static ListView listView;
    public static TextView categoriesTitle;
    public static TextView servicesTitle;
    public static TextView fullname;
    /**
     * Options panel shown after a tap on a service row and hidden again by the confirm button, the
     * close button or back.
     */
    public static View serviceOptions;
    public static ProgressBar progressBar;
    /**
     * Banner container. It is hidden in onCreate and only shown by PARSE_SERVICE_DETAILS when the
     * backend sends a banner value other than "404".
     */
    public static RelativeLayout adsView;
    public static ImageView adsImage;
    public static Button closeAds;

    /**
     * Backing list of the category carousel. recyclerView() creates it and parseCategories fills
     * it, so recyclerView() has to run before any parse.
     */
    ArrayList<ItemsName> recyclerData;

    /**
     * Static handle to the "neptuno" preferences, set in onCreate. The static click handler in
     * listView writes the chosen service through it.
     */
    public static SharedPreferences _preference;
    /**
     * Reassigned several times inside PARSE_SERVICE_DETAILS; each block applies its own edits
     * right away.
     */
    SharedPreferences.Editor prefsEditor;

    /**
     * Plain buttons used as radio marks: their background switches between the orange and the
     * white circle drawable.
     */
    public Button closeOptions, confirmButton, radio1, radio2, radio3;
    public RelativeLayout option1, option2, option3;
    /**
     * Choice flags for the options panel. The option handlers set exactly one of them and
     * resetOptions clears all three; confirm tests them in the order now, booking, WhatsApp.
     */
    boolean isImmediately = false;
    boolean isBooking = false;
    boolean isWhatsapp = false;
    /**
     * Copied from the backend field APP_IS_SEMI_AUTOMATIC. It decides whether an "in_search"
     * status opens the timeline screen or the waiting screen.
     */
    boolean isSemiAutomatic = false;

    /**
     * Rows of the services list. listView() replaces both the list and its adapter, and
     * parseServices and setupServices append to whatever list is current.
     */
    public static ArrayList<ItemsName> mListData;
    public static ServicesAdapter mListAdapter;

    Context context;
    /**
     * Kept in a field so the popup's button handlers can dismiss it.
     */
    MaterialDialog dialog;

    private com.rey.material.widget.Button btn_customer;
    private com.rey.material.widget.Button btn_worker;
    private ImageView closeButton;
    private View positiveAction;


    /**
     * Assigns the static views first, because every static method and handler below depends on
     * them. The order after that matters: the carousel list has to exist before categories are
     * parsed, and the services download needs keywords and progressBar to be set.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_customers_home_layout);
        this.context = this;
        // Loaded before any listener or login check, because all of them read "userid" from these
        // preferences.
        _preference = getSharedPreferences("neptuno", Context.MODE_PRIVATE);

        keywords = findViewById(R.id.keywords);
        userIcon = findViewById(R.id.userIcon);
        serviceOptions = findViewById(R.id.serviceOptions);
        recyclerView = findViewById(R.id.recyclerView);
        listView = findViewById(R.id.listView);
        categoriesTitle = findViewById(R.id.categoriesTitle);
        servicesTitle = findViewById(R.id.servicesTitle);
        fullname = findViewById(R.id.fullname);
        progressBar = findViewById(R.id.progressBar);
        adsView = findViewById(R.id.adsView);
        adsImage = findViewById(R.id.adsImage);
        closeAds = findViewById(R.id.closeAd);

        // Stays hidden until the status check started in onResume decides whether there is a
        // banner.
        adsView.setVisibility(View.GONE);
        closeAds.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                adsView.setVisibility(View.GONE);
            }
        });

        settings = (Button) findViewById(R.id.settings);
        settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // An empty "userid" means nobody is signed in, so the role-choice popup opens
                // instead of the settings screen.
                if (_preference.getString("userid", "").isEmpty()) {
                    showPopupView();
                } else {
                    Config.goTo(context, SettingsScreenActivity.class);
                }

            }
        });

        userIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (_preference.getString("userid", "").isEmpty()) {
                    showPopupView();
                } else {
                    Config.goTo(context, AccountScreenActivity.class);
                }

            }
        });

        //EDITTEXT/SEARCH/KEYWORDS
        keywords.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's GO action starts a search. Returning false leaves the
                // editor's default handling of the action in place.
                if (actionId == EditorInfo.IME_ACTION_GO) {

                    NewCustomersHomeActivity.downloadServices(context);

                    InputMethodManager mgr = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    try {
                        mgr.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                    } catch (Exception e) {
                        // no focused view, nothing to hide
                    }
                }
                return false;
            }
        });

        this.initOneSignal();

        // The flag is cleared before the notice is shown, so the notice appears once for each time
        // the flag is set.
        if (DataModel.noWorkers) {
            DataModel.noWorkers = false;
            Config.noworkersNearby(context);
        }

        // An empty cached CATEGORIES_JSON triggers a download. The request only gets queued here
        // and its response arrives later, so recyclerView() has already created the list when
        // parseCategories adds to it.
        if (Config.CATEGORIES_JSON.isEmpty()) {
            Log.d("SERVIHOGAR", "JSON->is empty:" + Config.CATEGORIES_JSON);
            this.downloadCategories();
            this.recyclerView();

        } else {
            Log.d("SERVIHOGAR", "JSON->not empty:" + Config.CATEGORIES_JSON);
            // The cached JSON is parsed straight away, so the list and adapter have to be created
            // first.
            this.recyclerView();
            this.parseCategories(Config.CATEGORIES_JSON);

        }

        // The first load uses empty keywords and the current DataModel.SECTOR. With neither set,
        // parseServices titles the list as suggested services.
        this.downloadServices(context);
        this.setupServiceOptions();


        // The name and the avatar are only filled in for a signed-in user. Picasso shows the
        // spinner while the image loads and the app icon if the load fails.
        if (!_preference.getString("userid", "").isEmpty()) {

            if (!_preference.getString("firstname", "").isEmpty()) {
                fullname.setText(_preference.getString("firstname", ""));
            }

            if (!_preference.getString("image", "").equalsIgnoreCase("")) {
                Picasso.with(context)
                        .load(_preference.getString("image", ""))
                        .placeholder(R.drawable.spinner)
                        .error(R.drawable.new_icon)
                        .into(userIcon);
            }
        }

    }

    /**
     * Builds a new role-choice dialog on each call. The customer and worker buttons set
     * DataModel.isCustomer and then open FirstScreenActivity, which picks up the role. The close
     * button also clears a pending Facebook login flag and says it was cancelled.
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

        // The window background is made transparent, so only the custom layout shows and the
        // dialog frame does not.
        dialog.getWindow().setBackgroundDrawableResource(R.color.transparent);

        positiveAction = dialog.getActionButton(DialogAction.POSITIVE);
        btn_customer = (com.rey.material.widget.Button) dialog.getCustomView().findViewById(R.id.btn_customer);
        btn_worker = (com.rey.material.widget.Button) dialog.getCustomView().findViewById(R.id.btn_worker);
        closeButton = (ImageView) dialog.getCustomView().findViewById(R.id.closeButton);

        btn_customer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                DataModel.isCustomer = true;
                Config.goTo(context, FirstScreenActivity.class);
            }
        });

        btn_worker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                DataModel.isCustomer = false;
                Config.goTo(context, FirstScreenActivity.class);
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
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
     * Wires the options panel shown after a service tap. The three rows behave like a radio group,
     * and confirm routes on the chosen flag. Every path that leaves the panel hides it and calls
     * resetOptions, so the next tap starts with no choice and with no service selected.
     */
    public void setupServiceOptions() {

        option1 = findViewById(R.id.option1);
        option2 = findViewById(R.id.option2);
        option3 = findViewById(R.id.option3);

        radio1 = findViewById(R.id.radio1);
        radio2 = findViewById(R.id.radio2);
        radio3 = findViewById(R.id.radio3);

        closeOptions = findViewById(R.id.closeOptions);
        confirmButton = findViewById(R.id.confirmButton);

        option1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                radio1.setBackgroundResource(R.drawable.circle_orange);
                radio2.setBackgroundResource(R.drawable.circle_white);
                radio3.setBackgroundResource(R.drawable.circle_white);
                isImmediately = true;
                isBooking = false;
                isWhatsapp = false;
            }
        });
        option2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                radio1.setBackgroundResource(R.drawable.circle_white);
                radio2.setBackgroundResource(R.drawable.circle_orange);
                radio3.setBackgroundResource(R.drawable.circle_white);
                isImmediately = false;
                isBooking = true;
                isWhatsapp = false;
            }
        });

        option3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                radio1.setBackgroundResource(R.drawable.circle_white);
                radio2.setBackgroundResource(R.drawable.circle_white);
                radio3.setBackgroundResource(R.drawable.circle_orange);
                isImmediately = false;
                isBooking = false;
                isWhatsapp = true;
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Each branch hides the panel and resets it. Without a choice the panel stays open
                // and a toast asks the user to pick an option.
                if (isImmediately) {
                    Config.goTo(context, LocationScreenActivity.class);
                    serviceOptions.setVisibility(View.GONE);
                    resetOptions();

                } else if (isBooking) {
                    Config.goTo(context, BookingScreenActivity.class);
                    serviceOptions.setVisibility(View.GONE);
                    resetOptions();

                } else if (isWhatsapp) {


                    // DataModel.service_name is read here, before resetOptions clears it a few
                    // steps later; reversing that order would send an empty service name.
                    String text = "Hola deseo contratar este servicio: " + DataModel.service_name + " como podemos continuar?";
                    // contact number
                    String number = "+59170000000";

                    Uri sendUri = Uri.parse("https://api.whatsapp.com/send?phone=" + number + "&text= " + text);
                    Intent sendIntent = new Intent(Intent.ACTION_VIEW, sendUri);
                    // ACTION_VIEW on the send link lets the system open whatever app handles it,
                    // with the phone number and the message already filled in.
                    startActivity(sendIntent);

                    serviceOptions.setVisibility(View.GONE);
                    resetOptions();

                } else {
                    Config.toastCall(context, "Por favor selecciona una opción!!!");
                }

            }
        });

        closeOptions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                serviceOptions.setVisibility(View.GONE);
                resetOptions();
            }
        });


    }

    /**
     * Clears the choice flags, the radio marks, the selected service in DataModel, and
     * isModalOptionsVisible, which onBackPressed reads to decide whether back closes the panel or
     * the screen.
     */
    public void resetOptions() {

        isImmediately = false;
        isBooking = false;
        isWhatsapp = false;

        radio1.setBackgroundResource(R.drawable.circle_white);
        radio2.setBackgroundResource(R.drawable.circle_white);
        radio3.setBackgroundResource(R.drawable.circle_white);

        DataModel.service_id = "";
        DataModel.service_name = "";
        DataModel.isModalOptionsVisible = false;


    }

    /**
     * Initialises OneSignal with the app's opened and received handlers, without a location
     * prompt, and with notifications shown as system notifications while the app is in front. It
     * registers this activity as a permission observer and asks for the device ids, which the
     * handler writes into DataModel for later requests.
     */
    public void initOneSignal() {

        OneSignal.startInit(this)
                .setNotificationOpenedHandler(new AppNotificationOpenedHandler(context))
                .setNotificationReceivedHandler(new AppNotificationReceivedHandler(context))
                .autoPromptLocation(false)
                .disableGmsMissingPrompt(true)
                .filterOtherGCMReceivers(true)
                .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
                .unsubscribeWhenNotificationsAreDisabled(true)
                .init();

        OneSignal.addPermissionObserver(this);

        // Receives the user's OneSignal player id and registration id.
        OneSignal.IdsAvailableHandler idsAvailableHandler = new OneSignal.IdsAvailableHandler() {
            @Override
            public void idsAvailable(String playerId, String registrationId) {


                // Both ids are stored first, a missing one as "" (a null request parameter fails the
                // request). The branches below only log and store the same values again.
                DataModel.oneSignalId = playerId != null ? playerId : "";
                DataModel.oneSignal_Reg_Id = registrationId != null ? registrationId : "";

                if (playerId == null && registrationId == null) {
                    // Both ids missing means the device has no push identity, so Config.noDeviceId
                    // is told.
                    Config.noDeviceId(context);
                } else if (playerId != null) {
                    Log.d("SERVIHOGAR", "ONESIGNAL-> Device id:" + playerId);
                    DataModel.oneSignalId = playerId;
                } else if (registrationId != null) {
                    Log.d("SERVIHOGAR", "ONESIGNAL-> Device registrationId:" + registrationId);
                    DataModel.oneSignal_Reg_Id = registrationId;
                }
            }
        };

        OneSignal.idsAvailable(idsAvailableHandler);

    }

    /**
     * The notice only appears when notifications go from enabled to disabled. Enabling them, or a
     * change that keeps them disabled, only gets logged.
     */
    @Override
    public void onOSPermissionChanged(OSPermissionStateChanges stateChanges) {
        if (stateChanges.getFrom().getEnabled() && !stateChanges.getTo().getEnabled()) {

            //AVISAMOS SI DESACTIVA LAS NOTIFICACIONES
            new MaterialDialog.Builder(context)
                    .title("Notificaciones Deshabilitadas!")
                    .titleColorRes(R.color.white)
                    .content("No podrás recibir notificaciones, por favor activalas en las configuraciones de la app en tu celular!")
                    .contentColorRes(R.color.white)
                    .backgroundColorRes(R.color.colorPrimaryDark)
                    .positiveText("Aceptar")
                    .positiveColorRes(R.color.colorPrimary)
                    .iconRes(R.drawable.icon)
                    .cancelable(false)
                    .maxIconSize(80)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        // The dialog cannot be cancelled, so the user has to press Accept. The
                        // callback does nothing else, and the press simply closes the dialog.
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        }
                    })
                    .show();
        }

        Log.i("SERVIHOGAR", "onOSPermissionChanged: " + stateChanges);
    }

    /**
     * Static so that downloadServices can rebuild the list without an instance. A new list and
     * adapter replace the old ones on each call. A row tap saves the service id and name both to
     * the preferences and to DataModel, then opens the options panel and sets the flag that makes
     * back close it.
     */
    public static void listView(final Context context) {

        mListData = new ArrayList<>();
        mListAdapter = new ServicesAdapter(context, R.layout.services_row, mListData);

        listView.setAdapter(mListAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

                final ItemsName itemsList = (ItemsName) parent.getItemAtPosition(position);
                final SharedPreferences.Editor edit = _preference.edit();
                edit.putString("service_id", itemsList.getID());
                edit.putString("service_name", itemsList.getOption1());
                edit.apply();
                //DATA MODEL
                DataModel.service_id = itemsList.getID();
                DataModel.service_name = itemsList.getOption1();

                serviceOptions.setVisibility(View.VISIBLE);
                DataModel.isModalOptionsVisible = true;

            }
        });

    }

    /**
     * Posts the CHECK_SERVICE action with the saved profile fields. banner_id is the value stored
     * by the previous reply, so the backend sees which banner was shown last. If the request
     * fails, Config.retryLater is given this same method to run again.
     */
    public void checkCustomerDataStatus() {

        StringRequest request = new StringRequest(Request.Method.POST, "https://api.example/SERVICES_API_V1.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String responseString) {

                // Drops every character outside ASCII before logging and parsing, so accented text
                // loses those letters, for example "Categoría" becomes "Categora".
                responseString = responseString.replaceAll("[^\\x00-\\x7F]", "");

                Log.d("SERVIHOGAR", " CUSTOMER DATA RESULT -> " + responseString);

                PARSE_SERVICE_DETAILS(responseString);

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError e) {
                Config.retryLater(context, new Runnable() { public void run() { checkCustomerDataStatus(); } });

            }

        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {

                Map<String, String> params = new HashMap<>();
                params.put("db", "servihogar2020");
                params.put("action", "CHECK_SERVICE");
                params.put("type", _preference.getString("type", ""));
                params.put("userid", _preference.getString("userid", ""));
                params.put("firstname", _preference.getString("firstname", ""));
                params.put("lastname", _preference.getString("lastname", ""));
                params.put("email", _preference.getString("email", ""));
                params.put("phone", _preference.getString("phone", ""));
                params.put("banner_id", _preference.getString("banner_id", ""));


                return params;
            }
        };

        // Volley waits 30 s, then makes one retry. A backoff multiplier of 1.0 doubles the
        // timeout, so the retry waits up to 60 s before the error listener runs.
        request.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1.0f));
        // The app's one queue, shared by every resume.
        Config.requestQueue(this).add(request);

    }

    /**
     * Reads each object in "result". optString gives "" for a missing key, so a missing
     * accountStatus counts as not blocked and a missing APP_IS_SEMI_AUTOMATIC counts as "0". A
     * blocked account (accountStatus "1") opens the account status screen; otherwise the
     * semi-automatic mode and the banner are stored, and the status string selects a prompt or a
     * screen change.
     */
    private void PARSE_SERVICE_DETAILS(String str) {


        prefsEditor = _preference.edit();

        try {
            JSONObject jsonObject = new JSONObject(str);
            JSONArray source = jsonObject.getJSONArray("result");

            for (int i = 0; i < source.length(); i++) {

                // Get current json object
                JSONObject jObject = source.optJSONObject(i);

                String status = jObject.optString("status");
                String banner_id = jObject.optString("banner_id");
                String banner_image = jObject.optString("banner");
                String accountStatus = jObject.optString("accountStatus");
                String appSemiAutomatic = jObject.optString("APP_IS_SEMI_AUTOMATIC");

                // The blocked-account text goes into DataModel before navigation, so
                // AccountStatusActivity has it ready to show.
                if (accountStatus.equalsIgnoreCase("1")) {
                    DataModel.customTitle = "Cuenta Bloqueada";
                    DataModel.customDetails = "Lamentamos informarte que tu cuenta ha sido bloqueada por razones administrativas, si crees que esto es un error? por favor ponte en contacto con nosotros al  numero +591 70000000 para recibir la asistencia correspondiente.";
                    Config.goTo(context, AccountStatusActivity.class);
                    finish();

                } else {

                    //APP_IS_SEMI_AUTOMATIC
                    if (appSemiAutomatic.equalsIgnoreCase("1")) {
                        // Stored as the string "1" or "0", not as a boolean, along with the field
                        // that the in_search routing below reads.
                        prefsEditor.putString("isSemiAutomatic", "1");
                        prefsEditor.apply();
                        isSemiAutomatic = true;
                    } else {
                        prefsEditor.putString("isSemiAutomatic", "0");
                        prefsEditor.apply();
                        isSemiAutomatic = false;
                    }


                    //SETUP FOR ADS AND BANNER
                    if (banner_image.equalsIgnoreCase("404")) {
                        adsView.setVisibility(View.GONE);
                    } else {
                        prefsEditor = _preference.edit();
                        prefsEditor.putString("banner_id", banner_id);
                        prefsEditor.apply();
                        adsView.setVisibility(View.VISIBLE);
                        if (!banner_image.equalsIgnoreCase("")) {
                            Picasso.with(context)
                                    .load(banner_image)
                                    .placeholder(R.drawable.spinner)
                                    .error(R.drawable.noimage)
                                    .into(adsImage);
                        }
                    }


                    // The whole response is kept in DataModel.JSON_FOR_SERVICE. The page name and
                    // post action are set in Config just before HistoricalDataScreenActivity is
                    // opened on "Si"; "No" just closes the dialog.
                    if (status.equalsIgnoreCase("service_booked")) {

                        DataModel.JSON_FOR_SERVICE = str;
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
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                                        Config.PAGE_NAME = "HISTORIAL DE RESERVAS";
                                        Config.PAGE_POST_PARAM = "RESERVATIONS_HISTORY";

                                        Config.goTo(context, HistoricalDataScreenActivity.class);

                                    }
                                })
                                .show();

                    }

                    // Saves "is_in_service" as "1", keeps the response for the next screen, and
                    // closes this one, so back does not return to the home screen.
                    if (status.equalsIgnoreCase("in_progress")) {

                        //MARK THE USER AS IN SERVICE
                        prefsEditor = _preference.edit();
                        prefsEditor.putString("is_in_service", "1");
                        prefsEditor.apply();

                        DataModel.JSON_FOR_SERVICE = str;
                        Config.goTo(context, InServiceScreenActivity.class);
                        finish();

                    }

                    if (status.equalsIgnoreCase("pending_review")) {

                        DataModel.JSON_FOR_SERVICE = str;
                        Config.goTo(context, LeaveReviewScreenActivity.class);
                        finish();

                    }

                    //APP WORKFLOW
                    if (isSemiAutomatic) {
                        if (status.equalsIgnoreCase("in_search")) {
                            Config.goTo(context, ServiceTimelineActivity.class);
                            finish();
                        }
                    } else {
                        if (status.equalsIgnoreCase("in_search")) {
                            Config.goTo(context, WaitingScreenActivity.class);
                            finish();
                        }
                    }
                }

            }

        } catch (JSONException e) {
            // A reply without a "result" array, or one that is not JSON, ends the parse with only
            // a stack trace; nothing changes on the screen.
            e.printStackTrace();
        }
    }

    /**
     * Builds fixed sample rows and appends them to mListData, so listView() must have created that
     * list first. The loop covers i = 0 to 4, which gives five rows; i = 0 matches no branch, so
     * the first row stays an empty ItemsName.
     */
    public void setupServices() {

        ItemsName itemsList;

        for (int i = 0; i <= 4; i++) {

            itemsList = new ItemsName();

            if (i == 1) {
                itemsList.setID("1");
                itemsList.setOption0("Desde Bs 50.00");
                itemsList.setOption1("Plomero");
                itemsList.setOption2("Procesa pedidos de 30-60 minutos");
                itemsList.setImage("https://encrypted-tbn0.gstatic.com/images?q=tbn%3AANd9GcQcBboVdj2Nxafh07SmopD4YugkR23Ok_7joZBLAQYk_CVEp5gR&usqp=CAU");
            }

            if (i == 2) {
                itemsList.setID("2");
                itemsList.setOption0("Desde Bs 80.00");
                itemsList.setOption1("Electrico");
                itemsList.setOption2("Procesa pedidos de 25-60 minutos");
                itemsList.setImage("https://encrypted-tbn0.gstatic.com/images?q=tbn%3AANd9GcSt28lpQ36Gg3aAUFoO1_DqWE3hbHlbIdsIDaVFNeoqW0PdQH4g&usqp=CAU");
            }

            if (i == 3) {
                itemsList.setID("3");
                itemsList.setOption0("Desde Bs 120.00");
                itemsList.setOption1("Pintor de casas");
                itemsList.setOption2("Procesa pedidos de 35-60 minutos");
                itemsList.setImage("https://pbs.twimg.com/profile_images/857218544752369665/7E4UVaS__400x400.jpg");
            }

            if (i == 4) {
                itemsList.setID("4");
                itemsList.setOption0("Desde Bs 20.00");
                itemsList.setOption1("Piscinero");
                itemsList.setOption2("Limpia tu picina con ultima tecnologia");
                itemsList.setImage("https://image.freepik.com/vector-gratis/barra-sushi-o-plantilla-logotipo-restaurante_53562-1168.jpg");
            }

            mListData.add(itemsList);

        }

    }

    /**
     * A horizontal LinearLayoutManager turns the RecyclerView into a carousel. The adapter holds
     * the same list that parseCategories later fills.
     */
    public void recyclerView() {

        recyclerData = new ArrayList<>();


        LinearLayoutManager horizontalLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(horizontalLayoutManager);

        CategoriesRecyclerAdapter adapter = new CategoriesRecyclerAdapter(context, R.layout.categories_row, recyclerData);
        recyclerView.setAdapter(adapter);

    }

    /**
     * Posts the LIST_CATEGORIES action and hands the reply to parseCategories. If the request
     * fails, Config.retryLater is given this method to run again.
     */
    private void downloadCategories() {

        StringRequest request = new StringRequest(Request.Method.POST, "https://api.example/CORE.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String responseString) {

                responseString = responseString.replaceAll("[^\\x00-\\x7F]", "");
                Log.d("SERVIHOGAR", "CATEGORIES-> " + responseString);
                parseCategories(responseString);

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Config.retryLater(context, new Runnable() { public void run() { downloadCategories(); } });
            }

        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {

                Map<String, String> params = new HashMap<>();
                params.put("db", "servihogar2020");
                params.put("action", "LIST_CATEGORIES");

                return params;
            }
        };

        request.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1.0f));
        // The app's one queue.
        RequestQueue requestQueue = Config.requestQueue(context);
        requestQueue.add(request);

    }

    /**
     * Each entry gets its id and name, but only entries whose "type" is "sector" go into the
     * carousel. For example, entries of type "sector" and "service" give one chip.
     */
    private void parseCategories(final String jsonString) {

        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            JSONArray jsonArray = jsonObject.getJSONArray("result");

            for (int i = 0; i < jsonArray.length(); i++) {

                // Get current json object
                JSONObject jObject = jsonArray.optJSONObject(i);

                ItemsName itemsName = new ItemsName();
                itemsName.setID(jObject.optString("id"));
                itemsName.setOption0(jObject.optString("name"));

                //SOLO QUEREMOS LOS SECTORES
                if (jObject.optString("type").equalsIgnoreCase("sector")) {
                    recyclerData.add(itemsName);
                }
            }
            // The adapter was set on the empty list: when the download answers after the first
            // layout, the carousel shows the new chips only once told.
            recyclerView.getAdapter().notifyDataSetChanged();
        } catch (JSONException e) {
            e.printStackTrace();
            // A parse failure sends the user to the splash screen with a toast, and this screen is
            // not finished.
            Config.goTo(context, SplashScreenActivity.class);
            Config.toastCall(context, "Hay un error al intentar cargar las categorias!");
        }
    }

    /**
     * Shows the spinner and posts LIST_SERVICES with DataModel.SECTOR and the trimmed keywords.
     * The reply "0" means nothing matched: a toast is shown and the current rows stay. Any other
     * reply rebuilds the list through listView and fills it in parseServices. The error listener
     * leaves the spinner visible and schedules a retry.
     */
    public static void downloadServices(final Context ctx) {

        progressBar.setVisibility(View.VISIBLE);

        StringRequest request = new StringRequest(Request.Method.POST, "https://api.example/CORE.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String responseString) {

                responseString = responseString.replaceAll("[^\\x00-\\x7F]", "");

                Log.d("SERVIHOGAR", "SERVICES->" + responseString);
                Log.d("SERVIHOGAR", "SERVICES->sector" + DataModel.SECTOR);

                progressBar.setVisibility(View.GONE);

                if (responseString.equalsIgnoreCase("0")) {
                    Config.toastCall(ctx, "No se encontraron servicios!");
                } else {
                    NewCustomersHomeActivity.listView(ctx);
                    parseServices(ctx, responseString);
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Config.retryLater(ctx, new Runnable() { public void run() { downloadServices(ctx); } });
            }

        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {

                Map<String, String> params = new HashMap<>();
                params.put("db", "servihogar2020");
                params.put("action", "LIST_SERVICES");
                params.put("sector", DataModel.SECTOR);
                // getParams runs when Volley builds the request body, so it sends the text the
                // field holds at that moment.
                params.put("keywords", keywords.getText().toString().trim());


                return params;
            }
        };

        request.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1.0f));
        RequestQueue requestQueue = Config.requestQueue(ctx);
        requestQueue.add(request);

    }

    /**
     * Each row needs id, pricing, name, details, image and rows. getString and getInt throw on a
     * missing key, so parsing stops at the first bad row: earlier rows remain and the bad one is
     * skipped. totalRows ends up as the last parsed row's "rows" value, or 0 if none was parsed.
     */
    public static void parseServices(final Context ctx, final String jsonString) {

        int totalRows = 0;

        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            JSONArray jsonArray = jsonObject.getJSONArray("result");

            for (int i = 0; i < jsonArray.length(); i++) {

                // Get current json object
                JSONObject jObject = jsonArray.optJSONObject(i);

                ItemsName itemsName = new ItemsName();
                itemsName.setID(jObject.getString("id"));
                itemsName.setOption0(jObject.getString("pricing"));
                itemsName.setOption1(jObject.getString("name"));
                itemsName.setOption2(jObject.getString("details"));
                itemsName.setImage(jObject.getString("image"));

                totalRows = jObject.getInt("rows");

                mListData.add(itemsName);

            }

        } catch (JSONException e) {
            e.printStackTrace();
            Config.toastCall(ctx, "Hay un error al intentar cargar los servicios!");


        }

        // A keyword search sets the title first. Otherwise a picked sector gives, for example,
        // "Tenemos 12 servicios en …" when the last row carries rows 12. Clearing the keyword or
        // the sector afterwards means the next load, without a new pick, falls back to the
        // suggested services.
        if (!keywords.getText().toString().trim().isEmpty()) {
            servicesTitle.setText(Html.fromHtml("Resultados de tu búsqueda: <font color=#30E248>" + keywords.getText().toString().trim() + "</font>"));
            keywords.setText("");
        } else if (!DataModel.SECTOR.isEmpty()) {
            servicesTitle.setText(Html.fromHtml("Tenemos " + totalRows + " servicios en <font color=#30E248>" + DataModel.SECTOR_NAME + "</font>"));
            DataModel.SECTOR = "";
        } else {
            servicesTitle.setText("Servicios sugeridos:");
        }
    }

    /**
     * Back closes the options panel first and only leaves the screen when the panel is not open.
     */
    @Override
    public void onBackPressed() {
        if (DataModel.isModalOptionsVisible) {
            serviceOptions.setVisibility(View.GONE);
            resetOptions();
        } else {
            finish();
        }

    }

    /**
     * Every resume checks the customer's status again, so coming back from another screen can
     * still redirect to an active service. For a signed-in user the preferences are copied into
     * the static UserModel. fullname joins the two names with a space, so firstname "A" with an
     * empty lastname gives "A " with a trailing space.
     */
    @Override
    public void onResume() {
        super.onResume();

        //APPLICATION STATE
        Config.appIsPaused = false;
        this.checkCustomerDataStatus();

        //USER DATA
        if (!_preference.getString("userid", "").equals("")) {
            UserModel.uid = _preference.getString("userid", "");
            UserModel.type = _preference.getString("type", "");
            UserModel.phone = _preference.getString("phone", "");
            UserModel.email = _preference.getString("email", "");
            UserModel.image = _preference.getString("image", "");
            UserModel.firstname = _preference.getString("firstname", "");
            UserModel.lastname = _preference.getString("lastname", "");
            UserModel.fullname = _preference.getString("firstname", "") + " " + _preference.getString("lastname", "");
            UserModel.isLogged = true;
        }

    }

    /**
     * The counterpart of onResume: marks the app as paused in Config.appIsPaused while this screen
     * is not in front.
     */
    @Override
    public void onPause() {
        super.onPause();

        //APPLICATION STATE
        Config.appIsPaused = true;

    }

}
