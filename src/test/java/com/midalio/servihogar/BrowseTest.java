/*
 * Drives the customer home and the first screen under Robolectric against the backend that AppHost
 * runs in this JVM, checking what each screen shows and which activity or intent each tap starts.
 * Before each test the static choices in Config and DataModel are cleared, so one test's sector,
 * service or role is not read by the next. The homeWithServices helper waits until the downloaded
 * catalogue fills the list and the sector chips before a test taps anything. chooseService and
 * firstScreenClick turn a tap into a started intent, which nextStarted then picks up.
 */
package com.midalio.servihogar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.midalio.servihogar.views.BookingScreenActivity;
import com.midalio.servihogar.views.FirstScreenActivity;
import com.midalio.servihogar.views.LocationScreenActivity;
import com.midalio.servihogar.views.LoginScreenActivity;
import com.midalio.servihogar.views.NewCustomersHomeActivity;
import com.midalio.servihogar.views.RegisterScreenActivity;
import com.midalio.servihogar.views.WebViewScreenActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Browsing: the customer's home, its sectors and search, choosing a service, the guest popup, the first screen. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest extends AppHost {

    @Before
    public void guestWithNothingChosen() {
        // The field is static, so it is emptied here rather than left holding whatever an earlier
        // test's home stored.
        Config.CATEGORIES_JSON = "";
        DataModel.SECTOR = "";
        DataModel.SECTOR_NAME = "";
        DataModel.service_id = "";
        DataModel.service_name = "";
        DataModel.isModalOptionsVisible = false;
        DataModel.isFacebook = false;
        DataModel.isMainScreen = false;
        DataModel.noWorkers = false;
    }

    // ---- home ----

    @Test
    public void homeShowsTheSectorChipsTheSuggestedServicesAndTheLoggedInCustomer() {
        // CATEGORIES_JSON empty: the home downloads the categories itself (LIST_CATEGORIES).
        NewCustomersHomeActivity home = homeWithServices();
        // assertEquals on a List compares both order and size, so an extra, missing or reordered
        // chip fails here.
        assertEquals(List.of("Hogar", "Limpieza", "Jardín y piscinas", "Destacados"), chips(home.findViewById(R.id.recyclerView)));
        assertEquals("Servicios sugeridos:", text(home, R.id.servicesTitle));
        // mListData is static on the activity and is read directly; row 0 is the first of the
        // seven services homeWithServices waited for.
        assertEquals("Reparación de fugas", NewCustomersHomeActivity.mListData.get(0).getOption1());
        // startHost cleared the preferences, so there is no userid and the header shows the guest
        // greeting.
        assertEquals("Hola, bienvenido!", text(home, R.id.fullname));

        // The session is written before a second home is shown, so that home is created with a
        // logged-in customer, this first name and this image URL.
        app.getSharedPreferences("neptuno", 0).edit().putString("userid", "1").putString("type", "customer")
                .putString("firstname", "Carla").putString("image", "http://backend.example/images/fugas.jpg").commit();
        home = show(NewCustomersHomeActivity.class);
        assertEquals("Carla", text(home, R.id.fullname));
        ImageView avatar = home.findViewById(R.id.userIcon);
        // The avatar comes over the network, so the test polls the main looper until the view
        // holds a BitmapDrawable whose bitmap is 64 pixels wide.
        waitUntil("the avatar", () -> avatar.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth() == 64);
    }

    // ---- sectors and search ----

    @Test
    public void sectorChipListsItsServicesAndKeywordsSearchTheCatalogue() {
        NewCustomersHomeActivity home = homeWithServices();
        RecyclerView sectors = home.findViewById(R.id.recyclerView);
        ListView services = home.findViewById(R.id.listView);
        TextView keywords = home.findViewById(R.id.keywords);

        // Index 2 is the third chip, Jardín y piscinas in the order asserted above; tapping it
        // replaces the list with that sector's two services.
        sectors.getChildAt(2).performClick();
        waitUntil("the sector's services", () -> NewCustomersHomeActivity.mListData.size() == 2);
        assertEquals("Tenemos 2 servicios en Jardín y piscinas", text(home, R.id.servicesTitle));
        // A chip changes only the list and its title; DataModel.SECTOR stays as setup left it.
        assertEquals("", DataModel.SECTOR);

        keywords.setText("fugas");
        // Simulates the keyboard's Go key, the editor action that sends the search.
        keywords.onEditorAction(EditorInfo.IME_ACTION_GO);
        waitUntil("the search results", () -> NewCustomersHomeActivity.mListData.size() == 1);
        assertEquals("Resultados de tu búsqueda: fugas", text(home, R.id.servicesTitle));
        // The keywords box is emptied once a search has been sent.
        assertEquals("", keywords.getText().toString());

        keywords.setText("astronauta");
        keywords.onEditorAction(EditorInfo.IME_ACTION_GO);
        waitUntil("the toast", () -> "No se encontraron servicios!".equals(ShadowToast.getTextOfLatestToast()));
        // A search with no match shows a toast and keeps the previous single result in the list
        // rather than emptying it.
        assertEquals(1, services.getAdapter().getCount());
    }

    // ---- choosing a service ----

    @Test
    public void choosingAServiceOpensTheSheetAndItsOptionsLeadOn() {
        NewCustomersHomeActivity home = homeWithServices();
        View sheet = home.findViewById(R.id.serviceOptions);

        // Row 1 is Instalación eléctrica with service id 2; tapping it opens the sheet and stores
        // both values in the neptuno preferences.
        chooseService(home, 1);
        assertEquals(View.VISIBLE, sheet.getVisibility());
        assertEquals("2", app.getSharedPreferences("neptuno", 0).getString("service_id", ""));
        assertEquals("Instalación eléctrica", app.getSharedPreferences("neptuno", 0).getString("service_name", ""));

        home.findViewById(R.id.confirmButton).performClick();
        // Confirming with no option picked only warns, and the sheet stays open.
        assertEquals("Por favor selecciona una opción!!!", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, sheet.getVisibility());

        home.findViewById(R.id.option1).performClick();
        home.findViewById(R.id.confirmButton).performClick();
        // Option 1 leads to the location screen, option 2 to booking and option 3 to a WhatsApp
        // link. Confirming hides the sheet, so the service is chosen again before each option.
        assertEquals(LocationScreenActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals(View.GONE, sheet.getVisibility());

        chooseService(home, 1);
        home.findViewById(R.id.option2).performClick();
        home.findViewById(R.id.confirmButton).performClick();
        assertEquals(BookingScreenActivity.class.getName(), nextStarted().getComponent().getClassName());

        chooseService(home, 1);
        home.findViewById(R.id.option3).performClick();
        home.findViewById(R.id.confirmButton).performClick();
        Intent whatsapp = nextStarted();
        assertEquals(Intent.ACTION_VIEW, whatsapp.getAction());
        assertEquals("api.whatsapp.com", whatsapp.getData().getHost());
        // The prefilled WhatsApp message names the chosen service.
        assertTrue(whatsapp.getData().getQueryParameter("text").contains("Instalación eléctrica"));

        chooseService(home, 1);
        home.findViewById(R.id.closeOptions).performClick();
        assertEquals(View.GONE, sheet.getVisibility());
        chooseService(home, 1);
        // Back with the sheet open closes the sheet instead of the home, and starts nothing.
        home.onBackPressed();
        assertEquals(View.GONE, sheet.getVisibility());
        assertFalse(home.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    // ---- guest popup ----

    @Test
    public void guestRolePopupOpensTheFirstScreenAsCustomerOrWorker() {
        // Shown without homeWithServices, since this test only needs the header buttons and not
        // the loaded list.
        NewCustomersHomeActivity home = show(NewCustomersHomeActivity.class);

        home.findViewById(R.id.settings).performClick();
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup.isShowing());
        popup.findViewById(R.id.btn_customer).performClick();
        assertFalse(popup.isShowing());
        // Each role button sets the static DataModel.isCustomer before the first screen opens. The
        // settings icon and the avatar open the same popup.
        assertTrue(DataModel.isCustomer);
        assertEquals(FirstScreenActivity.class.getName(), nextStarted().getComponent().getClassName());

        home.findViewById(R.id.userIcon).performClick();
        popup = ShadowDialog.getLatestDialog();
        popup.findViewById(R.id.btn_worker).performClick();
        assertFalse(DataModel.isCustomer);
        assertEquals(FirstScreenActivity.class.getName(), nextStarted().getComponent().getClassName());

        home.findViewById(R.id.settings).performClick();
        popup = ShadowDialog.getLatestDialog();
        popup.findViewById(R.id.closeButton).performClick();
        assertFalse(popup.isShowing());
        // The close button dismisses the popup without starting anything.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    // ---- first screen ----

    @Test
    public void firstScreenLeadsToLoginRegisterAndTheWebPages() {
        // The login and register buttons must each finish the first screen as they open their own
        // screen; firstScreenClick checks this.
        assertEquals(LoginScreenActivity.class.getName(), firstScreenClick(R.id.btn1).getComponent().getClassName());
        assertEquals(RegisterScreenActivity.class.getName(), firstScreenClick(R.id.btn2).getComponent().getClassName());

        FirstScreenActivity first = show(FirstScreenActivity.class);
        first.findViewById(R.id.textView3).performClick();
        // Robolectric records started activities without creating them, so the intent is shown by
        // hand to inspect the page.
        WebViewScreenActivity terms = show(WebViewScreenActivity.class, nextStarted());
        assertEquals("TERMINOS & CONDICIONES", text(terms, R.id.titlebar));
        assertEquals("http://www.homeapp.example/TERMS_OF_USE/?db=servihogar2020",
                shadowOf((WebView) terms.findViewById(R.id.webView1)).getLastLoadedUrl());
        terms.findViewById(R.id.imageView6).performClick();
        // The back arrow finishes only the web page; the first screen beneath stays open.
        assertTrue(terms.isFinishing());
        assertFalse(first.isFinishing());

        first.findViewById(R.id.textView5).performClick();
        WebViewScreenActivity privacy = show(WebViewScreenActivity.class, nextStarted());
        assertEquals("POLITICAS DE PRIVACIDAD", text(privacy, R.id.titlebar));
        assertEquals("http://www.homeapp.example/PRIVACY/?db=servihogar2020",
                shadowOf((WebView) privacy.findViewById(R.id.webView1)).getLastLoadedUrl());
        // The system back key finishes the page as well.
        privacy.onBackPressed();
        assertTrue(privacy.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    // ---- helpers ----

    private NewCustomersHomeActivity homeWithServices() {
        NewCustomersHomeActivity home = show(NewCustomersHomeActivity.class);
        RecyclerView sectors = home.findViewById(R.id.recyclerView);
        // This home's own list: the statics may still hold an earlier home's services.
        ListView services = home.findViewById(R.id.listView);
        // Seven rows is the full suggested list. Waiting on the count, not just a non-null
        // adapter, shows that the download has finished.
        waitUntil("the services", () -> services.getAdapter() != null && services.getAdapter().getCount() == 7);
        // The chip views get their own wait, because a filled list does not show that the
        // RecyclerView has laid out its four children yet.
        waitUntil("the sector chips on screen", () -> sectors.getChildCount() == 4);
        return home;
    }

    private void chooseService(NewCustomersHomeActivity home, int position) {
        ListView services = home.findViewById(R.id.listView);
        // populateItems creates the row views the shadow clicks on. The assertion then requires
        // that an item-click listener handled the tap at that position.
        shadowOf(services).populateItems();
        assertTrue(shadowOf(services).performItemClick(position));
    }

    private Intent firstScreenClick(int id) {
        FirstScreenActivity first = show(FirstScreenActivity.class);
        first.findViewById(id).performClick();
        // Leaving for login or register must finish the first screen.
        assertTrue(first.isFinishing());
        return nextStarted();
    }

    /**
     * Reads the name label of each chip view the RecyclerView currently has attached, in child
     * order; a chip scrolled out of view would not be counted.
     */
    private static List<String> chips(RecyclerView sectors) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < sectors.getChildCount(); i++) {
            names.add(((TextView) sectors.getChildAt(i).findViewById(R.id.name)).getText().toString());
        }
        return names;
    }
}
