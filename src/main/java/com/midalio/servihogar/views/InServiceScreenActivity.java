/*
 * Shows the service now in progress, built from the JSON string in DataModel.JSON_FOR_SERVICE.
 * onCreate runs parseResult on that string, which fills the card views and copies phone,
 * coordinates, ids, avatar and comment strings into static fields. The buttons read those fields:
 * the map button opens the coordinates in the maps app, the call button dials PHONE once
 * CALL_PHONE is granted, the details button opens a popup with SERVICE_COMMENTS, and the finish
 * button opens LeaveReviewScreenActivity. Both back paths ask through onBACK before leaving, and
 * onResume sends the user to SplashScreenActivity when no service JSON is held.
 */
package com.midalio.servihogar.views;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.midalio.servihogar.Config;
import com.midalio.servihogar.DataModel;
import com.midalio.servihogar.R;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The screen's state sits partly in view fields and partly in the public static strings below,
 * which outlive the instance.
 */
public class InServiceScreenActivity extends Activity {

    /**
     * Request code for the CALL_PHONE permission request made by the call button.
     */
    private static final int REQUEST_PHONE_CALL = 1;
    //GLOBAL PROPERTIES
    public Context context;
    public SharedPreferences _preference;
    //CARD COMPONENTS
    public Button gpsBtn;
    public Button backBtn;
    public Button callBtn;
    public Button finishBtn;
    public Button reviewsBtn;
    public Button moreInfoBtn;
    //COMPONENTS
    public TextView title;
    public CircleImageView cardAvatar;
    public TextView cardTitle;
    public TextView cardDesc1;
    public TextView cardDesc2;
    public TextView cardRating;
    public TextView addressComments;
    //MATERIAL COMPONENTS
    MaterialDialog dialog;
    private TextView TITLE;
    private ImageView closeButton;
    private com.rey.material.widget.Button btnConfirm;
    private TextView DETAILS;
    private View positiveAction;
    //GLOBAL POST PROPERTIES
    public static String SERVICE_ID = "";
    public static String PERSON_ID = "";
    public static String AVATAR_URL = "";
    public static String LAT = "";
    public static String LNG = "";
    public static String GEO = "";
    public static String PHONE = "";
    public static String ADDRESS_COMMENTS = "";
    public static String SERVICE_COMMENTS = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.in_work_screen);

        _preference = getSharedPreferences("neptuno", MODE_PRIVATE);
        context = InServiceScreenActivity.this;

        //CARD COMPONENTS
        cardAvatar = findViewById(R.id.card_avatar);
        cardTitle = findViewById(R.id.card_fullname);
        cardDesc1 = findViewById(R.id.card_description);
        cardDesc2 = findViewById(R.id.card_description_2);
        cardRating = findViewById(R.id.rating);
        gpsBtn = findViewById(R.id.gps);
        //BUTTONS
        backBtn =  findViewById(R.id.backBtn);
        callBtn = findViewById(R.id.callBtn);
        finishBtn = findViewById(R.id.finishBtn);
        reviewsBtn = findViewById(R.id.reviewsBtn);
        moreInfoBtn = findViewById(R.id.moreInfo);
        // Stays as laid out until parseResult finds non-empty address comments.
        addressComments = findViewById(R.id.addressComments);



        //PARSE THE SERVICE CONTENT AND SET IT
        parseResult(DataModel.JSON_FOR_SERVICE);


        //OPEN  GPS
        gpsBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Builds a loc: query from the stored strings, for example LAT "19.4" and LNG
                // "-99.1" give q=loc:19.4,-99.1; empty values give q=loc:, with nothing on either
                // side of the comma.
                String map = "http://maps.google.com/maps?q=loc:" + LAT + "," + LNG;
                Uri gmmIntentUri = Uri.parse(map);
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                // Limits the intent to the maps app package, so resolveActivity returns null when
                // that app is missing and the toast is shown instead.
                mapIntent.setPackage("com.google.android.apps.maps");
                if (mapIntent.resolveActivity(getPackageManager()) != null) {
                    startActivity(mapIntent);
                }else{
                    Config.toastCall(context,"Debes de instalar google maps en tu android!");
                }
            }
        });

        //ask before leaving the service
        backBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBACK();
            }
        });

        //Float button "more info" does nothing
        moreInfoBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            }
        });

        //SHOW SERVICE DETAILS
        reviewsBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showInfoPopup();
            }
        });


        // PERFORM A CALL
        callBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Without the permission, the tap only asks for it and shows a toast; the user has
                // to tap again after granting it to place the call.
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(InServiceScreenActivity.this,
                            new String[]{Manifest.permission.CALL_PHONE},
                            REQUEST_PHONE_CALL);
                    Config.toastCall(context, "Necesitas otorgar permisos a la app para poder llamar!");
                }else{
                    // ACTION_CALL dials at once with no confirmation, using PHONE from
                    // parseResult; an empty PHONE gives a bare "tel:" URI.
                    Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + PHONE));
                    startActivity(intent);
                }
            }
        });

        //Go to the rate page !
        finishBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Unlike the dialog path in onBACK, this path also finishes the screen.
                Config.goTo(context, LeaveReviewScreenActivity.class);
                finish();
            }
        });

    }

    /**
     * Returns true below API 23, when context or permissions is null, or when the list is empty.
     * Otherwise it stops at the first permission not granted, so {CALL_PHONE,
     * ACCESS_FINE_LOCATION} with location denied gives false.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    //PARSE THE RESULT
    private void parseResult(String result){
        // The locals start empty, so keys missing from a row, read with optString, leave "" in the
        // views and statics.
        String PERSON_NAME = "";
        String PERSON_LAST = "";
        String PERSON_PHONE = "";
        String PERSON_LATS = "";
        String PERSON_LNGS = "";
        String CATEGORY = "";
        String RATING_CODE = "";
        String AVATAR_IMAGE_URL = "";
        String TRANSCODE = "";
        // These two locals, and the comment locals below, hide the static fields of the same name,
        // so the writes below use InServiceScreenActivity.X.
        String SERVICE_ID = "";
        String PERSON_ID = "";
        String SERVICE_COMMENTS = "";
        String ADDRESS_COMMENTS = "";
        try {
            JSONObject obj = new JSONObject(result);
            JSONArray posts = obj.getJSONArray("result");
            // Each row overwrites the same views and statics, so only the last row is shown. An
            // empty array changes nothing.
            for (int i = 0; i < posts.length(); i++) {
                JSONObject post = posts.optJSONObject(i);
                String STATUS = post.optString("status");
                PERSON_NAME = post.optString("firstname");
                PERSON_LAST = post.optString("lastname");
                PERSON_PHONE = post.optString("phone");
                PERSON_LATS = post.optString("lat");
                PERSON_LNGS = post.optString("lng");
                CATEGORY = post.optString("category");
                RATING_CODE = post.optString("rating");
                AVATAR_IMAGE_URL = post.optString("image");
                TRANSCODE = post.optString("transcode");
                SERVICE_ID = post.optString("service_id");
                PERSON_ID = post.optString("person_id");
                SERVICE_COMMENTS = post.optString("service_comments");
                ADDRESS_COMMENTS = post.optString("address_comments");
                //SETTING VALUES
                cardTitle.setText(PERSON_NAME+" "+PERSON_LAST);
                cardDesc1.setText(CATEGORY);
                cardDesc2.setText(TRANSCODE);
                cardRating.setText(RATING_CODE);
                InServiceScreenActivity.PHONE = PERSON_PHONE;
                InServiceScreenActivity.LAT = PERSON_LATS;
                InServiceScreenActivity.LNG = PERSON_LNGS;
                // For example "19.4" and "-99.1" give "geo:19.4,-99.1".
                InServiceScreenActivity.GEO = "geo:"+PERSON_LATS+","+PERSON_LNGS;
                InServiceScreenActivity.PERSON_ID = PERSON_ID;
                InServiceScreenActivity.SERVICE_ID = SERVICE_ID;
                InServiceScreenActivity.AVATAR_URL = AVATAR_IMAGE_URL;
                // The avatar loads only for a non-empty URL; Picasso shows the spinner while
                // loading and the noimage drawable on failure.
                if (!AVATAR_IMAGE_URL.equalsIgnoreCase(""))
                    Picasso.with(context).load(InServiceScreenActivity.AVATAR_URL).placeholder( R.drawable.spinner).error(R.drawable.noimage).into(cardAvatar);
                InServiceScreenActivity.ADDRESS_COMMENTS = ADDRESS_COMMENTS;
                InServiceScreenActivity.SERVICE_COMMENTS = SERVICE_COMMENTS;
                //show the address comments if not empty
                if (!ADDRESS_COMMENTS.equalsIgnoreCase("")){
                    addressComments.setVisibility(View.VISIBLE);
                    addressComments.setText(InServiceScreenActivity.ADDRESS_COMMENTS);
                }

            }
        } catch (JSONException e) {
            // On a parse error the card keeps its layout defaults and the statics keep whatever
            // earlier values they held.
            e.printStackTrace();
        } // JSON Parsing end.
    }


    //POPUP WITH THE SERVICE DETAILS
    public void showInfoPopup(){
        // Builds a new dialog on each tap from the popup_confirm_text layout and stores it in the
        // dialog field used by both close handlers.
        dialog = new MaterialDialog.Builder(context)
                .title(" ")
                .customView(R.layout.popup_confirm_text, true)
                .negativeText("")
                .titleColorRes(R.color.white)
                .contentColorRes(R.color.white)
                .negativeColorRes(R.color.white)
                .backgroundColor(Color.parseColor("#00000001"))
                .build();

        // Swaps the window background for the transparent color resource, so only the custom
        // layout's own background shows.
        dialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
        positiveAction = dialog.getActionButton(DialogAction.POSITIVE);
        //init customview
        TITLE =  dialog.getCustomView().findViewById(R.id.title);
        DETAILS =  dialog.getCustomView().findViewById(R.id.description);
        btnConfirm =  dialog.getCustomView().findViewById(R.id.submit);
        closeButton =  dialog.getCustomView().findViewById(R.id.closeButton);

        TITLE.setText("Detalles del servicio.");
        // Shows the static SERVICE_COMMENTS that parseResult stored, or "" if parsing never
        // reached it.
        DETAILS.setText(SERVICE_COMMENTS);

        //Close button
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            // The confirm button and the close icon both only dismiss the popup.
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        //Close popup
        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();

    }

    //ASK THE USER TO FINISH THE SERVICE BEFORE LEAVING
    public void onBACK(){
        // Choosing "Si" hands LeaveReviewScreenActivity to Config.goTo without finishing this
        // screen; "No" only closes the dialog.
        new MaterialDialog.Builder(context)
                .title("MENSAJE")
                .titleColorRes(R.color.white)
                .content("No puedes salir del servicio en curso, para salir debes de finalizarlo, deseas finalizarlo?")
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
                        //go to next screen
                        Config.goTo(context, LeaveReviewScreenActivity.class);
                    }
                }).show();
    }

    // On press back button from Android softkeys: the same question as the on-screen back
    @Override
    public void onBackPressed() {
        // super.onBackPressed is never called, so the system back key cannot close this screen
        // directly.
        onBACK();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Sets the shared Config flag that onResume clears.
        Config.appIsPaused  = true;
    }
    @Override
    public void onResume() {
        super.onResume();
        // Runs after onCreate as well, so an empty JSON first fails in parseResult with a logged
        // error, then redirects to SplashScreenActivity and finishes this screen.
        if (DataModel.JSON_FOR_SERVICE.equalsIgnoreCase("")){
            Config.goTo(context, SplashScreenActivity.class);
            finish();
        }
        Config.appIsPaused  = false;
    }
}
