/*
 * Lets the user pick a gallery image, preview it, and upload it as a base64 JPEG, or clear their
 * stored avatar. The "image" preference key holds the avatar URL: onCreate reads it to show the
 * picture with Picasso, the remove dialog empties it, and show_uploaded_message overwrites it with
 * the server's reply after an upload. The static bitmap is set in onActivityResult and read by
 * onClick and getParams, and the upload is refused while it is null. Each way out calls
 * Config.BACK_TO_USERS_HOME and then finishes the activity.
 */
package com.midalio.servihogar.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.midalio.servihogar.Config;
import com.midalio.servihogar.R;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Map;

public class UploadImageScreenActivity extends Activity implements View.OnClickListener {

    /**
     * Request code passed to startActivityForResult and matched in onActivityResult to recognise
     * the chooser's result.
     */
    public static int PICK_IMAGE_REQUEST = 1;
    public static Button buttonChoose, buttonRemove;
    public static Button buttonUpload;

    public static ImageView imageView;

    public static EditText editTextName;

    //a Bitmap
    public static Bitmap bitmap;

    public static Context context;
    public static String Imageurl;
    SharedPreferences _preference;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_upload_avatar);

        context = this;

        buttonChoose = (Button) findViewById(R.id.button_selectpic);
        buttonUpload = (Button) findViewById(R.id.button_upload);
        buttonRemove = (Button) findViewById(R.id.button_remove);

        imageView = (ImageView) findViewById(R.id.imageview);

        buttonChoose.setOnClickListener(this);
        // buttonRemove gets its own listener below, so the shared onClick only handles choose and
        // upload.
        buttonUpload.setOnClickListener(this);


        _preference = getSharedPreferences("neptuno", Context.MODE_PRIVATE);
        Imageurl = _preference.getString("image", "");


        // The empty default means no avatar has been stored, and the ImageView then keeps whatever
        // the layout gives it.
        if(!Imageurl.equalsIgnoreCase("")){

            // The spinner drawable shows while the URL loads, and noimage replaces it if loading
            // fails.
            Picasso.with(context)
                    .load(Imageurl)
                    .placeholder(R.drawable.spinner)
                    .error(R.drawable.noimage)
                    .into(imageView);
        }

        buttonRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                new MaterialDialog.Builder(context)
                    .title("MENSAJE")
                    .titleColorRes(R.color.white)
                    .content("Estas seguro de eliminar tu imagen de perfil?")
                    .contentColorRes(R.color.white)
                    .backgroundColorRes(R.color.colorPrimaryDark)
                    .negativeText("No")
                    .positiveText("Si")
                    .negativeColorRes(R.color.colorPrimary)
                    .positiveColorRes(R.color.colorPrimary)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {

                            // Removing only resets the preview and clears the stored URL locally;
                            // no request is sent to the server here.
                            Picasso.with(context).load(R.drawable.noimage).into(imageView);

                            SharedPreferences.Editor _edit = _preference.edit();
                            _edit.putString("image", "");
                            _edit.apply();

                        }
                    })
                    .show();

            }
        });



    }

    //method to encode the bitmap as a base64 JPEG string
    public String getStringImage(Bitmap bmp){
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Quality 100 keeps the most detail but gives the largest payload, and the base64 text is
        // about 4/3 of the JPEG size, so a 3 MB JPEG becomes roughly a 4 MB parameter. JPEG has no
        // alpha, so transparent areas are lost.
        bmp.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        byte[] imageBytes = baos.toByteArray();
        String encodedImage = Base64.encodeToString(imageBytes, Base64.DEFAULT);
        return encodedImage;
    }

    //method to upload the selected image
    private void uploadImage(){

        // The dialog is non-cancelable and indeterminate, so it blocks input until one of the two
        // listeners dismisses it; both listeners do.
        final MaterialDialog dialog = new MaterialDialog.Builder(this)
            .title("Subiendo")
            .titleColorRes(R.color.white)
            .content("por favor espera mientras se sube tu imagen!")
            .contentColorRes(R.color.white)
            .cancelable(false)
            .backgroundColorRes(R.color.colorPrimaryDark)
            .progress(true, 0)
            .build();

        dialog.show();

        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://backend.example/USERS_API_V1.php",
            new Response.Listener<String>() {
                @Override
                public void onResponse(String s) {

                    String clean_response = s.replaceAll("[^\\x00-\\x7F]", "");

                    // Only an exact, case-insensitive "error" counts as failure; any other text is
                    // passed on as the new image URL.
                    if (clean_response.equalsIgnoreCase("error")) {
                        Toast.makeText(context, "Error al subir la imagen", Toast.LENGTH_LONG).show();
                    } else {
                        show_uploaded_message(clean_response);
                    }

                    dialog.dismiss();

                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {

                    dialog.dismiss();

                    Toast.makeText(context, "Error de conexión a internet", Toast.LENGTH_LONG).show();
                    Log.d("SERVIHOGAR", "IMAGE Error: " + volleyError);
                }
            }) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {

                // Encoding happens when Volley builds the request body, so the bitmap is read at
                // that moment rather than when upload was tapped.
                String image = getStringImage(bitmap);

                //Creating parameters
                Map<String,String> params = new Hashtable<String, String>();

                //Adding parameters
                params.put("image", image);

                params.put("userid", _preference.getString("userid", "") );

                params.put("db", "servihogar2020" );
                params.put("action", "UPLOAD_IMAGE" );


                //returning parameters
                return params;

            }
        };

        // The first attempt times out after 30 s, and the single retry doubles that to 60 s
        // through the 1.0 backoff multiplier.
        stringRequest.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(30000,1,1.0f));

        //Creating a Request Queue
        RequestQueue requestQueue = Config.requestQueue(context);

        //Adding request to the queue
        requestQueue.add(stringRequest);


    }



    private void showFileChooser() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), PICK_IMAGE_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled pick, or a result without a Uri, leaves the previous bitmap and preview
        // untouched.
        if (requestCode == PICK_IMAGE_REQUEST && resultCode == RESULT_OK && data != null && data.getData() != null) {
            Uri filePath = data.getData();
            try {
                //Getting the Bitmap from Gallery
                bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), filePath);

                //Setting the Bitmap to ImageView
                imageView.setImageBitmap(bitmap);
            } catch (IOException e) {
                e.printStackTrace();
                // Nulling the bitmap makes the upload button refuse, so a bitmap that failed to
                // load is never encoded.
                bitmap = null;
                Config.toastCall(context, "No se pudo leer la imagen elegida!");
            }
        }
    }



    @Override
    public void onClick(View v) {
        // Compares against the static button references by identity, which is why those fields
        // must be set before any click.
        if (v == buttonChoose) {
            showFileChooser();
        }

        if (v == buttonUpload) {
            // The null check guards getStringImage, which would otherwise be handed a null bitmap
            // when Volley builds the body.
            if (bitmap == null) Config.toastCall(context, "Primero elige una imagen!"); else uploadImage();
        }
    }

    public void show_uploaded_message( String id ){

        // Callers pass the server reply, so on success that reply is stored as the avatar URL that
        // onCreate loads next time.
        if(id.equalsIgnoreCase("error")){
            Toast.makeText(context, "Error al subir la imagen"+id, Toast.LENGTH_LONG).show();
        }
        else{

            SharedPreferences.Editor _edit = _preference.edit();
            _edit.putString("image", id);
            _edit.apply();

            new MaterialDialog.Builder(context)
                .title("MENSAJE")
                .content("Imagen actualizada satisfactoriamente")
                .positiveText("Aceptar")
                .titleColorRes(R.color.white)
                .positiveColorRes(R.color.colorPrimary)
                .contentColorRes(R.color.white)
                .backgroundColorRes(R.color.colorPrimaryDark)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {

                        // The screen is left only after the user acknowledges the dialog, so the
                        // saved URL is in place before home is shown.
                        Config.BACK_TO_USERS_HOME(context);
                        finish();

                    }
                })
                .show();


        }


    }

    public void goBack(View view) {

        Config.BACK_TO_USERS_HOME(context);

        finish();

    }

    @Override
    public void onBackPressed() {

        // Back leaves at once, without the lock the password screen uses; the upload dialog cannot
        // be dismissed by the back key.
        Config.BACK_TO_USERS_HOME(context);
        finish();

    }
}
