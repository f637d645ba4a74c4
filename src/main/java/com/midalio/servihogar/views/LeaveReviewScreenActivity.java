/*
 * Shows the person tied to the current service and lets the user rate them and leave a comment
 * before the service is closed. onCreate finds the views, copies each rating bar change into
 * STARS, and fills the header from DataModel.JSON_FOR_SERVICE through parseResult, which also sets
 * the PERSON_ID and SERVICE_ID that sendData later posts. The finish button needs a comment and a
 * rating before it calls sendData. sendData shows a blocking progress dialog, posts the review
 * with Volley and, on a "success" reply, clears the stored in-service flag and returns to the
 * splash screen.
 */
package com.midalio.servihogar.views;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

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
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LeaveReviewScreenActivity extends Activity {

    /**
     * Set by parseResult from the service JSON; being static, they keep the last values across
     * instances of this screen until parseResult overwrites them.
     */
    private static String AVATAR_URL   = "";
    private static String PERSON_ID    = "";
    private static String SERVICE_ID   = "";
    /**
     * Stays empty until this screen's rating bar reports a change. The finish check treats empty
     * as "not rated yet".
     */
    private String STARS   = "";
    /**
     * Static view references reassigned in each onCreate; comments is read again when Volley asks
     * sendData's request for its parameters.
     */
    public static TextView userFullname;
    public static CircleImageView userImage;
    public static Button backBtn,finishBtn;
    public static EditText comments;
    public static SharedPreferences _preference;
    public static Context context;
    RatingBar ratingBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.finish_service_screen);

        // Same preferences file the login screen writes; sendData reads type and userid from it,
        // and the success dialog clears is_in_service in it.
        _preference = this.getSharedPreferences("neptuno", Context.MODE_PRIVATE);
        context = this;

        comments      = findViewById(R.id.comments);
        backBtn       = findViewById(R.id.backBtn);
        finishBtn     = findViewById(R.id.finishBtn);
        userFullname  = findViewById(R.id.userFullname);
        userImage     = findViewById(R.id.userImage);
        ratingBar = findViewById(R.id.ratingBar1);

        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the in-service screen through Config.goTo and finishes this one;
                // onBackPressed does the same, so both ways out lead to the same place.
                Config.goTo(context, InServiceScreenActivity.class);
                finish();
            }
        });

        finishBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The comment is checked before the rating, so one tap shows at most one toast; a
                // comment of only spaces passes this check but is sent trimmed to empty.
                if(comments.getText().toString().equalsIgnoreCase("")){

                    Config.toastCall(context, "Por favor déjanos un comentario!");

                }else{

                    if(STARS.equalsIgnoreCase("")){
                        Config.toastCall(context, "Por favor califíca al usuario!");
                    }else{
                        sendData();
                    }
                }
            }
        });

        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                // Stores the rating as text, e.g. 3.5 becomes "3.5"; fromUser is ignored, and a
                // rating of 0 becomes "0.0", which is non-empty and passes the finish check.
                STARS = String.valueOf(rating);
            }
        });

        // Runs after the views are found because parseResult writes into userFullname and
        // userImage.
        parseResult(DataModel.JSON_FOR_SERVICE);
    }

    public void sendData() {

        // Non-cancelable indeterminate dialog; both the success and error listeners dismiss it, so
        // it stays up until Volley reports back.
        final MaterialDialog miDialogo = new MaterialDialog.Builder(this)
                .title("Enviando...")
                .titleColorRes(R.color.colorPrimaryDark)
                .content("Por favor espera mientras realizamos la calificación!")
                .contentColorRes(R.color.colorPrimaryDark)
                .cancelable(false)
                .iconRes(R.drawable.icon)
                .maxIconSize(80)
                .backgroundColorRes(R.color.colorPrimary)
                .progress(true, 0)
                .build();
        miDialogo.show();

        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://api.example/SERVICES_API_V1.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        miDialogo.dismiss();
                        // Removes every non-ASCII character before comparing, so only a reply that
                        // reads exactly "success" apart from case and such characters counts;
                        // whitespace is kept, so " success" takes the error toast.
                        String result = response.replaceAll("[^\\x00-\\x7F]", "");

                        Log.d("SERVIHOGAR", ": DATA RESULT -> " + result);

                        if(result.equalsIgnoreCase("success")) {

                            new MaterialDialog.Builder(context)
                                    .title("MENSAJE")
                                    .titleColorRes(R.color.white)
                                    .content("Gracias por utilizar nuestra plataforma, esperamos que tu problema haya sido solucionado satisfactoriamente, tu calificación y comentarios han sido guardados en el perfil del usuario.")
                                    .contentColorRes(R.color.white)
                                    .backgroundColorRes(R.color.colorPrimaryDark)
                                    .positiveText("Continuar")
                                    .positiveColorRes(R.color.success )
                                    .iconRes(R.drawable.star)
                                    .maxIconSize(80)
                                    .cancelable(false)
                                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                                        @Override public void onClick(MaterialDialog dialog, DialogAction which) {

                                            // The in-service flag is cleared by storing an empty
                                            // string, not by removing the key, before the app
                                            // restarts at the splash screen.
                                            SharedPreferences.Editor editor = _preference.edit();
                                            editor.putString("is_in_service", "");
                                            editor.apply();

                                            Config.goTo(context, SplashScreenActivity.class);

                                            finish();
                                        }
                                    }).show();


                        }else {
                            Config.toastCall(context, "Ocurrio un error, por favor reintenta nuevamente!");
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        miDialogo.dismiss();
                        Config.toastCall(context, getResources().getString(R.string.volleyError));
                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Built when Volley prepares the body, so the comment and STARS are read at send
                // time; PERSON_ID and SERVICE_ID stay empty if parseResult found no entries.
                Map<String, String> params = new HashMap<>();

                params.put("db",           "servihogar2020");
                params.put("action",       "FINISH_AND_REVIEWS");
                params.put("person_id",    PERSON_ID);
                params.put("service_id",   SERVICE_ID);
                params.put("stars",        STARS);
                params.put("comments",     comments.getText().toString().trim());
                params.put("type",         _preference.getString("type", ""));
                params.put("userid",       _preference.getString("userid", ""));

                return params;
            }
        };
        // 120-second timeout with one retry; with the default backoff multiplier of 1 the retry
        // waits 120000 + 120000 × 1 = 240000 ms and sends the same review again.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(120000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        RequestQueue requestQueue = Config.requestQueue(context);
        requestQueue.add(stringRequest);
    }

    /**
     * optString returns an empty string for a missing key, and each entry overwrites the name, ids
     * and avatar, so with several entries the last one wins; malformed JSON or a missing result
     * array only prints the stack trace and leaves the earlier values.
     */
    private void parseResult(String result) {

        try {
            JSONObject jsonObject = new JSONObject(result);
            JSONArray jsonArray = jsonObject.getJSONArray("result");

            for(int i = 0; i < jsonArray.length(); i++) {
                JSONObject object = jsonArray.optJSONObject(i);

                String status     = object.optString("status");
                String firstname  = object.optString("firstname");
                String lastname   = object.optString("lastname");
                String phone      = object.optString("phone");
                String lat        = object.optString("lat");
                String lng        = object.optString("lng");
                String category   = object.optString("category");
                String rating     = object.optString("rating");
                String avatar     = object.optString("image");
                String transcode  = object.optString("transcode");
                String person_id  = object.optString("person_id");
                String service_id = object.optString("service_id");

                userFullname.setText(firstname + " " + lastname);

                AVATAR_URL   = avatar;
                PERSON_ID    = person_id;
                SERVICE_ID   = service_id;

                // An empty image value skips Picasso and keeps the layout's image; otherwise the
                // spinner shows while loading and noimage on failure.
                if(!AVATAR_URL.equalsIgnoreCase("")){
                    Picasso.with(context).load(AVATAR_URL).placeholder(R.drawable.spinner).error(R.drawable.noimage).into(userImage);
                }
            }

        }catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        Config.goTo(context, InServiceScreenActivity.class);
        finish();
    }

    /**
     * Config.appIsPaused follows this screen's foreground state: set on pause, cleared on resume.
     */
    @Override
    public void onPause() {
        super.onPause();
        Config.appIsPaused = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        Config.appIsPaused = false;
    }
}
