/*
 * Collects sign-up details for either a customer or a worker and posts them to a registration
 * endpoint. DataModel.isCustomer picks the form title and whether the category buttons show;
 * worker categories are chosen in a popup whose spinner is filled from Config.CATEGORIES_JSON.
 * Submit runs checkInputs, then a confirmation popup that repeats the email, and only that popup's
 * confirm button calls sendForm. sendForm hides the form, blocks back through
 * DataModel.isBackEnabled and sends a Volley POST; the plain-text reply leads to volleySuccess or
 * volleyError, and both set isBackEnabled back to true.
 */
package com.midalio.servihogar.views;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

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
import com.jaredrummler.materialspinner.MaterialSpinner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterScreenActivity extends Activity {

    /**
     * These are static, so after each onCreate they refer to the newest instance's views; the
     * request listeners reach them through these fields.
     */
    public static SharedPreferences _preference;
    public static Context context;
    public static EditText firstname;
    public static EditText lastname;
    public static EditText email;
    public static EditText password;
    public static EditText phone;
    public static EditText document;
    public static EditText reference;
    public static EditText address;
    public static TextView title;
    public static Button category;
    public static Button category2;
    /**
     * Both start empty and change only when a category is picked in popupCategory. checkInputs
     * does not look at them, so a worker can submit while either one is still empty.
     */
    public static String selectedCategory = "";
    public static String selectedCategory2 = "";
    public static RelativeLayout loadingScreen;

    private TextView TITLE;
    private TextView DETAILS;
    private com.rey.material.widget.Button btnConfirm;
    MaterialDialog dialog;
    private View positiveAction;
    private ImageView closeButton;

    public static RelativeLayout registerForm;
    public static Button submit;

    public static MaterialSpinner categories;
    /**
     * Rebuilt by every parseResult call: the placeholder first, then the category names.
     */
    List<String> mStrings = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.signup_screen);

        _preference = getSharedPreferences("neptuno", MODE_PRIVATE);
        context = this;

        firstname = (EditText) findViewById(R.id.firstname);
        lastname = (EditText) findViewById(R.id.lastname);
        email = (EditText) findViewById(R.id.email);
        password = (EditText) findViewById(R.id.password);
        phone = (EditText) findViewById(R.id.phone);
        address = (EditText) findViewById(R.id.address);
        document = (EditText) findViewById(R.id.document);
        reference = (EditText) findViewById(R.id.reference);
        title = (TextView) findViewById(R.id.title);
        registerForm = (RelativeLayout) findViewById(R.id.registerForm);
        loadingScreen = (RelativeLayout) findViewById(R.id.loadingScreen);
        submit = (Button) findViewById(R.id.submit);
        category = (Button) findViewById(R.id.category);
        category2 = (Button) findViewById(R.id.category2);

        // Customers get both category buttons hidden. For workers only the first one is made
        // visible, so category2 keeps whatever visibility the layout gives it.
        if (DataModel.isCustomer) {
            category.setVisibility(View.INVISIBLE);
            category2.setVisibility(View.INVISIBLE);
            title.setText(getResources().getString(R.string.form1));
        }
        else {
            category.setVisibility(View.VISIBLE);
            title.setText(getResources().getString(R.string.form2));
        }

        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkInputs();
            }
        });

        category.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupCategory(1);
            }
        });

        category2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupCategory(2);
            }
        });
    }

    /**
     * Clears the list, adds the choose_area placeholder, then adds the name of each element of the
     * "result" array whose type equals "category" in any letter case, keeping array order. For
     * example, [{type:"Category",name:"A"},{type:"zone",name:"B"}] gives [placeholder, "A"]. If
     * the text does not parse or has no "result" array, the exception is printed and the spinner
     * gets whatever was collected up to that point, at least the placeholder.
     */
    private void parseResult(String response) {
        mStrings.clear();
        mStrings.add(getResources().getString(R.string.choose_area));

        try{
            JSONObject jsonRootObject = new JSONObject(response);
            JSONArray jsonArray = jsonRootObject.getJSONArray("result");
            // Collect the names of the entries of type "category"
            for (int i=0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.optJSONObject(i);
                String id = jsonObject.optString("id");
                String name = jsonObject.optString("name");
                String type = jsonObject.optString("type");

                if (type.equalsIgnoreCase("category")) {
                    mStrings.add(name);
                }
            }
        } catch(JSONException e) {
            e.printStackTrace();
        }

        String[] arrayCategories = new String[mStrings.size()];
        arrayCategories = mStrings.toArray(arrayCategories);
        // categories is assigned in popupCategory just before this method is called, so calling it
        // before any category popup has been built would fail here.
        categories.setItems(arrayCategories);
    }

    /**
     * Fields are checked in a fixed order, and only the first empty one gets a toast. For example,
     * a first name "Ana" with an empty last name shows just the your_lastname message. reference
     * is not checked, and text made only of spaces counts as filled in.
     */
    public void checkInputs() {
        if (firstname.getText().toString().equalsIgnoreCase("")) {
            Config.toastCall(context, getResources().getString(R.string.your_name));
        } else if (lastname.getText().toString().equalsIgnoreCase("")) {
            Config.toastCall(context, getResources().getString(R.string.your_lastname));
        } else if (email.getText().toString().equalsIgnoreCase("")) {
            Config.toastCall(context, getResources().getString(R.string.your_email));
        } else if (password.getText().toString().equalsIgnoreCase("")) {
            Config.toastCall(context, getResources().getString(R.string.your_password));
        } else if (phone.getText().toString().equalsIgnoreCase("")) {
            Config.toastCall(context, getResources().getString(R.string.your_phone));
        } else if (document.getText().toString().equalsIgnoreCase("")) {
            Config.toastCall(context, getResources().getString(R.string.your_document));
        } else if (address.getText().toString().equalsIgnoreCase("")) {
            Config.toastCall(context, getResources().getString(R.string.your_address));
        }else {
            showConfirmPopup();
        }
    }

    /**
     * Puts the form back after a failure. Only the network-error path passes true; the reply paths
     * show their own toast or dialog and pass false, so no message is shown twice.
     */
    public void volleyError(boolean showToast) {
        submit.setVisibility(View.VISIBLE);
        registerForm.setVisibility(View.VISIBLE);
        loadingScreen.setVisibility(View.GONE);
        DataModel.isBackEnabled = true;

        if (showToast) {
            Toast.makeText(context, getResources().getString(R.string.volleyError), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Customers go on to CongratsScreenActivity and workers to StepsScreenActivity. finish removes
     * this form, so back cannot return to it.
     */
    public void volleySuccess() {
        DataModel.isBackEnabled = true;
        if (DataModel.isCustomer) {
            Config.goTo(context, CongratsScreenActivity.class);
        }
        else {
            Config.goTo(context, StepsScreenActivity.class);
        }
        finish();
    }

    /**
     * The form is hidden and back is disabled before the request is queued, so checkGoBack refuses
     * to leave while the request is pending.
     */
    private void sendForm() {

        submit.setVisibility(View.INVISIBLE);
        registerForm.setVisibility(View.INVISIBLE);
        loadingScreen.setVisibility(View.VISIBLE);
        DataModel.isBackEnabled = false;

        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://registro.example/USERS_API_V1.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                String filter = response.replaceAll("[^\\x00-\\x7F]", "");

                // Known error keywords get a specific message, and any reply not listed below
                // falls to the generic error in the last branch.
                if (filter.trim().equalsIgnoreCase("error")) {
                    Toast.makeText(RegisterScreenActivity.context, getResources().getString(R.string.volleyError), Toast.LENGTH_LONG).show();
                    volleyError(false);
                } else if (filter.trim().equalsIgnoreCase("emailAlready")) {
                    Toast.makeText(RegisterScreenActivity.context, getResources().getString(R.string.emailAlready), Toast.LENGTH_LONG).show();
                    volleyError(false);
                } else if (filter.trim().equalsIgnoreCase("deviceAlready")) {

                    // The form is restored first. The dialog cannot be cancelled, so the only way
                    // out is Accept, which closes this screen.
                    volleyError(false);

                    new MaterialDialog.Builder(context)
                    .title("MENSAJE")
                    .titleColorRes(R.color.white)
                    .content(getResources().getString(R.string.deviceAlready))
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
                            finish();
                        }
                    })
                    .show();

                } else if (filter.trim().equalsIgnoreCase("success")) {
                    volleySuccess();
                } else {
                    Toast.makeText(RegisterScreenActivity.context, getResources().getString(R.string.volleyError), Toast.LENGTH_LONG).show();
                    volleyError(false);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                volleyError(true);
            }
        }) {
            // Volley calls this when it builds the request body, so the field values are read at
            // that moment, not when sendForm runs.
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
              Map<String, String> params = new HashMap<>();

              params.put("firstname", firstname.getText().toString());
              params.put("lastname", lastname.getText().toString());

              // Customers send type "customer" and an empty category with no category2; workers
              // send both category fields and type "worker".
              if (DataModel.isCustomer) {
                  params.put("type", "customer");
                  params.put("category", "");
              }
              else {
                  params.put("category", selectedCategory);
                  params.put("category2", selectedCategory2);
                  params.put("type", "worker");
              }

              // device_user_id is added only when DataModel.oneSignalId is not empty, and this
              // check needs that value to be non-null.
              if (!DataModel.oneSignalId.isEmpty()) {
                  params.put("device_user_id", DataModel.oneSignalId);
              }

              params.put("email", email.getText().toString());
              params.put("password", password.getText().toString());
              params.put("phone", phone.getText().toString());
              params.put("document", document.getText().toString());
              params.put("reference", reference.getText().toString());
              params.put("address", address.getText().toString());
              params.put("db", "servihogar2020");
              params.put("device_model", DataModel.deviceModel);
              params.put("topology", "ANDROID");
              params.put("userid", UserModel.uid);
              params.put("action", "REGISTER");

              return params;
            }
        };

        // Each attempt waits up to 30000 ms before timing out; the retry count and backoff
        // multiplier are Volley's defaults.
        stringRequest.setRetryPolicy(new
          DefaultRetryPolicy(30000,
          DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
          DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
              // Sent on the app's one request queue.
              RequestQueue rQueue = Config.requestQueue(context);
              // Volley delivers the response and error callbacks on the main thread, which is why
              // they can change views directly.
              rQueue.add(stringRequest);
    }

    @Override
    public void onBackPressed() {
        checkGoBack();
    }

    /**
     * The confirm button is the only place sendForm is called. Closing the popup just dismisses it
     * and leaves the form filled in for editing. The popup_confirm_text layout must contain views
     * with the ids title, description, submit and closeButton.
     */
    public void showConfirmPopup() {
        dialog = new MaterialDialog.Builder(context)
        .title(" ")
        .customView(R.layout.popup_confirm_text, true)
        .negativeText("")
        .titleColorRes(R.color.white)
        .contentColorRes(R.color.white)
        .negativeColorRes(R.color.white)
        .backgroundColor(Color.parseColor("#00000001"))
        .build();

        dialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
        positiveAction = dialog.getActionButton(DialogAction.POSITIVE);

        TITLE = (TextView) dialog.getCustomView().findViewById(R.id.title);
        DETAILS = (TextView) dialog.getCustomView().findViewById(R.id.description);
        btnConfirm = (com.rey.material.widget.Button) dialog.getCustomView().findViewById(R.id.submit);
        closeButton = (ImageView) dialog.getCustomView().findViewById(R.id.closeButton);

        DETAILS.setText("Para estar seguros, el email: " + email.getText().toString() + " es el correcto? Por favor aseg\u00farate de que este correctamente escrito.");

        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                sendForm();
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * catNumber 1 stores the choice in selectedCategory and the first button, and 2 stores it in
     * selectedCategory2 and the second button; any other value only dismisses the popup. The
     * spinner first gets a single placeholder item, and parseResult then replaces it with the
     * placeholder followed by the category names.
     */
    public void popupCategory(final int catNumber) {
        dialog = new MaterialDialog.Builder(context)
        .title(" ")
        .customView(R.layout.popup_category, true)
        .negativeText("")
        .titleColorRes(R.color.white)
        .contentColorRes(R.color.white)
        .negativeColorRes(R.color.white)
        .backgroundColor(Color.parseColor("#00000001"))
        .build();

        dialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
        positiveAction = dialog.getActionButton(DialogAction.POSITIVE);
        closeButton = (ImageView) dialog.getCustomView().findViewById(R.id.closeButton);
        categories = (MaterialSpinner) dialog.getCustomView().findViewById(R.id.categories);

        // The spinner is reset to index 0 each time the popup opens, so an earlier pick does not
        // carry over.
        categories.setSelected(false);
        categories.setSelectedIndex(0);
        categories.setHint(getResources().getString(R.string.choose_area));

        String[] arrayCategories = {getResources().getString(R.string.choose_area)};
        categories.setItems(arrayCategories);

        parseResult(Config.CATEGORIES_JSON);

        categories.setOnItemSelectedListener(new MaterialSpinner.OnItemSelectedListener<String>() {
            @Override
            public void onItemSelected(MaterialSpinner view, int position, long id, String selectedCat) {
                if (catNumber == 1) {
                    selectedCategory = selectedCat;
                    category.setText(selectedCategory);
                }

                if (catNumber == 2) {
                    selectedCategory2 = selectedCat;
                    category2.setText(selectedCategory2);
                }

                // The popup closes after any selection, so each opening records at most one pick.
                dialog.dismiss();
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * While a request is pending, isBackEnabled is false, so back only shows a toast. Otherwise
     * the default back handling finishes the activity, FirstScreenActivity is started, and finish
     * is called again.
     */
    public void checkGoBack() {
        if (DataModel.isBackEnabled) {
            super.onBackPressed();
            Config.goTo(context, FirstScreenActivity.class);
            finish();
        }
        else {
            Config.toastCall(context, getResources().getString(R.string.back_not_allowed));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
