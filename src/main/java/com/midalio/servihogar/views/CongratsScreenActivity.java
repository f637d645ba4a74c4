/*
 * Shows the closing message after sign-up, or a connection-test message when DataModel.isPushTest
 * is set. Its button then routes by the same two flags: a push test goes to the splash screen, a
 * new customer goes to login and a new worker goes to the splash screen. The screen reads these
 * shared DataModel flags, and it only changes isPushTest, which it resets.
 */
package com.midalio.servihogar.views;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.midalio.servihogar.Config;
import com.midalio.servihogar.DataModel;
import com.midalio.servihogar.R;

public class CongratsScreenActivity extends Activity {
    public Context context;
    public SharedPreferences _preference;
    public Button submit;
    public TextView title, details;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.congratulations_screen);

        _preference = getSharedPreferences("neptuno", Context.MODE_PRIVATE);
        context = this;

        submit = (Button) findViewById(R.id.submit);
        title = (TextView) findViewById(R.id.title);
        details = (TextView) findViewById(R.id.description);

            // The push-test branch sets both the title and details. The sign-up branches set only
            // the details, so the title keeps the layout's text.
            if(DataModel.isPushTest){
                title.setText("PROBANDO NOTIFICACIÓN");
                details.setText("Hola estamos probando la capacidad de tu celular! para ver el tiempo de respuesta y rapidez en tu conexión.");
            }else{
                // isCustomer picks between the customer and worker sign-up strings, for example
                // true shows signed_up_customer.
                if (DataModel.isCustomer) {
                    details.setText(getResources().getString(R.string.signed_up_customer));
                } else {
                    details.setText(getResources().getString(R.string.signed_up_worker));
                }
            }


        submit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // isPushTest is cleared before leaving, so the next time this screen opens it
                // shows the sign-up text instead of the test text.
                if (DataModel.isPushTest) {
                    DataModel.isPushTest = false;
                    Config.goTo(context, SplashScreenActivity.class);
                } else {
                    // The destination is chosen from the same flag as the text, so the message and
                    // the destination always match.
                    if (DataModel.isCustomer) {

                        Config.goTo(context, LoginScreenActivity.class);
                    } else {

                        Config.goTo(context, SplashScreenActivity.class);
                    }
                }
                // finish() runs on every branch, so this screen never stays under the next one.
                finish();
            }
        });

    }//END ONCREATE

}//END ACTIVITY
