/*
 * Shows a maintenance notice whose button starts the app again at the splash screen. Back follows
 * the shared DataModel.isBackEnabled flag: when it is set, the screen closes, otherwise a toast
 * explains that back is not allowed.
 */
package com.midalio.servihogar.views;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import com.midalio.servihogar.Config;
import com.midalio.servihogar.DataModel;
import com.midalio.servihogar.R;
import com.rey.material.widget.Button;

public class MaintenanceScreenActivity extends Activity {

    public static Button submit;
    public static SharedPreferences _preference;
    public static Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.maintenance_screen);


        _preference = this.getSharedPreferences("neptuno", Context.MODE_PRIVATE);
        context = this;

        submit = (Button) findViewById(R.id.submit);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Config.goTo(context, SplashScreenActivity.class);
                finish();
            }
        });

    }

    /**
     * isBackEnabled is shared with the login screen, which clears it while a login request is
     * pending.
     */
    public void checkGoBack(){

        if(DataModel.isBackEnabled) {
            super.onBackPressed();
            finish();

        }else{
            Config.toastCall(context, getResources().getString(R.string.back_not_allowed));
        }
    }

    @Override
    public void onBackPressed() {

        checkGoBack();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
