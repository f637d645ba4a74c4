/*
 * Shows a map on which the customer pans to the exact spot where a requested service should
 * happen, then confirms that spot with a written reference and posts a service request. onCreate
 * starts the asynchronous map load; setUpMap either checks permissions or calls getCoords, which
 * places the pin through setupMap and installs the camera listeners that write the chosen
 * coordinates into DataModel. The confirm popup posts the request through sendForm, or, with no
 * stored userid, opens a login overlay first; the SMS pin and Facebook paths both end in sendForm.
 * State is shared through static fields of this class, the DataModel and UserModel statics and the
 * "neptuno" preferences, and DataModel.isBackEnabled blocks leaving the screen while a request is
 * in flight.
 */
package com.midalio.servihogar.views;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.airbnb.lottie.LottieAnimationView;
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
import com.midalio.servihogar.services.GPSTracker;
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
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.happyfresh.showcase.GuideView;
import com.happyfresh.showcase.config.AlignType;
import com.happyfresh.showcase.listener.GuideListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also serves as a marker click listener; onMarkerClick at the end of the class returns false.
 */
public class LocationScreenActivity extends Activity implements GoogleMap.OnMarkerClickListener
{
    //SERVIHOGAR VARIABLES....
    private MapView mapView;
    /**
     * Views and map objects are static so the static helpers setupMap, updateCameraMarker and
     * resizeMapIcons can reach them without an instance.
     */
    public static TextView title;
    /**
     * Assigned to the current activity at the start of onCreate; resizeMapIcons, the Volley queue
     * lookups and the toasts read it, so it must be set before the map callbacks run.
     */
    public static Context context;
    public static ImageView backBtn;
    /**
     * Set in neither the methods shown nor the listeners; the pin the user sees is ME below.
     */
    public static Marker marker;
    public static Circle PERIMETER;
    /**
     * Hidden marker that the camera-move listener removes and re-adds at the camera target on
     * every move, so at most one of it is on the map.
     */
    public static Marker mCenterMarker;
    public static Button locate;
    /**
     * The "neptuno" private preferences, loaded in onCreate and reloaded in checkUser; they hold
     * userid and the profile, service_name, isSemiAutomatic and the SMS pin state.
     */
    static SharedPreferences _preference;
    public static Button submit;

    //MAPS V2 VARIABLES....
    public static List<Marker> markers=new ArrayList<Marker>();
    private static final int FROM_RADS_TO_DEGS=-57;
    public static final String TAG = LocationScreenActivity.class.getSimpleName();
    /**
     * Request codes passed to requestPermissions and matched in onRequestPermissionsResult.
     */
    private static final int MY_PERMISSION_ACCESS_COARSE_LOCATION = 11;
    private static final int MY_PERMISSION_ACCESS_FINE_LOCATION = 12;
    /**
     * Static, so its value is kept across instances of this activity in the same process; setUpMap
     * reads it to choose between reading the location directly and checking permissions first.
     */
    public static boolean isPermissionGranted=false;
    public static boolean isGPSenabled=false;
    private static final int SENSOR_DELAY = 500 * 1000;
    private static final int MINIMUM_DISTANCE = 50;
    private static final int MINIMUM_TIME = 10000;

    //MAPS V1.....
    public static GoogleMap mMap;
    public static GoogleMap cameraMap;
    /**
     * The visible pin; setupMap creates it only while it is null, and removeMarker clears it,
     * which is how getCoords forces a fresh pin at new coordinates.
     */
    public static Marker ME;
    /**
     * Filled by addressDetails; keeps its earlier value when a geocoder call throws.
     */
    List<Address> addresses;
    Geocoder geocoder;
    private LocationListener mLocationListener;
    private LocationManager mLocationManager;
    private LocationProvider mLocationProvider;
    private String mProviderName;
    /**
     * Replaced by a new GPSTracker on every getCoords call.
     */
    GPSTracker gps;
    /**
     * The confirm popup built by POPUPCONFIRM; sendForm's listener dismisses it on success or when
     * no workers are nearby.
     */
    MaterialDialog dialog;
    private LottieAnimationView animationView;

    //MODAL LOGIN VAARIABLES
    Button closeOptions;

    Drawable headerBG;
    /**
     * Overlays toggled in place of the submit button; DataModel.isModalOptionsVisible records
     * whether one is up so onBackPressed closes it instead of leaving the screen.
     */
    public View loginOptions;
    public View smsOptions;

    //SMS VARIABLES
    TextView sms_options_text;
    Button closeSms;
    EditText smsPhone;
    Button confirmPhone;
    EditText pin_1;
    EditText pin_2;
    EditText pin_3;
    EditText pin_4;
    /**
     * sms_layer_0 holds the phone entry and sms_layer_1 the four pin boxes; checkSmsUi shows
     * exactly one of them.
     */
    RelativeLayout sms_layer_0,sms_layer_1;
    /**
     * option1 opens the SMS login and option2 starts the Facebook login.
     */
    RelativeLayout option1, option2;
    TextView helpingText;

    //FACEBOOK VARIABLES
    AccessToken accessToken;
    Profile profile;
    /**
     * Filled in the Graph request callback and posted by checkFacebookLogin; facebookIMG is also
     * the value parseJSON stores as "image".
     */
    String facebookName = "";
    String facebookLastname = "";
    String facebookID = "";
    String facebookEmail = "";
    String facebookIMG = "";
    private ProfileTracker profileTracker;
    private AccessTokenTracker accessTokenTracker;
    /**
     * Created in setupFacebook; onActivityResult forwards login results to it.
     */
    private CallbackManager callbackManager;


    //SHowCase VARiables
    private GuideView mGuideView;
    /**
     * Overwritten by each tutorial step, as is mGuideView, so only the latest step is referenced.
     */
    private GuideView.Builder builder;

    public LatLng userCoords;
    /**
     * Order matters here: context is set first, mapView.onCreate must run before getMapAsync, and
     * setupLoginOptions must look up option2 before setupFacebook attaches its click listener to
     * it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.location_layout);
        context=this;

        //MAPS...
        mapView = (MapView) findViewById(R.id.mapView);
        // MapView needs every activity lifecycle call forwarded to it; the overrides at the end of
        // the class forward the rest.
        mapView.onCreate(savedInstanceState);
        // Gets to GoogleMap from the MapView and does initialization stuff
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap)
            {
                setUpMap(googleMap);
            }
        });


        loginOptions=findViewById(R.id.loginOptions);
        smsOptions=findViewById(R.id.smsOptions);
        submit = (Button)findViewById(R.id.submit);
        locate=(Button)findViewById(R.id.locate);
        title = (TextView) findViewById(R.id.title);
        backBtn=(ImageView) findViewById(R.id.imageView6);
        _preference = getSharedPreferences("neptuno", Context.MODE_PRIVATE);

        // With no category chosen in this session the title falls back to the stored service name;
        // with selectedCategory "Plomeria" it reads "SERVICIO: Plomeria".
        if(DataModel.selectedCategory.isEmpty())
        {
            title.setText(_preference.getString("service_name",""));
        }
        else
        {
            title.setText("SERVICIO: "+DataModel.selectedCategory);
        }

        enableActions();
        setupLoginOptions();

        // setupSmsOptions must run after the layout is set, since it ends by calling checkSmsUi on
        // the views it just looked up.
        setupSmsOptions();
        setupFacebook();


    }


    /**
     * Wires the submit, locate and back controls; calling it again, as finishTutorial does,
     * replaces the listeners rather than adding more.
     */
    public void enableActions()
    {
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                POPUPCONFIRM();
            }
        });

        locate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Re-reads the device location and recenters the map on it, recreating the pin.
                getCoords();
            }
        });



        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkGoBack();
            }
        });
    }


    /**
     * Last step of the tutorial chain; apply writes the "done" flag asynchronously, and the
     * buttons are then wired again.
     */
    public void finishTutorial()
    {
        SharedPreferences.Editor editor = _preference.edit();
        editor.putString("SERVICE_LOCATION_SCREEN_TUTORIAL","done");
        editor.apply();

        enableActions();
    }


    /**
     * First of four chained guide steps: dismissing each one builds and shows the next, going map,
     * locate button, title, submit, and finally finishTutorial.
     */
    public void startTutorial()
    {
        builder = new GuideView.Builder(this)
                .setTitle("GEOLOCALIZACIÓN")
                .setContentText("Arrastra el marcador exactamente donde deseas recibir el servicio a solicitar.")
                .setViewAlign(AlignType.auto)
                .setTitleGravity(Gravity.CENTER)
                .setContentGravity(Gravity.CENTER)
                .setButtonGravity(Gravity.CENTER)
                .setContentTextSize(14)
                .setTitleTextSize(17)
                .setButtonText(getString(R.string.next))
                .setTargetView(findViewById(R.id.mapView))
                .setGuideListener(new GuideListener() {
                    @Override
                    public void onDismiss(View view) {
                        Log.d("Showcase:","Success");
                        // Dismissal of the map step moves the guide on to the locate button.
                        showCaseLocate();
                    }
                });
        mGuideView = builder.build();
        mGuideView.show();
    }


    /**
     * Second tutorial step, pointing at the locate button; its dismissal leads to showCaseTitle.
     */
    public void showCaseLocate()
    {
        builder = new GuideView.Builder(this)
                .setTitle("LOCALIZAR")
                .setContentText("Presiona para cargar tu ubicación actual automaticamente en el mapa.")
                .setViewAlign(AlignType.auto)
                .setTitleGravity(Gravity.CENTER)
                .setContentGravity(Gravity.CENTER)
                .setButtonGravity(Gravity.CENTER)
                .setContentTextSize(14)
                .setTitleTextSize(17)
                .setButtonText(getString(R.string.next))
                .setTargetView(findViewById(R.id.locate))
                .setGuideListener(new GuideListener() {
                    @Override
                    public void onDismiss(View view) {
                        Log.d("Showcase:","Success");
                        showCaseTitle();
                    }
                });
        mGuideView = builder.build();
        mGuideView.show();
    }


    /**
     * Third tutorial step, centered on the title view; its dismissal leads to showCaseSubmit.
     */
    public void showCaseTitle()
    {
        builder = new GuideView.Builder(this)
                .setTitle("SERVICIO")
                .setContentText("Te indica el tipo de servicio que estas solicitando.")
                .setViewAlign(AlignType.center)
                .setTitleGravity(Gravity.CENTER)
                .setContentGravity(Gravity.CENTER)
                .setButtonGravity(Gravity.CENTER)
                .setContentTextSize(14)
                .setTitleTextSize(17)
                .setButtonText(getString(R.string.next))
                .setTargetView(findViewById(R.id.title))
                .setGuideListener(new GuideListener() {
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
     * Last tutorial step, on the submit button; its dismissal records the tutorial as done through
     * finishTutorial.
     */
    public void showCaseSubmit()
    {
        builder = new GuideView.Builder(this)
                .setTitle("CONFIRMAR")
                .setContentText("Confirma la ubicacion para finalzar con la solicitud del servicio.")
                .setViewAlign(AlignType.center)
                .setTitleGravity(Gravity.CENTER)
                .setContentGravity(Gravity.CENTER)
                .setButtonGravity(Gravity.CENTER)
                .setContentTextSize(14)
                .setTitleTextSize(17)
                .setButtonText(getString(R.string.next))
                .setTargetView(findViewById(R.id.submit))
                .setGuideListener(new GuideListener() {
                    @Override
                    public void onDismiss(View view) {
                        Log.d("Showcase:","Success");
                        finishTutorial();

                    }
                });
        mGuideView = builder.build();
        mGuideView.show();
    }






    // Confirmation Modal for Customers Request
    private View positiveAction;
    /**
     * These popup fields are filled each time POPUPCONFIRM builds a new dialog; sendForm later
     * writes to confirm, so sendForm needs POPUPCONFIRM to have run first.
     */
    private EditText comments;
    private com.rey.material.widget.Button confirm;
    private TextView popupDetails,popupTitle;


    private ImageView closeButton;
    /**
     * Builds a fresh confirm dialog from popup_confirm_job on every submit press, looks up its
     * inner views, and decides on confirm whether to close, ask for login or send the request.
     */
    public void POPUPCONFIRM()
    {

        dialog =  new MaterialDialog.Builder(context)
                .title(" ")
                .customView(R.layout.popup_confirm_job, true)
                .negativeText("")
                .titleColorRes(R.color.white)
                .contentColorRes(R.color.white)
                .negativeColorRes(R.color.white)
                .backgroundColor(Color.parseColor("#00000001"))
                .build();

        // Clears the window background so only the custom layout is visible around the dialog
        // content.
        dialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
        positiveAction = dialog.getActionButton(DialogAction.POSITIVE);
        confirm = (com.rey.material.widget.Button) dialog.getCustomView().findViewById(R.id.popSubmit);
        popupDetails= (TextView) dialog.getCustomView().findViewById(R.id.popDescription);
        popupTitle = (TextView) dialog.getCustomView().findViewById(R.id.popTitle);
        comments = (EditText) dialog.getCustomView().findViewById(R.id.popComments);
        closeButton = (ImageView) dialog.getCustomView().findViewById(R.id.closeButton);

        // The description embeds the selected category between two string resources.
        popupDetails.setText(getString(R.string.about_your_request_1)+" "+DataModel.selectedCategory+" "+getString(R.string.about_your_request_2));

        //SEND JOB REQUEST TO SERVICE API
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {

                // Trimming means a reference made only of spaces, such as "   ", is rejected just
                // like an empty one.
                if(comments.getText().toString().trim().isEmpty())
                {
                    Config.toastCall(LocationScreenActivity.context,"Es necesario ingresar una referencia sobre la ubicación!");

                }
                else
                {
                    // Stored trimmed in DataModel so sendForm's getParams can post it as
                    // "comments".
                    DataModel.addressComments = comments.getText().toString().trim();
                    // In booking mode the reference is kept and the screen closes without any
                    // request; the booking flag is cleared so the next visit starts in normal
                    // mode.
                    if (DataModel.isBooking)
                    {
                        DataModel.isBooking=false;
                        dialog.dismiss();
                        finish();
                    }
                    else
                    {
                        // With no stored userid the customer has to log in first: the dialog
                        // closes, the submit button gives way to the login overlay, and the flag
                        // lets a back press close that overlay.
                        if(_preference.getString("userid","").isEmpty() || _preference.getString("userid","")==null)
                        {
                            dialog.dismiss();
                            submit.setVisibility(View.GONE);
                            loginOptions.setVisibility(View.VISIBLE);
                            DataModel.isModalOptionsVisible = true;
                        }
                        else
                        {
                            // A logged-in customer goes straight to the request.
                            sendForm();
                        }
                    }
                }

            }
        });


        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
            }
        });


        dialog.show();

    }



    /**
     * Posts the service request. Back navigation stays blocked from here until the response or
     * error listener re-enables it. On "success" the shared request data is cleared and the screen
     * is replaced by the timeline or the waiting screen; "no_nearby_users" closes the dialog;
     * "already" and any other reply leave the dialog open with a toast.
     */
    public void sendForm()
    {
        // confirm comes from the last POPUPCONFIRM dialog; the SMS and Facebook login paths reach
        // this only after that dialog was built.
        confirm.setText("CONFIRMANDO....");
        DataModel.isBackEnabled = false;

        StringRequest myReq = new StringRequest(Request.Method.POST, "https://api.example/SERVICES_API_V1.php",
            new Response.Listener<String>()
            {
                @Override
                public void onResponse(String response)
                {
                    String result = response.replaceAll("[^\\x00-\\x7F]", "");
                    Log.d("SERVIHOGAR",": Request Service Result: "+result);
                    DataModel.isBackEnabled = true;
                    // The match ignores case, so "SUCCESS" counts as well.
                    if(result.equalsIgnoreCase("success"))
                    {
                        dialog.dismiss();
                        Config.CLEAR();
                        // A stored isSemiAutomatic of exactly "1" (any case) picks the timeline
                        // screen; an empty or other value picks the waiting screen.
                        if(_preference.getString("isSemiAutomatic","").equalsIgnoreCase("1"))
                        {
                            Config.goTo(LocationScreenActivity.context,ServiceTimelineActivity.class);
                        }
                        else
                        {
                            Config.goTo(LocationScreenActivity.context,WaitingScreenActivity.class);
                        }
                        // Closes this screen once the next one has been started, so back does not
                        // return to the map.
                        finish();
                    }
                    else if(result.equalsIgnoreCase("no_nearby_users"))
                    {
                        // Restores the button label that was replaced by the in-progress text at
                        // the start of sendForm.
                        confirm.setText(LocationScreenActivity.this.getResources().getString(R.string.confirm));
                        dialog.dismiss();
                        Config.noworkersNearby(LocationScreenActivity.context);
                    }
                    else if(result.equalsIgnoreCase("already"))
                    {
                        confirm.setText(LocationScreenActivity.this.getResources().getString(R.string.confirm));
                        // The dialog is left open here so the customer can close it.
                        Config.toastCall(LocationScreenActivity.context,"Ya tienes un servicio pendiente no se puede continuar!");
                    }
                    else
                    {
                        confirm.setText(LocationScreenActivity.this.getResources().getString(R.string.confirm));
                        Config.toastCall(LocationScreenActivity.context,"Ocurrio un error, no se puede continuar!");

                    }

                }
            }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network failure re-enables back and restores the label but leaves the dialog
                // open for another try.
                DataModel.isBackEnabled = true;
                confirm.setText(LocationScreenActivity.this.getResources().getString(R.string.confirm));
                Toast.makeText(LocationScreenActivity.context,LocationScreenActivity.this.getResources().getString(R.string.volleyError), Toast.LENGTH_LONG).show();
            }
        })
        {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("isSemiAutomatic", _preference.getString("isSemiAutomatic",""));
                params.put("isBooked", "0");
                // selectedLat and selectedLng are the strings written by the camera-idle listener
                // in setupMap, that is, the map center when the camera last stopped.
                params.put("lat", DataModel.selectedLat);
                params.put("lng", DataModel.selectedLng);
                params.put("comments", DataModel.addressComments);
                params.put("category",DataModel.selectedCategory);
                params.put("db", "servihogar2020");
                params.put("action", "REQUEST_SERVICE");
                params.put("version", "NEW_VERSION");
                params.put("userid",_preference.getString("userid",""));
                params.put("service_id",_preference.getString("service_id",""));
                params.put("service_name",_preference.getString("service_name",""));
                return params;
            }
        };

        // Allows 30 seconds before a timeout, with Volley's default retry count and backoff
        // multiplier.
        myReq.setRetryPolicy(new DefaultRetryPolicy(30000,DefaultRetryPolicy.DEFAULT_MAX_RETRIES,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)); //set the time require to send the request or error.
        // Enqueued on the queue that Config returns for the static context; the listeners above
        // run later, on the main thread.
        Config.requestQueue(LocationScreenActivity.context).add(myReq);
    }









    /**
     * Map Logics begins Here.....
     */


    private void setUpMap(GoogleMap googleMap)
    {
        //begin......
        mMap = googleMap;
        // Is the user location enabled
        mMap.isMyLocationEnabled();
        // Compass is turned on here but switched off again by setupMap as soon as a location is
        // shown.
        mMap.getUiSettings().setCompassEnabled(true);



        // A known grant goes straight to reading the location; otherwise checkPermissions either
        // asks for permission or picks a provider and then calls getCoords itself.
        if(isPermissionGranted)
        {
            getCoords();
        }
        else
        {
            checkPermissions();

        }


    }



    /**
     * Reads the current position from a fresh GPSTracker, stores it in DataModel.lat/lng and lets
     * setupMap recreate the pin there and animate the camera. If the tracker cannot get a
     * location, no pin is placed and the tracker's settings alert is shown instead.
     */
    public void getCoords()
    {
        // Without this, setupMap would find ME non-null and keep the pin where it was, moving only
        // the camera.
        removeMarker();
        gps = new GPSTracker(context);
        // check if GPS enabled
        if(gps.canGetLocation())
        {

            // Reaching this branch is taken as proof of permission, so the next setUpMap skips
            // checkPermissions.
            isGPSenabled = true;
            isPermissionGranted = true;
            double lat = gps.getLatitude();
            double lng = gps.getLongitude();
            DataModel.lat=lat;
            DataModel.lng=lng;
            // setupMap reads the coordinates from DataModel.lat/lng, so they must be stored before
            // this call.
            setupMap(FROM_RADS_TO_DEGS);
            if (ME != null) {
                Log.d("SERVIHOGAR", "Marker TAG= "+ME.getTag());
            }

            // Asks for fine location only after the coordinates were read; the answer only updates
            // isPermissionGranted in onRequestPermissionsResult and does not re-read the location.
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSION_ACCESS_FINE_LOCATION);
            }

        }
        else
        {
            gps.showSettingsAlert();
            isGPSenabled=false;
        }
    }


    /**
     * Runs on every camera move; it moves the pin to the new map center so the pin appears fixed
     * while the map slides under it, and does nothing while ME is null. The Double arguments are
     * unboxed by LatLng, so a null would throw.
     */
    public static void updateCameraMarker(Double lat,Double lng)
    {
        LatLng userCoords = new LatLng(lat,lng);
        if(ME!=null)
        {
            ME.setPosition(userCoords);
            ME.setTag("me");
        }

    }


    /**
     * Static and dependent on mMap and context being set. Places the pin once, animates the camera
     * to DataModel.lat/lng, and installs the click, drag and camera listeners; each call replaces
     * the listeners set by an earlier call. The ff argument is not read in the body.
     */
    public static void setupMap(float ff)
    {
        //MOVE THE MAP TO CURRENT LOCATION
        LatLng coords = new LatLng(DataModel.lat,DataModel.lng);
        if(ME==null)
        {
            // Anchor (0.5, 0.5) centers the icon on the coordinate, and flat makes it rotate with
            // the map; 750 degrees is two full turns plus 30.
            ME = mMap.addMarker(new MarkerOptions()
                    .position(coords)
                    .anchor(0.5f, 0.5f)
                    .rotation(750)
                    .flat(true)
                    .title("Yo")
                    .snippet("Mi Posición")
                    .icon(BitmapDescriptorFactory.fromBitmap(resizeMapIcons("pin_location", 120, 120))));
            // The tag is set again in updateCameraMarker on every move.
            ME.setTag("me");
        }
        // Camera bearing uses the same 750 degrees as the flat pin's rotation, so the pin is
        // turned by the same angle as the map; zoom 17.5 shows a street-level view.
        CameraPosition newCamPos = new CameraPosition.Builder().target(coords).zoom(17.5f).bearing(750).build();
        mMap.animateCamera(CameraUpdateFactory.newCameraPosition(newCamPos));
        mMap.isBuildingsEnabled();
        mMap.getUiSettings().setTiltGesturesEnabled(false);
        mMap.getUiSettings().setCompassEnabled(false);
        // A tap on the map only logs; the location is chosen by moving the camera, not by tapping.
        mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                Log.d("SERVIHOGAR", "Map was clicked");
            }
        });


        // Dragging is cancelled: the marker is kept at its starting position
        mMap.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
            // Per-listener copy of the position at drag start, restored on every drag step.
            LatLng temp=null;
            public void onMarkerDragStart(Marker marker)
            {
                temp = marker.getPosition();
            }

            public void onMarkerDragEnd(Marker marker)
            {
                // Restoring on drag end as well means a drag from point A to point B still leaves
                // the marker at A.
                marker.setPosition(temp);
            }

            public void onMarkerDrag(Marker marker)
            {
                marker.setPosition(temp);
            }
        });

        // While the map moves, an invisible marker is replaced at the camera target and the
        // visible pin is moved to the same target, so both follow the map center.
        mMap.setOnCameraMoveListener(new GoogleMap.OnCameraMoveListener() {
            @Override
            public void onCameraMove() {
                if(null!=mCenterMarker)
                {
                    // Removing the previous hidden marker first keeps only one on the map; without
                    // it one marker per move event would pile up.
                    mCenterMarker.remove();
                }

                LatLng markerPos = mMap.getCameraPosition().target;
                mCenterMarker = mMap.addMarker(new MarkerOptions()
                        .position(mMap.getCameraPosition().target)
                        .anchor(0.5f, 0.05f)
                        .title("camera")
                        .visible(false));

                double lat = mMap.getCameraPosition().target.latitude;
                double lng = mMap.getCameraPosition().target.longitude;
                LocationScreenActivity.updateCameraMarker(lat,lng);


            }
        });

        mMap.setOnCameraMoveStartedListener(new GoogleMap.OnCameraMoveStartedListener() {
            @Override
            public void onCameraMoveStarted(int i) {
            }
        });



        // When the camera stops, its target becomes the chosen location; it also fires after the
        // initial animateCamera, so the device position is selected even if the user never pans.
        mMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                double lat = mMap.getCameraPosition().target.latitude;
                double lng = mMap.getCameraPosition().target.longitude;

                // The toast shows each time the camera settles, not only after a user pan.
                Config.toastCall(context,"Aqui!");

                // Stored as decimal strings because sendForm posts them as form fields; a latitude
                // of -0.5 becomes "-0.5".
                DataModel.selectedLat =String.valueOf(lat);
                DataModel.selectedLng =String.valueOf(lng);

            }
        });



    }


    /**
     * Draws a drawable resource into a 50x50 bitmap.
     * @param iconName drawable resource id
     * @return the drawn bitmap
     */
    private Bitmap generateBitmapFromDrawable(int iconName)
    {
        // The canvas is fixed at 50x50 pixels, so any drawable is stretched or shrunk to that
        // square regardless of its own size.
        Bitmap myBitmap = Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888);
        Canvas myCanvas = new Canvas(myBitmap);
        Drawable myDrawable = getResources().getDrawable(iconName);
        myDrawable.setBounds(0, 0, myBitmap.getWidth(), myBitmap.getHeight());
        myDrawable.draw(myCanvas);
        return myBitmap;
    }


    /**
     * Resolves the drawable by name in this app's package, decodes it and scales it without
     * filtering to the requested size; setupMap asks for 120x120. When no drawable has that name,
     * getIdentifier yields 0, decoding gives null, and scaling then throws.
     */
    public static Bitmap resizeMapIcons(String iconName,int width, int height)
    {
        Bitmap imageBitmap = BitmapFactory.decodeResource(context.getResources(),
                context.getResources().getIdentifier(iconName, "drawable", context.getPackageName()));
        Bitmap resizedBitmap = Bitmap.createScaledBitmap(imageBitmap, width, height, false);
        return resizedBitmap;
    }






    /**
     * Removes the pin from the map and clears the reference, so the next setupMap call creates a
     * new one; with no pin it does nothing.
     */
    public void removeMarker()
    {
        if(ME!=null){
            ME.remove();
            ME=null;
        }
    }






    /**
     * Picks the best enabled location provider with default criteria. If neither fine nor coarse
     * location is granted, it requests each missing one and stops there. If at least one is
     * granted, it marks permission as granted and reads the location through getCoords for the
     * GPS, network and passive providers.
     */
    public void checkPermissions()
    {
        mLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // Define the criteria how to select the location provider.
        Criteria criteria = new Criteria();    //default

        // Gets the best provider
        mProviderName = mLocationManager.getBestProvider(criteria, true);

        // Only when both are missing does it ask; with just one of them granted, the else branch
        // proceeds as if permission were complete.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            isPermissionGranted=false;
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // Two separate requests with two request codes; each result arrives in
                // onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION}, MY_PERMISSION_ACCESS_COARSE_LOCATION);
            }
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSION_ACCESS_FINE_LOCATION);
            }
        }
        else
        {
            // getBestProvider returns null when no provider is enabled; switching on a null String
            // would throw, so the empty string is substituted after sending the user to the
            // location settings.
            if(mProviderName==null || mProviderName.equals(""))
            {
                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                mProviderName = ""; // no provider to read from yet
            }
            isPermissionGranted=true;



            // Any of the three standard providers leads to the same pin reset and location read;
            // an empty or unrecognised name falls to default, leaving the map without a pin until
            // locate is pressed or the screen resumes.
            switch (mProviderName)
            {
                case LocationManager.GPS_PROVIDER:
                    Log.d("SERVIHOGAR", "GPS PROVIDER");
                    removeMarker();
                    getCoords();
                    break;


                case LocationManager.NETWORK_PROVIDER:
                    removeMarker();
                    getCoords();
                    Log.d("SERVIHOGAR", "Network");
                    break;

                case LocationManager.PASSIVE_PROVIDER:
                    removeMarker();
                    getCoords();
                    Log.d("SERVIHOGAR", "passive");
                    break;

                default:
                    break;
            }
        }

    }


    /**
     * Either grant only sets isPermissionGranted to true; a refusal only logs and never resets the
     * flag to false. Nothing is re-read here, so the location is fetched on the next locate press
     * or resume.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode) {
            case MY_PERMISSION_ACCESS_COARSE_LOCATION: {
                // An empty grantResults array, as when the request is interrupted, counts as not
                // granted.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    isPermissionGranted = true;

                } else {
                    Log.d("SERVIHOGAR", "COARSE Permissions Declined");
                }
                break;
            }
            case MY_PERMISSION_ACCESS_FINE_LOCATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    isPermissionGranted = true;

                } else {
                    Log.d("SERVIHOGAR", "FINE LOCATION Permissions Declined");
                }
                break;
            }
        }
    }



    /**
     * Reverse-geocodes one coordinate pair and copies the first result's address, city, state,
     * country, postal code and feature name, plus the coordinates, into UserModel. If
     * getFromLocation throws, the previous list is used; an empty or null list makes get(0) throw.
     */
    public void addressDetails(double lat,double lng)
    {

        geocoder = new Geocoder(this, Locale.getDefault());
        try {
            // Asks for at most one result, so only the closest match is considered.
            addresses = geocoder.getFromLocation(lat, lng, 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        String address = addresses.get(0).getAddressLine(0);
        String city = addresses.get(0).getLocality();
        String state = addresses.get(0).getAdminArea();
        String country = addresses.get(0).getCountryName();
        String postalCode = addresses.get(0).getPostalCode();
        String knownName = addresses.get(0).getFeatureName();


        UserModel.address=address;
        UserModel.addressCity=city;
        UserModel.addressState=state;
        UserModel.country=country;
        UserModel.addressZip=postalCode;
        UserModel.knownName=knownName;
        UserModel.latitude=lat;
        UserModel.longitude=lng;
    }



    /**
     * Reloads the preferences and, when a userid is stored, copies the saved profile into
     * UserModel and marks the user logged in; otherwise it opens the splash screen without
     * finishing this one.
     */
    public void checkUser()
    {
        _preference = getSharedPreferences("neptuno", Context.MODE_PRIVATE);
        if (!_preference.getString("userid", "").equals("")) {

            UserModel.uid = _preference.getString("userid", "");
            UserModel.phone = _preference.getString("phone", "");
            UserModel.email = _preference.getString("email", "");
            UserModel.image = _preference.getString("image", "");
            UserModel.firstname = _preference.getString("firstname", "");
            UserModel.lastname = _preference.getString("lastname", "");
            // Built from the two stored parts with a space between, so "X" and "Y" give "X Y".
            UserModel.fullname = _preference.getString("firstname", "") +" "+ _preference.getString("lastname", "");
            UserModel.isLogged = true;

        } else {
            Config.goTo(context, SplashScreenActivity.class);
        }
    }


    /**
     * Navigation Options
     */
    @Override
    public void onBackPressed() {

        // A visible login or SMS overlay takes the back press: both overlays close and the submit
        // button returns, without leaving the screen.
        if(DataModel.isModalOptionsVisible)
        {
            loginOptions.setVisibility(View.GONE);
            smsOptions.setVisibility(View.GONE);
            submit.setVisibility(View.VISIBLE);
            DataModel.isModalOptionsVisible = false;
        }
        else
        {
            // With no overlay up, back follows the same rules as the on-screen back button.
            checkGoBack();
        }
    }


    /**
     * Scans the running services reported by ActivityManager and matches on fully qualified class
     * name; the first match returns true.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }


    /**
     * Leaving is refused with a toast while a request is in flight. In booking mode the screen
     * just closes; otherwise Config.CLEAR runs first, so the request data from this screen is
     * cleared.
     */
    public void checkGoBack()
    {
        if (DataModel.isBackEnabled)
        {
            if (DataModel.isBooking)
            {
                finish();
            }
            else
            {
                Config.CLEAR();
                finish();
            }

        }
        else
        {
            Config.toastCall(context, getResources().getString(R.string.back_not_allowed));
        }
    }




    /**
     * LOGIN OPTIONS DIALOG LOGICS......
     */
    public void setupLoginOptions()
    {
        // The Facebook option is looked up here but wired in setupFacebook, which runs later in
        // onCreate.
        option1 = (RelativeLayout)findViewById(R.id.option1);
        option2 = (RelativeLayout)findViewById(R.id.option2);

        closeOptions=(Button) findViewById(R.id.closeOptions);


        option1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Swaps the login overlay for the SMS overlay; the flag stays true so back closes
                // it.
                loginOptions.setVisibility(View.GONE);
                smsOptions.setVisibility(View.VISIBLE);
                DataModel.isModalOptionsVisible = true;
            }
        });

        closeOptions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Closing the options brings back the submit button so the customer can confirm
                // again.
                submit.setVisibility(View.VISIBLE);
                loginOptions.setVisibility(View.GONE);
                DataModel.isModalOptionsVisible = false;
            }
        });
    }




    /**
     * SMS MODAL LOGIN LOGICS Here.....
     */

    public void setupSmsOptions()
    {
        // Looks up all SMS views before checkSmsUi, which reads several of them to show the right
        // stage.
        sms_options_text=(TextView) findViewById(R.id.sms_options_text);
        helpingText = (TextView) findViewById(R.id.helpingText);
        smsPhone =(EditText) findViewById(R.id.phone);
        confirmPhone =(Button) findViewById(R.id.confirmPhone);
        closeSms=(Button) findViewById(R.id.closeSms);

        sms_layer_0 = (RelativeLayout) findViewById(R.id.sms_layer_0);
        sms_layer_1 = (RelativeLayout) findViewById(R.id.sms_layer_1);

        pin_1 = (EditText) findViewById(R.id.pin1);
        pin_2 = (EditText) findViewById(R.id.pin2);
        pin_3 = (EditText) findViewById(R.id.pin3);
        pin_4 = (EditText) findViewById(R.id.pin4);

        checkSmsUi();
        closeSms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Going back from the SMS overlay shows the login options again with the submit
                // button still hidden.
                DataModel.isModalOptionsVisible = false;
                smsOptions.setVisibility(View.GONE);
                loginOptions.setVisibility(View.VISIBLE);
                submit.setVisibility(View.GONE);
            }
        });


    }


    /************************************
     * Generate PIN for New SMS LOGIN
     *************************************/
    private void generateSmsPin()
    {
        // Back stays blocked until the server answers or fails. A reply goes to parseSmsJson,
        // which stores the pins and switches to the pin stage.
        DataModel.isBackEnabled = false;

        StringRequest myReq = new StringRequest(Request.Method.POST, "https://api.example/CORE.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        String result = response.replaceAll("[^\\x00-\\x7F]", "");
                        Log.d("SERVIHOGAR", "-->SMS: "+result);
                        DataModel.isBackEnabled = true;
                        parseSmsJson(result);


                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The error path re-enables back and shows the network toast.
                volleyError(true);
            }
        })
        {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("db","servihogar2020");
                // The phone is trimmed when the body is built, so surrounding spaces are not sent.
                params.put("phone", smsPhone.getText().toString().trim());
                params.put("action","GENEARTE_SMS_PIN");
                return params;
            }
        };

        myReq.setRetryPolicy(new DefaultRetryPolicy(30000,DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)); //set the time require to send the request or error.
        Config.requestQueue(LocationScreenActivity.context).add(myReq);

    }


    /**
     * Expects a JSON object with a "result" array; each element's pins and user fields are saved
     * with is_sms_requested "yes", and the UI switches to the pin stage. optString yields "" for a
     * missing key. With several elements the last one wins; an empty array stores nothing and
     * leaves the phone stage showing. Malformed JSON only toasts.
     */
    private void parseSmsJson(String response)
    {
        try
        {
            JSONObject obj = new JSONObject(response);
            JSONArray jArray = obj.getJSONArray("result");

            for(int i = 0; i < jArray.length(); i++)
            {

                JSONObject jObject = jArray.optJSONObject(i);

                String generated_pin= jObject.optString("generated_pin");
                String default_pin= jObject.optString("default_pin");
                String userid= jObject.optString("userid");
                String firstname= jObject.optString("firstname");
                String lastname= jObject.optString("lastname");
                String email= jObject.optString("email");
                String phone= jObject.optString("phone");

                //save the pins and user data in preference for future use....
                SharedPreferences.Editor editor = _preference.edit();
                editor.putString("sms_default_pin", default_pin);
                editor.putString("sms_generated_pin", generated_pin);
                // This flag is what checkSmsUi and the confirm button read to tell the phone stage
                // from the pin stage.
                editor.putString("is_sms_requested", "yes");
                // Held under temp_ keys so the customer counts as logged in only after a correct
                // pin copies them to the real keys.
                editor.putString("temp_user_id", userid);
                editor.putString("temp_user_firstname", firstname);
                editor.putString("temp_user_lastname", lastname);
                editor.putString("temp_user_email", email);
                editor.putString("temp_user_phone", phone);
                editor.apply();

               checkSmsUi();

            }



        } catch (JSONException e)
        {
            e.printStackTrace();
            Config.toastCall(context, "Algo salio mal, vuelve a intentarlo!");

        }
    }





    /**
     * The stage depends on the stored is_sms_requested flag, not on the UI, so the pin stage
     * survives leaving and reopening this screen until a correct pin clears the flag. Each call
     * also replaces the confirm button's listener.
     */
    public void checkSmsUi()
    {
        // ui changes....
        if (_preference.getString("is_sms_requested","").isEmpty())
        {
            // Phone stage: the SMS overlay can be closed, and the button requests a pin.
            closeSms.setVisibility(View.VISIBLE);
            sms_layer_0.setVisibility(View.VISIBLE);
            sms_layer_1.setVisibility(View.GONE);
            confirmPhone.setText("Solicitar Pin");
            helpingText.setText(context.getResources().getString(R.string.enter_sms_phone));

        }
        else
        {
            // Pin stage: the close button is hidden, so the overlay can only be left by a back
            // press while isModalOptionsVisible is true.
            closeSms.setVisibility(View.GONE);
            sms_layer_0.setVisibility(View.GONE);
            sms_layer_1.setVisibility(View.VISIBLE);
            sms_options_text.setText("Ingresa el pin de 4 digitos");
            helpingText.setText(context.getResources().getString(R.string.no_pin_received));
            confirmPhone.setText("Confirmar");

        }



        // The click re-reads the flag, so the behavior matches the stored stage even if the views
        // were changed since this call.
        confirmPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {

                //generate pin logic...
                if (_preference.getString("is_sms_requested", "").isEmpty())
                {

                    // This check is not trimmed, so only a truly empty field is rejected here.
                    if (smsPhone.getText().toString().isEmpty())
                    {
                        Config.toastCall(context, "Numero de celular no puede estar vacio!!!");

                    }
                    else
                    {

                        //generate new SMS Pin...
                        generateSmsPin();



                    }

                }
                else  // authenticate and login...
                {

                    //enter the 4 numbers...
                    if (pin_1.getText().toString().isEmpty()
                            || pin_2.getText().toString().isEmpty()
                            || pin_3.getText().toString().isEmpty()
                            || pin_4.getText().toString().isEmpty())
                    {
                        Config.toastCall(context, "Rellena el pin de 4 digitos!!!");

                    }
                    else
                    {
                        String PIN1 = pin_1.getText().toString();
                        String PIN2 = pin_2.getText().toString();
                        String PIN3 = pin_3.getText().toString();
                        String PIN4 = pin_4.getText().toString();

                        // The four one-digit boxes are joined in order, so 1, 2, 3 and 4 give
                        // "1234".
                        String PIN = PIN1 + PIN2 + PIN3 + PIN4;




                        String _default = _preference.getString("sms_default_pin", "");
                        String _pin = _preference.getString("sms_generated_pin", "");
                        String _userid = _preference.getString("temp_user_id", "");
                        String _firstname = _preference.getString("temp_user_firstname", "");
                        String _lastname = _preference.getString("temp_user_lastname", "");
                        String _email = _preference.getString("temp_user_email", "");
                        String _phone = _preference.getString("temp_user_phone", "");



                        // Either the pin generated by the server or the default pin is accepted,
                        // compared without regard to case.
                        if(PIN.equalsIgnoreCase(_pin)
                           || PIN.equalsIgnoreCase(_default))
                        {

                            //save user data in preference for future use....
                            SharedPreferences.Editor editor = _preference.edit();
                            // Clearing the pin state returns the SMS overlay to the phone stage on
                            // the next checkSmsUi call.
                            editor.putString("sms_default_pin", "");
                            editor.putString("sms_generated_pin", "");
                            editor.putString("is_sms_requested", "");
                            // The temporary user becomes the stored customer; apply updates the
                            // in-memory preferences at once, so sendForm's getParams already reads
                            // this userid.
                            editor.putString("userid", _userid);
                            editor.putString("type", "customer");
                            editor.putString("firstname", _firstname);
                            editor.putString("lastname", _lastname);
                            editor.putString("email", _email);
                            editor.putString("phone", _phone);
                            editor.apply();



                            // Login succeeded, so the service request is sent with the reference
                            // already entered in the confirm popup.
                            sendForm();


                        }// checking if pin entered was accurate...
                        else
                        {
                            Config.toastCall(context, "El pin ingresado es invalido!!!");
                        }

                    }

                }







            }
        });
    }

    /**
     * ***********************************
     * FACEBOOK LOGIN...........
     * **********************************
     */



    public void setupFacebook()
    {

        // Initializes the Facebook SDK, starts app-event logging and registers the login callback
        // before the option2 button can start a login.
        FacebookSdk.fullyInitialize();

        AppEventsLogger.activateApp(getApplication());
        callbackManager = CallbackManager.Factory.create();


        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult)
                    {


                        // After login, a Graph "me" request fetches id, names and email; the
                        // profile comes from Profile.getCurrentProfile.
                        GraphRequest request = GraphRequest.newMeRequest(
                                loginResult.getAccessToken(),
                                new GraphRequest.GraphJSONObjectCallback() {
                                    @Override
                                    public void onCompleted(JSONObject object,GraphResponse response)
                                    {

                                        try {

                                            Log.i("SERVIHOGAR", "Facebook: " + object + " RESPONSE:" + response);
                                            // getString throws when the account returns no email,
                                            // so such a login ends in the catch block below.
                                            facebookEmail=object.getString("email");

                                            //get all the details from graphApi request which has been returned...
                                            accessToken = loginResult.getAccessToken();
                                            profile = Profile.getCurrentProfile();
                                            facebookName=profile.getFirstName();
                                            facebookLastname=profile.getLastName();
                                            facebookID=profile.getId();

                                            // Asks for a 400x400 picture; its URI is kept as a
                                            // string and posted and stored as the user image.
                                            Uri imgUri= profile.getProfilePictureUri(400,400);
                                            facebookIMG=String.valueOf(imgUri);

                                            DataModel.isFacebook=true;


                                            // Registers or logs in the customer on the server,
                                            // which then sends the service request.
                                            checkFacebookLogin("customer");

                                        }
                                        catch (Exception et)
                                        {
                                            // Any failure while reading the response or profile
                                            // marks the login as not from Facebook and shows the
                                            // message.
                                            DataModel.isFacebook=false;
                                            Log.i("SERVIHOGAR", " Facebook error:" +et);
                                            Config.toastCall(context, "Error de facebook: "+et.getMessage());

                                        }
                                    }
                                });
                        Bundle parameters = new Bundle();
                        parameters.putString("fields", "id,name,first_name,last_name,email");
                        request.setParameters(parameters);
                        request.executeAsync();


                    }

                    @Override
                    public void onCancel() {

                        DataModel.isFacebook=false;
                        // Logging out after a cancel or error makes the next attempt start a new
                        // login.
                        LoginManager.getInstance().logOut();
                        Config.toastCall(context, "Facebook Cancelado, vuelve a intentarlo ");
                    }

                    @Override
                    public void onError(FacebookException error) {
                        DataModel.isFacebook=false;
                        LoginManager.getInstance().logOut();
                        Config.toastCall(context, "Error de facebook: "+error.getMessage());

                    }
                });


        option2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens Facebook login with the public profile and email permissions; the result
                // comes back through onActivityResult to callbackManager.
                LoginManager.getInstance().logInWithReadPermissions(LocationScreenActivity.this, Arrays.asList("public_profile", "email"));

            }
        });
    }




    /**
     * FACEBOOK SERVER CONNECTIONS AND ACTIONS LOGICS HERE
     *
     * @param type customer or worker...
     */

    private void checkFacebookLogin(final String type)
    {
        // Back stays blocked here and is re-enabled later by sendForm, by volleyError, or after
        // another round for "fb_first_time", when it is blocked again.
        DataModel.isBackEnabled = false;

        StringRequest myReq = new StringRequest(Request.Method.POST, "https://api.example/USERS_API_V1.php",
                new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                String result = response.replaceAll("[^\\x00-\\x7F]", "");
                Log.d("SERVIHOGAR", "-->FACEBOOK LOGIN: "+result);
                // The type passed in is carried through so a repeated call sends the same type.
                parseJSON(result,type);


            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                volleyError(true);
            }
        })
        {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                // Device and push identifiers from DataModel are posted with the Facebook profile
                // fields.
                params.put("device_user_id",DataModel.oneSignalId);
                params.put("device_reg_id",DataModel.oneSignal_Reg_Id);
                params.put("device_model",DataModel.deviceModel);
                params.put("db","servihogar2020");
                params.put("fbid",facebookID);
                params.put("firstname",facebookName);
                params.put("lastname",facebookLastname);
                params.put("email",facebookEmail);
                params.put("image",facebookIMG);
                params.put("topology","ANDROID");
                params.put("type",type);
                params.put("action","FACEBOOKLOGIN");
                return params;
            }
        };

        myReq.setRetryPolicy(new DefaultRetryPolicy(30000,DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)); //set the time require to send the request or error.
        Config.requestQueue(LocationScreenActivity.context).add(myReq);
    }





    /**
     * Reads the first element of the response's "result" array. "fb_first_time" repeats the
     * Facebook login request. "valid" saves the profile and sends the service request. Any other
     * status, including an empty one after a parse failure, ends with the invalid-access toast.
     */
    private void parseJSON(String response,String type)
    {
        //parse the results String...............
        //fields read before a failure keep their values, the rest stay empty

        JSONObject jsonObject = null;
        JSONArray jsonArray = null;

        String _LOGIN_STATUS = "";
        String _ID = "";
        String _FULLNAME = "";
        String _FIRSTNAME = "";
        String _LASTNAME = "";
        String _TYPE = "";
        String _EMAIL = "";
        String _PHONE = "";
        String _ADDRESS = "";
        String _IMAGE = "";
        String _ONE_SIGNAL = "";
        String _CARDTOKEN = "";
        String _DOCUMENT = "";
        String _CREDITS = "";
        String _STATUS = "";
        String _CATEGORY="";

        try
        {
            jsonObject = new JSONObject(response);
            jsonArray = jsonObject.getJSONArray("result");
            // getJSONObject(0) throws on an empty array, which leaves every field empty and so
            // leads to the invalid-access branch.
            JSONObject c = jsonArray.getJSONObject(0);

            _LOGIN_STATUS = c.getString("login_status");
            _ID = c.getString("id");
            _FULLNAME = c.getString("fullname");
            _FIRSTNAME =c.getString("firstname");
            _LASTNAME = c.getString("lastname");
            _TYPE = c.getString("type");
            _EMAIL = c.getString("email");
            _PHONE = c.getString("phone");
            _ADDRESS = c.getString("address");
            _IMAGE = c.getString("image");
            _ONE_SIGNAL = c.getString("notificationsPush");
            _CARDTOKEN = c.getString("cardToken");
            _DOCUMENT = c.getString("document");
            _CREDITS = c.getString("credits");
            _STATUS = c.getString("status");
            _CATEGORY= c.getString("category");

        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }


        //CLEAR THE TRASH WITHIN THE STRING VARIABLES
        //LATIN CHARACTER
        String cleanStringStatus = _LOGIN_STATUS.replaceAll("[^\\x00-\\x7F]", "");

        //first time login (FACEBOOK)
        if (cleanStringStatus.trim().equalsIgnoreCase("fb_first_time"))
        {
            //VOLLEY FACEBOOK REQUEST...

            checkFacebookLogin(type);

        }
        //continue ...
        else if (cleanStringStatus.trim().equalsIgnoreCase("valid"))
        {
            //save user data in preference for future use....
            SharedPreferences.Editor editor = _preference.edit();
            // The stored "userid" is what POPUPCONFIRM checks next time, so after this the
            // customer is not asked to log in again.
            editor.putString("userid", _ID);
            editor.putString("fullname", _FULLNAME);
            editor.putString("firstname", _FIRSTNAME);
            editor.putString("lastname", _LASTNAME);
            editor.putString("email", _EMAIL);
            editor.putString("phone", _PHONE);
            editor.putString("address", _ADDRESS);
            editor.putString("type", _TYPE);
            // The Facebook picture URI is stored here, not the server's "image" field.
            editor.putString("image", facebookIMG);
            editor.putString("notifications", _ONE_SIGNAL);
            editor.putString("cardToken", _CARDTOKEN);
            editor.putString("document", _DOCUMENT);
            editor.putString("credits", _CREDITS);
            editor.putString("category", _CATEGORY);
            editor.apply();

            UserModel.uid = _ID;
            UserModel.phone = _PHONE;
            UserModel.email = _EMAIL;
            UserModel.fullname =_FULLNAME;
            UserModel.firstname = _FIRSTNAME;
            UserModel.lastname = _LASTNAME;
            UserModel.isLogged = true;
            UserModel.type = _TYPE;
            UserModel.credits = _CREDITS;



            // Logged in, so the service request goes out at once with the reference from the
            // confirm popup.
            sendForm();
        } else {
            // The server answered, so back is re-enabled without the network toast and only the
            // invalid-access message is shown.
            volleyError(false);
            Config.toastCall(context, getResources().getString(R.string.invalid_access_2));
        }

    }





    /**
     * ERROR HANDLING
     *
     * @param showToast whether to show the network error toast
     */
    public void volleyError(boolean showToast)
    {
        // Every request path here uses it to end the back-navigation lock; pass false when the
        // server answered but refused, so only the caller's own message appears.
        DataModel.isBackEnabled = true;
        if (showToast)
        {
            Toast.makeText(context, getResources().getString(R.string.volleyError), Toast.LENGTH_LONG).show();
        }
    }








    /**
     * FACEBOOK LOGIN CALL BACK METHODS....
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Passed to the Facebook callback manager first so the login result reaches the callback
        // registered in setupFacebook.
        callbackManager.onActivityResult(requestCode,resultCode,data);
        super.onActivityResult(requestCode,resultCode,data);
    }








    /**
     * MAPS ACTIVITY LOGICS HERE....
     */
    @Override
    protected void onPause() {
        // Forwarded so the MapView pauses with the activity.
        super.onPause();
        mapView.onPause();
    }

    /**
     * Forwarded so the MapView can release memory too.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    /**
     * Saves the MapView's state into the same bundle that onCreate hands to mapView.onCreate.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }


    /**
     * Forwarded so the MapView releases its resources with the activity.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        mapView.onDestroy();

    }

    /**
     * A ready map gets a fresh location read, and the pin is rebuilt; otherwise another map
     * request is queued, so setUpMap may run from both this callback and the one in onCreate.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        mapView.onResume();

        if(mMap != null)
        {
            getCoords();
        }
        else
        {
            mapView.getMapAsync(new OnMapReadyCallback()
            {
                @Override
                public void onMapReady(GoogleMap googleMap)
                {
                    setUpMap(googleMap);
                }
            });
        }




    }


    /**
     * Returning false leaves the Maps default in place: the camera centers on the tapped marker
     * and its info window opens.
     */
    @Override
    public boolean onMarkerClick(Marker marker)
    {
        return false;
    }
}
