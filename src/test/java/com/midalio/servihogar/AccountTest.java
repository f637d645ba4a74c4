/*
 * Robolectric tests that drive the account screens through their views. Each test sets statics or
 * the "neptuno" preferences, opens a screen with show, clicks, and then asserts on toasts,
 * dialogs, started activities, preferences and the in-memory backend.Store, whose users, services
 * and categories the tests seed and read. The inherited AppHost provides app, show, assertStarted,
 * waitUntil, dialogText, text and nextStarted. The helpers at the end build sessions, fill forms
 * and check the order of the field-validation toasts. The Facebook test swaps the SDK executor to
 * catch its Graph "me" request and answers it itself.
 */
package com.midalio.servihogar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcelable;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphRequestAsyncTask;
import com.facebook.GraphRequestBatch;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.jaredrummler.materialspinner.MaterialSpinner;
import com.midalio.servihogar.account.AccountScreenActivity;
import com.midalio.servihogar.account.ChangePasswordScreenActivity;
import com.midalio.servihogar.account.UploadImageScreenActivity;
import com.midalio.servihogar.grids.GridHistoryAdapter;
import com.midalio.servihogar.grids.ItemsName;
import com.midalio.servihogar.services.WorkersForeGroundService;
import com.midalio.servihogar.views.AccountStatusActivity;
import com.midalio.servihogar.views.CongratsScreenActivity;
import com.midalio.servihogar.views.CustomersScreenActivity;
import com.midalio.servihogar.views.FirstScreenActivity;
import com.midalio.servihogar.views.ForgotPassActivity;
import com.midalio.servihogar.views.HistoricalDataScreenActivity;
import com.midalio.servihogar.views.LoginScreenActivity;
import com.midalio.servihogar.views.NewCustomersHomeActivity;
import com.midalio.servihogar.views.RegisterScreenActivity;
import com.midalio.servihogar.views.SettingsScreenActivity;
import com.midalio.servihogar.views.SplashScreenActivity;
import com.midalio.servihogar.views.StepsScreenActivity;
import com.midalio.servihogar.views.WebViewScreenActivity;
import com.midalio.servihogar.views.WorkersScreenActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;

import javax.imageio.ImageIO;

import backend.Store;

/** The account: register, log in, forgot password, Facebook, profile, picture, password, settings, log out, blocked. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends AppHost {

    // ---- register ----

    @Test
    public void customerRegistersAfterTheEmptyFieldToastsAndTheConfirmPopup() {
        // Marks the flow as a customer's before the form opens; the worker test sets false
        // instead.
        DataModel.isCustomer = true;
        RegisterScreenActivity register = openRegister();
        // With all seven fields emptied, each click must toast the message of the first empty
        // field, in this order, before that field is filled.
        checkOrder(register.findViewById(R.id.submit), register,
                new int[] {R.id.firstname, R.id.lastname, R.id.email, R.id.password, R.id.phone, R.id.document, R.id.address},
                new String[] {"Ana", "Rojas", "ana@servihogar.example", "ana123", "70055566", "1234567", "Calle 1"},
                R.string.your_name, R.string.your_lastname, R.string.your_email, R.string.your_password,
                R.string.your_phone, R.string.your_document, R.string.your_address);

        register.findViewById(R.id.submit).performClick();
        // With every field filled, submit opens a confirm popup showing the email; its custom view
        // has its own submit button.
        MaterialDialog confirm = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialogText().contains("ana@servihogar.example"));
        confirm.getCustomView().findViewById(R.id.submit).performClick();

        assertStarted(CongratsScreenActivity.class);
        // The store must now hold the account with the customer type and the typed password.
        Store.User ana = Store.userByEmail("ana@servihogar.example");
        assertEquals("customer", ana.type);
        assertEquals("ana123", ana.password);
    }

    @Test
    public void workerRegistersWithTradesThenLogsInPendingApprovalAndASecondAccountIsRefused() {
        DataModel.isCustomer = false;
        RegisterScreenActivity register = openRegister();
        // The two trade pickers, category and category2, each set one trade; the first picker's
        // label then shows its trade.
        pickTrade(register, R.id.category, "Plomero");
        pickTrade(register, R.id.category2, "Electricista");
        assertEquals("Plomero", ((TextView) register.findViewById(R.id.category)).getText().toString());
        fillRegister(register, "pedro@servihogar.example");
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getCustomView().findViewById(R.id.submit).performClick();

        // A worker lands on the steps screen, not on the congrats screen.
        assertStarted(StepsScreenActivity.class);
        Store.User pedro = Store.userByEmail("pedro@servihogar.example");
        assertEquals("worker", pedro.type);
        assertEquals("Plomero", pedro.category);
        assertEquals("Electricista", pedro.category2);

        // Logging in: the new worker is still pending approval (status "3").
        LoginScreenActivity login = show(LoginScreenActivity.class);
        logIn(login, "pedro@servihogar.example", "pedro123");
        // Pending approval keeps the session unsaved, so userid stays empty.
        waitUntil("the pending dialog", () -> dialogText().contains("pendiente de aprobaci"));
        assertEquals("", prefs().getString("userid", ""));
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEGATIVE).performClick();
        // The pending dialog's negative button leads to the steps screen.
        assertStarted(StepsScreenActivity.class);

        // The same email again.
        register = openRegister();
        fillRegister(register, "pedro@servihogar.example");
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getCustomView().findViewById(R.id.submit).performClick();
        // A repeated email is refused with a toast; the count stays at 3 (the seeded accounts plus
        // this worker), so no second account was created.
        waitForToast(R.string.emailAlready);
        assertEquals(3, Store.users.size());
    }

    // ---- log in ----

    @Test
    public void loginChecksItsFieldsRefusesAWrongPasswordAndRoutesEachUserHome() {
        FirstScreenActivity first = show(FirstScreenActivity.class);
        // btn1 on the first screen opens login.
        first.btn1.performClick();
        LoginScreenActivity login = show(LoginScreenActivity.class, assertStarted(LoginScreenActivity.class));
        // Email is checked before password; the password typed at the end is a wrong one.
        checkOrder(login.findViewById(R.id.submit), login, new int[] {R.id.email, R.id.pass},
                new String[] {"cliente@servihogar.example", "wrong"},
                R.string.email_is_mandatory, R.string.password_is_mandatory);

        login.findViewById(R.id.submit).performClick();
        // A wrong password toasts invalid_access and saves no userid.
        waitForToast(R.string.invalid_access);
        assertEquals("", prefs().getString("userid", ""));

        // Correct credentials store the session in prefs and UserModel.uid, and a customer is
        // routed to CustomersScreenActivity.
        logIn(login, "cliente@servihogar.example", "cliente123");
        assertStarted(CustomersScreenActivity.class);
        assertEquals("1", prefs().getString("userid", ""));
        assertEquals("customer", prefs().getString("type", ""));
        assertEquals("Carla", prefs().getString("firstname", ""));
        assertEquals("1", UserModel.uid);

        // A worker is routed to WorkersScreenActivity, with its trade and credits saved as
        // strings.
        logIn(show(LoginScreenActivity.class), "trabajador@servihogar.example", "trabajador123");
        assertStarted(WorkersScreenActivity.class);
        assertEquals("worker", prefs().getString("type", ""));
        assertEquals("Plomero", prefs().getString("category", ""));
        assertEquals("10", prefs().getString("credits", ""));
    }

    // ---- forgot password ----

    @Test
    public void forgotPasswordChecksTheEmailAndShowsTheStandInsMessage() {
        LoginScreenActivity login = show(LoginScreenActivity.class);
        // The additional-info text opens the forgot-password screen.
        login.findViewById(R.id.textViewadditioninfo).performClick();
        ForgotPassActivity forgot = show(ForgotPassActivity.class, assertStarted(ForgotPassActivity.class));
        // The empty-email toast is asserted with no wait, so the check runs before any request is
        // sent.
        forgot.findViewById(R.id.submit).performClick();
        assertEquals(app.getString(R.string.email_is_mandatory), ShadowToast.getTextOfLatestToast());

        ((EditText) forgot.findViewById(R.id.email)).setText("cliente@servihogar.example");
        forgot.findViewById(R.id.submit).performClick();
        // The reply dialog names the email, and the field is cleared afterwards.
        waitUntil("the message", () -> dialogText().contains("Te enviamos un correo a cliente@servihogar.example"));
        assertEquals("", ((EditText) forgot.findViewById(R.id.email)).getText().toString());
    }

    // ---- Facebook login ----

    @Test
    public void facebookLoginRunsFromTheSdksResultThroughFacebookLoginToTheCustomersHome() throws Exception {
        DataModel.isCustomer = true;
        FirstScreenActivity first = show(FirstScreenActivity.class);
        // fblogin starts the SDK's FacebookActivity for a result, which the test then supplies.
        first.fblogin.performClick();
        assertStarted(FacebookActivity.class);
        ShadowActivity.IntentForResult login = shadowOf(first).getNextStartedActivityForResult();

        // What Facebook's login activity hands back: a token for the request it was given.
        Parcelable request = login.intent.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        // A token whose user id is "fb77", with the public_profile and email permissions; the
        // remaining arguments are null.
        AccessToken token = new AccessToken("token", "1234567890", "fb77", Arrays.asList("public_profile", "email"),
                null, null, AccessTokenSource.WEB_VIEW, null, null, null);
        // LoginClient.Result.createTokenResult is reached by reflection to build the result extra
        // that the SDK's login fragment reads.
        Method tokenResult = Class.forName("com.facebook.login.LoginClient$Result")
                .getDeclaredMethod("createTokenResult", request.getClass(), AccessToken.class);
        tokenResult.setAccessible(true);
        Intent result = new Intent().putExtra("com.facebook.LoginFragment:Result", (Parcelable) tokenResult.invoke(null, request, token));
        // Set before the result is delivered, so a current profile exists while it is handled.
        Profile.setCurrentProfile(new Profile("fb77", "Ana", null, "Flores", "Ana Flores", null)); // the SDK's own profile fetch

        // Graph is unreachable: the SDK's own Graph "me" request is held and answered as Graph would.
        Executor sdk = FacebookSdk.getExecutor();
        List<GraphRequest> me = new ArrayList<>();
        // Tasks carrying a Graph "me" request are held in the list me instead of run; every other
        // task goes to the original executor.
        FacebookSdk.setExecutor(task -> {
            GraphRequest graph = graphMe(task);
            if (graph != null) {
                me.add(graph);
            } else {
                sdk.execute(task);
            }
        });
        // The finally block restores the SDK's executor even if handling the result throws, so
        // later code uses the real one.
        try {
            shadowOf(first).receiveResult(login.intent, Activity.RESULT_OK, result);
        } finally {
            FacebookSdk.setExecutor(sdk);
        }
        // The Graph reply for the held request: an id matching the token's user, a name and an
        // email.
        String json = "{\"id\":\"fb77\",\"name\":\"Ana Flores\",\"email\":\"ana.fb@servihogar.example\"}";
        // GraphResponse's (request, connection, raw string, JSONObject) constructor is reached by
        // reflection to build a reply without a connection.
        Constructor<GraphResponse> reply = GraphResponse.class.getDeclaredConstructor(
                GraphRequest.class, HttpURLConnection.class, String.class, JSONObject.class);
        reply.setAccessible(true);
        for (GraphRequest graph : me) {
            // Only requests that ask for the email field are answered; their callback then lets
            // the app create the account.
            if (graph.getParameters().getString("fields", "").contains("email")) {
                graph.getCallback().onCompleted(reply.newInstance(graph, null, json, new JSONObject(json)));
            }
        }
        // The expected result: the customer home opens, a stored user has fbid "fb77" and type
        // customer, its id is saved as userid, and the image URL contains the Facebook id.
        assertStarted(NewCustomersHomeActivity.class);
        Store.User ana = Store.userByEmail("ana.fb@servihogar.example");
        assertEquals("fb77", ana.fbid);
        assertEquals("customer", ana.type);
        assertEquals(ana.id, prefs().getString("userid", ""));
        assertTrue(prefs().getString("image", "").contains("fb77"));
    }

    // ---- edit profile ----

    @Test
    public void profileIsFilledFromPrefsCheckedAndUpdatedForCustomerAndWorker() {
        session("1");
        // Both statics point towards a worker, and the assertion after saving checks that the sent
        // role did not come from them.
        AccountScreenActivity.selectedCategory = "Plomero"; // left by a worker's visit earlier in the process
        DataModel.isCustomer = false;                       // only the guest role popup sets it
        AccountScreenActivity account = show(AccountScreenActivity.class);
        // The fields are prefilled from the session's preferences.
        assertEquals("Carla", text(account, R.id.firstname));
        assertEquals("Av. Arce 2345, La Paz", text(account, R.id.address));
        checkOrder(account.findViewById(R.id.submit), account,
                new int[] {R.id.firstname, R.id.lastname, R.id.email, R.id.phone, R.id.document, R.id.address},
                new String[] {"Carla", "Quiroga", "cliente@servihogar.example", "70099988", "6543210", "Av. Arce 2345, La Paz"},
                R.string.your_name, R.string.your_lastname, R.string.your_email, R.string.your_phone,
                R.string.your_document, R.string.your_address);
        account.findViewById(R.id.submit).performClick();
        waitForToast(R.string.info_saved);
        assertEquals("70099988", prefs().getString("phone", ""));
        assertEquals("70099988", Store.users.get("1").phone);
        assertEquals("", Store.users.get("1").category); // sent as the customer it is

        // User 2 is a worker; the toasts are reset so that waitForToast waits for this new save
        // and not the earlier info_saved.
        session("2");
        ShadowToast.reset();
        account = show(AccountScreenActivity.class);
        // With the JSON empty, waitUntil below polls until the spinner lists the trade.
        Config.CATEGORIES_JSON = ""; // not downloaded yet: the popup fills once the download answers
        account.findViewById(R.id.category).performClick();
        MaterialSpinner trades = ((MaterialDialog) ShadowDialog.getLatestDialog()).getCustomView().findViewById(R.id.categories);
        waitUntil("the downloaded trades", () -> trades.getItems().contains("Plomero"));
        ((EditText) account.findViewById(R.id.phone)).setText("70011100");
        account.findViewById(R.id.submit).performClick();
        waitForToast(R.string.info_saved);
        assertEquals("70011100", Store.users.get("2").phone);
        assertEquals("Plomero", Store.users.get("2").category);
        // category2 was not edited on this screen, yet it is kept in the store and written back to
        // prefs.
        assertEquals("Electricista", Store.users.get("2").category2);
        assertEquals("Electricista", prefs().getString("category2", ""));
    }

    // ---- profile picture ----

    @Test
    public void pictureIsPickedUploadedStoredShownAndRemoved() throws Exception {
        session("1");
        AccountScreenActivity account = show(AccountScreenActivity.class);
        // The avatar opens the upload screen.
        account.findViewById(R.id.avatar).performClick();
        UploadImageScreenActivity upload = show(UploadImageScreenActivity.class, assertStarted(UploadImageScreenActivity.class));

        upload.findViewById(R.id.button_selectpic).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(upload).getNextStartedActivityForResult();
        // The pick intent is a chooser wrapping ACTION_GET_CONTENT.
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) pick.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        Uri picture = Uri.parse("content://media/external/images/media/7");
        // The shadow content resolver serves an 8x8 JPEG for the picked URI, so the screen can
        // decode it into its static bitmap.
        shadowOf(upload.getContentResolver()).registerInputStream(picture, new ByteArrayInputStream(jpeg()));
        shadowOf(upload).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picture));
        assertNotNull(UploadImageScreenActivity.bitmap);

        upload.findViewById(R.id.button_upload).performClick();
        // The upload ends in a dialog; the stored URL then matches the store's copy and begins
        // with the backend's images path.
        waitUntil("the uploaded message", () -> dialogText().contains("Imagen actualizada"));
        String url = prefs().getString("image", "");
        assertEquals(Store.users.get("1").image, url);
        assertTrue(url.startsWith("http://backend.example/images/"));
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // The dialog's positive button leads to the customer home.
        assertStarted(NewCustomersHomeActivity.class);

        // Shown: the profile loads the stored URL into its avatar.
        ImageView avatar = show(AccountScreenActivity.class).findViewById(R.id.avatar);
        // Each poll advances the main looper by 300 ms, then checks that the avatar holds
        // Picasso's drawable, meaning the stored URL was loaded.
        waitUntil("the avatar", () -> idleFor(300) && avatar.getDrawable() != null
                && avatar.getDrawable().getClass().getSimpleName().equals("PicassoDrawable"));

        upload = show(UploadImageScreenActivity.class);
        // Remove asks for confirmation; confirming clears the stored image.
        upload.findViewById(R.id.button_remove).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals("", prefs().getString("image", ""));
    }

    // ---- change password ----

    @Test
    public void passwordChangeChecksInOrderRefusesAWrongCurrentOneAndTheNewOneLogsIn() {
        session("1");
        // option3 in settings opens the password change.
        show(SettingsScreenActivity.class).findViewById(R.id.option3).performClick();
        ChangePasswordScreenActivity change = show(ChangePasswordScreenActivity.class, assertStarted(ChangePasswordScreenActivity.class));
        View submit = change.findViewById(R.id.submit);
        // Current, new and repeated passwords are checked in that order; the final values leave
        // the repeat one character off the new one.
        checkOrder(submit, change, new int[] {R.id.current_password, R.id.password, R.id.password_2},
                new String[] {"wrong", "nueva456", "nueva457"},
                R.string.your_current_password, R.string.your_new_password, R.string.your_new_password_2);
        submit.performClick();
        // Mismatched new passwords toast at once, before any request, so no wait is needed.
        assertEquals(app.getString(R.string.your_new_password_is_invalid), ShadowToast.getTextOfLatestToast());

        ((EditText) change.findViewById(R.id.password_2)).setText("nueva456");
        submit.performClick();
        // With the pair matching, the backend refuses the wrong current password and the stored
        // one is unchanged.
        waitForToast(R.string.password_not_valid);
        assertEquals("cliente123", Store.users.get("1").password);

        ((EditText) change.findViewById(R.id.current_password)).setText("cliente123");
        submit.performClick();
        waitForToast(R.string.password_changed);

        // Logging in with the new password shows that the change reached the store.
        logIn(show(LoginScreenActivity.class), "cliente@servihogar.example", "nueva456");
        assertStarted(CustomersScreenActivity.class);
    }

    // ---- settings ----

    @Test
    public void settingsListHistoriesOpenPagesTogglesNotificationsAndShowsTheVersion() {
        session("1");
        // One finished service between customer 1 and worker 2, so the customer's history shows
        // exactly one row.
        Store.Service done = new Store.Service();
        done.id = "50";
        done.customerId = "1";
        done.workerId = "2";
        done.status = "finished";
        done.category = "Plomero";
        done.created = "2026-01-02 10:00";
        Store.services.put(done.id, done);

        SettingsScreenActivity settings = show(SettingsScreenActivity.class);
        assertEquals("Version 5.001", text(settings, R.id.version));
        // option1 lists the history: one row with the worker's full name as title and the trade as
        // details.
        settings.findViewById(R.id.option1).performClick();
        HistoricalDataScreenActivity history = show(HistoricalDataScreenActivity.class, assertStarted(HistoricalDataScreenActivity.class));
        assertEquals("HISTORIAL DE SERVICIOS", text(history, R.id.titlebar));
        GridView grid = history.findViewById(R.id.gridView);
        waitUntil("the history rows", () -> grid.getChildCount() == 1);
        assertEquals("Juan Mamani", ((TextView) grid.getChildAt(0).findViewById(R.id.title)).getText().toString());
        assertEquals("Plomero", ((TextView) grid.getChildAt(0).findViewById(R.id.details)).getText().toString());

        // option2 opens the other history, which has no rows here, so it toasts and shows the
        // empty screen.
        show(SettingsScreenActivity.class).findViewById(R.id.option2).performClick();
        history = show(HistoricalDataScreenActivity.class, assertStarted(HistoricalDataScreenActivity.class));
        waitUntil("the empty toast", () -> "No se encontraron datos!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, history.findViewById(R.id.emptyScreen).getVisibility());

        show(SettingsScreenActivity.class).findViewById(R.id.option4).performClick();
        // option4 opens the store listing by its market URI.
        assertEquals("market://details?id=com.midalio.servihogar", nextStarted().getData().toString());

        String[][] pages = {{"TERMINOS & CONDICIONES", "http://www.site.example/TERMS_OF_USE/"},
                {"POLITICAS DE PRIVACIDAD", "http://www.site.example/PRIVACY/"},
                {"LICENCIAS DEL SOFTWARE", "http://www.vendor.example/LICENCES/APP"}};
        int[] options = {R.id.option6, R.id.option7, R.id.option8};
        // Options 6 to 8 each open the web view with its own title and URL, and the URL gains the
        // db query parameter.
        for (int i = 0; i < options.length; i++) {
            show(SettingsScreenActivity.class).findViewById(options[i]).performClick();
            WebViewScreenActivity page = show(WebViewScreenActivity.class, assertStarted(WebViewScreenActivity.class));
            assertEquals(pages[i][0], text(page, R.id.titlebar));
            assertEquals(pages[i][1] + "?db=servihogar2020", shadowOf((WebView) page.findViewById(R.id.webView1)).getLastLoadedUrl());
            assertFalse(((WebView) page.findViewById(R.id.webView1)).getSettings().getAllowFileAccessFromFileURLs()); // its scripts read no local files
        }

        settings = show(SettingsScreenActivity.class);
        Switch notifications = settings.findViewById(R.id.switch1);
        // Notifications start on, taken from the session; one click turns them off, and both the
        // store and prefs then hold "0".
        assertTrue(notifications.isChecked());
        notifications.performClick();
        waitUntil("the switch", () -> "Notificaciones Desactivadas".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("0", Store.users.get("1").notificationsPush);
        assertEquals("0", prefs().getString("notifications", ""));
    }

    @Test
    public void aHistoryRowReusedForAnItemWithoutPictureDropsTheLastPicture() {
        session("1");
        // The adapter below is built directly, so the history screen is used only as its context
        // and parent grid.
        HistoricalDataScreenActivity history = show(HistoricalDataScreenActivity.class);
        ArrayList<ItemsName> items = new ArrayList<>();
        // Two rows that differ only in their image: a URL first, then an empty string.
        for (String image : new String[] {"http://backend.example/images/fugas.jpg", ""}) {
            ItemsName item = new ItemsName();
            item.setTitle("Juan Mamani");
            item.setOption1("Plomero");
            item.setOption2("2027-01-15");
            item.setOption3("finished");
            item.setImage(image);
            items.add(item);
        }
        GridView grid = history.findViewById(R.id.gridView);
        GridHistoryAdapter adapter = new GridHistoryAdapter(history, R.layout.products_grid, items);
        // A null convertView makes the adapter inflate a fresh row for item 0.
        View row = adapter.getView(0, null, grid);
        ImageView picture = row.findViewById(R.id.grid_item_image);
        Object first = picture.getDrawable();
        adapter.getView(1, row, grid); // the grid scrolled: the row now shows the second item
        // Rebinding to the item without a picture must change the drawable, so the first item's
        // picture does not stay on the reused view.
        assertTrue(first != picture.getDrawable());
    }

    // ---- log out ----

    @Test
    public void customerLogOutClearsTheSessionAndGoesToSplash() {
        session("1");
        // After confirming, every pref is gone, UserModel.uid is empty and the splash opens.
        logOut(show(SettingsScreenActivity.class));
        assertStarted(SplashScreenActivity.class);
        assertTrue(prefs().getAll().isEmpty());
        assertEquals("", UserModel.uid);
    }

    @Test
    public void workerLogOutSetsBusyStopsMonitoringClearsTheSessionAndGoesToSplash() {
        session("2");
        // The service is started and also listed as running in the shadow ActivityManager, so the
        // log-out finds it and stops it.
        app.startService(new Intent(app, WorkersForeGroundService.class));
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, WorkersForeGroundService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));

        logOut(show(SettingsScreenActivity.class));
        assertStarted(SplashScreenActivity.class);
        // Logging out a worker marks it busy ("1") in the store, and the service is then stopped.
        assertEquals("1", Store.users.get("2").isBusy);
        assertEquals(WorkersForeGroundService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(prefs().getAll().isEmpty());
    }

    // ---- blocked account ----

    @Test
    public void blockedAccountOpensItsScreenWhoseButtonClearsTheSession() {
        session("1");
        // Account status "1" in the store makes the customer home open the blocked-account screen.
        Store.users.get("1").accountStatus = "1";
        show(NewCustomersHomeActivity.class);
        AccountStatusActivity blocked = show(AccountStatusActivity.class, assertStarted(AccountStatusActivity.class));
        assertEquals("Cuenta Bloqueada", text(blocked, R.id.title));
        blocked.findViewById(R.id.submit).performClick();
        // Its button clears every pref and opens the splash.
        assertTrue(prefs().getAll().isEmpty());
        assertStarted(SplashScreenActivity.class);
    }

    // ---- helpers ----

    /** Lets time pass: Picasso hands its results over after a delay. */
    private static boolean idleFor(long millis) {
        // Advances the main looper's clock by millis, running the tasks due in that time, and
        // returns true so it can sit inside a waitUntil condition.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        return true;
    }

    private SharedPreferences prefs() {
        // The same "neptuno" file the app reads; 0 is MODE_PRIVATE.
        return app.getSharedPreferences("neptuno", 0);
    }

    /** A stored session as LOGIN leaves it. */
    private void session(String id) {
        Store.User u = Store.users.get(id);
        // clear() first removes every key left by an earlier session, and commit() writes
        // synchronously, so the next screen reads these values.
        prefs().edit().clear().putString("userid", u.id).putString("fullname", u.fullname())
                .putString("firstname", u.firstname).putString("lastname", u.lastname).putString("email", u.email)
                .putString("phone", u.phone).putString("address", u.address).putString("type", u.type)
                .putString("image", u.image).putString("notifications", u.notificationsPush)
                .putString("document", u.document).putString("credits", u.credits)
                .putString("category", u.category).putString("category2", u.category2).commit();
        // The statics a logged-in process holds besides the preferences.
        UserModel.uid = u.id;
        UserModel.type = u.type;
        UserModel.isLogged = true;
    }

    private RegisterScreenActivity openRegister() {
        // Builds the trade list as {"result": [ {id, name, type} ]} so that the register form's
        // pickers have entries.
        JSONArray rows = new JSONArray();
        try {
            for (Store.Category c : Store.categories) {
                rows.put(new JSONObject().put("id", c.id).put("name", c.name).put("type", c.type));
            }
            Config.CATEGORIES_JSON = new JSONObject().put("result", rows).toString(); // as the splash downloads it
        } catch (Exception e) {
            // JSONException is checked, so it is rethrown unchecked and the helper needs no throws
            // clause.
            throw new RuntimeException(e);
        }
        FirstScreenActivity first = show(FirstScreenActivity.class);
        // btn2 on the first screen opens register.
        first.btn2.performClick();
        return show(RegisterScreenActivity.class, assertStarted(RegisterScreenActivity.class));
    }

    private void fillRegister(RegisterScreenActivity register, String email) {
        // The same worker values every time, with only the email varying; the final click opens
        // the confirm popup.
        int[] ids = {R.id.firstname, R.id.lastname, R.id.email, R.id.password, R.id.phone, R.id.document, R.id.address};
        String[] values = {"Pedro", "Choque", email, "pedro123", "70077788", "7654321", "Calle 2"};
        for (int i = 0; i < ids.length; i++) {
            ((EditText) register.findViewById(ids[i])).setText(values[i]);
        }
        register.findViewById(R.id.submit).performClick();
    }

    private void pickTrade(RegisterScreenActivity register, int button, String trade) {
        register.findViewById(button).performClick();
        MaterialSpinner spinner = ((MaterialDialog) ShadowDialog.getLatestDialog()).getCustomView().findViewById(R.id.categories);
        List<Object> items = spinner.getItems();
        // index counts the placeholder at 0, so the row clicked is index - 1; for example, a trade
        // at items index 3 is row 2 of the list.
        int index = items.indexOf(trade);
        // The spinner's list leaves out the selected entry (the placeholder at 0).
        spinner.getListView().performItemClick(null, index - 1, index - 1);
    }

    private void logIn(LoginScreenActivity login, String email, String password) {
        ((EditText) login.findViewById(R.id.email)).setText(email);
        ((EditText) login.findViewById(R.id.pass)).setText(password);
        login.findViewById(R.id.submit).performClick();
    }

    private void logOut(SettingsScreenActivity settings) {
        // buttonsend opens the log-out popup, whose text is checked before confirming.
        settings.findViewById(R.id.buttonsend).performClick();
        MaterialDialog sure = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialogText().contains("Deseas cerrar tu sesion actual?"));
        sure.getActionButton(DialogAction.POSITIVE).performClick();
    }

    /** Empties the fields, then clicks submit and fills them one by one: each click gives the next toast. */
    private void checkOrder(View submit, Activity screen, int[] ids, String[] values, int... messages) {
        // Emptied first so that each click finds the next field still empty.
        for (int id : ids) {
            ((EditText) screen.findViewById(id)).setText("");
        }
        for (int i = 0; i < ids.length; i++) {
            // Click i must toast messages[i], then field i is filled; with email and password,
            // click 1 toasts the email message and click 2 the password one.
            submit.performClick();
            assertEquals(app.getString(messages[i]), ShadowToast.getTextOfLatestToast());
            ((EditText) screen.findViewById(ids[i])).setText(values[i]);
        }
    }

    private void waitForToast(int message) {
        // Polls until the latest toast equals the resolved string; an older toast with the same
        // text would match too, which is why the profile test resets the toasts.
        String text = app.getString(message);
        waitUntil(text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static byte[] jpeg() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // An 8x8 RGB image encoded as JPEG by ImageIO, so the upload screen decodes real image
        // bytes.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", out);
        return out.toByteArray();
    }

    /** The Graph "me" request an SDK background task would send, if it is one. */
    private static GraphRequest graphMe(Runnable task) {
        // Only AsyncTask internals are inspected; any other runnable gets null and goes to the
        // real executor.
        if (!task.getClass().getName().startsWith("android.os.AsyncTask")) {
            return null;
        }
        try {
            // Scans the task's own fields for the GraphRequestAsyncTask it wraps, then reads that
            // task's batch by reflection.
            for (Field field : task.getClass().getDeclaredFields()) {
                field.setAccessible(true);
                if (field.get(task) instanceof GraphRequestAsyncTask) {
                    Method requests = GraphRequestAsyncTask.class.getDeclaredMethod("getRequests");
                    requests.setAccessible(true);
                    GraphRequestBatch batch = (GraphRequestBatch) requests.invoke(field.get(task));
                    // Only the batch's first request is checked; any path other than "me" also
                    // returns null.
                    return "me".equals(batch.get(0).getGraphPath()) ? batch.get(0) : null;
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        // No GraphRequestAsyncTask field was found, so this is not a Graph task.
        return null;
    }
}
