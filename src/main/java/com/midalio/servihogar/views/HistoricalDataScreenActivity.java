/*
 * Lists the current user's past services in a grid. Each onResume calls DOWNLOADINFO, which gives
 * the grid a fresh list and adapter and POSTs the user type, user id and Config.PAGE_POST_PARAM
 * mode. A literal "0" response switches to the empty layout; any other response goes to
 * parseResult, which turns each JSON row into an ItemsName and notifies the adapter once. The
 * title comes from the shared Config.PAGE_NAME, and both back paths clear it before handing
 * SettingsScreenActivity to Config.goTo. Pause and resume keep the static Config.appIsPaused flag
 * up to date.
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
import com.midalio.servihogar.UserModel;
import com.midalio.servihogar.grids.GridHistoryAdapter;
import com.midalio.servihogar.grids.ItemsName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no downloaded data across visits; every return to the foreground downloads the history
 * again.
 */
public class HistoricalDataScreenActivity extends Activity {
    //TOP HEADER
    public static TextView TITLE;
    /**
     * Static, so it points at the views of the most recently created instance of this screen.
     */
    public static ImageView backBtn;
    //DECLARATION OF VARIABLES
    public Context context;
    /**
     * Made visible, and contentScreen hidden, only when the server answers "0"; nothing in this
     * file swaps them back.
     */
    public RelativeLayout emptyScreen;
    public RelativeLayout contentScreen;
    SharedPreferences _preference;
    //DECLARATION OF GRID
    private ProgressBar mProgressBar;
    private GridView mGridView;
    /**
     * Replaced on every DOWNLOADINFO call and passed to the adapter; parseResult appends to it.
     */
    private ArrayList<ItemsName> mGridData;
    private GridHistoryAdapter mGridAdapter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.historical_screen_layout);
        context = HistoricalDataScreenActivity.this;

        contentScreen = findViewById(R.id.contentScreen);
        emptyScreen =  findViewById(R.id.emptyScreen);
        //Top Navbar items
        TITLE =  findViewById(R.id.titlebar);
        backBtn = findViewById(R.id.imageView6);

        mGridView = findViewById(R.id.gridView);
        mProgressBar = findViewById(R.id.progressBar);

        _preference = getSharedPreferences("neptuno", MODE_PRIVATE);

        //Title of the top header
        TITLE.setText("");
        // Uses the screen name held in the static Config.PAGE_NAME; the back handlers reset it to
        // "".
        TITLE.setText(Config.PAGE_NAME);

        //click in cell reads the clicked item
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ItemsName item =(ItemsName) parent.getItemAtPosition(position);
            }
        });

        // Go back to main menu
        backBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The shared page name is cleared before leaving, so the next screen does not
                // inherit this title.
                Config.PAGE_NAME = "";
                Config.goTo(context, SettingsScreenActivity.class);
                finish();
            }
        });

    }

    //DOWNLOAD HISTORY
    private void DOWNLOADINFO(){
        //INITIALIZE THE LIST FOR THE HISTORY
        mGridData = new ArrayList<>();
        // A new list and adapter on every call, so each resume shows a fresh download and not rows
        // appended to the previous ones.
        mGridAdapter = new GridHistoryAdapter(this,R.layout.products_grid, mGridData);
        mGridView.setAdapter(mGridAdapter);
        // The spinner is hidden in both listeners, on success and on failure. The request below
        // uses the same 30 s, one-retry policy as elsewhere.
        mProgressBar.setVisibility(View.VISIBLE);

        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                "https://api.example/SERVICES_API_V1.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        mProgressBar.setVisibility(View.GONE);
                        // Replace all non-ascii characters.
                        String data = response.replaceAll("[^\\x00-\\x7F]", "");
                        //Check if result is empty
                        if (data.equalsIgnoreCase("0")){
                            emptyScreen.setVisibility(View.VISIBLE);
                            contentScreen.setVisibility(View.GONE);
                            Toast.makeText(context, "No se encontraron datos!", Toast.LENGTH_LONG).show();
                        }else{
                            //PARSE JSON RESPONSE
                            parseResult(data);
                        }
                    } // onResponse() end.
                }, // Response listener end.
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        mProgressBar.setVisibility(View.GONE);
                        Toast.makeText(context, getResources().getString(R.string.volleyError), Toast.LENGTH_LONG).show();
                    } // onErrorResponse end.
                } // Error listener end.
        ) // Request end.
        {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Creating Map String Params.
                Map<String, String> params = new HashMap<>();
                // Adding All values to Params.
                params.put("db","servihogar2020");
                // These static UserModel values are read when Volley builds the body, not when the
                // request is created.
                params.put("type", UserModel.type);
                params.put("userid", UserModel.uid);
                params.put("action", "DOWNLOAD_HISTORY");
                // Config.PAGE_POST_PARAM is sent as "mode", so the server's answer depends on that
                // shared value.
                params.put("mode", Config.PAGE_POST_PARAM);
                return params;
            } // getParams() end.
        };

        //Retry policy, in case of server fails it will retry once more.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1f));
        // The app's one RequestQueue.
        RequestQueue requestQueue = Config.requestQueue(context);
        // Adding the StringRequest to the RequestQueue.
        requestQueue.add(stringRequest);
    }

    //PARSE THE RESULT
    private void parseResult(String result) {

        try {
            JSONObject response = new JSONObject(result);
            // A missing "result" array throws JSONException; the catch only logs it, so the grid
            // stays empty with the spinner already hidden.
            JSONArray posts = response.getJSONArray("result");

            for (int i = 0; i < posts.length(); i++) {
                // optString returns "" for absent keys, so a row missing fields still becomes an
                // item with empty values.
                JSONObject post = posts.optJSONObject(i);
                ItemsName item = new ItemsName();

                //GETTING VALUES
                String ID = post.optString("id");
                String FULLNAME = post.optString("userFullname");
                String CATEGORY = post.optString("category");
                String CREATION_TIME = post.optString("creation_time");
                String STATUS = post.optString("status");
                String IMAGE_URL = post.optString("userImage");

                // Fields map onto the item as follows: full name to title, category to option1,
                // creation time to option2, status to option3, user image to image.
                item.setID(ID);
                item.setTitle(FULLNAME);
                item.setOption1(CATEGORY);
                item.setOption2(CREATION_TIME);
                item.setOption3(STATUS);
                item.setImage(IMAGE_URL);

                mGridData.add(item);

            } // End for loop.
            // The adapter is notified once, after all rows are added, not once per row.
            mGridAdapter.notifyDataSetChanged();

        } catch (JSONException e) {
            // Parse errors are only logged; the user sees no message.
            e.printStackTrace();
        } // JSON Parsing end.
    }

    /**
     * The download runs here and not in onCreate, so the list refreshes every time the screen
     * comes back to the foreground.
     */
    @Override
    public void onResume() {
        super.onResume();
        //DOWNLOAD THE HISTORY INFO
        DOWNLOADINFO();
        Config.appIsPaused  = false;
    }
    @Override
    public void onPause() {
        super.onPause();
        // Marks the app as paused in the shared Config flag; onResume clears it.
        Config.appIsPaused  = true;
    }
    // On press back button from Android softkeys
    @Override
    public void onBackPressed() {
        // The system back key does the same as the header back button.
        Config.PAGE_NAME = "";
        Config.goTo(context, SettingsScreenActivity.class);
        finish();
    }
}
