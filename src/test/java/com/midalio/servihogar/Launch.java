/*
 * Starts the app under Robolectric, shows the activity the manifest names as launcher, then shows
 * the activity that launcher starts next. It lays that screen out until more than one text appears
 * inside its lists. It then prints the screen's class name and those texts and saves a drawing of
 * the screen as a PNG. The AppHost helpers show, nextStarted and waitUntil carry it from the
 * launcher to that screen.
 */
package com.midalio.servihogar;

import static com.midalio.servihogar.AppHost.nextStarted;
import static com.midalio.servihogar.AppHost.show;
import static com.midalio.servihogar.AppHost.waitUntil;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The start command's host (README): runs the manifest's launcher against the backend
 * stand-in started as its own process, until it routes to its home screen; prints that screen
 * and what it lists, and writes target/home.png. Not a test: surefire runs it only by name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void start() throws Exception {
        Application app = AppHost.startApp();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher's class is loaded by the name the package manager reports for it, so the
        // same code follows whatever activity the manifest declares as launcher.
        show(Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher);
        // The next screen is whatever intent the launcher started while it was shown, so the
        // launcher must have routed somewhere by the time show returns.
        Intent home = nextStarted();
        Activity screen = show(Class.forName(home.getComponent().getClassName()).asSubclass(Activity.class), home);
        View root = screen.getWindow().getDecorView();
        waitUntil("its lists", () -> {
            // Each check measures and lays out the whole window at a fixed 1080x1920 size.
            // RecyclerView and AdapterView create their row views during layout, so without this
            // pass the lists would have no children to read.
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1080, 1920);
            List<String> lists = new ArrayList<>();
            listed(root, false, lists);
            // The wait goes on while at most one list text is found. Two or more texts end it.
            return lists.size() > 1;
        });
        // The texts are collected again because the list built in the last check lived only inside
        // the lambda.
        List<String> lists = new ArrayList<>();
        listed(root, false, lists);
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        for (String line : lists) {
            System.out.println("  " + line);
        }
        // The bitmap is the same 1080x1920 size used for layout, so the whole laid-out screen fits
        // it.
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/home.png")) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: target/home.png");
    }

    /** The texts shown inside the screen's lists. */
    private static void listed(View view, boolean inList, List<String> lines) {
        // Views that are INVISIBLE or GONE are skipped together with their whole subtree. Empty
        // texts are skipped too.
        if (view.getVisibility() != View.VISIBLE) return;
        if (inList && view instanceof TextView && ((TextView) view).getText().length() > 0) {
            lines.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            // The inList flag turns on at the first RecyclerView or AdapterView and stays on for
            // everything below it. Texts are therefore kept only under a list, in child order,
            // depth first.
            boolean list = inList || view instanceof RecyclerView || view instanceof AdapterView;
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                listed(((ViewGroup) view).getChildAt(i), list, lines);
            }
        }
    }
}
