/*
 * Runs the customer home screen. onCreate binds the views, starts OneSignal push registration and
 * wires the buttons. Each onResume reloads the avatar and posts a status check, and the server's
 * reply may send the user to another screen. The category popup fills a spinner from a downloaded
 * list that is cached in Config.CATEGORIES_JSON. A chain of four guide views walks through the
 * main buttons. The static context and _preference fields are set in onCreate and read by every
 * later callback. DataModel and Config static fields carry ids, texts and the raw service reply to
 * the next screens.
 */
package com.midalio.servihogar.views;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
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
import com.midalio.servihogar.AppNotificationOpenedHandler;
import com.midalio.servihogar.AppNotificationReceivedHandler;
import com.midalio.servihogar.Config;
import com.midalio.servihogar.DataModel;
import com.midalio.servihogar.R;
import com.midalio.servihogar.account.AccountScreenActivity;
import com.happyfresh.showcase.GuideView;
import com.happyfresh.showcase.config.AlignType;
import com.happyfresh.showcase.listener.GuideListener;
import com.jaredrummler.materialspinner.MaterialSpinner;
import com.onesignal.OSPermissionObserver;
import com.onesignal.OSPermissionStateChanges;
import com.onesignal.OneSignal;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementing OSPermissionObserver lets OneSignal call onOSPermissionChanged once initOneSignal
 * has registered this instance.
 */
public class CustomersScreenActivity extends Activity implements OSPermissionObserver {

    /**
     * Holds the category popup built in popupCategory, so the item and close listeners can dismiss
     * that same instance.
     */
    MaterialDialog dialog;

    /**
     * Spinner items rebuilt by parseResult on every call; index 0 is always the choose_service
     * prompt, followed by one name per category entry.
     */
    List<String> mStrings = new ArrayList<>();
    private MaterialSpinner categories;

    private View positiveAction;
    private ImageView closeButton;

    /**
     * Points at the current activity from onCreate onward; dialogs, navigation, toasts and network
     * callbacks all use it as their Context.
     */
    public static Context context;
    /**
     * The "neptuno" preferences file, opened in onCreate. It supplies the profile fields sent with
     * the status check and receives the flags written from its reply.
     */
    public static SharedPreferences _preference;
    /**
     * Refreshed from the "image" preference on every onResume before the avatar is loaded.
     */
    public static String Imageurl;  // LOGGED AVATAR
    public static String selectedCategory = "";


    public static TextView title;
    public static EditText username;
    public static CircleImageView avatar;
    public static ImageView adsBanner;
    public static Button settingsBtn;
    public static Button bookBtn;
    public static Button chooseCategories;

    /**
     * Set from APP_IS_SEMI_AUTOMATIC in each reply entry; decides whether "in_search" leads to the
     * timeline or the waiting screen.
     */
    boolean isSemiAutomatic = false;
    /**
     * Reassigned in PARSE_SERVICE_DETAILS, so an editor from an earlier reply is never reused
     * across calls.
     */
    SharedPreferences.Editor prefsEditor;
    



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.customer_home_layout);
        // _preference and context must be assigned before initOneSignal and enableActions, because
        // the handlers and listeners created there capture them.
        _preference = getSharedPreferences("neptuno", MODE_PRIVATE);
        context = this;


        // The static view fields are rebound each time onCreate runs, so they always point at the
        // newest layout.
        adsBanner     = (ImageView) findViewById(R.id.banner);
        avatar        = (CircleImageView) findViewById(R.id.avatar);
        settingsBtn   = (Button)findViewById(R.id.settings);
        bookBtn       = (Button)findViewById(R.id.bookBtn);
        chooseCategories        = (Button)findViewById(R.id.chooseCategories);


        // The OneSignal ids arrive asynchronously, so the first status check from onResume sends
        // whatever DataModel holds at that moment.
        initOneSignal();

        // A one-shot flag: it is cleared before the notice is shown, so the notice appears once
        // for each time the flag is set.
        if(DataModel.noWorkers){
            DataModel.noWorkers = false;
            Config.noworkersNearby(context);
        }
        // Also called from finishTutorial; calling setOnClickListener again replaces the earlier
        // listeners, so no click is handled twice.
        enableActions();
    }

    /**
     * Each navigation button opens its screen and then calls finish(), so this instance is closed
     * and not left behind on the back stack.
     */
    public void enableActions(){
        chooseCategories.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Only the category button keeps this screen open; it shows a popup instead of
                // navigating.
                popupCategory();
            }
        });

        bookBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Config.goTo(context, BookingScreenActivity.class);
                finish();
            }
        });


        settingsBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Config.goTo(context, SettingsScreenActivity.class);
                finish();
            }
        });


        avatar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Config.goTo(context, AccountScreenActivity.class);
                finish();
            }
        });
    }

    /**
     * Last link of the tutorial chain. It records "done" under CUSTOMER_SCREEN_TUTORIAL with
     * apply(), which writes asynchronously, and then rewires the buttons.
     */
    public void finishTutorial(){
        SharedPreferences.Editor editor = _preference.edit();
        editor.putString("CUSTOMER_SCREEN_TUTORIAL", "done");
        editor.apply();
        enableActions();
    }

    /**
     * Shared by all four tutorial steps; each step overwrites both fields with its own guide
     * before showing it.
     */
    private GuideView.Builder builder;
    private GuideView mGuideView;

    /**
     * First of four steps. Dismissing a guide builds and shows the next one: avatar, then
     * settings, then chooseCategories, then bookBtn, then finishTutorial.
     */
    public void startTutorial(){

        builder = new GuideView.Builder(this)
                .setTitle("Info de la Cuenta")
                .setContentText("Actualiza tus datos personales e información de tu cuenta.")
                .setViewAlign(AlignType.center)
                .setTitleGravity(Gravity.CENTER)
                .setContentGravity(Gravity.CENTER)
                .setButtonGravity(Gravity.CENTER)
                .setContentTextSize(14)
                .setTitleTextSize(17)
                .setButtonText(getString(R.string.next))
                .setTargetView(findViewById(R.id.avatar))
                .setGuideListener(new GuideListener() {
                    @Override
                    public void onDismiss(View view) {
                        Log.d("Showcase:", "Success");
                        // Starting the next step from onDismiss keeps only one guide on screen at
                        // a time.
                        showCaseSettings();
                    }
                });
        mGuideView = builder.build();
        mGuideView.show();
    }

    /**
     * Second step; it points at the settings button and hands off to the categories step when
     * dismissed.
     */
    public void showCaseSettings(){

        builder = new GuideView.Builder(this)
                .setTitle("Configuraciones")
                .setContentText("Acceder al menu de configuraciones de la aplicación, consultar el historial, reservas y mucho mas.")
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
                        showCaseCategories();
                    }
                });
        mGuideView = builder.build();
        mGuideView.show();
    }

    /**
     * Third step; it points at the category button and hands off to the bookings step when
     * dismissed.
     */
    public void showCaseCategories(){

        builder = new GuideView.Builder(this)
                .setTitle("Categorias")
                .setContentText("Se despliega una lista con todas las categorias disponibles listas para solicitar un servicio.")
                .setViewAlign(AlignType.center)
                .setTitleGravity(Gravity.CENTER)
                .setContentGravity(Gravity.CENTER)
                .setButtonGravity(Gravity.CENTER)
                .setContentTextSize(14)
                .setTitleTextSize(17)
                .setButtonText(getString(R.string.next))
                .setTargetView(findViewById(R.id.chooseCategories))
                .setGuideListener(new GuideListener() {
                    @Override
                    public void onDismiss(View view) {
                        Log.d("Showcase:", "Success");
                        showCaseBookings();
                    }
                });
        mGuideView = builder.build();
        mGuideView.show();
    }

    /**
     * Final step. Its button uses the finish string instead of next, and dismissing it calls
     * finishTutorial.
     */
    public void showCaseBookings(){

        builder = new GuideView.Builder(this)
                .setTitle("RESERVAS")
                .setContentText("Con esta opción puedes reservar un servicio y programarlo a tus fechas y horas.")
                .setViewAlign(AlignType.center)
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
     * The dialog cannot be cancelled by tapping outside or pressing back, and its positive
     * callback is empty, so pressing the button only closes it.
     */
    public void appNotAvailable(){
        new MaterialDialog.Builder(context)
                .title("MENSAJE")
                .titleColorRes(R.color.white)
                .content("Estimado cliente, nuestra plataforma aun se encuentra en fase final de ajustes y configuraciones, le rogamos un poco de paciencia y estar atento a nuestro gran lanzamiento el próximo 03 de Enero del 2020. Gracias por su Comprensión!")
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

                    }
                }).show();
    }


    /**
     * OneSignal must be initialised before the permission observer and the ids handler are
     * registered.
     */
    public void initOneSignal(){
        // ONE SIGNAL INTEGRATION
        OneSignal.startInit(this)
                .setNotificationOpenedHandler(new AppNotificationOpenedHandler(context))
                .setNotificationReceivedHandler(new AppNotificationReceivedHandler(context))
                .autoPromptLocation(false)
                .disableGmsMissingPrompt(true)
                .filterOtherGCMReceivers(true)
                .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
                .unsubscribeWhenNotificationsAreDisabled(true)
                .init();

        // Without this registration, onOSPermissionChanged would never be called for this screen.
        OneSignal.addPermissionObserver(this);

        // The handler runs once the ids are known, which can be after onResume has already sent
        // the first status check.
        OneSignal.idsAvailable(new OneSignal.IdsAvailableHandler() {
            @Override
            public void idsAvailable(String userId, String registrationId) {
                // A missing id is stored as "" (a null request parameter fails the request). The
                // branches below only log and store the same values again.
                DataModel.oneSignalId = userId != null ? userId : "";
                DataModel.oneSignal_Reg_Id = registrationId != null ? registrationId : "";
                // Config.noDeviceId is called only when both ids are missing; a single missing id
                // is just stored as "".
                if (userId == null && registrationId == null){
                    Config.noDeviceId(context);
                }else{
                    if(userId != null){
                        Log.d("SERVIHOGAR","ONESIGNAL-> Device id:" + userId);
                        DataModel.oneSignalId = userId;
                    }else if(registrationId != null){
                        Log.d("SERVIHOGAR","ONESIGNAL-> Device registrationId:" + registrationId);
                        DataModel.oneSignal_Reg_Id = registrationId;
                    }
                }
            }
        });
    }


    /**
     * Shows the warning only when notifications go from enabled to disabled. Enabling them, or a
     * change that leaves them unchanged, is only logged.
     */
    @Override
    public void onOSPermissionChanged(final OSPermissionStateChanges stateChanges) {

        // Warn the user when notifications get disabled
        if (stateChanges.getFrom().getEnabled() &&
                !stateChanges.getTo().getEnabled()) {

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
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {

                        }
                    }).show();

        }

        Log.i("SERVIHOGAR", "onOSPermissionChanged: " + stateChanges);
    }





    /**
     * Posts a CHECK_SERVICE request with the stored profile and the push ids. The reply goes
     * through PARSE_SERVICE_DETAILS, which may leave this screen.
     */
    public void checkCustomerDataStatus(){
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://service-host.example/SERVICES_API_V1.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Removes every character outside the 7-bit ASCII range before logging and
                        // parsing; for example, "Peña" becomes "Pea".
                        response =  response.replaceAll("[^\\x00-\\x7F]", "");
                        Log.d("SERVIHOGAR"," CUSTOMER DATA RESULT -> "+response);
                        PARSE_SERVICE_DETAILS(response);
                    }

                },new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Any Volley error, including the timeout above, sends the whole request again
                // with freshly read parameters, after a pause and only while this screen is open.
                Config.retryLater(context, new Runnable() { public void run() { checkCustomerDataStatus(); } });
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Volley calls getParams when it builds the request body, so preference values are
                // read at send time, and a missing key is sent as "".
                Map<String, String > params = new HashMap<>();
                params.put("db", "servihogar2020");
                params.put("action", "CHECK_SERVICE");
                params.put("type", _preference.getString("type",""));
                params.put("userid", _preference.getString("userid",""));
                params.put("firstname", _preference.getString("firstname",""));
                params.put("lastname", _preference.getString("lastname",""));
                params.put("email", _preference.getString("email",""));
                params.put("phone", _preference.getString("phone",""));
                // These are the ids stored by the idsAvailable handler; they stay "" until
                // OneSignal reports them.
                params.put("device_user_id", DataModel.oneSignalId); // SAVE OneSignal USERID
                params.put("device_reg_id", DataModel.oneSignal_Reg_Id); // SAVE OneSignal REGISTRATION ID
                return params;
            }
        };
        // Sets a 60-second timeout, one retry and a backoff multiplier of 1; Volley adds timeout
        // times multiplier, so the retry waits 120 seconds.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(60000,1,1));
        // Queuing the request returns at once; the listeners above run later, when a reply or an
        // error arrives.
        Config.requestQueue(context).add(stringRequest);
    }

    /**
     * Reads the "result" array and, for each entry, applies the block, semi-automatic, banner and
     * status rules in that order.
     */
    private void PARSE_SERVICE_DETAILS(String serviceDetails) {

        // A single editor serves the semi-automatic writes; the in_progress branch opens a fresh
        // one for its own flag.
        prefsEditor = _preference.edit();
        try {
            JSONObject obj = new JSONObject(serviceDetails);
            JSONArray resultArray = obj.getJSONArray("result");
            // A reply without a "result" array, such as an error object, ends in the catch below.
            // Each entry is handled in turn, so with several entries the last one decides the
            // stored settings and any screen switch.
            for (int i = 0; i < resultArray.length(); i++) {
                JSONObject object = resultArray.optJSONObject(i);
                String status               = object.optString("status");
                String bannerURL               = object.optString("banner");
                String accountStatus      = object.optString("accountStatus");
                String semiAutomatic      = object.optString("APP_IS_SEMI_AUTOMATIC");


                // CHECK IF ACCOUNT IS BLOCKED
                if(accountStatus.equalsIgnoreCase("1")){
                    DataModel.customTitle = "Cuenta Bloqueada";
                    DataModel.customDetails = "Lamentamos informarte que tu cuenta ha sido bloqueada por razones administrativas, si crees que esto es un error? por favor ponte en contacto con nosotros al  numero +591 70000000 para recibir la asistencia correspondiente.";
                    Config.goTo(context, AccountStatusActivity.class);
                    finish();
                    continue;
                }

                // CHECK IF SEMI-AUTOMATIC MODE IS ACTIVATED
                if(semiAutomatic.equalsIgnoreCase("1")){
                    prefsEditor.putString("isSemiAutomatic", "1");
                    prefsEditor.apply();
                    isSemiAutomatic = true;
                }else{
                    prefsEditor.putString("isSemiAutomatic", "0");
                    prefsEditor.apply();
                    isSemiAutomatic = false;
                }



                // "404" hides the banner. An empty value leaves it visible without loading
                // anything. Any other value is loaded by Picasso, with a spinner placeholder and
                // noimage on failure.
                if(bannerURL.equalsIgnoreCase("404")){
                    adsBanner.setVisibility(View.GONE);
                }else{
                    adsBanner.setVisibility(View.VISIBLE);
                    if(!(bannerURL.equalsIgnoreCase(""))) {
                        Picasso.with(context).load(bannerURL).placeholder(R.drawable.spinner).error(R.drawable.noimage).into(adsBanner);
                    }
                }


                // CHECK IF THERE IS A PENDING BOOKING
                if(status.equalsIgnoreCase("service_booked")){
                    DataModel.JSON_FOR_SERVICE = serviceDetails;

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

                                    // These static values are set before goTo, so they already
                                    // hold when the history screen opens.
                                    Config.PAGE_NAME       = "HISTORIAL DE RESERVAS";
                                    Config.PAGE_POST_PARAM = "RESERVATIONS_HISTORY";

                                    Config.goTo(context, HistoricalDataScreenActivity.class);
                                    finish();
                                }
                            }).show();

                }

                // CHECK FOR IN_PROGRESS SERVICES
                if(status.equalsIgnoreCase("in_progress")){
                    prefsEditor     = _preference.edit();
                    prefsEditor.putString("is_in_service", "1");
                    prefsEditor.apply();
                    DataModel.JSON_FOR_SERVICE = serviceDetails;
                    Config.goTo(context, InServiceScreenActivity.class);
                    finish();
                }


                // CHECK IF SOME REVIEW IS PENDING
                if(status.equalsIgnoreCase("pending_review")){
                    DataModel.JSON_FOR_SERVICE = serviceDetails;
                    Config.goTo(context, LeaveReviewScreenActivity.class);
                    finish();
                }


                // IF IS SEMI-AUTOMATIC, GO TO THE SERVICE TIMELINE
                if(isSemiAutomatic){
                    if(status.equalsIgnoreCase("in_search")){
                        Config.goTo(context, ServiceTimelineActivity.class);
                        finish();
                    }
                }else{
                    if(status.equalsIgnoreCase("in_search")){
                        Config.goTo(context, WaitingScreenActivity.class);
                        finish();
                    }
                }

            }


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Builds the category popup each time it is opened. The spinner shows a placeholder item until
     * parseResult supplies the list.
     */
    public void popupCategory() {
        dialog = new MaterialDialog.Builder(context)
                .title(" ")
                .customView(R.layout.popup_category, true)
                .negativeText("")
                .titleColorRes(R.color.white)
                .contentColorRes(R.color.white)
                .negativeColorRes(R.color.white)
                .backgroundColor(Color.parseColor("#00000001"))
                .build();

        // A transparent window background leaves only the custom layout visible.
        Window window = dialog.getWindow();
        window.setBackgroundDrawableResource(R.color.transparent);

        //noinspection ConstantConditions
        positiveAction = dialog.getActionButton(DialogAction.POSITIVE);

        closeButton           = (ImageView) dialog.getCustomView().findViewById(R.id.closeButton);

        categories            = (MaterialSpinner)dialog.getCustomView().findViewById(R.id.categories);

        // Resets the spinner so a previous selection does not carry over into the new popup.
        categories.setSelected(false);
        categories.setSelectedIndex(0);

        // The header shows the stored category or the choose_area prompt; parseResult replaces
        // these items right after.
        if(_preference.getString("category","").equalsIgnoreCase(""))
            categories.setItems(getResources().getString(R.string.choose_area));
        else
            categories.setItems(_preference.getString("category",""));



        // downloadCategories only queues a request, so the parseResult just after it still gets
        // the empty string and the spinner shows only the choose_service prompt until the
        // download answers and fills it. Later openings use the cached reply.
        if(Config.CATEGORIES_JSON.equalsIgnoreCase("")){
            downloadCategories();
            parseResult(Config.CATEGORIES_JSON);
        }else{
            parseResult(Config.CATEGORIES_JSON);
        }



        // The chosen name goes into DataModel.selectedCategory for the location screen, and this
        // screen is then closed.
        categories.setOnItemSelectedListener(new MaterialSpinner.OnItemSelectedListener<String>() {
            @Override public void onItemSelected(MaterialSpinner view, int position, long id, String item) {
                DataModel.selectedCategory = item;
                Config.goTo(context, LocationScreenActivity.class);

                finish();
                // The dialog belongs to this activity's window, so it is dismissed as well as the
                // activity being finished.
                dialog.dismiss();
            }
        });




        // Closing the popup leaves this screen open and the spinner state unchanged.
        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * The two-argument StringRequest sends a GET. A failure shows a toast and closes this screen,
     * so the user has to reopen it to try again.
     */
    private void downloadCategories() {
        Log.e("SERVIHOGAR--> CATEGORY:", "Downloading....");
        StringRequest stringRequest = new StringRequest("https://service-host.example/SIMPLE_MODULES_V1.php?db=servihogar2020",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        response = response.replaceAll("[^\\x00-\\x7F]", "");
                        Log.e("SERVIHOGAR--> CATEGORY:", response);
                        // Caching the reply before parsing lets later openings of the popup skip
                        // the download.
                        Config.CATEGORIES_JSON = response;
                        // Fills the spinner of the popup that was open when the download began.
                        parseResult(response);

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("SERVIHOGAR--> VOLLEY:", String.valueOf(error));
                Toast.makeText(context, getResources().getString(R.string.volleyError), Toast.LENGTH_LONG).show();
                finish();
            }
        });
        Config.requestQueue(context).add(stringRequest);
    }


    /**
     * Always starts from the prompt item. If the JSON fails to parse, the spinner still gets that
     * single entry.
     */
    private void parseResult(String json) {
        // Rebuild the list each time the popup opens
        mStrings.clear();
        mStrings.add(getResources().getString(R.string.choose_service));
        try {
            JSONObject obj = new JSONObject(json);
            JSONArray resultArray = obj.getJSONArray("result");
            // Each entry needs numeric "price" and "hours", or getInt throws and ends the loop.
            // For example, entries A (valid) and B (no price) give the list [prompt, A].
            for (int i = 0; i < resultArray.length(); i++) {
                JSONObject object = resultArray.optJSONObject(i);
                String name                     = object.optString("name");
                object.getInt("price");
                object.getInt("hours");

                mStrings.add(name);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }


        // toArray fills the sized array, and setItems replaces every item the spinner held.
        String[] values = new String[mStrings.size()];
        values = mStrings.toArray(values);
        categories.setItems(values);

    }

    /**
     * Back navigation works only while DataModel.isBackEnabled is true; otherwise a toast explains
     * that it is not allowed.
     */
    public void checkGoBack(){
        if(DataModel.isBackEnabled) {
            super.onBackPressed();
        }else{
            Config.toastCall(context, getResources().getString(R.string.back_not_allowed));
        }
    }

    /**
     * Routing back through checkGoBack makes the DataModel flag decide whether the screen may
     * close.
     */
    @Override
    public void onBackPressed() {
        checkGoBack();
    }

    /**
     * Runs every time the screen comes to the front, so the avatar reload and the status check
     * repeat on each return.
     */
    @Override
    public void onResume() {
        super.onResume();
        // GET LOGGED PROFILE IMAGE
        Imageurl = _preference.getString("image", "");
        // An empty image preference skips the load, so the avatar keeps its layout default.
        if(!(Imageurl.equalsIgnoreCase("")))
            Picasso.with(context).load(Imageurl).placeholder(R.drawable.spinner).error(R.drawable.noimage).into(avatar);

        // The status check is queued before the login check below, so it is sent even when the
        // screen then moves to the splash screen.
        checkCustomerDataStatus();

        // With no stored userid, the user is sent to the splash screen and this screen is closed.
        if(_preference.getString("userid","").equals("")){
            Config.goTo(context, SplashScreenActivity.class);
            finish();
        }
    }
}
