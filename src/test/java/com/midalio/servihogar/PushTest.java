/*
 * Drives the push handlers that the worker and customer home screens register with OneSignal. It
 * calls the SDK's open and receive entry points with bundles built the way the SDK stores them. It
 * then checks which screen each status starts, what DataModel keeps from the push and which sound
 * plays. A last test shows the congrats, message, steps and maintenance screens directly and
 * checks their texts and buttons. Static DataModel and WorkersScreenActivity fields carry state
 * across screens and tests, so quiet resets them before each test. A home must be shown through
 * home before tap or receive, so the handlers exist.
 */
package com.midalio.servihogar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.midalio.servihogar.views.CongratsScreenActivity;
import com.midalio.servihogar.views.CustomersScreenActivity;
import com.midalio.servihogar.views.InServiceScreenActivity;
import com.midalio.servihogar.views.LeaveReviewScreenActivity;
import com.midalio.servihogar.views.LoginScreenActivity;
import com.midalio.servihogar.views.MaintenanceScreenActivity;
import com.midalio.servihogar.views.MessageScreenActivity;
import com.midalio.servihogar.views.NewCustomersHomeActivity;
import com.midalio.servihogar.views.SplashScreenActivity;
import com.midalio.servihogar.views.StepsScreenActivity;
import com.midalio.servihogar.views.WaitingScreenActivity;
import com.midalio.servihogar.views.WorkersScreenActivity;
import com.onesignal.OneSignal;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;

/**
 * Pushes handed to the handlers the home screens register with OneSignal 3.16.1, through
 * the SDK's own entry points (a tap: OneSignal.handleNotificationOpen; an arrival: its
 * handleNotificationReceived), which build the OSNotificationOpenResult / OSNotification from
 * the push bundle as the SDK does; then the info screens those pushes and sign-ups open.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest extends AppHost {
    /**
     * The counter is static, so notification ids keep rising across every test in the run. Each
     * push therefore gets its own custom.i and androidNotificationId.
     */
    private static int pushes;

    // The other party of a service, as CHECK_SERVICE sends it (SERVER.md) and the push repeats.
    private static final String SERVICE_JSON = "{\"result\":[{\"status\":\"in_progress\",\"service_id\":\"7\","
            + "\"firstname\":\"Juan\",\"lastname\":\"Mamani\",\"phone\":\"70033344\",\"lat\":\"-16.5\","
            + "\"lng\":\"-68.1\",\"category\":\"Plomero\",\"rating\":\"5\",\"image\":\"\",\"transcode\":\"T7\","
            + "\"person_id\":\"2\",\"service_comments\":\"Fuga\",\"address_comments\":\"\"}]}";

    @Before
    public void quiet() {
        // Robolectric's MediaPlayer plays any source it is given one for; a device plays res/raw.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        // mp is static and outlives a test. Clearing it makes assertPlaying fail rather than read
        // a player an earlier test left behind.
        WorkersScreenActivity.mp = null;
        // The push handlers write these DataModel statics and the screens read them. Values left
        // over from an earlier test would change which text or screen appears.
        DataModel.isPushTest = false;
        DataModel.noWorkers = false;
        DataModel.service_id = "";
        DataModel.JSON_FOR_SERVICE = "";
    }

    @Test
    public void tappedPushesOpenTheScreenOfTheirStatus() throws Exception {
        // The worker's phone: its home hands the handlers to OneSignal.
        session("2", "worker");
        // The home is shown before any push, so its handlers are registered with OneSignal when
        // the tap comes.
        home(WorkersScreenActivity.class);
        // A new_job_request tap stores the service_id in DataModel and starts the waiting screen,
        // which shows the accept_work text.
        tap(push("status", "new_job_request", "service_id", "7"));
        assertEquals("7", DataModel.service_id);
        WaitingScreenActivity offer = show(WaitingScreenActivity.class, assertStarted(WaitingScreenActivity.class));
        assertEquals(offer.getString(R.string.accept_work), text(offer, R.id.description));
        // reload_worker_screen only brings back the worker home.
        tap(push("status", "reload_worker_screen"));
        assertStarted(WorkersScreenActivity.class);

        // The customer's phone.
        session("1", "customer");
        // session cleared the worker's preferences before writing the customer's, and this
        // customer home now registers its own handlers.
        home(NewCustomersHomeActivity.class);
        // jsonArray carries the service record as text. The handler copies it unchanged into
        // JSON_FOR_SERVICE, and the in-service screen fills the other party's name from that copy.
        tap(push("status", "in_progress", "service_id", "7", "jsonArray", SERVICE_JSON));
        assertEquals(SERVICE_JSON, DataModel.JSON_FOR_SERVICE);
        InServiceScreenActivity inService = show(InServiceScreenActivity.class, assertStarted(InServiceScreenActivity.class));
        assertEquals("Juan Mamani", text(inService, R.id.card_fullname));
        // The replace changes only the status inside the record, from in_progress to
        // pending_review. The review screen therefore shows the same person.
        tap(push("status", "pending_review", "service_id", "7", "jsonArray", SERVICE_JSON.replace("in_progress", "pending_review")));
        LeaveReviewScreenActivity review = show(LeaveReviewScreenActivity.class, assertStarted(LeaveReviewScreenActivity.class));
        assertEquals("Juan Mamani", text(review, R.id.userFullname));
        // Both reload statuses lead the customer's handlers to the classic customer home.
        for (String status : new String[]{"reload_customer_screen", "job_accepted_reload_customer"}) {
            tap(push("status", status));
            assertStarted(CustomersScreenActivity.class);
        }
        // no_workers_nearby also starts that home. Once shown, the home opens a dialog with the
        // notice, read here through Robolectric's latest dialog.
        tap(push("status", "no_workers_nearby"));
        show(CustomersScreenActivity.class, assertStarted(CustomersScreenActivity.class));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(dialogText().contains("no hay trabajadores para el servicio solicitado"));

        // A push with isMessage set to yes opens the message screen with its subject and body,
        // even without a status.
        tap(push("isMessage", "yes", "subject", "Aviso", "body", "Manana no hay servicio."));
        MessageScreenActivity message = show(MessageScreenActivity.class, assertStarted(MessageScreenActivity.class));
        assertEquals("Aviso", text(message, R.id.subject));
        assertEquals("Manana no hay servicio.", text(message, R.id.body));

        // The slip: nothing set isPushTest, so the push test showed the sign-up text.
        tap(push("status", "push_testing"));
        CongratsScreenActivity congrats = show(CongratsScreenActivity.class, assertStarted(CongratsScreenActivity.class));
        assertEquals("PROBANDO NOTIFICACIÓN", text(congrats, R.id.title));
    }

    @Test
    public void arrivingPushesPlayTheirSoundAndOpenScreensOnlyInTheForeground() throws Exception {
        session("2", "worker");
        // The controller is kept so the same home can be paused later in the test.
        ActivityController<WorkersScreenActivity> home = home(WorkersScreenActivity.class);

        // An arriving push in the foreground plays the sound of its status through
        // WorkersScreenActivity.mp, stores the service id and starts the waiting screen, all
        // without a tap.
        receive(push("status", "new_job_request", "service_id", "8"));
        assertPlaying(R.raw.push);
        assertEquals("8", DataModel.service_id);
        assertStarted(WaitingScreenActivity.class);

        receive(push("status", "push_testing"));
        assertPlaying(R.raw.testing_push);
        CongratsScreenActivity congrats = show(CongratsScreenActivity.class, assertStarted(CongratsScreenActivity.class));
        assertEquals("PROBANDO NOTIFICACIÓN", text(congrats, R.id.title));

        // When a push has both a status and isMessage, the status picks the sound (new_review for
        // pending_review) and the message screen opens.
        receive(push("status", "pending_review", "isMessage", "yes", "subject", "Gracias", "body", "Califica"));
        assertPlaying(R.raw.new_review);
        MessageScreenActivity message = show(MessageScreenActivity.class, assertStarted(MessageScreenActivity.class));
        assertEquals("Gracias", text(message, R.id.subject));

        // Without a status nothing runs, not even the message.
        receive(push("isMessage", "yes", "subject", "Otro", "body", "Otro"));
        // getNextStartedActivity removes what it returns, so null means this push started no
        // activity after the last one the test consumed.
        assertNull(shadowOf(app).getNextStartedActivity());

        // In the background only the reload statuses open their screen; the sound still plays.
        home.pause();
        // Pausing the home leaves Config.appIsPaused set, and the background cases below run under
        // that state.
        assertTrue(Config.appIsPaused);
        receive(push("status", "new_job_request", "service_id", "9"));
        assertPlaying(R.raw.push);
        // While paused the service id is still stored even though no screen opens.
        assertEquals("9", DataModel.service_id);
        assertNull(shadowOf(app).getNextStartedActivity());
        receive(push("status", "reload_worker_screen"));
        // reload_worker_screen plays new_review here, not the push sound used for a job request.
        assertPlaying(R.raw.new_review);
        assertStarted(WorkersScreenActivity.class);
    }

    @Test
    public void infoScreensShowTheirTextAndTheirButtonGoesOn() {
        // Signed up as a customer (Register), as a worker, and the push test.
        DataModel.isCustomer = true;
        CongratsScreenActivity congrats = show(CongratsScreenActivity.class);
        assertEquals(congrats.getString(R.string.signed_up_customer), text(congrats, R.id.description));
        congrats.findViewById(R.id.submit).performClick();
        assertStarted(LoginScreenActivity.class);
        assertTrue(congrats.isFinishing());

        DataModel.isCustomer = false;
        congrats = show(CongratsScreenActivity.class);
        assertEquals(congrats.getString(R.string.signed_up_worker), text(congrats, R.id.description));
        clickTo(congrats, R.id.submit, SplashScreenActivity.class);

        // With isPushTest set, the button still leads to splash, and the click clears the flag
        // again.
        DataModel.isPushTest = true;
        congrats = show(CongratsScreenActivity.class);
        clickTo(congrats, R.id.submit, SplashScreenActivity.class);
        assertFalse(DataModel.isPushTest);

        // The message screen takes its subject and body from these static fields, set before it is
        // shown.
        MessageScreenActivity.SUBJECT = "Aviso";
        MessageScreenActivity.BODY = "Hola";
        MessageScreenActivity message = show(MessageScreenActivity.class);
        assertEquals("Hola", text(message, R.id.body));
        clickTo(message, R.id.finishBtn, SplashScreenActivity.class);
        // A fresh message screen is needed because clicking finish ended the first one. Its back
        // button also leads to splash and finishes the screen.
        clickTo(show(MessageScreenActivity.class), R.id.backBtn, SplashScreenActivity.class);

        StepsScreenActivity steps = show(StepsScreenActivity.class);
        assertTrue(allText(steps.getWindow().getDecorView()).contains("1. Tu registro fue recibido."));
        clickTo(steps, R.id.submit, SplashScreenActivity.class);

        // Nothing in the app starts the maintenance screen; shown as it stands.
        MaintenanceScreenActivity maintenance = show(MaintenanceScreenActivity.class);
        assertTrue(allText(maintenance.getWindow().getDecorView()).contains("EN MANTENIMIENTO"));
        // With back disabled, back only shows the back_not_allowed toast and keeps the screen. The
        // flag is set back to true at once because it is static and shared.
        DataModel.isBackEnabled = false;
        maintenance.onBackPressed();
        assertEquals(maintenance.getString(R.string.back_not_allowed), ShadowToast.getTextOfLatestToast());
        assertFalse(maintenance.isFinishing());
        DataModel.isBackEnabled = true;
        clickTo(maintenance, R.id.submit, SplashScreenActivity.class);
    }

    private void session(String id, String type) {
        // The neptuno preferences are opened in private mode (0) and cleared first, so no field of
        // the previous role remains. commit writes them synchronously, so the home reads the new
        // session right away.
        app.getSharedPreferences("neptuno", 0).edit().clear()
                .putString("userid", id).putString("type", type).putString("category", "1").commit();
    }

    /** Shows a home screen (it registers the handlers) and forgets what it started itself. */
    private <T extends Activity> ActivityController<T> home(Class<T> type) {
        // setup drives the activity through create, start and resume, as on a device, so the home
        // registers its handlers.
        ActivityController<T> controller = Robolectric.buildActivity(type).setup();
        // Idling runs what the home posted to the main looper. The loop that follows then pops
        // every activity the home started itself, so later assertStarted calls see only what a
        // push starts.
        shadowOf(Looper.getMainLooper()).idle();
        while (shadowOf(app).getNextStartedActivity() != null) ;
        return controller;
    }

    /** A push as OneSignal's bundle holds it: the server's additionalData under custom.a. */
    private static JSONArray push(String... data) throws Exception {
        // Arguments are read as key/value pairs. For example, push("status", "x", "service_id",
        // "7") gives a = {status: x, service_id: 7}. An odd count fails on data[i + 1].
        JSONObject a = new JSONObject();
        for (int i = 0; i < data.length; i += 2) a.put(data[i], data[i + 1]);
        pushes++;
        // custom is stored as a JSON string, not as an object. Its i field is the notification id
        // that tap later reads back.
        JSONObject custom = new JSONObject().put("i", "push-" + pushes).put("a", a);
        // The bundle is wrapped in a one-element array, the form both SDK entry points are called
        // with here.
        return new JSONArray().put(new JSONObject().put("custom", custom.toString())
                .put("alert", "ServiHogar").put("androidNotificationId", pushes));
    }

    /** The user taps the notification. */
    private void tap(JSONArray push) throws Exception {
        // The id is parsed back out of the custom string, so handleNotificationOpen receives the
        // same id the push carries.
        String id = new JSONObject(push.getJSONObject(0).getString("custom")).getString("i");
        OneSignal.handleNotificationOpen(app, push, false, id);
        // Idling lets the activities the handlers start be recorded before the test checks them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The notification arrives (the SDK's call is package-private, hence reflection). */
    private static void receive(JSONArray push) throws Exception {
        Method received = OneSignal.class.getDeclaredMethod("handleNotificationReceived",
                JSONArray.class, boolean.class, boolean.class);
        received.setAccessible(true);
        // handleNotificationReceived is static, so it is invoked with a null target. No idle
        // follows, and the checks read the started activity directly.
        received.invoke(null, push, true, false);
    }

    private static void assertPlaying(int raw) {
        // Reads the player the handler last stored in the static mp. The source resource id tells
        // which sound was chosen.
        ShadowMediaPlayer player = shadowOf(WorkersScreenActivity.mp);
        assertEquals(raw, player.getSourceResId());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
    }

    /**
     * A click counts only if it starts the expected screen and also finishes the current one.
     */
    private void clickTo(Activity screen, int button, Class<? extends Activity> next) {
        screen.findViewById(button).performClick();
        assertStarted(next);
        assertTrue(screen.isFinishing());
    }
}
