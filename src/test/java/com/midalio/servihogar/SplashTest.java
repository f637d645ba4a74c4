/*
 * Runs the launcher's splash under Robolectric and checks where it sends the user. With no stored
 * session it forwards to the customers' home and finishes, and that home's recycler fills with
 * four sector rows. With a worker session already in the "neptuno" preferences it forwards to the
 * workers' home and leaves UserModel.uid at the stored id.
 */
package com.midalio.servihogar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.midalio.servihogar.grids.CategoriesRecyclerAdapter;
import com.midalio.servihogar.views.NewCustomersHomeActivity;
import com.midalio.servihogar.views.SplashScreenActivity;
import com.midalio.servihogar.views.WorkersScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The launcher's splash, its categories download and its routing. */
@RunWith(RobolectricTestRunner.class)
public class SplashTest extends AppHost {

    @Test
    public void guestIsRoutedToTheCustomersHomeWithTheStandInsSectors() {
        // Starts the splash with the package's own launch intent, the same way the launcher would.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        SplashScreenActivity splash = show(SplashScreenActivity.class, launcher);
        // A non-empty content frame shows the splash layout was inflated before it routed on.
        assertTrue(((ViewGroup) splash.findViewById(android.R.id.content)).getChildCount() > 0);

        Intent next = nextStarted();
        assertEquals(NewCustomersHomeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        assertTrue(Config.CATEGORIES_JSON.contains("\"sector\""));

        NewCustomersHomeActivity home = show(NewCustomersHomeActivity.class, next);
        RecyclerView sectors = home.findViewById(R.id.recyclerView);
        // The adapter fills after the categories reply arrives, so this polls rather than
        // asserting at once.
        waitUntil("the sectors", () -> sectors.getAdapter().getItemCount() == 4);
        assertEquals(CategoriesRecyclerAdapter.class, sectors.getAdapter().getClass());
    }

    @Test
    public void storedWorkerSessionGoesToTheWorkersHome() {
        // commit() writes synchronously, so the splash reads this session as soon as it is
        // created.
        app.getSharedPreferences("neptuno", 0).edit()
                .putString("userid", "2").putString("type", "worker").putString("credits", "10").commit();
        show(SplashScreenActivity.class);
        assertEquals(WorkersScreenActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals("2", UserModel.uid);
    }
}
