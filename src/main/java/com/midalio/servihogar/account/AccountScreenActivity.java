/*
 * Shows the signed-in user's profile form, lets them edit it, and sends the changes to the
 * backend. LOAD_USER_DATA fills the form from SharedPreferences and copies the same values into
 * the static UserModel fields. Submit runs checkInputs, which calls sendForm only when all six
 * fields are non-empty; a "success" reply lets volleySuccess write the form back to preferences.
 * The category buttons open popupCategory, which fills a spinner through parseResult from the
 * cached Config.CATEGORIES_JSON, downloading it first when the cache is empty. A GuideView
 * tutorial moves from one field to the next, each step started by the previous step's dismissal.
 * Back presses go through checkGoBack, which checks the saved preferences and the
 * DataModel.isBackEnabled flag that sendForm clears while a request is pending.
 */
package com.midalio.servihogar.account;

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
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.midalio.servihogar.Config;
import com.midalio.servihogar.DataModel;
import com.midalio.servihogar.R;
import com.midalio.servihogar.UserModel;
import com.midalio.servihogar.views.SplashScreenActivity;
import com.happyfresh.showcase.GuideView;
import com.happyfresh.showcase.config.AlignType;
import com.happyfresh.showcase.listener.GuideListener;
import com.jaredrummler.materialspinner.MaterialSpinner;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountScreenActivity extends Activity {

    private com.rey.material.widget.Button btn_customer, btn_worker;
    /**
     * View and state fields are static, so each onCreate overwrites them; listeners and callbacks
     * always act on the views of the most recently created instance.
     */
    public static RelativeLayout registerForm, loadingScreen;
    /**
     * The one preference file this screen reads and writes. The keys are userid, firstname,
     * lastname, email, phone, address, document, category, category2, type and image, and
     * finishTutorial adds ACCOUNT_SCREEN_TUTORIAL.
     */
    public static SharedPreferences _preference;
    private GuideView.Builder builder;
    public static TextView title;
    public static Button category, category2, submit;
    public static CircleImageView avatar;
    public static EditText firstname, lastname, email, password, phone, address, document;
    public static Context context;
    /**
     * Avatar URL taken from the "image" preference; an empty value skips the Picasso load, so the
     * avatar keeps its layout drawable.
     */
    public static String Imageurl = "";
    /**
     * Categories chosen in the popup or restored from preferences in onCreate. sendForm sends them
     * for workers and volleySuccess persists them. Because they are static, they keep their values
     * across instances in the same process.
     */
    public static String selectedCategory = "";
    public static String selectedCategory2 = "";
    public static String currentCategory = "";

    /**
     * Spinner inside the popup that is currently open. It is reassigned on every popupCategory
     * call, and parseResult writes into it, so parseResult needs a popup to have been built first.
     */
    private MaterialSpinner categories;
    private ImageView closeButton;
    private GuideView mGuideView;
    private View positiveAction;
    /**
     * Current category popup; the spinner's selection listener and the close button both dismiss
     * it.
     */
    MaterialDialog dialog;
    /**
     * Rebuilt by every parseResult call: the "choose area" prompt first, then the category names.
     */
    List<String> mStrings = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_screen_layout);

        // INIT
        _preference = getSharedPreferences("neptuno", Context.MODE_PRIVATE);
        // The activity stored statically as the Context for toasts, Picasso, Config helpers and
        // the request queue.
        context = this;
        avatar = (CircleImageView) findViewById(R.id.avatar);

        // FORM FIELDS
        firstname = (EditText) findViewById(R.id.firstname);
    	lastname = (EditText) findViewById(R.id.lastname);
        email = (EditText) findViewById(R.id.email);
    	phone = (EditText) findViewById(R.id.phone);
    	address = (EditText) findViewById(R.id.address);
        document = (EditText) findViewById(R.id.document);
        title = (TextView) findViewById(R.id.title);
        category = (Button) findViewById(R.id.category);
        category2 = (Button) findViewById(R.id.category2);
        registerForm = (RelativeLayout) findViewById(R.id.registerForm);
        submit = (Button) findViewById(R.id.submit);


        // Restoring the saved categories shows them on the buttons and keeps them in the static
        // fields, so an update sent without opening the popup still resends them.
        if (!_preference.getString("category","").isEmpty()) {
            selectedCategory = _preference.getString("category","");
            category.setText(selectedCategory);
        }

        if (!_preference.getString("category2","").isEmpty()) {
            selectedCategory2 = _preference.getString("category2","");
            category2.setText(selectedCategory2);
        }

            // SI ES UN CLIENTE (DUEÑO DE CASA) NO SE LE DEBEN MOSTRAR SUS BOTONES DE CATEGORIA
            if (_preference.getString("type","").equalsIgnoreCase("customer")){
                // Customers get both category buttons hidden. For any other type only the first
                // button is made visible explicitly; the second keeps whatever visibility the
                // layout gives it.
                category.setVisibility(View.INVISIBLE);
                category2.setVisibility(View.INVISIBLE);
            } else {
                category.setVisibility(View.VISIBLE);
            }


        // Runs before the listeners are wired. When no userid is stored it only navigates to the
        // splash screen; this activity is not finished and enableActions still runs.
        LOAD_USER_DATA();
        enableActions();

    }

    /**
     * setOnClickListener replaces any earlier listener, so calling this again from finishTutorial
     * re-binds the same four handlers without stacking them.
     */
    public void enableActions(){
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkInputs();
            }
        });

        avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Config.goTo(context, UploadImageScreenActivity.class);
                // Finishing here closes the form, so field edits that were not submitted are
                // dropped.
                finish();
            }
        });

        category.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The index passed to popupCategory decides which static field and which button
                // the chosen item goes to: 1 for category, 2 for category2.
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
     * Stores the tutorial-done flag with apply(), which writes asynchronously, and then re-wires
     * the action listeners.
     */
    public void finishTutorial(){

        // GENERATE PREFERENCES
        SharedPreferences.Editor editor = _preference.edit();
        editor.putString("ACCOUNT_SCREEN_TUTORIAL", "done");
        editor.apply();
        enableActions();

    }

    /**
     * Starts the tutorial chain firstname, lastname, email, phone, address, document, and then
     * either the end (customers) or category 1, category 2 and the end. Every step rebuilds
     * builder and mGuideView, and the next step starts only from the previous step's onDismiss, so
     * steps never overlap.
     */
    public void startTutorial(){

        // START TUTORIAL
        builder = new GuideView.Builder(this)
                .setTitle("NOMBRE COMPLETO")
                .setContentText("Rellena o edita tu nombre completo en el sistema.")
                .setViewAlign(AlignType.center)
                .setTitleGravity(Gravity.CENTER)
                .setContentGravity(Gravity.CENTER)
                .setButtonGravity(Gravity.CENTER)
                .setContentTextSize(14) //Optional
                .setTitleTextSize(17)  //Optional
                .setButtonText(getString(R.string.next))
                .setTargetView(findViewById(R.id.firstname))
                .setGuideListener(new GuideListener() {
                    @Override
                    public void onDismiss(View view) {
                        Log.d("Showcase:", "Success");
                        showCaseLastname();
                    }
                });
        mGuideView = builder.build();
        mGuideView.show();
    }

    /**
     * Second tutorial step, same pattern as the first with auto alignment; dismissing it starts
     * showCaseEmail.
     */
    public void showCaseLastname(){
        builder = new GuideView.Builder(this)
                .setTitle("APELLIDOS")
                .setContentText("Rellena o edita tu apellido(s) en el sistema.")
                .setViewAlign(AlignType.auto)
                .setTitleGravity(Gravity.CENTER)
                .setContentGravity(Gravity.CENTER)
                .setButtonGravity(Gravity.CENTER)
                .setContentTextSize(14) //Optional
                .setTitleTextSize(17)  //Optional
                .setButtonText(getString(R.string.next))
                .setTargetView(findViewById(R.id.lastname))
                .setGuideListener(new GuideListener() {
                    @Override
                    public void onDismiss(View view) {
                        Log.d("Showcase:", "Success");
                        showCaseEmail();
                    }
                });
        mGuideView = builder.build();
        mGuideView.show();
    }

    /**
     * Third step, pointing at the email field; dismissal continues to showCasePhone.
     */
    public void showCaseEmail(){
        builder = new GuideView.Builder(this)
                .setTitle("CORREO ELECTRONICO")
                .setContentText("Rellena o edita tu correo electronico en el sistema! el correo es importante a la hora de realizar operaciones y mantener la comunicacion.")
                .setViewAlign(AlignType.auto)
                .setTitleGravity(Gravity.CENTER)
                .setContentGravity(Gravity.CENTER)
                .setButtonGravity(Gravity.CENTER)
                .setContentTextSize(14) //Optional
                .setTitleTextSize(17)  //Optional
                .setButtonText(getString(R.string.next))
                .setTargetView(findViewById(R.id.email))
                .setGuideListener(new GuideListener() {
                    @Override
                    public void onDismiss(View view) {
                        Log.d("Showcase:", "Success");
                        showCasePhone();
                    }
                });
        mGuideView = builder.build();
        mGuideView.show();
    }

    /**
     * Fourth step, pointing at the phone field; dismissal continues to showCaseAddress.
     */
    public void showCasePhone(){
        builder = new GuideView.Builder(this)
                .setTitle("TELEFONO O CELULAR")
                .setContentText("Rellena o edita tu numero telefónico en el sistema! te recomendamos rellenar tu numero de whatsapp para realizar operaciones y mantener la comunicacion contigo.")
                .setViewAlign(AlignType.auto)
                .setTitleGravity(Gravity.CENTER)
                .setContentGravity(Gravity.CENTER)
                .setButtonGravity(Gravity.CENTER)
                .setContentTextSize(14) //Optional
                .setTitleTextSize(17)  //Optional
                .setButtonText(getString(R.string.next))
                .setTargetView(findViewById(R.id.phone))
                .setGuideListener(new GuideListener() {
                    @Override
                    public void onDismiss(View view) {
                        Log.d("Showcase:", "Success");
                        showCaseAddress();
                    }
                });
        mGuideView = builder.build();
        mGuideView.show();
    }

    /**
     * Fifth step, pointing at the address field; dismissal continues to showCaseDocument.
     */
    public void showCaseAddress(){
        builder = new GuideView.Builder(this)
                .setTitle("Dirección")
                .setContentText("Rellena o edita tu dirección detallada actual el sistema.")
                .setViewAlign(AlignType.auto)
                .setTitleGravity(Gravity.CENTER)
                .setContentGravity(Gravity.CENTER)
                .setButtonGravity(Gravity.CENTER)
                .setContentTextSize(14) //Optional
                .setTitleTextSize(17)  //Optional
                .setButtonText(getString(R.string.next))
                .setTargetView(findViewById(R.id.address))
                .setGuideListener(new GuideListener() {
                    @Override
                    public void onDismiss(View view) {
                        Log.d("Showcase:", "Success");
                        showCaseDocument();
                    }
                });
        mGuideView = builder.build();
        mGuideView.show();
    }

    /**
     * The last common step. Its button reads "finish" for customers because their chain ends here,
     * while workers go on to the category steps. The branch relies on UserModel.type, which
     * LOAD_USER_DATA fills from the "type" preference, so that method must have run first.
     */
    public void showCaseDocument(){

        String textoBotonFinal = getResources().getString(R.string.next);
        if (UserModel.type.equalsIgnoreCase("customer")) {
            textoBotonFinal = getResources().getString(R.string.finish);
        }

        builder = new GuideView.Builder(this)
                .setTitle("Documento o Pasaporte")
                .setContentText("Rellena o edita tu número de documento o pasaporte con el cual te identificas en el sistema.")
                .setViewAlign(AlignType.auto)
                .setTitleGravity(Gravity.CENTER)
                .setContentGravity(Gravity.CENTER)
                .setButtonGravity(Gravity.CENTER)
                .setContentTextSize(14) //Optional
                .setTitleTextSize(17)  //Optional
                .setButtonText(textoBotonFinal)
                .setTargetView(findViewById(R.id.document))
                .setGuideListener(new GuideListener() {
                    @Override
                    public void onDismiss(View view) {
                        Log.d("Showcase:", "Success");
                        // SOLO PARA WORKERS
                        if (UserModel.type.equalsIgnoreCase("customer")){
                            finishTutorial();
                        } else {
                            showCaseCategory1();
                        }

                    }
                });
        mGuideView = builder.build();
        mGuideView.show();
    }

    /**
     * Worker-only step that highlights the first category button; dismissal continues to
     * showCaseCategory2.
     */
    public void showCaseCategory1(){
        builder = new GuideView.Builder(this)
                .setTitle("Categoria 1")
                .setContentText("Selecciona y edita la categoría 1 como la prioridad en el sistema, en la cual estas disponible para recibir trabajos de solicitudes de clientes.")
                .setViewAlign(AlignType.auto)
                .setTitleGravity(Gravity.CENTER)
                .setContentGravity(Gravity.CENTER)
                .setButtonGravity(Gravity.CENTER)
                .setContentTextSize(14) //Optional
                .setTitleTextSize(17)  //Optional
                .setButtonText(getString(R.string.next))
                .setTargetView(findViewById(R.id.category))
                .setGuideListener(new GuideListener() {
                    @Override
                    public void onDismiss(View view) {
                        Log.d("Showcase:", "Success");
                        showCaseCategory2();
                    }
                });
        mGuideView = builder.build();
        mGuideView.show();
    }

    /**
     * Final worker step that highlights the second category button; dismissal ends the tutorial
     * through finishTutorial.
     */
    public void showCaseCategory2(){
        builder = new GuideView.Builder(this)
                .setTitle("Categoria 2")
                .setContentText("Una segunda categoria es opcional pero a la vez necesaria si deseas recibir solicitudes en otra área que se complemente a tu categoria 1.")
                .setViewAlign(AlignType.auto)
                .setTitleGravity(Gravity.CENTER)
                .setContentGravity(Gravity.CENTER)
                .setButtonGravity(Gravity.CENTER)
                .setContentTextSize(14) //Optional
                .setTitleTextSize(17)  //Optional
                .setButtonText(getString(R.string.next))
                .setTargetView(findViewById(R.id.category2))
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
     * Fetches the category list with a GET request. On a reply it caches the cleaned JSON in
     * Config.CATEGORIES_JSON, so later popups skip the download, and refills the open popup's
     * spinner. On a network failure it shows a toast and finishes the whole account screen, not
     * just the popup.
     */
    private void downloadCategories(){
        Log.e("SERVIHOGAR--> CATEGORY:", "Downloading....");

        StringRequest request = new StringRequest("https://backend.example/SIMPLE_MODULES_V1.php?db=servihogar2020",
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response) {

                        // Removes every character outside 0x00 to 0x7F before caching, so a name
                        // such as "Jardinería" is stored and shown as "Jardinera".
                        String _response = response.replaceAll("[^\\x00-\\x7F]", "");

                        // SAVE ON STATIC VARIABLE
                        Log.e("SERVIHOGAR--> CATEGORY:", _response);
                        Config.CATEGORIES_JSON = _response;
                        parseResult(_response);
                    }

                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("SERVIHOGAR--> VOLLEY:", String.valueOf(error)); // IN CASE TO FAIL
                        Toast.makeText(context, getResources().getString(R.string.volleyError), Toast.LENGTH_LONG).show();
                        finish();
                    }
                });

        // Uses the shared queue from Config. No retry policy is set here, unlike sendForm, so
        // Volley's defaults apply.
        RequestQueue rQueue = Config.requestQueue(context);
        rQueue.add(request);
    }

    /**
     * An empty userid means there is no session: a toast is shown, the splash screen opens, and
     * the form stays empty. Otherwise the fields, the avatar and UserModel are filled from
     * preferences.
     */
    public void LOAD_USER_DATA(){
        if(_preference.getString("userid", "").equalsIgnoreCase("")){
            Config.toastCall(context, getResources().getString(R.string.session_error));
            Config.goTo(context, SplashScreenActivity.class);

        } else {

            // CUSTOM AVATAR
            Imageurl = _preference.getString("image", "");

            // Picasso shows the spinner drawable while loading and the noimage drawable if the URL
            // fails.
            if(!Imageurl.equalsIgnoreCase("")){
                // LOAD THE IMAGE WITH PICASSO
                Picasso.with(context)
                    .load(Imageurl)
                    .placeholder(R.drawable.spinner)
                    .error(R.drawable.noimage)
                    .into(avatar);
            }


            // LOADING USERDATA
            // WHEN LOAD INFO FROM SHAREDPREFERENCE
            // AND JUST THEN, LOAD INFO TO THE VIEW
    		firstname.setText(_preference.getString("firstname", ""));
            lastname.setText(_preference.getString("lastname", ""));
            email.setText(_preference.getString("email", ""));
    		phone.setText(_preference.getString("phone", ""));
    		address.setText(_preference.getString("address", ""));
            document.setText(_preference.getString("document", ""));

            // LOAD INFO SAVE ON MAIN USERMODEL !OJO
            UserModel.uid = _preference.getString("userid", "");
            UserModel.phone = _preference.getString("phone", "");
            UserModel.email = _preference.getString("email", "");
            UserModel.fullname = _preference.getString("firstname", "") + " " + _preference.getString("lastname", "");
            UserModel.firstname = _preference.getString("firstname", "");
            UserModel.lastname = _preference.getString("lastname", "");
            UserModel.isLogged = true;
            // UserModel.type controls the tutorial branch, while sendForm and onCreate read the
            // "type" preference directly; both come from the same key.
            UserModel.type = _preference.getString("type", ""); // IS WORKER OR CUSTOMER ?

        }
    }

    /**
     * Checks firstname, lastname, email, phone, document and address in that order, stopping at
     * the first empty one with its toast. The text is not trimmed, so only a truly empty field
     * fails and "  " passes. Only when all six are non-empty is the form sent.
     */
    public void checkInputs(){

        if(firstname.getText().toString().equalsIgnoreCase("")){ 
            Config.toastCall(context, getResources().getString(R.string.your_name));
        } else {
            if(lastname.getText().toString().equalsIgnoreCase("")){ 
                Config.toastCall(context, getResources().getString(R.string.your_lastname));
            } else {
                    if(email.getText().toString().equalsIgnoreCase("")){ 
                        Config.toastCall(context, getResources().getString(R.string.your_email));
                    } else {
                        if(phone.getText().toString().equalsIgnoreCase("")){ 
                            Config.toastCall(context, getResources().getString(R.string.your_phone));

                        } else {
                            if(document.getText().toString().equalsIgnoreCase("")){
                                Config.toastCall(context, getResources().getString(R.string.your_document));
                            } else {
                            
                                if(address.getText().toString().equalsIgnoreCase("")){
                                    Config.toastCall(context, getResources().getString(R.string.your_address));
                                } else {
                                            sendForm();
                                }
                            }
                        }
                    }
            }
        }
    }

    /**
     * Puts back the submit label and allows leaving again. The error flag is true only for
     * transport failures from Volley's error listener. The server-reply branches show their own
     * toast and pass false, so only one toast appears.
     */
    public void volleyError(boolean error){
        // SET INITIAL TEXT
        submit.setText(getResources().getString(R.string.update));
        DataModel.isBackEnabled = true;

        if(error) {
            Toast.makeText(context, getResources().getString(R.string.volleyError), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Saves what is currently in the form fields, not anything returned by the server, together
     * with the static categories and UserModel.uid. The type and image keys are left unchanged.
     * checkGoBack reads these saved values, so leaving the screen depends on a successful save.
     */
    public void volleySuccess(){
        // SET INITIAL TEXT
        submit.setText(getResources().getString(R.string.update));
        DataModel.isBackEnabled = true;
        Toast.makeText(context, getResources().getString(R.string.info_saved), Toast.LENGTH_LONG).show();

        // GENERATE PREFERENCES
        SharedPreferences.Editor editor = _preference.edit();
        editor.putString("userid", UserModel.uid);
        editor.putString("firstname", firstname.getText().toString());
        editor.putString("lastname", lastname.getText().toString());
        editor.putString("email", email.getText().toString());
        editor.putString("phone", phone.getText().toString());
        editor.putString("address", address.getText().toString());
        editor.putString("document", document.getText().toString());
        editor.putString("category", selectedCategory);
        editor.putString("category2", selectedCategory2);
        editor.apply();

    }

    /**
     * Shows the "updating" label and blocks back navigation until a reply or an error reaches
     * volleySuccess or volleyError.
     */
    private void sendForm(){

        // SHOW UPDATING TEXT
        submit.setText(getResources().getString(R.string.updating));
        DataModel.isBackEnabled = false;

        StringRequest request = new StringRequest(Request.Method.POST,
                    "https://backend.example/USERS_API_V1.php",
                    new Response.Listener<String>()
                    {
                        @Override
                        public void onResponse(String s) {
                            // REMOVE NON-ASCII CHARACTERS
                            String response = s.replaceAll("[^\\x00-\\x7F]", "");

                            // Only three replies are recognized: "error", "emailAlready" and
                            // "success", compared without regard to case. Any other text is
                            // handled like "error".
                            if (response.trim().equalsIgnoreCase("error")){
                                Toast.makeText(context, getResources().getString(R.string.volleyError), Toast.LENGTH_LONG).show();
                                volleyError(false);

                            } else {

                                if (response.trim().equalsIgnoreCase("emailAlready")){
                                    Toast.makeText(context, getResources().getString(R.string.emailAlready), Toast.LENGTH_LONG).show();
                                    volleyError(false);

                                } else {

                                    if (response.trim().equalsIgnoreCase("success")){
                                        volleySuccess();

                                    } else {
                                        Toast.makeText(context, getResources().getString(R.string.volleyError), Toast.LENGTH_LONG).show();
                                        volleyError(false);

                                    }
                                }
                            }


                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            volleyError(true);
                        }
                    }){

                @Override
                protected Map<String, String> getParams() throws AuthFailureError {

                    Map<String, String> params = new HashMap<String, String>();
                    params.put("firstname", firstname.getText().toString());
                    params.put("lastname", lastname.getText().toString());

                    if (_preference.getString("type","").equalsIgnoreCase("customer")) {
                        params.put("type", "customer");
                        params.put("category", "");
                    } else {
                        params.put("category", selectedCategory);
                        params.put("category2", selectedCategory2);
                        params.put("type", "worker"); // IF CLIENT OR WORKER
                    }

                    params.put("email", email.getText().toString());
                    params.put("phone", phone.getText().toString());
                    params.put("document", document.getText().toString());
                    params.put("address", address.getText().toString());
                    params.put("db", "servihogar2020");
                    params.put("userid", UserModel.uid);
                    params.put("action", "UPDATE");

                    return params;
                }

            };

        //Adding request to the queue
        int socketTimeout = 1000 * 120;// 120 segundos
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        request.setRetryPolicy(policy); // CUSTOM TIMEOUT
        RequestQueue rQueue = Config.requestQueue(context);
        rQueue.add(request);
    }

    /**
     * Builds a new dialog on each call and points the categories and closeButton fields at its
     * views, so only the newest popup is wired.
     */
    public void popupCategory(final int index){

        dialog = new MaterialDialog.Builder(context)
                .title(" ")
                .customView(R.layout.popup_category, true)
                .negativeText("")
                .titleColorRes(R.color.white)
                .contentColorRes(R.color.white)
                .negativeColorRes(R.color.white)
                .backgroundColor(Color.parseColor("#00000001"))
                .build();

        Window window = dialog.getWindow();
        window.setBackgroundDrawableResource(R.color.transparent);
        positiveAction = dialog.getActionButton(DialogAction.POSITIVE);
        closeButton = (ImageView) dialog.getCustomView().findViewById(R.id.closeButton);
        categories = (MaterialSpinner) dialog.getCustomView().findViewById(R.id.categories);
        categories.setSelected(false);
        categories.setSelectedIndex(0);
        if (index == 1) {
            if (_preference.getString("category", "").equalsIgnoreCase("")) {
                categories.setItems(getResources().getString(R.string.choose_area));
            } else {
                categories.setItems(_preference.getString("category", ""));
            }
        };

        if (index == 2) {
            if (_preference.getString("category2", "").equalsIgnoreCase("")) {
                categories.setItems(getResources().getString(R.string.choose_area));
            } else {
                categories.setItems(_preference.getString("category2", ""));
            }
        };

        // With an empty cache the download is only queued, so parseResult here gets an empty
        // string. That fails to parse, the exception is caught, and the spinner shows just the
        // prompt until the reply calls parseResult again on this same spinner.
        if (Config.CATEGORIES_JSON.equalsIgnoreCase("")) {
            downloadCategories();
            parseResult(Config.CATEGORIES_JSON);
        } else {
            parseResult(Config.CATEGORIES_JSON);
        }

        categories.setOnItemSelectedListener(new MaterialSpinner.OnItemSelectedListener<String>() {
            // A choice updates only the static field and the button text; nothing is persisted
            // until a successful update. Picking position 0 stores the prompt text itself as the
            // category.
            @Override public void onItemSelected(MaterialSpinner view, int position, long id, String item){

                if (index == 1) {
                    selectedCategory = item;
                    category.setText(item);
                }

                if (index == 2) {
                    selectedCategory2 = item;
                    category2.setText(item);
                }

                dialog.dismiss();

            }
        });

        closeButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Closing the popup leaves the current selection and the button text unchanged.
                dialog.dismiss();
            }

        });


        dialog.show();
    }

    /**
     * Takes the "result" array from the JSON and adds the "name" of each entry whose "type" equals
     * "category", ignoring case. For example,
     * [{"name":"Plumbing","type":"category"},{"name":"X","type":"zone"}] gives [prompt,
     * "Plumbing"]. On a JSONException, such as empty input or a missing "result", the list keeps
     * the prompt and any names added before the failure.
     */
    private void parseResult(String result) {
        mStrings.clear();
        mStrings.add(getResources().getString(R.string.choose_area));
        try {
            JSONObject response = new JSONObject(result);
            JSONArray posts = response.getJSONArray("result");

            for (int i = 0; i < posts.length(); i++) {
                JSONObject post = posts.optJSONObject(i);
                String id = post.optString("id");
                String title = post.optString("name");
                String type = post.optString("type");
                if (type.equalsIgnoreCase("category")) {
                    mStrings.add(title);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Copies the list into an array and replaces all spinner items, including the single item
        // set when the popup was built.
        String[] stringArr = new String[mStrings.size()];
        stringArr = mStrings.toArray(stringArr);
        categories.setItems(stringArr);
    }

    /**
     * Checks the saved preferences, not the fields, in the order email, phone, document, address,
     * so edits must be stored by a successful update before the user can leave. It then also
     * requires that no update is in flight, as tracked by DataModel.isBackEnabled.
     */
    public void checkGoBack(){
        if(_preference.getString("email", "").equalsIgnoreCase("")){
            Config.toastCall(context, getResources().getString(R.string.email_is_mandatory));
        } else {
            if(_preference.getString("phone", "").equalsIgnoreCase("")){
                Config.toastCall(context, getResources().getString(R.string.phone_is_mandatory));
            } else {
                if(_preference.getString("document", "").equalsIgnoreCase("")){
                    Config.toastCall(context, getResources().getString(R.string.your_document));
                } else {
                    if(_preference.getString("address", "").equalsIgnoreCase("")){
                        Config.toastCall(context, getResources().getString(R.string.your_address));
                    } else {
                        if (DataModel.isBackEnabled){
                            Config.BACK_TO_USERS_HOME(context);
                            finish();
                        } else {
                            Config.toastCall(context, getResources().getString(R.string.back_not_allowed));
                        }

                    }
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // super is never called, so every back press goes through checkGoBack, and only that
        // method finishes the activity.
        checkGoBack();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

}
