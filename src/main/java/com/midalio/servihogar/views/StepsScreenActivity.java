/*
 * Shows the steps layout; its submit button opens the splash screen and closes this one, so the
 * splash's session routing runs next.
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

public class StepsScreenActivity extends Activity {
    
    public static SharedPreferences _preference;
    public static Context context;
    
    public static TextView details;
    public static Button submit;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.steps_screen_layout);
        
        _preference = getSharedPreferences("neptuno", Context.MODE_PRIVATE);
        context = this;
        
        submit = (Button)findViewById(R.id.submit);
        
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Config.goTo(context,SplashScreenActivity.class);
                finish();
            }
        });
        
        
    }
}
