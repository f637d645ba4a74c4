package com.midalio.servihogar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.NetworkDispatcher;
import com.jaredrummler.materialspinner.MaterialSpinner;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

import backend.BackendServer;

/**
 * The host's part under Robolectric: the backend stand-in in this JVM (fresh seed state for
 * each test), the manifest's content providers started as Android starts them with the app
 * (Facebook's init provider), and the main looper run until the app's network replies land.
 * Every test class shares one Robolectric configuration, so the stand-in's state is one.
 */
public abstract class AppHost {
    protected Application app;

    @Before
    public void startHost() throws Exception {
        BackendServer.start();
        BackendServer.reset();
        app = startApp();
        app.getSharedPreferences("neptuno", 0).edit().clear().commit();
    }

    /** Every call that the app made carried the user's data over TLS, none in cleartext. */
    @After
    public void noCleartextCalls() {
        assertTrue("sent over plain HTTP: " + BackendServer.calls, BackendServer.calls.stream().noneMatch(c -> c.startsWith("http ")));
    }

    /** Starts the manifest's content providers, as Android does when the app's process starts. */
    public static Application startApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (ProviderInfo provider : app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            app.getContentResolver().acquireContentProviderClient(provider.authority).close();
        }
        return app;
    }

    /** Runs the main looper until the condition holds (network replies come on other threads). */
    public static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Waits for the next activity the app starts, and returns its intent. */
    public static Intent nextStarted() {
        Application app = RuntimeEnvironment.getApplication();
        Intent[] next = new Intent[1];
        waitUntil("an activity to start", () -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Starts and shows the activity an intent names, as Android would. */
    public static <T extends Activity> T show(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        return controller.setup().get();
    }

    /** Waits for the next activity the app starts and checks which it is. */
    public static Intent assertStarted(Class<? extends Activity> type) {
        Intent next = nextStarted();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return next;
    }

    /** How many calls of an action have reached the stand-in. */
    public static long calls(String action) {
        return BackendServer.calls.stream().filter(c -> c.endsWith(" " + action)).count();
    }

    /** Volley's network threads alive: four for each request queue the app has started. */
    public static long networkThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher && t.isAlive()).count();
    }

    public static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Every text of the latest dialog, a line each ("" without a dialog). */
    public static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null ? "" : allText(dialog.getWindow().getDecorView());
    }

    /** Every text a view and its children show, a line each. */
    public static String allText(View view) {
        StringBuilder all = new StringBuilder();
        if (view instanceof TextView) {
            all.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                all.append(allText(((ViewGroup) view).getChildAt(i)));
            }
        }
        return all.toString();
    }

    /** Picks an option of a MaterialSpinner as a tap on its list would. */
    public static void choose(MaterialSpinner spinner, String option) {
        spinner.expand();
        ListView list = spinner.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i).toString().equals(option)) {
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                return;
            }
        }
        fail("no option " + option + " in " + spinner.getItems());
    }

    public static <T extends Activity> T show(Class<T> type) {
        return show(type, new Intent(RuntimeEnvironment.getApplication(), type));
    }
}
