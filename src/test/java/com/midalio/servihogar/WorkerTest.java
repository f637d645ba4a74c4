/*
 * Drives the worker's screens under Robolectric against the in-memory backend.Store and checks
 * both the UI and the Store records. Each test first calls worker() to log in seeded user 2, seed
 * the "neptuno" preferences, grant location with a fixed GPS fix, and reset the static fields that
 * carry state between screens and tests. offer() plants service 7 for a worker, and home() waits
 * for the home's first reply. Asynchronous replies are awaited with waitUntil. Started and stopped
 * service intents are drained from the Robolectric queues, so each read sees only what happened
 * since the previous one.
 */
package com.midalio.servihogar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.happyfresh.showcase.GuideView;
import com.jaredrummler.materialspinner.MaterialSpinner;
import com.midalio.servihogar.account.AccountScreenActivity;
import com.midalio.servihogar.services.GPSService;
import com.midalio.servihogar.services.WorkersForeGroundService;
import com.midalio.servihogar.views.CreditsScreenActivity;
import com.midalio.servihogar.views.InServiceScreenActivity;
import com.midalio.servihogar.views.PaymentsInfoScreenActivity;
import com.midalio.servihogar.views.ReviewsScreenActivity;
import com.midalio.servihogar.views.TransferScreenActivity;
import com.midalio.servihogar.views.WaitingScreenActivity;
import com.midalio.servihogar.views.WorkersScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import backend.Store;

/** The worker's jobs: home, job offer, location monitoring, credits, transfer, payment info, reviews. */
@RunWith(RobolectricTestRunner.class)
public class WorkerTest extends AppHost {

    /**
     * Set by worker() to the same preferences file the app reads; tests poll it to see when the
     * app writes isBusy back.
     */
    private SharedPreferences prefs;
    /**
     * Set by worker(), which enables only the GPS provider and feeds the shadow a fixed location.
     */
    private LocationManager location;

    // ---- worker home ----

    @Test
    public void homeSwitchesAvailabilityWithItsServiceAndOpensCreditsAndTransfer() {
        // isBusy "1" starts the worker busy, so the menu offers to mark the profile available.
        worker("1", "Plomero");
        WorkersScreenActivity home = home();
        MaterialSpinner menu = home.findViewById(R.id.categories);
        assertEquals(options("Marcar Como Disponible"), menu.getItems());
        // The busy logo is built from helmet_2; the check further down expects helmet once the
        // worker is available.
        assertEquals(R.drawable.helmet_2, shadowOf(WorkersScreenActivity.logo.getBackground()).getCreatedFromResId());

        choose(menu, "Marcar Como Disponible");
        assertTrue(dialogText().contains("Deseas marcar tu perfil como disponible"));
        positive();
        // The availability change is answered asynchronously, so the test polls the preferences
        // and then checks the Store record as well.
        waitUntil("the worker available", () -> "0".equals(prefs.getString("isBusy", "")));
        assertEquals("0", Store.users.get("2").isBusy);
        assertEquals("Perfil marcado como disponible satisfactoriamente!", ShadowToast.getTextOfLatestToast());
        assertEquals(options("Marcar Como Ocupado"), menu.getItems());
        assertEquals(R.drawable.helmet, shadowOf(WorkersScreenActivity.logo.getBackground()).getCreatedFromResId());
        assertTrue(startedServices().contains(WorkersForeGroundService.class.getName()));

        // Robolectric lists no running services, so WorkersForeGroundService is registered as
        // running here; the busy switch below must then stop it.
        running(WorkersForeGroundService.class);
        choose(menu, "Marcar Como Ocupado");
        positive();
        waitUntil("the worker busy", () -> "1".equals(prefs.getString("isBusy", "")));
        assertEquals("1", Store.users.get("2").isBusy);
        assertTrue(stoppedServices().contains(WorkersForeGroundService.class.getName()));
        assertEquals(options("Marcar Como Disponible"), menu.getItems());

        // These two menu entries start their screens directly, with no confirmation dialog.
        choose(menu, "Ver Mis Creditos");
        assertStarted(CreditsScreenActivity.class);
        choose(menu, "Transferir Creditos");
        assertStarted(TransferScreenActivity.class);
    }

    @Test
    public void noLocationAlertsMissingTradeGoesToProfileAndAnOfferOpensWaiting() {
        worker("0", "Plomero");
        // With both providers off, the home opens the GPS dialog, and its positive button opens
        // the system location settings.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        show(WorkersScreenActivity.class);
        assertTrue(dialogText().contains("El GPS no está activado"));
        positive();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, nextStarted().getAction());

        // worker() re-enables GPS, so the only thing missing now is the empty category, which
        // produces the missing-information dialog.
        worker("0", "");
        show(WorkersScreenActivity.class);
        assertTrue(dialogText().contains("A tu perfil le falta información"));
        positive();
        assertStarted(AccountScreenActivity.class);

        worker("0", "Plomero");
        // An in_search service offered to user 2 makes the home jump straight to the waiting
        // screen and store service id 7.
        offer("2");
        show(WorkersScreenActivity.class);
        assertStarted(WaitingScreenActivity.class);
        assertEquals("7", DataModel.service_id);
    }

    // ---- job offer ----

    @Test
    public void acceptingTheOfferPutsTheServiceInProgressAndSpendsACredit() {
        worker("0", "Plomero");
        offer("2");
        home();
        // The waiting screen is started from the intent the home queued, not built independently.
        WaitingScreenActivity waiting = show(WaitingScreenActivity.class, nextStarted());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // worker() set Config.SECONDS to 60000, so after one idle second the countdown reads about
        // 00:00:59, which the 5x pattern accepts.
        assertTrue(text(waiting, R.id.title).matches("00:00:5\\d"));

        waiting.findViewById(R.id.accept).performClick();
        Intent next = nextStarted();
        assertEquals("Servicio Aceptado!", ShadowToast.getTextOfLatestToast());
        // Accepting assigns service 7 to worker 2 as in_progress and charges one credit in the
        // Store, taking 10 down to 9.
        Store.Service service = Store.services.get("7");
        assertEquals("in_progress", service.status);
        assertEquals("2", service.workerId);
        assertEquals("9", Store.users.get("2").credits);

        // Reopening the home with the queued intent finds the in-progress service, routes to the
        // in-service screen and refreshes UserModel.credits from the reply.
        show(WorkersScreenActivity.class, next);
        assertStarted(InServiceScreenActivity.class);
        assertTrue(DataModel.JSON_FOR_SERVICE.contains("\"in_progress\""));
        assertEquals("9", UserModel.credits);
    }

    @Test
    public void noCreditsTakenOfferCancelAndTheCountdownsEndDecline() {
        worker("0", "Plomero");
        // The Store balance is zeroed so accepting hits the no-credits reply.
        Store.users.get("2").credits = "0";
        offer("2");
        // The waiting screen is shown without the home here, so the service id the home would have
        // set is written directly.
        DataModel.service_id = "7";
        WaitingScreenActivity waiting = show(WaitingScreenActivity.class);
        waiting.findViewById(R.id.accept).performClick();
        waitUntil("the no credits dialog", () -> dialogText().contains("no tiene creditos suficientes"));
        positive();
        assertStarted(WorkersScreenActivity.class);
        // On the no-credits path the offer is cancelled in the Store, not only closed on screen.
        assertEquals("cancelled", Store.services.get("7").status);

        // offer() replaces service 7 with a fresh in_search copy, here offered to user 3, so
        // worker 2's accept gets the taken-by-someone-else reply.
        offer("3");
        waiting = show(WaitingScreenActivity.class);
        waiting.findViewById(R.id.accept).performClick();
        waitUntil("the taken offer dialog", () -> dialogText().contains("ya fué aceptado por otra persona"));
        positive();
        assertStarted(WorkersScreenActivity.class);

        // The cancel button asks for confirmation before cancelling service 7 and returning home.
        offer("2");
        waiting = show(WaitingScreenActivity.class);
        waiting.findViewById(R.id.cancel).performClick();
        assertTrue(dialogText().contains("Deseas cancelar esta solicitud"));
        positive();
        assertStarted(WorkersScreenActivity.class);
        assertEquals("cancelled", Store.services.get("7").status);

        // A 3000 ms countdown lets four idle seconds run it to 00:00, which declines the offer,
        // cancels the service and returns home.
        Config.SECONDS = 3000;
        offer("2");
        waiting = show(WaitingScreenActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals("00:00", text(waiting, R.id.title));
        assertStarted(WorkersScreenActivity.class);
        assertEquals("cancelled", Store.services.get("7").status);
    }

    // ---- location monitoring ----

    @Test
    public void monitoringReportsTheLocationHandsTheReplyOnAndStopsWithTheService() {
        worker("0", "Plomero");
        // Every media source is given default info so ShadowMediaPlayer can prepare and play the
        // alert.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        // Cleared so the wait below can detect the player created by the job alert.
        WorkersScreenActivity.mp = null;
        WorkersScreenActivity home = home();
        // The offer is planted after the home is up, so it only reaches the worker through the
        // location report's reply.
        offer("2");
        Intent monitoring = null;
        // Drains the started-service queue and keeps the last intent, which must be the foreground
        // monitoring service started for an available worker.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            monitoring = started;
        }
        assertEquals(WorkersForeGroundService.class.getName(), monitoring.getComponent().getClassName());

        // The service is built from the captured intent so it receives the same extras the app
        // sent.
        ServiceController<WorkersForeGroundService> foreground =
                Robolectric.buildService(WorkersForeGroundService.class, monitoring).create().startCommand(0, 1);
        Notification notification = shadowOf(foreground.get()).getLastForegroundNotification();
        assertEquals("* SERVICIO DE MONITOREO ACTIVADO *", notification.extras.getString(Notification.EXTRA_TITLE));
        // The foreground service in turn starts GPSService, and that is the next queued start.
        Intent gpsIntent = shadowOf(app).getNextStartedService();
        assertEquals(GPSService.class.getName(), gpsIntent.getComponent().getClassName());

        ServiceController<GPSService> gps = Robolectric.buildService(GPSService.class, gpsIntent).create().startCommand(0, 1);
        // The player appears only after GPSService has posted the fix and the reply reported a new
        // job.
        waitUntil("the location report and its reply", () -> WorkersScreenActivity.mp != null);
        // The Store now holds the simulated fix that worker() set.
        assertEquals("-16.5", Store.users.get("2").lat);
        assertEquals("-68.15", Store.users.get("2").lng);
        assertTrue(WorkersScreenActivity.mp.isPlaying());
        assertTrue(ShadowLog.getLogsForTag("SERVIHOGAR").stream().anyMatch(l -> l.msg.equals("Service Status: newJob")));

        // Both services are registered as running so that going busy can find and stop them.
        running(WorkersForeGroundService.class, GPSService.class);
        choose(home.findViewById(R.id.categories), "Marcar Como Ocupado");
        positive();
        waitUntil("the worker busy", () -> "1".equals(prefs.getString("isBusy", "")));
        assertTrue(stoppedServices().contains(WorkersForeGroundService.class.getName()));
        // Destroying the foreground service stops GPSService, and the queue must hold only that
        // one stop, because stoppedServices() above already drained the earlier one.
        foreground.destroy();
        assertEquals(Arrays.asList(GPSService.class.getName()), stoppedServices());
        gps.destroy();
        // With GPSService destroyed, no report may arrive after the lat is cleared, even after
        // more than a minute of main-looper time.
        Store.users.get("2").lat = "";
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals("", Store.users.get("2").lat);
    }

    // ---- buy credits ----

    @Test
    public void tourThenBankCodeAndAmountBuyCreditsAsPendingWithoutCredits() {
        worker("1", "Plomero");
        WorkersScreenActivity home = home();
        choose(home.findViewById(R.id.categories), "Ver Mis Creditos");
        CreditsScreenActivity credits = show(CreditsScreenActivity.class, nextStarted());
        assertEquals("TIENES: 10", text(credits, R.id.credits));
        // Before the tour is finished, tapping a payment option opens no dialog, so the count of
        // shown dialogs stays the same.
        int dialogs = ShadowDialog.getShownDialogs().size();
        credits.findViewById(R.id.payment_2).performClick();
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());

        // The credits screen has five tour steps; finishing them marks the tutorial done in the
        // preferences and starts the transfer screen.
        assertEquals(5, tour(credits));
        assertEquals("done", prefs.getString("WORKER_CREDITS_SCREEN_TUTORIAL", ""));
        assertStarted(TransferScreenActivity.class);

        credits.findViewById(R.id.payment_2).performClick();
        View popup = ((MaterialDialog) ShadowDialog.getLatestDialog()).getCustomView();
        assertEquals(credits.getString(R.string.bankDetails), ((TextView) popup.findViewById(R.id.shortDesc)).getText().toString());
        // The bank popup checks the transfer code first and the amount second; the amount field
        // lives on the screen, not in the popup.
        popup.findViewById(R.id.submit).performClick();
        assertEquals("Por favor ingresa el codigo", ShadowToast.getTextOfLatestToast());
        ((EditText) popup.findViewById(R.id.code)).setText("TX-778");
        popup.findViewById(R.id.submit).performClick();
        assertEquals("Debes ingresar una cantidad valida de creditos!", ShadowToast.getTextOfLatestToast());
        ((EditText) credits.findViewById(R.id.amount)).setText("5");
        popup.findViewById(R.id.submit).performClick();
        // A complete bank request only records a pending transaction: the worker returns home, the
        // credits screen finishes and the Store balance stays at 10.
        assertStarted(WorkersScreenActivity.class);
        assertEquals("La transaccion fue marcada como pendiente, pronto nos comunicaremos contigo", ShadowToast.getTextOfLatestToast());
        assertEquals("10", Store.users.get("2").credits);
        assertTrue(credits.isFinishing());
    }

    @Test
    public void cardPopupChecksItsFieldsInOrderAndTigoMoneyShowsItsAccount() {
        worker("1", "Plomero");
        // Marking the tutorial done beforehand makes the payment buttons respond without a tour.
        prefs.edit().putString("WORKER_CREDITS_SCREEN_TUTORIAL", "done").commit();
        CreditsScreenActivity credits = show(CreditsScreenActivity.class);
        credits.findViewById(R.id.payment_1).performClick();
        View card = ((MaterialDialog) ShadowDialog.getLatestDialog()).getCustomView();
        // The card popup's validation messages in order; the last one is about the amount, which
        // has no popup field.
        String[] toasts = {"Por favor ingresa el nombre del dueño de la tarjeta!", "Por favor ingresa los digitos de la tarjeta!",
                "Por favor ingresa la fecha de exp de la tarjeta!", "Por favor ingresa el CVV de la tarjeta!",
                "Debes ingresar una cantidad valida de creditos!"};
        int[] fields = {R.id.fullname, R.id.cardNo, R.id.cardDate, R.id.cardCvv};
        // Each pass submits, expects the next message, then fills the field checked so far with
        // "1" so the following check is reached; on the fifth pass the screen's empty amount field
        // triggers the amount message.
        for (int i = 0; i < toasts.length; i++) {
            card.findViewById(R.id.submit).performClick();
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            if (i < fields.length) {
                ((EditText) card.findViewById(fields[i])).setText("1");
            }
        }

        // The TigoMoney option only shows an account number and closes with its close button.
        credits.findViewById(R.id.payment_3).performClick();
        MaterialDialog tigo = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("Numero TigoMoney: 70000000", ((TextView) tigo.getCustomView().findViewById(R.id.shortDesc)).getText().toString());
        tigo.getCustomView().findViewById(R.id.closeButton).performClick();
        assertFalse(tigo.isShowing());
    }

    // ---- transfer credits ----

    @Test
    public void tourThenAValidTransferMovesTheCredits() {
        worker("1", "Plomero");
        choose(home().findViewById(R.id.categories), "Transferir Creditos");
        TransferScreenActivity transfer = show(TransferScreenActivity.class, nextStarted());
        // The transfer screen has four tour steps; finishing them shows the closing toast and
        // finishes the screen.
        assertEquals(4, tour(transfer));
        assertEquals("El tutorial guiado a finalizado, gracias por tu tiempo", ShadowToast.getTextOfLatestToast());
        assertTrue(transfer.isFinishing());

        choose(home().findViewById(R.id.categories), "Transferir Creditos");
        // On the second visit the tutorial is done, so the form is usable at once and shows the
        // stored balance of 10.
        transfer = show(TransferScreenActivity.class, nextStarted());
        assertEquals("Tienes: 10 creditos", text(transfer, R.id.balance));
        ((EditText) transfer.findViewById(R.id.usercode)).setText("cliente@servihogar.example");
        ((EditText) transfer.findViewById(R.id.credits)).setText("3");
        transfer.findViewById(R.id.submit).performClick();
        assertFalse(transfer.findViewById(R.id.submit).isEnabled()); // no second transfer until this one answers
        waitUntil("the success dialog", () -> dialogText().contains("Hemos procesado la transferencia"));
        // The Store moves 3 credits: the worker drops from 10 to 7 and receiver user 1 ends with
        // 3.
        assertEquals("7", Store.users.get("2").credits);
        assertEquals("3", Store.users.get("1").credits);
        positive();
        assertTrue(transfer.isFinishing());
    }

    @Test
    public void checksInOrderUnknownReceiverAndTooLittleBalance() {
        worker("1", "Plomero");
        prefs.edit().putString("WORKER_TRANSFER_SCREEN_TUTORIAL", "done").commit();
        // The screen is shown without the home, so the balance it checks locally is set directly.
        UserModel.credits = "10";
        TransferScreenActivity transfer = show(TransferScreenActivity.class);
        EditText code = transfer.findViewById(R.id.usercode);
        EditText amount = transfer.findViewById(R.id.credits);
        View submit = transfer.findViewById(R.id.submit);
        // Empty code and empty amount are rejected locally, in that order, before any request is
        // sent.
        submit.performClick();
        assertEquals("Ingresa el email o documento del usuario a transferir", ShadowToast.getTextOfLatestToast());
        code.setText("nadie@servihogar.example");
        submit.performClick();
        assertEquals("Ingresa los creditos que deseas transferir", ShadowToast.getTextOfLatestToast());
        amount.setText("3");
        submit.performClick();
        // The unknown receiver is reported by the server reply, so the toast is awaited.
        waitUntil("not_found", () -> "No se pudo encontrar al usuario ingresado!".equals(ShadowToast.getTextOfLatestToast()));
        // A receiver code the backend matches, so its reply moves on to the balance check and
        // rejects 50 against a balance of 10 without changing the Store.
        code.setText("6543210");
        amount.setText("50");
        submit.performClick();
        waitUntil("not_enough_funds", () -> "No tienes suficientes creditos para poder transferir!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("10", Store.users.get("2").credits);
        // With a local balance of "0" the screen refuses before sending anything, so the toast is
        // there at once.
        UserModel.credits = "0";
        submit.performClick();
        assertEquals("No tienes el saldo suficiente para transferir", ShadowToast.getTextOfLatestToast());
    }

    // ---- payment methods info ----

    @Test
    public void tourThenCardBankAndTigoMoneyPopupsOpenAndClose() {
        worker("1", "Plomero");
        prefs.edit().putString("WORKER_CREDITS_SCREEN_TUTORIAL", "done").commit();
        // The credits screen's settings button opens the payment-methods screen.
        show(CreditsScreenActivity.class).findViewById(R.id.settings).performClick();
        PaymentsInfoScreenActivity info = show(PaymentsInfoScreenActivity.class, nextStarted());
        // As on the credits screen, the buttons open nothing until the three-step tour is
        // finished.
        int dialogs = ShadowDialog.getShownDialogs().size();
        info.findViewById(R.id.payment_1).performClick();
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        assertEquals(3, tour(info));

        int[] buttons = {R.id.payment_1, R.id.payment_2, R.id.payment_3};
        String[] titles = {"COMPRAR CON TARJETA", "DEPOSITO O TRANSFERENCIA", "TIGO MONEY"};
        // Each method button opens a popup whose text contains its title, and its close button
        // dismisses it.
        for (int i = 0; i < buttons.length; i++) {
            info.findViewById(buttons[i]).performClick();
            Dialog popup = ShadowDialog.getLatestDialog();
            assertTrue(dialogText().contains(titles[i]));
            popup.findViewById(R.id.closeButton).performClick();
            assertFalse(popup.isShowing());
        }
        info.findViewById(R.id.submit).performClick();
        assertTrue(info.isFinishing());
    }

    // ---- reviews received ----

    @Test
    public void workerMenuListsTheReviewsTheWorkerReceived() {
        worker("1", "Plomero");
        // A review written by user 1 about worker 2 for service 7, added to the Store before the
        // reviews screen loads.
        Store.Review review = new Store.Review();
        review.id = "1";
        review.fromId = "1";
        review.aboutId = "2";
        review.serviceId = "7";
        review.stars = "4.0";
        review.comments = "Muy buen trabajo";
        review.created = "2026-12-01 10:00:00";
        Store.reviews.add(review);

        choose(home().findViewById(R.id.categories), "Ver Mis Reseñas");
        Intent next = assertStarted(ReviewsScreenActivity.class);
        // The menu stores the worker's own id as the subject of the reviews list.
        assertEquals("2", Config.REVIEWS_ID);
        ReviewsScreenActivity reviews = show(ReviewsScreenActivity.class, next);
        GridView grid = reviews.findViewById(R.id.gridView);
        // The grid is filled from an asynchronous reply; its single row shows the reviewer's name,
        // the comment and the stars.
        waitUntil("the review listed", () -> grid.getChildCount() == 1);
        assertEquals("Carla Quiroga", text(grid.getChildAt(0), R.id.title));
        assertEquals("Muy buen trabajo", text(grid.getChildAt(0), R.id.details));
        assertEquals("4.0", text(grid.getChildAt(0), R.id.rating));

        reviews.onBackPressed();
        // Going back clears the stored reviews id and finishes the screen.
        assertEquals("", Config.REVIEWS_ID);
        assertTrue(reviews.isFinishing());
    }

    // ---- helpers ----

    /** The seed's worker (id 2) logged in, with the location on, a fix and the permission. */
    private void worker(String isBusy, String category) {
        // The same preferences file the app reads its session from; commit() makes it visible
        // before any screen starts.
        prefs = app.getSharedPreferences("neptuno", 0);
        prefs.edit().putString("userid", "2").putString("type", "worker").putString("firstname", "Juan")
                .putString("credits", "10").putString("isBusy", isBusy).putString("category", category).commit();
        // The Store copy is kept in step with the preferences so server replies agree with the
        // local session.
        Store.users.get("2").isBusy = isBusy;
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        location = app.getSystemService(LocationManager.class);
        // Only GPS is enabled; the network provider is left as the shadow has it.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(-16.5);
        fix.setLongitude(-68.15);
        fix.setTime(System.currentTimeMillis());
        // This fix is what GPSService later reports, giving the Store -16.5 and -68.15.
        shadowOf(location).simulateLocation(fix);
        // Reports the app as exempt from battery optimizations.
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        // Resets static fields that screens and earlier tests leave behind, including the
        // shortened countdown and the reviews id.
        UserModel.credits = "";
        DataModel.service_id = "";
        Config.SECONDS = 60000;
        Config.REVIEWS_ID = "";
    }

    /** The worker's home once its CHECK_SERVICE reply has landed. */
    private WorkersScreenActivity home() {
        // Cleared so the wait below ends only when the CHECK_SERVICE reply has filled the credits
        // again.
        UserModel.credits = "";
        WorkersScreenActivity home = show(WorkersScreenActivity.class);
        waitUntil("CHECK_SERVICE", () -> !UserModel.credits.isEmpty());
        return home;
    }

    /** A customer's immediate request (service 7) offered to a worker, as REQUEST_SERVICE leaves it. */
    private static void offer(String workerId) {
        // put() replaces any earlier service 7, so each call starts a fresh in_search offer with
        // the given worker.
        Store.Service s = new Store.Service();
        s.id = "7";
        s.customerId = "1";
        s.offeredTo = workerId;
        s.status = "in_search";
        s.category = "Plomero";
        s.lat = "-16.5";
        s.lng = "-68.15";
        Store.services.put(s.id, s);
    }

    /**
     * The home's menu items in order; only the fourth, the availability toggle, changes with
     * isBusy.
     */
    private static List<Object> options(String status) {
        return Arrays.asList("¿Qué deseas hacer?", "Ver Mis Creditos", "Ver Mis Reseñas", status, "Transferir Creditos");
    }

    /** Android's list of running services (Robolectric keeps none by itself). */
    private void running(Class<?>... services) {
        // Replaces the shadow ActivityManager's whole list, so the services named in the last call
        // are the only ones reported as running.
        List<ActivityManager.RunningServiceInfo> list = new ArrayList<>();
        for (Class<?> service : services) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app, service);
            list.add(info);
        }
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(list);
    }

    /**
     * Drains the queue, so each call returns only the services started since the previous drain.
     */
    private List<String> startedServices() {
        List<String> names = new ArrayList<>();
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            names.add(started.getComponent().getClassName());
        }
        return names;
    }

    /**
     * Drains the queue like startedServices(), so each call returns only the stops since the
     * previous drain.
     */
    private List<String> stoppedServices() {
        List<String> names = new ArrayList<>();
        for (Intent stopped; (stopped = shadowOf(app).getNextStoppedService()) != null; ) {
            names.add(stopped.getComponent().getClassName());
        }
        return names;
    }

    /** Taps every guided-tour step shown over the screen; returns how many there were. */
    private static int tour(Activity activity) {
        // The tour's GuideView steps are attached to the window's decor view, not to the content
        // layout.
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        int steps = 0;
        // Each pass clicks the first GuideView it finds and looks again until none is left; 10
        // passes is the most it will count, which stops a tour that never ends.
        for (boolean found = true; found && steps < 10; ) {
            found = false;
            for (int i = 0; i < decor.getChildCount(); i++) {
                if (decor.getChildAt(i) instanceof GuideView) {
                    decor.getChildAt(i).performClick();
                    steps++;
                    found = true;
                    break;
                }
            }
        }
        return steps;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Clicks the positive button of the most recent dialog, which must be a MaterialDialog.
     */
    private static void positive() {
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
    }
}
