/*
 * Shows an account status message taken from DataModel and offers one button that wipes every
 * stored preference and sends the user back to the splash screen. Nothing here checks the status
 * itself; the title and text must already be set in DataModel before this screen opens.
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

public class AccountStatusActivity extends Activity {
    public Context context;
    public SharedPreferences _preference;
    public Button submit;
    public TextView title,details;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_status_layout);

        // This is the same preferences file the other screens use, so clearing it also drops the
        // stored userid and the credits-screen tutorial flag.
        _preference = getSharedPreferences("neptuno", Context.MODE_PRIVATE);
        context = this;

        submit = (Button) findViewById(R.id.submit);
        title = (TextView) findViewById(R.id.title);
        details = (TextView) findViewById(R.id.description);
        // The texts are read once at creation, so later changes to DataModel.customTitle or
        // customDetails do not show until the screen is rebuilt.
        title.setText(DataModel.customTitle);
        details.setText(DataModel.customDetails);


        submit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // clear() followed by apply() removes every key in the file and writes
                // asynchronously, so the splash screen may start before the write reaches disk.
                SharedPreferences.Editor editor = _preference.edit();
                editor.clear();
                editor.apply();

                // finish() after goTo keeps this screen off the back stack, so back from the
                // splash screen does not return here.
                Config.goTo(context, SplashScreenActivity.class);
                finish();
            }
        });

    }//END ONCREATE

}//END ACTIVITY
