/*
 * Reads the activities the manifest declares and creates each one whose class is in the app's
 * package under Robolectric, failing with the class name if any has no window decor view.
 */
package com.midalio.servihogar;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivitiesTest extends AppHost {
    @Test
    public void everyActivityOfTheManifestIsCreated() throws Exception {
        ActivityInfo[] activities = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
        for (ActivityInfo info : activities) {
            // Skips any activity whose class name does not start with the app's package name, so
            // only classes under that package get created.
            if (!info.name.startsWith(app.getPackageName())) continue;
            Activity activity = Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class)).create().get();
            assertNotNull(info.name, activity.getWindow().getDecorView());
        }
    }
}
