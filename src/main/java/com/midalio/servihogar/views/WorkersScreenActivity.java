/*
 * Worker home screen: it shows the avatar, a settings button, a helmet logo for the worker's
 * status and a spinner of account options, and keeps a foreground location service running or
 * stopped to match a stored isBusy flag. Each resume reloads that flag through setOptions, takes a
 * GPS fix into DataModel, then asks the server for the worker's current service state, which can
 * overwrite the flag and credits and send the user to a waiting, in-service or review screen.
 * Changing status goes from a confirmation dialog to WORKERSTATUS, whose success handler writes
 * the flag and calls setOptions again. Views, preferences and the context sit in static fields so
 * that static helpers such as onForegroundStopped, output and parseJSON can reach them, which
 * works only after onCreate has assigned them. A chain of GuideView steps, started by
 * startTutorial, walks through each control and ends in finishTutorial.
 */
package com.midalio.servihogar.views;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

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
import com.midalio.servihogar.services.GPSTracker;
import com.midalio.servihogar.services.WorkersForeGroundService;
import com.google.android.gms.location.LocationListener;
import com.happyfresh.showcase.GuideView;
import com.happyfresh.showcase.config.AlignType;
import com.happyfresh.showcase.listener.GuideListener;
import com.jaredrummler.materialspinner.MaterialSpinner;
import com.onesignal.OSPermissionObserver;
import com.onesignal.OSPermissionStateChanges;
import com.onesignal.OneSignal;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WorkersScreenActivity extends Activity implements OSPermissionObserver {

    /**
     * Preferences file opened in onCreate; it holds userid, type, isBusy, credits, image, category
     * and profile fields read by the listeners, request payloads and status checks in this class.
     * Being static, it stays null until onCreate has run.
     */
    public static SharedPreferences _preference;
    public static EditText username;
    /**
     * Options spinner: index 0 shows the hint text and triggers nothing, and indexes 1 to 4 map to
     * the actions wired in enableActions; setOptions and onForegroundStopped rebuild its items.
     */
    public static MaterialSpinner categories;
    public static Button settingsBtn, bookBtn;
    public static CircleImageView avatar;
    public static TextView title;
    /**
     * selectedCategory keeps the text of the last spinner item picked; Imageurl holds the avatar
     * URL read from preferences in onResume.
     */
    public static String selectedCategory = "", Imageurl;
    /**
     * Set to this activity in onCreate; static helpers cast it back to Activity to post work to
     * the UI thread, so they fail if called before onCreate.
     */
    public static Context context;
    /**
     * Both are set from GPSTracker.canGetLocation in onResume; isPermissionGranted is only ever
     * set to true here and keeps its last value when no location is available.
     */
    public static boolean isGPSenabled, isPermissionGranted;
    /**
     * One shared player: playSound releases the previous one before creating the next, so two
     * sounds never overlap through this field.
     */
    public static MediaPlayer mp;
    /**
     * The logo's background shows the status: helmet for available and helmet_2 for busy or
     * stopped.
     */
    public static ImageView logo, adsBanner;
    GPSTracker gps;
    private LocationListener mLocationListener;
    private LocationManager mLocationManager;
    private String mProviderName;
    /**
     * Both are reused by every tutorial step; each step replaces them with a freshly built guide
     * before showing it.
     */
    private GuideView mGuideView;
    private GuideView.Builder builder;
    private static final int MINIMUM_DISTANCE = 50;
    private static final int MINIMUM_TIME = 10000;
    private static final int MY_PERMISSION_ACCESS_COARSE_LOCATION = 11;
    /**
     * Request code sent with the fine-location permission request made in onResume.
     */
    private static final int MY_PERMISSION_ACCESS_FINE_LOCATION = 12;
    private static final int SENSOR_DELAY = 500 * 1000;
    private static final int FROM_RADS_TO_DEGS = -57;

    /**
     * Binds the layout's views into the static fields, opens preferences, starts OneSignal and
     * wires listeners; the status-dependent icon and spinner items are not set here but by
     * setOptions in onResume.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.worker_home_layout);
        // Opened before any listener can fire, since every spinner action and request payload
        // reads from this file.
        _preference = getSharedPreferences("neptuno", Context.MODE_PRIVATE);
        // Must be set before initOneSignal, which hands this context to the notification handlers.
        WorkersScreenActivity.context = WorkersScreenActivity.this;
        //init
        WorkersScreenActivity.logo = findViewById(R.id.logo);
        WorkersScreenActivity.avatar = findViewById(R.id.avatar);
        WorkersScreenActivity.settingsBtn = findViewById(R.id.settings);
        WorkersScreenActivity.categories = findViewById(R.id.categories);
        //ads
        WorkersScreenActivity.adsBanner = (ImageView) findViewById(R.id.banner);
        /*
         * @description: show hint text in the spinner
         * */
        WorkersScreenActivity.categories.setHint(getResources().getString(R.string.question_3));
        /**
         * @description: init OneSignal for Notifications
         */
        initOneSignal();
        // Listeners read the preferences only when clicked, so registering them here, before
        // onResume fills the spinner, is enough.
        enableActions();
    }

    /**
     * @description: implement actions & events to handle Spinner & CircleImageView
     */
    public void enableActions() {
        // Position 3 reads the stored isBusy flag: "1" asks to become available, and any other
        // value, the empty default included, asks to become busy. Positions 1, 2 and 4 just open
        // other screens; position 0 is the hint and falls through every branch.
        WorkersScreenActivity.categories.setOnItemSelectedListener(new MaterialSpinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(MaterialSpinner view, int position, long id, Object item) {
                // The item text is stored before branching, so it updates even when no branch
                // matches.
                WorkersScreenActivity.selectedCategory = item.toString();
                if (position == 1) Config.goTo(context, CreditsScreenActivity.class);
                if (position == 2) {
                    // The worker's own userid goes into Config.REVIEWS_ID ahead of opening the
                    // reviews screen, so that screen is pointed at this account.
                    Config.REVIEWS_ID = _preference.getString("userid", "");
                    Config.goTo(context, ReviewsScreenActivity.class);
                }
                if (position == 3) {
                    // Example: with isBusy "1" the dialog offers to mark the profile available and
                    // sends status "0"; with "0" or "" it offers busy and sends "1".
                    if (WorkersScreenActivity._preference.getString("isBusy", "").equals("1")) {
                        imAvailable();
                    } else {
                        imBusy();
                    }
                }
                if (position == 4) Config.goTo(context, TransferScreenActivity.class);
            }
        });

        settingsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //open screen
                Config.goTo(context, SettingsScreenActivity.class);
                // This screen is closed once settings opens, and since back is disabled here, the
                // user returns only by a new launch of this activity.
                finish();
            }
        });

        avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //open screen
                Config.goTo(context, AccountScreenActivity.class);
                // Same pattern as settings: the account screen replaces this one.
                finish();
            }
        });

    }

    /**
     * @description: Finish tutorial and init App
     */
    public void finishTutorial() {
        // Records the tutorial as done under WORKER_SCREEN_TUTORIAL, re-registers the listeners
        // and sends the worker to the credits screen as the last tutorial step.
        SharedPreferences.Editor editor = _preference.edit();
        editor.putString("WORKER_SCREEN_TUTORIAL", "done");
        editor.apply();
        enableActions();
        Config.goTo(context, CreditsScreenActivity.class);
    }

    /**
     * @description: Tutorial Worker Screen part 1
     */
    public void startTutorial() {
        // Marks the worker available on the server before the guide starts; the reply arrives
        // asynchronously, so the tutorial steps may run while the stored flag still holds its
        // earlier value. Dismissing this step on the avatar opens showCaseSettings.
        WORKERSTATUS("0");
        builder = new GuideView.Builder(this)
                .setTitle("Info de la Cuenta")
                .setContentText("Actualiza tus datos personales y categorias de servicio registradas en tu cuenta.")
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
                        showCaseSettings();
                    }
                });
        mGuideView = builder.build();
        mGuideView.show();
    }

    /**
     * @description: Tutorial Worker Screen part 2
     */
    public void showCaseSettings() {
        // Second step, on the settings button; its dismissal decides whether the active-helmet
        // step is shown.
        builder = new GuideView.Builder(this)
                .setTitle("Configuraciones")
                .setContentText("Acceder al menu de configuraciones de la aplicación, consultar tu historial y mucho mas.")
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
                        // With a stored flag of "1" the active-helmet step is skipped and the
                        // chain jumps to the inactive one; any other value shows both in order.
                        if (_preference.getString("isBusy", "").equalsIgnoreCase("1"))
                            showCaseHelmetInActive();
                        else showCaseHelmetActive();
                    }
                });
        mGuideView = builder.build();
        mGuideView.show();
    }

    /**
     * @description: Tutorial Worker Screen part 3
     */
    public void showCaseHelmetActive() {
        // Third step, on the logo as it currently looks; dismissing it always continues to the
        // inactive-helmet step.
        builder = new GuideView.Builder(this)
                .setTitle("ESTADO ACTIVO")
                .setContentText("Cuando veas este icono, significa que el estado de tu cuenta se encuentra DISPONIBLE para recibir servicios.")
                .setViewAlign(AlignType.center)
                .setTitleGravity(Gravity.CENTER)
                .setContentGravity(Gravity.CENTER)
                .setButtonGravity(Gravity.CENTER)
                .setContentTextSize(14)
                .setTitleTextSize(17)
                .setButtonText(getString(R.string.next))
                .setTargetView(findViewById(R.id.logo))
                .setGuideListener(new GuideListener() {
                    @Override
                    public void onDismiss(View view) {
                        Log.d("Showcase:", "Success");
                        showCaseHelmetInActive();
                    }
                });
        mGuideView = builder.build();
        mGuideView.show();
    }

    /**
     * @description: Tutorial Worker Screen part 4
     */
    public void showCaseHelmetInActive() {
        // The logo is switched to the busy image just for this step so the highlight shows the
        // inactive icon, whatever the real status is.
        logo.setBackgroundResource(R.drawable.helmet_2);
        builder = new GuideView.Builder(this)
                .setTitle("ESTADO INACTIVO")
                .setContentText("Cuando veas este icono, significa que el estado de tu cuenta se encuentra NO DISPONIBLE para recibir solicitudes de servicios.")
                .setViewAlign(AlignType.center)
                .setTitleGravity(Gravity.CENTER)
                .setContentGravity(Gravity.CENTER)
                .setButtonGravity(Gravity.CENTER)
                .setContentTextSize(14)
                .setTitleTextSize(17)
                .setButtonText(getString(R.string.next))
                .setTargetView(findViewById(R.id.logo))
                .setGuideListener(new GuideListener() {
                    @Override
                    public void onDismiss(View view) {
                        Log.d("Showcase:", "Success");
                        // On dismiss the available image is put back regardless of the stored
                        // flag; the next setOptions call sets the logo to the true status again.
                        logo.setBackgroundResource(R.drawable.helmet);
                        showCaseHelmetBar();
                    }
                });
        mGuideView = builder.build();
        mGuideView.show();
    }

    /**
     * @description: Tutorial Worker Screen part 5
     */
    public void showCaseHelmetBar() {
        // Fifth step, pointing at the helmetBarTutorial view to explain the status-bar icon of the
        // monitoring service.
        builder = new GuideView.Builder(this)
                .setTitle("CUENTA DISPONIBLE")
                .setContentText("Si ves el casquito en la barra de tu celular, significa que tienes activado el servicio de monitoreo para recibir solicitudes de clientes cercanos a tu zona, caso contrario el servicio esta detenido o inactivo en tu celular y debes de activarlo.")
                .setViewAlign(AlignType.center)
                .setTitleGravity(Gravity.CENTER)
                .setContentGravity(Gravity.CENTER)
                .setButtonGravity(Gravity.CENTER)
                .setContentTextSize(14)
                .setTitleTextSize(17)
                .setButtonText(getString(R.string.next))
                .setTargetView(findViewById(R.id.helmetBarTutorial))
                .setGuideListener(new GuideListener() {
                    @Override
                    public void onDismiss(View view) {
                        Log.d("Showcase:", "Success");
                        showCaseList();
                    }
                });
        mGuideView = builder.build();
        mGuideView.show();
    }

    /**
     * @description: Tutorial Worker Screen part 6
     */
    public void showCaseList() {
        // Last step, on the options spinner; dismissing it runs finishTutorial.
        builder = new GuideView.Builder(this)
                .setTitle("OPCIONES")
                .setContentText("Menu de opciones en tu cuenta, puedes ver o transferir tus creditos asi como ACTIVAR/DESACTIVAR tu cuenta para poder recibir solicitudes de servicios.")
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
                        finishTutorial();
                    }
                });
        mGuideView = builder.build();
        mGuideView.show();
    }

    /**
     * @description: init (OneSignal) to manage Notifications
     */
    public void initOneSignal() {
        // Builds OneSignal with the opened and received handlers bound to the static context, with
        // location prompting off and notifications shown even while the app is in focus.
        OneSignal.startInit(this)
                .setNotificationOpenedHandler(new AppNotificationOpenedHandler(context))
                .setNotificationReceivedHandler(new AppNotificationReceivedHandler(context))
                .autoPromptLocation(false)
                .disableGmsMissingPrompt(true)
                .filterOtherGCMReceivers(true)
                .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
                .unsubscribeWhenNotificationsAreDisabled(true)
                .init();
        //Register as OneSignal permission observer
        OneSignal.addPermissionObserver(WorkersScreenActivity.this);
        //Get current device Id ------------------------------------------------------
        OneSignal.idsAvailable(new OneSignal.IdsAvailableHandler() {
            @Override
            public void idsAvailable(String playerId, String registrationId) {
                // Null ids are stored as empty strings, so the device fields later sent by
                // checkServiceDataStatus never hold null from this callback.
                DataModel.oneSignalId = playerId != null ? playerId : "";
                DataModel.oneSignal_Reg_Id = registrationId != null ? registrationId : "";
                // With neither id available, Config.noDeviceId handles the missing device;
                // otherwise the ids just stored are logged.
                if (playerId == null && registrationId == null) {
                    Config.noDeviceId(context);
                } else if (playerId != null) {
                    Log.d("SERVIHOGAR", "ONESIGNAL-> Device id:" + playerId);
                    DataModel.oneSignalId = playerId;

                } else if (registrationId != null) {
                    Log.d("SERVIHOGAR", "ONESIGNAL-> Device registrationId:" + registrationId);
                    DataModel.oneSignal_Reg_Id = registrationId;
                }
            }
        });
        //----------------------------------------------------------------------------
    }


    /**
     * @description: Valid (OneSignal) if user blocked Notifications
     */
    @Override
    public void onOSPermissionChanged(OSPermissionStateChanges stateChanges) {
        // The alert appears only on a change from enabled to disabled; every other change,
        // including re-enabling, is just logged below.
        if (stateChanges.getFrom().getEnabled() && !stateChanges.getTo().getEnabled()) {
            //User has disabled notifications: show an alert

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
                        // The positive button needs no action; the dialog is not cancelable, so
                        // pressing it is the only way to close the alert.
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                        }
                    })
                    .show();
        }
        Log.i("SERVIHOGAR", "onOSPermissionChanged: " + stateChanges);
    }

    /**
     * @description: Reset options when the Foreground Service stops
     */
    public static void onForegroundStopped(Context mContext) {
        // Static so code outside the activity can pass its own context; it relies on categories
        // and logo set by onCreate. It shows the busy layout without changing the stored isBusy
        // flag.
        WorkersScreenActivity.categories.setSelected(false); // NO preselect
        WorkersScreenActivity.categories.setSelectedIndex(0); // show the hint text
        logo.setBackgroundResource(R.drawable.helmet_2); // change service status image
        // Same item list as the busy branch of setOptions, with resources read through the passed
        // context because no instance is available here.
        WorkersScreenActivity.categories.setItems(mContext.getResources().getString(R.string.question_3), "Ver Mis Creditos", "Ver Mis Reseñas", "Marcar Como Disponible", "Transferir Creditos"); //CHANGE STATUS OPTION
    }

    /**
     * @description: Setup Options Menu
     */
    public void setOptions() {
        // Resets the spinner to its hint first, so a previously chosen item is not left selected
        // after the list changes.
        WorkersScreenActivity.categories.setSelected(false); // NO preselect
        WorkersScreenActivity.categories.setSelectedIndex(0); // show the hint text

        // Add options to spinner
        if (_preference.getString("isBusy", "").equals("") || _preference.getString("isBusy", "").equals("1")) {
            logo.setBackgroundResource(R.drawable.helmet_2); // change service status image
            WorkersScreenActivity.categories.setItems(getResources().getString(R.string.question_3), "Ver Mis Creditos", "Ver Mis Reseñas", "Marcar Como Disponible", "Transferir Creditos"); //CHANGE STATUS OPTION
            // The running check keeps stop and start from being called on a service that is
            // already in the wanted state.
            if (isMyServiceRunning(WorkersForeGroundService.class)) {
                stopService(new Intent(getApplicationContext(), WorkersForeGroundService.class));
                Log.d("SERVIHOGAR", "Pausando servicio de monitoreo GPS");
            }
        } else {
            logo.setBackgroundResource(R.drawable.helmet); // change service status image
            WorkersScreenActivity.categories.setItems(getResources().getString(R.string.question_3), "Ver Mis Creditos", "Ver Mis Reseñas", "Marcar Como Ocupado", "Transferir Creditos"); //CHANGE STATUS OPTION
            //Iniciando servicio de GPS
            if (!isMyServiceRunning(WorkersForeGroundService.class)) {
                Intent intent = new Intent(getApplicationContext(), WorkersForeGroundService.class);
                startService(intent);
                Log.d("SERVIHOGAR", "Iniciando servicio de monitoreo GPS");
            }
        }
    }

    /**
     * @description: Worker Status ask to set user as BUSY
     */
    public void imBusy() {
        // Confirmation before going busy; only the positive button sends WORKERSTATUS("1"), and
        // "No" just closes the dialog with no request.
        new MaterialDialog.Builder(context)
                .title("MENSAJE")
                .titleColorRes(R.color.white)
                .content("Deseas marcar tu perfil como ocupado en la app? Ya no recibiras mas notificaciones ni solicitudes de trabajo")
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
                        //UPDATE USER STATUS
                        WORKERSTATUS("1");
                    }
                })
                .show();
    }

    /**
     * @description: Worker Status ask to set user as AVAILABLE
     */
    public void imAvailable() {
        // Mirror of imBusy; confirming sends WORKERSTATUS("0") to mark the worker available.
        new MaterialDialog.Builder(context)
                .title("MENSAJE")
                .titleColorRes(R.color.white)
                .content("Deseas marcar tu perfil como disponible en la app? Te enviaremos trabajo o nuevas solicitudes!")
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
                        //UPDATE USER STATUS
                        WORKERSTATUS("0");
                    }
                })
                .show();
    }

    /**
     * POSTs the new status with action UPDATE_LOCATION_STATUS, where "1" means busy and "0"
     * available. Local state changes only when the reply body reads "success"; any other body or a
     * network error shows the same error toast and leaves preferences, icon and service untouched.
     */
    public void WORKERSTATUS(final String status) {
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                "https://api.example/USERS_API_V1.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        //strip non-ASCII characters from the server response
                        String JSONResponse = response.replaceAll("[^\\x00-\\x7F]", "");
                        Log.d("SERVIHOGAR", " WORKER STATUS -> " + JSONResponse);
                        if (JSONResponse.equalsIgnoreCase("success")) {
                            // Any status other than "1" takes the available branch.
                            if (status.equalsIgnoreCase("1")) {
                                //Change Status Shared preference
                                SharedPreferences.Editor editor = _preference.edit();
                                // The flag has to be written before setOptions runs, because
                                // setOptions reads it to choose the icon, the items and the
                                // service action.
                                editor.putString("isBusy", "1");
                                editor.apply();
                                Config.toastCall(context, "Perfil marcado como ocupado satisfactoriamente!");
                                // setOptions already stops the service for the busy flag, so the
                                // check after it only acts if the service is still listed as
                                // running.
                                setOptions(); // reset options list
                                //Pausar servicio de GPS
                                if (isMyServiceRunning(WorkersForeGroundService.class)) {
                                    stopService(new Intent(getApplicationContext(), WorkersForeGroundService.class));
                                    Log.d("SERVIHOGAR", "Pausando servicio de monitoreo GPS");
                                }
                            } else {
                                SharedPreferences.Editor editor = _preference.edit();
                                editor.putString("isBusy", "0");
                                editor.apply();
                                Config.toastCall(context, "Perfil marcado como disponible satisfactoriamente!");
                                // As in the busy branch, setOptions has already asked for the
                                // service to start; the check below avoids a second start.
                                setOptions(); // reset options list
                                //Iniciando servicio de GPS
                                if (!isMyServiceRunning(WorkersForeGroundService.class)) {
                                    Intent intent = new Intent(getApplicationContext(), WorkersForeGroundService.class);
                                    startService(intent);
                                    Log.d("SERVIHOGAR", "Iniciando servicio de monitoreo GPS");
                                }
                            }
                        } else {
                            Config.toastCall(context, "Ocurrio un error al intentar actualizar el estado!");
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Config.toastCall(context, "Ocurrio un error al intentar actualizar el estado!");
                    }
                }) {
            //PAYLOAD
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("db", "servihogar2020");
                params.put("status", status);
                params.put("action", "UPDATE_LOCATION_STATUS");
                // type and userid come from preferences and default to empty strings when they
                // were never stored.
                params.put("type", _preference.getString("type", ""));
                params.put("userid", _preference.getString("userid", ""));
                return params;
            }
        };

        // Each attempt may wait up to 120000 ms, i.e. two minutes, with Volley's default retry
        // count and backoff multiplier.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                120000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Config.requestQueue provides the queue; adding the request sends it asynchronously, so
        // this method returns before any reply.
        RequestQueue requestQueue = Config.requestQueue(context);
        requestQueue.add(stringRequest);

    }

    /**
     * @description: check if Worker current data status by service
     */
    public void checkServiceDataStatus() {
        // Asks the server for the worker's current service state with action CHECK_SERVICE, also
        // sending the device ids from OneSignal and the stored profile fields. Network errors are
        // ignored, so a failed check leaves the screen as setOptions left it.
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                "https://api.example/SERVICES_API_V1.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        //strip non-ASCII characters from the server response
                        String JSONResponse = response.replaceAll("[^\\x00-\\x7F]", "");
                        // The reply is parsed before it is logged, so any redirect or preference
                        // update happens first.
                        PARSE_SERVICE_DETAILS(JSONResponse);
                        Log.d("SERVIHOGAR", " WORKER DATA RESULT -> " + JSONResponse);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                }) {
            //PAYLOAD
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("db", "servihogar2020");
                params.put("action", "CHECK_SERVICE");
                //Registro de dispositivos----------------
                params.put("device_user_id", DataModel.oneSignalId);
                params.put("device_reg_id", DataModel.oneSignal_Reg_Id);
                //---------------------------------------
                params.put("type", _preference.getString("type", ""));
                params.put("userid", _preference.getString("userid", ""));
                //USER INFO
                params.put("firstname", _preference.getString("firstname", ""));
                params.put("lastname", _preference.getString("lastname", ""));
                params.put("email", _preference.getString("email", ""));
                params.put("phone", _preference.getString("phone", ""));
                return params;
            }
        };

        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                120000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));


        RequestQueue requestQueue = Config.requestQueue(context);
        requestQueue.add(stringRequest);

    }

    /**
     * @params: JSON service details returned by the server
     */
    private void PARSE_SERVICE_DETAILS(String JSONResponse) {
        // Expects an object whose "result" array holds one entry per service; a missing or
        // non-array result returns without changing anything.
        String receiver_status, service_status, service_id, receivedCredits, banner;
        try {
            JSONObject jsonObject = new JSONObject(JSONResponse);
            JSONArray jsonArray = jsonObject.optJSONArray("result");
            if (jsonArray == null) return;
            // Every entry overwrites the stored credits and isBusy flag, so with several entries
            // the last one wins; the new flag affects the icon and service only at the next
            // setOptions call.
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject object = jsonArray.optJSONObject(i);
                //Parse JSON
                service_status = object.optString("status");
                service_id = object.optString("service_id");
                banner = object.optString("banner");
                receiver_status = object.optString("worker_status");
                receivedCredits = object.optString("credits");
                /*UPDATE CONTENT CREDITS--*/
                SharedPreferences.Editor editor = _preference.edit();
                editor.putString("credits", receivedCredits);
                editor.putString("isBusy", receiver_status);
                editor.apply();
                UserModel.credits = receivedCredits;
                // A banner value of "404" hides the ad; an empty value shows the view without
                // loading an image; any other value is loaded as a URL with spinner and noimage as
                // placeholder and error images.
                if (banner.equalsIgnoreCase("404")) {
                    adsBanner.setVisibility(View.GONE);
                } else {
                    adsBanner.setVisibility(View.VISIBLE);
                    //set Ads Banner
                    if (!banner.equalsIgnoreCase(""))
                        Picasso.with(WorkersScreenActivity.this).load(banner).placeholder(R.drawable.spinner).error(R.drawable.noimage).into(adsBanner);
                }
                // "in_search" passes only the service id on to the waiting screen, while
                // "in_progress" and "pending_review" pass the whole raw reply through
                // DataModel.JSON_FOR_SERVICE. Any other status keeps the worker on this screen.
                if (service_status.equalsIgnoreCase("in_search")) {
                    DataModel.service_id = service_id;
                    Config.goTo(context, WaitingScreenActivity.class);
                    finish();
                }
                if (service_status.equalsIgnoreCase("in_progress")) {
                    DataModel.JSON_FOR_SERVICE = JSONResponse;
                    Config.goTo(context, InServiceScreenActivity.class);
                    finish();
                }
                if (service_status.equalsIgnoreCase("pending_review")) {
                    DataModel.JSON_FOR_SERVICE = JSONResponse;
                    Config.goTo(context, LeaveReviewScreenActivity.class);
                    finish();
                }
            }
        } catch (JSONException e) {
            // Malformed JSON only prints a stack trace; preferences and screen keep their previous
            // state.
            e.printStackTrace();
        }
    }


    /**
     * @description: Play Sound
     */
    public static void playSound(Context mContext, String param) {
        // The previous player is reset and released before a new one is created, freeing its
        // resources.
        if (mp != null) {
            mp.reset();
            mp.release();
        }
        // "testing_push" and "newJob" get their own sounds; every other value, "clock" included,
        // plays new_review. param must not be null, because the check below calls a method on it.
        if ("testing_push".equals(param)) mp = MediaPlayer.create(mContext, R.raw.testing_push);
        else if ("newJob".equals(param)) mp = MediaPlayer.create(mContext, R.raw.push);
        else mp = MediaPlayer.create(mContext, R.raw.new_review);
        if (param.equalsIgnoreCase("clock")) {
            final int MAX_VOLUME = 100;
            // volume = 1 - ln(100 - 30) / ln(100) = 1 - 4.248 / 4.605, about 0.078, so "clock"
            // plays at roughly 8% of full volume on both channels.
            final float volume = (float) (1 - (Math.log(MAX_VOLUME - 30) / Math.log(MAX_VOLUME)));
            mp.setVolume(volume, volume);
        }
        mp.start();
    }

    /**
     * @description: on App Resume
     */
    @Override
    public void onResume() {
        // Marks the app as in the foreground for code that reads Config.appIsPaused.
        super.onResume();
        Config.appIsPaused = false;
        //---ON USER RETURN--
        //GET CURRENT STATUS
        setOptions();
        //Set user avatar
        Imageurl = _preference.getString("image", "");
        // The avatar loads only when a URL is stored; otherwise the view keeps its layout image.
        if (!Imageurl.equalsIgnoreCase(""))
            Picasso.with(context).load(Imageurl).placeholder(R.drawable.spinner).error(R.drawable.noimage).into(avatar);

        //Get GPS Location
        gps = new GPSTracker(context);
        // Without a usable location the method shows the GPS settings alert and skips the service
        // start, profile check and server check for this resume.
        if (gps.canGetLocation()) {
            isGPSenabled = true;
            isPermissionGranted = true;
            double lat = gps.getLatitude();
            double lng = gps.getLongitude();
            DataModel.lat = lat;
            DataModel.lng = lng;

            //No Permissions granted
            if (ContextCompat.checkSelfPermission(WorkersScreenActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(WorkersScreenActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSION_ACCESS_FINE_LOCATION);
            } else {
                //Iniciando servicio de GPS
                if (WorkersScreenActivity._preference.getString("isBusy", "").equals("0") && !isMyServiceRunning(WorkersForeGroundService.class)) {
                    startService(new Intent(getApplicationContext(), WorkersForeGroundService.class));
                    Log.d("SERVIHOGAR", "Iniciando servicio de monitoreo GPS");
                }
                //DOZE MODE ANDROID 6.0 +
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    Intent intent = new Intent();
                    String packageName = getPackageName();
                    PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
                    if (!powerManager.isIgnoringBatteryOptimizations(packageName)) {
                        intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                        intent.setData(Uri.parse("package:" + packageName));
                        startActivity(intent);
                    }
                }
            }

            //CHECK IF HAS BUSINESS INFO FOR PROFILE
            if (_preference.getString("category", "").equalsIgnoreCase("")) {
                missingInfo();
            }

            //CHECK SERVICE STATUS
            checkServiceDataStatus();
        } else {
            //Check GPS
            gps.showSettingsAlert();
            // isPermissionGranted is left as it was in this branch.
            isGPSenabled = false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Both onPause and onDestroy set the shared flag to true, so other code treats the app as
        // paused once this screen leaves the foreground.
        Config.appIsPaused = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Config.appIsPaused = true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }


    /**
     * The empty body with no super call makes the back button do nothing on this screen.
     */
    @SuppressLint("MissingSuperCall")
    @Override
    public void onBackPressed() {
    }

    /**
     * @description: Update Business Info and select a category in which users can contact Workers
     */
    public void missingInfo() {
        // The dialog cannot be cancelled; its only button opens the account screen and closes this
        // one so the missing profile data gets filled in.
        new MaterialDialog.Builder(context)
                .title("MENSAJE")
                .titleColorRes(R.color.white)
                .content("A tu perfil le falta información, debes especificar en que categoria te encuentras para poder recibir solicitudes de trabajo, asi como también tu teléfono y dirección!")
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
                        Config.goTo(context, AccountScreenActivity.class);
                        finish();
                    }
                })
                .show();
    }

    /**
     * @description: debug server result in the log
     */
    public static void output(final String txt) {
        ((Activity) context).runOnUiThread(new Runnable() {
            // Static logger: output posts the message to the UI thread through the shared context,
            // so it requires onCreate to have run.
            @Override
            public void run() {
                Log.d("SERVIHOGAR", "Server message: " + txt);
            }
        });
    }

    public static void parseJSON(String JSON) {
        // A missing "message" field or invalid JSON leaves the status empty, and the check below
        // then matches nothing.
        String status = "";
        try {
            JSONObject obj = new JSONObject(JSON);
            status = obj.getString("message");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Copied into a final variable so the Runnable can read it.
        final String finalStatus = status;
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d("SERVIHOGAR", "Service Status: " + finalStatus);
                // Only a "newJob" message triggers a sound, played through Config.playSound rather
                // than this class's playSound.
                if (finalStatus.equalsIgnoreCase("newJob"))
                    Config.playSound(context, "newJob");
            }
        });
    }


    /**
     * @description: check if service is running to prevent duplicated service running
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        // Scans every running service the system reports and matches on the fully qualified class
        // name; an empty list or no match gives false.
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
