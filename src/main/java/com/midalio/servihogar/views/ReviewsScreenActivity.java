/*
 * Loads and shows the reviews received by the person whose id is in Config.REVIEWS_ID. Each
 * onResume calls DOWNLOADINFO, which sets up a new empty list and adapter on the grid and then
 * posts a DOWNLOAD_REVIEWS request built from that id and the stored user type and id. A reply of
 * "0" switches to the empty layout. Any other reply goes to parseResult, which fills the adapter's
 * list from the JSON "result" array. Leaving through the back image or the system back clears
 * Config.REVIEWS_ID, and pause and resume toggle Config.appIsPaused.
 */
package com.midalio.servihogar.views;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.midalio.servihogar.Config;
import com.midalio.servihogar.R;
import com.midalio.servihogar.grids.GridReviewsAdapter;
import com.midalio.servihogar.grids.ItemsName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReviewsScreenActivity extends Activity {

    /**
     * Static, so these hold the views of whichever instance ran onCreate last.
     */
    public static TextView TITLE;
    public static ImageView backBtn;
    public Context context;
    public RelativeLayout contentScreen, emptyScreen;
    /**
     * Source of the "type" and "userid" request parameters, read each time getParams runs.
     */
    SharedPreferences _preference;

    private ProgressBar mProgressBar;
    private GridReviewsAdapter mGridAdapter;
    /**
     * The list handed to the current adapter; parseResult appends to it, so it must be the same
     * object DOWNLOADINFO passed to GridReviewsAdapter.
     */
    private ArrayList<ItemsName> mGridData;
    private GridView mGridView;

    /*
    *
    *
    *  ESTA CLASE OBTIENE EL HISTORIAL DE REVIEWS RECIBIDAS.
    *
    * */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reviews_historial_data);

        context = this;

        contentScreen = (RelativeLayout)findViewById(R.id.contentScreen);
        emptyScreen = (RelativeLayout)findViewById(R.id.emptyScreen);

        TITLE = (TextView)findViewById(R.id.titlebar);
        backBtn = (ImageView)findViewById(R.id.imageView6);

        mGridView = (GridView) findViewById(R.id.gridView);
        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);

        _preference = getSharedPreferences("neptuno", Context.MODE_PRIVATE);

        // Grid view click event listener
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ItemsName item = (ItemsName) parent.getItemAtPosition(position);
            }
        });

        // CLICK EN BACK
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the shared id before closing so it no longer names this person;
                // onBackPressed does the same.
                Config.REVIEWS_ID = "";
                finish();
            }
        });


    }

    /*
    *
    *  AQUI SE DESCARGAN INICIALMENTE LAS REVIEWS DE LA PERSONA
    *
    * */


    private void DOWNLOADINFO() {

        // A new list and adapter on every call, because onResume calls this each time and
        // parseResult only appends; reusing the old list would show each review again after every
        // resume.
        mGridData = new ArrayList<>();
        mGridAdapter = new GridReviewsAdapter(this, R.layout.user_item_review, mGridData);
        mGridView.setAdapter(mGridAdapter);
        mProgressBar.setVisibility(View.VISIBLE);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://api.example/SERVICES_API_V1.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                mProgressBar.setVisibility(View.GONE);

                // Removes every non-ASCII character before the comparison and parsing, so a reply
                // such as "0" preceded by a byte-order mark still matches, but accented text is
                // cut too: "José" arrives as "Jos".
                String JsonResponse = response.replaceAll("[^\\x00-\\x7F]", "");

                // The server's literal "0" means no reviews; anything else is treated as JSON.
                if(JsonResponse.equalsIgnoreCase("0")){

                    emptyScreen.setVisibility(View.VISIBLE);
                    contentScreen.setVisibility(View.GONE);
                    Toast.makeText(context,"No se encontraron datos!", Toast.LENGTH_LONG).show();

                }else{
                    parseResult(JsonResponse);

                }
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mProgressBar.setVisibility(View.GONE);
                // On a network failure only the spinner is hidden; neither layout is switched, so
                // the grid stays empty.
                Toast.makeText(context, getResources().getString(R.string.volleyError), Toast.LENGTH_LONG).show();

            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("db", "servihogar2020");

                // Read when Volley builds the request body, so it must be set by whoever opened
                // this screen before onResume.
                params.put("person_id", Config.REVIEWS_ID);
                params.put("type", _preference.getString("type","") );
                params.put("userid", _preference.getString("userid",""));

                params.put("action", "DOWNLOAD_REVIEWS");

                return params;
            }
        };

        // Two-minute socket timeout (120000 ms) with Volley's default retry count and backoff.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(120000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        RequestQueue requestQueue = Config.requestQueue(context);
        requestQueue.add(stringRequest);
    }

    /**
     * Expects {"result":[...]}; a missing "result" key or bad JSON throws JSONException, which is
     * only printed, leaving the grid empty. optString gives "" for absent keys, so a review
     * missing "stars" still gets added with an empty rating.
     */
    private void parseResult(String result){
        try {
            JSONObject response = new JSONObject(result);
            JSONArray posts = response.getJSONArray("result");

            for (int i = 0; i < posts.length(); i++) {
                JSONObject post = posts.optJSONObject(i);
                ItemsName item = new ItemsName();
                item.setID(post.optString("id"));
                item.setTitle(post.optString("userFullname"));
                item.setOption1(post.optString("comments"));
                item.setOption2(post.optString("creation_time"));
                item.setOption3(post.optString("transcode"));
                item.setOption4(post.optString("stars"));
                item.setImage( post.optString("userImage"));
                mGridData.add(item);
            }
            // Notifies once after the loop so the grid redraws a single time for the whole batch.
            mGridAdapter.notifyDataSetChanged();



        } catch (JSONException e) {
            e.printStackTrace();
        }

    }


    @Override
    public void onPause() {
        super.onPause();

        // Shared flag that other code can read to tell whether this screen is in the background.
        Config.appIsPaused = true;

    }

    @Override
    public void onResume() {
        super.onResume();

        Config.appIsPaused = false;

        // Reloads on every return to the screen, including the first start after onCreate.
        DOWNLOADINFO();

    }

    @Override
    public void onBackPressed() {
        Config.REVIEWS_ID = "";
        finish();
    }
}
