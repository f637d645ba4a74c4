/*
 * Shows a message subject and body, and every way out of the screen leads back to the splash
 * screen. The public static SUBJECT and BODY strings are copied into the two text views in each
 * onResume, so other code can assign them before this activity comes to the front. Both buttons
 * and the back key start SplashScreenActivity through Config.goTo and then finish this activity,
 * so it does not stay on the back stack.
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
import com.midalio.servihogar.R;

public class MessageScreenActivity extends Activity {

    /**
     * These are static, so after each onCreate they point at the newest instance and its views.
     */
    public static SharedPreferences _preference;
    public static Context context;

    public static Button backBtn, finishBtn;
    public static TextView subject, body;

    /**
     * Read again on every onResume, so a value changed while the screen is in the background shows
     * up on return; the empty default leaves both views blank.
     */
    public static String SUBJECT = "";
    public static String BODY = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.message_layout);

        _preference = getSharedPreferences("neptuno", MODE_PRIVATE);
        context = this;

        backBtn = (Button) findViewById(R.id.backBtn);
        finishBtn = (Button) findViewById(R.id.finishBtn);
        subject = (TextView) findViewById(R.id.subject);
        body = (TextView) findViewById(R.id.body);

        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Config.goTo(MessageScreenActivity.context, SplashScreenActivity.class);
                finish();
            }
        });

        finishBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Config.goTo(MessageScreenActivity.context, SplashScreenActivity.class);
                finish();
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();

        subject.setText(SUBJECT);
        body.setText(BODY);
    }

    @Override
    public void onBackPressed() {
        Config.goTo(context, SplashScreenActivity.class);
        finish();
    }
}
