/*
 * Walks a customer through requesting a service on the app's real screens under Robolectric. The
 * backend runs as BackendServer with its records in Store, and the tests read Store directly to
 * check what each request saved. Helpers act out the user's steps (choose a category, pick a
 * point, send the popup) and the other side's actions, which go straight to the backend through
 * post. A proxy-based map is handed to the location screen because the Maps SDK cannot make one
 * here. device resets the static Config and DataModel state, loads the categories and fixes the
 * device's location before each test. Screens are then awaited with waitUntil or idle, since their
 * replies come back asynchronously.
 */
package com.midalio.servihogar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.internal.maps.zze;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.jaredrummler.materialspinner.MaterialSpinner;
import com.midalio.servihogar.account.AccountScreenActivity;
import com.onesignal.OneSignal;
import com.midalio.servihogar.services.GPSService;
import com.midalio.servihogar.views.BookingScreenActivity;
import com.midalio.servihogar.views.CustomersScreenActivity;
import com.midalio.servihogar.views.HistoricalDataScreenActivity;
import com.midalio.servihogar.views.InServiceScreenActivity;
import com.midalio.servihogar.views.LeaveReviewScreenActivity;
import com.midalio.servihogar.views.LocationScreenActivity;
import com.midalio.servihogar.views.NewCustomersHomeActivity;
import com.midalio.servihogar.views.ServiceTimelineActivity;
import com.midalio.servihogar.views.SettingsScreenActivity;
import com.midalio.servihogar.views.SplashScreenActivity;
import com.midalio.servihogar.views.WaitingScreenActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import backend.BackendServer;
import backend.Store;

/** Requests: a customer requests a service (now or booked) and follows it until the review. */
@RunWith(RobolectricTestRunner.class)
public class RequestTest extends AppHost {
    /**
     * Both the device's GPS fix and the requests sent through post use this point. The worker who
     * reports from the device therefore stands where the customer asks.
     */
    static final double LAT = -16.5000, LNG = -68.1500; // La Paz

    SharedPreferences prefs;

    @Before
    public void device() {
        // These are the same neptuno preferences the app reads its session from. The helpers write
        // them to log a user in or out.
        prefs = app.getSharedPreferences("neptuno", 0);
        Config.CLEAR();
        DataModel.isBackEnabled = true;
        DataModel.isModalOptionsVisible = false;
        DataModel.noWorkers = false;
        DataModel.JSON_FOR_SERVICE = "";
        DataModel.service_id = "";
        Config.PAGE_NAME = "";
        Config.PAGE_POST_PARAM = "";
        // The categories come from the backend itself, so the spinners list what it knows, such as
        // Plomero.
        Config.CATEGORIES_JSON = post("CORE.php", "action", "LIST_CATEGORIES"); // as the splash downloads it
        // mMap is static. It is cleared so an earlier test's map is never used before mapReady
        // hands the screen a new one.
        LocationScreenActivity.mMap = null;
        // Location is granted so the map and GPS paths run. CALL_PHONE starts out denied, so the
        // call button first asks for it.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(app).denyPermissions(Manifest.permission.CALL_PHONE);
        // A GPS fix at LAT, LNG is in place before any screen or service asks for a location.
        deviceAtTheCustomersPoint();
    }

    @Test
    public void immediateRequestFromTheCategoryPopupReachesTheWaitingScreen() {
        // The worker reports first so the backend has someone near to offer the request to.
        // Without this step a request ends in the no-workers notice.
        workerReportsHisLocation();
        loggedInCustomer("70011122");
        LocationScreenActivity location = chooseCategory("Plomero");
        assertEquals("SERVICIO: Plomero", text(location, R.id.title));
        MaterialDialog popup = confirmPopup(location);
        assertTrue(text(popup, R.id.popDescription).contains(" Plomero "));
        // The first submit with an empty reference is refused by a toast and sends nothing.
        click(popup.getCustomView().findViewById(R.id.popSubmit));
        assertEquals("Es necesario ingresar una referencia sobre la ubicación!", toast());
        type(popup.getCustomView(), R.id.popComments, "Porton verde");
        click(popup.getCustomView().findViewById(R.id.popSubmit));

        assertStarted(WaitingScreenActivity.class);
        // The saved record shows the request waiting as in_search and offered to user 2, at the
        // device's latitude within 1e-6.
        Store.Service s = onlyService();
        assertEquals("in_search", s.status);
        assertEquals("2", s.offeredTo);
        assertEquals("Plomero", s.category);
        assertEquals("Porton verde", s.comments);
        assertEquals(LAT, Double.parseDouble(s.lat), 1e-6);
    }

    @Test
    public void loggedOutRequestLogsInBySmsPinAndIsSent() {
        workerReportsHisLocation();
        // No session is written, so nobody is logged in when the new-customers home is used.
        LocationScreenActivity location = chooseServiceNow();
        sendRequest(location);
        // Sending while logged out shows the login options instead of sending the request.
        assertEquals(View.VISIBLE, location.loginOptions.getVisibility());

        click(location.findViewById(R.id.option1));
        assertEquals(View.VISIBLE, location.smsOptions.getVisibility());
        click(location.findViewById(R.id.confirmPhone));
        assertEquals("Numero de celular no puede estar vacio!!!", toast());
        type(location, R.id.phone, "70099988");
        click(location.findViewById(R.id.confirmPhone));
        View pinLayer = location.findViewById(R.id.sms_layer_1);
        // The PIN fields appear only after the backend has answered for the phone, so the test
        // waits for them.
        waitUntil("the PIN fields", () -> pinLayer.getVisibility() == View.VISIBLE);
        assertTrue(DataModel.isBackEnabled); // the PIN has come: back may leave again
        click(location.findViewById(R.id.confirmPhone));
        assertEquals("Rellena el pin de 4 digitos!!!", toast());

        Store.User newcomer = Store.users.values().stream().filter(u -> u.phone.equals("70099988")).findFirst().get();
        String sms = newcomer.smsPin; // the PIN the SMS brings
        // The wrong PIN is derived from the real one and can never equal it. For example, 9999
        // gives (9999 + 1) % 10000 = 0, formatted as 0000. %04d keeps four digits for the four
        // fields.
        typePin(location, String.format("%04d", (Integer.parseInt(sms) + 1) % 10000));
        click(location.findViewById(R.id.confirmPhone));
        assertEquals("El pin ingresado es invalido!!!", toast());
        typePin(location, sms);
        // With the right PIN the new user is stored as a customer in preferences. The pending
        // request is then sent under that user's id.
        click(location.findViewById(R.id.confirmPhone));

        assertStarted(WaitingScreenActivity.class);
        assertEquals(newcomer.id, prefs.getString("userid", ""));
        assertEquals("customer", prefs.getString("type", ""));
        assertEquals(newcomer.id, onlyService().customerId);
        assertEquals("Plomero", onlyService().category);
    }

    @Test
    public void guestBookingWithItsChecksLogsInBySmsPinAndListsTheReservation() {
        // Empty uid and type in UserModel make the screens treat the device as a guest's.
        UserModel.uid = UserModel.type = ""; // a guest: nobody has logged in on this device
        // option2 on the new-customers home opens booking. run keeps the controller so booking can
        // be paused and resumed later.
        ActivityController<BookingScreenActivity> controller = run(BookingScreenActivity.class, chooseService(R.id.option2));
        BookingScreenActivity booking = controller.get();
        // The book button checks time, then date, then address. Each missing one gives its own
        // toast, as the steps below go through in that order.
        click(booking.findViewById(R.id.bookBtn));
        assertEquals("Debes seleccionar un horario!", toast());
        choose((MaterialSpinner) booking.findViewById(R.id.categories), "Plomero");
        assertEquals("Plomero", DataModel.selectedCategory);

        click(booking.findViewById(R.id.time));
        // Pressing OK on the time picker accepts its initial time, which is enough for
        // selectedTime to be non-empty.
        pressOk(booking, "Timepickerdialog");
        assertFalse(DataModel.selectedTime.isEmpty());
        click(booking.findViewById(R.id.bookBtn));
        assertEquals("Debes seleccionar una fecha!", toast());

        click(booking.findViewById(R.id.dates));
        // Idling attaches the date picker fragment before it is looked up by tag. Its month is
        // zero-based: (2027, 0, 15) is January 15, shown as "15 de Enero del 2027" and kept as
        // "15-1-2027".
        idle();
        ((com.wdullaer.materialdatetimepicker.date.DatePickerDialog) booking.getSupportFragmentManager()
                .findFragmentByTag("Datepickerdialog")).onDayOfMonthSelected(2027, 0, 15);
        pressOk(booking, "Datepickerdialog");
        assertEquals("15 de Enero del 2027", DataModel.selectedDate);
        assertEquals("15-1-2027", BookingScreenActivity.sysDate);
        click(booking.findViewById(R.id.bookBtn));
        assertEquals("Debes seleccionar una dirección!", toast());

        click(booking.findViewById(R.id.address));
        // The address button opens the location screen. Sending its popup here only confirms the
        // point and finishes that screen.
        LocationScreenActivity location = mapReady(show(LocationScreenActivity.class, assertStarted(LocationScreenActivity.class)));
        sendRequest(location);
        assertTrue(location.isFinishing());
        // Pausing and resuming booking makes it pick up the confirmed address on resume.
        controller.pause().resume();
        assertEquals("Dirección Confirmada", text(booking, R.id.address));

        // payment_2 opens the code dialog. An empty code is refused, and once a code is typed the
        // guest is shown the login options.
        click(booking.findViewById(R.id.payment_2));
        MaterialDialog code = latest();
        click(code.getCustomView().findViewById(R.id.submit));
        assertEquals("Por favor ingresa el codigo", toast());
        type(code.getCustomView(), R.id.code, "TRX123");
        click(code.getCustomView().findViewById(R.id.submit));
        assertEquals(View.VISIBLE, booking.loginOptions.getVisibility());
        click(booking.findViewById(R.id.option1));
        type(booking, R.id.phone, "70099977");
        click(booking.findViewById(R.id.confirmPhone));
        waitUntil("the PIN fields", () -> booking.findViewById(R.id.sms_layer_1).getVisibility() == View.VISIBLE);
        Store.User guest = Store.users.values().stream().filter(u -> u.phone.equals("70099977")).findFirst().get();
        // The PIN is read from the user the backend created for this phone, as the SMS would bring
        // it.
        typePin(booking, guest.smsPin);
        click(booking.findViewById(R.id.confirmPhone));

        // After login the booking is sent and the reservation history opens.
        HistoricalDataScreenActivity history = show(HistoricalDataScreenActivity.class, assertStarted(HistoricalDataScreenActivity.class));
        assertEquals("HISTORIAL DE RESERVAS", text(history, R.id.titlebar));
        GridView grid = history.findViewById(R.id.gridView);
        // The grid fills once the history reply arrives, with one row for the booked service.
        waitUntil("the reservation listed", () -> grid.getAdapter().getCount() == 1);
        Store.Service s = onlyService();
        assertEquals("booked", s.status);
        assertEquals(guest.id, s.customerId);
        // The code typed in the dialog is stored as transcode, and the payment_2 choice is stored
        // as paymentId 6.
        assertEquals("6", s.paymentId);
        assertEquals("TRX123", s.transcode);
    }

    @Test
    public void customerCancelsWhileWaiting() {
        workerReportsHisLocation();
        loggedInCustomer("70011122");
        // requestNow returns the intent of the waiting screen, which is then shown with it.
        WaitingScreenActivity waiting = show(WaitingScreenActivity.class, requestNow());
        assertEquals(app.getString(R.string.searching_user), text(waiting, R.id.description));
        click(waiting.findViewById(R.id.cancel));
        // The cancel button asks for confirmation, and its positive action withdraws the request.
        click(latest().getActionButton(DialogAction.POSITIVE));
        assertStarted(CustomersScreenActivity.class);
        assertEquals("Servicio Cancelado", toast());
        assertEquals("cancelled", onlyService().status);
    }

    @Test
    public void semiAutomaticTimelineAsksThePhoneShowsTheStepsAndStarts() {
        // In semi-automatic mode a request opens the timeline screen instead of the waiting
        // screen.
        Store.settings.put("APP_IS_SEMI_AUTOMATIC", "1");
        workerReportsHisLocation();
        // An empty phone in the session makes the timeline ask for a phone first.
        loggedInCustomer("");
        ActivityController<ServiceTimelineActivity> controller = run(ServiceTimelineActivity.class, requestNow());
        ServiceTimelineActivity timeline = controller.get();
        MaterialDialog phone = latest();
        click(phone.getCustomView().findViewById(R.id.popSubmit));
        assertEquals("Es necesario ingresar un telefono valido!", toast());
        type(phone.getCustomView(), R.id.popComments, "70055566");
        click(phone.getCustomView().findViewById(R.id.popSubmit));
        // The phone reaches the preferences only after the backend stores it, so the test waits
        // for it.
        waitUntil("the phone stored", () -> prefs.getString("phone", "").equals("70055566"));
        assertEquals("70055566", Store.users.get("1").phone);

        TextView step1 = timeline.findViewById(R.id.datetime1);
        waitUntil("step 1", () -> !step1.getText().toString().isEmpty());
        // Before any worker accepts, only step 1 has a time and step 2 stays hidden.
        assertEquals(View.GONE, timeline.findViewById(R.id.step2).getVisibility());
        workerAccepts(onlyService().id);
        // Pausing and resuming makes the timeline check the service again. It then shows the
        // accepted steps and hides cancel.
        controller.pause().resume();
        waitUntil("step 3", () -> timeline.findViewById(R.id.step3).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, timeline.findViewById(R.id.step2).getVisibility());
        assertEquals(View.GONE, timeline.findViewById(R.id.cancel).getVisibility());
        click(timeline.findViewById(R.id.start));
        assertStarted(InServiceScreenActivity.class);
    }

    @Test
    public void customerHomesRouteByTheServiceStateAndOfferTheirButtons() throws Exception {
        // The BANNER setting points to an image the backend itself serves, so the banner can load
        // and become visible.
        Store.settings.put("BANNER", BackendServer.IMAGES_URL + "fugas.jpg");
        workerReportsHisLocation();
        loggedInCustomer("70011122");
        CustomersScreenActivity home = show(CustomersScreenActivity.class);
        waitUntil("the banner", () -> home.findViewById(R.id.banner).getVisibility() == View.VISIBLE);
        Config.CATEGORIES_JSON = ""; // not downloaded yet: the popup fills once the download answers
        click(home.findViewById(R.id.chooseCategories));
        MaterialSpinner categories = latest().getCustomView().findViewById(R.id.categories);
        waitUntil("the downloaded categories", () -> categories.getItems().contains("Plomero"));
        // The count of network threads after the first screens' calls is kept and compared at the
        // end.
        long threads = networkThreads();
        click(home.findViewById(R.id.bookBtn));
        assertStarted(BookingScreenActivity.class);
        click(home.findViewById(R.id.settings));
        assertStarted(SettingsScreenActivity.class);
        click(home.findViewById(R.id.avatar));
        assertStarted(AccountScreenActivity.class);

        // Each customerRequests call adds a service. "0" is an immediate request and "1" a booked
        // one.
        String id = customerRequests("0");
        ((OneSignal.IdsAvailableHandler) field(OneSignal.class, "idsAvailableHandler").get(null))
                .idsAvailable("player-1", null); // OneSignal has no push token for the device yet
        // Each showing of the home checks the service and routes by its state: searching goes to
        // waiting, accepted to in-service, and reviewed by the worker to leave-review.
        show(CustomersScreenActivity.class);
        assertStarted(WaitingScreenActivity.class);
        workerAccepts(id);
        show(CustomersScreenActivity.class);
        assertStarted(InServiceScreenActivity.class);
        // The worker finishes and reviews first. The customer's own review follows before the next
        // request is made.
        post("SERVICES_API_V1.php", "action", "FINISH_AND_REVIEWS", "userid", "2", "type", "worker",
                "person_id", "1", "service_id", id, "stars", "5.0", "comments", "Buen cliente");
        show(CustomersScreenActivity.class);
        assertStarted(LeaveReviewScreenActivity.class);
        post("SERVICES_API_V1.php", "action", "FINISH_AND_REVIEWS", "userid", "1", "type", "customer",
                "person_id", "2", "service_id", id, "stars", "5.0", "comments", "Muy bien");

        // With BANNER set to 404, the new home keeps its ads view GONE.
        Store.settings.put("BANNER", "404");
        customerRequests("1");
        NewCustomersHomeActivity newHome = show(NewCustomersHomeActivity.class);
        // With a booked service, the new home shows a reminder. Its positive button opens the
        // history with PAGE_POST_PARAM set to RESERVATIONS_HISTORY.
        waitUntil("the booking reminder", () -> text(latest(), R.id.md_content).contains("servicio reservado"));
        assertEquals(View.GONE, newHome.findViewById(R.id.adsView).getVisibility());
        click(latest().getActionButton(DialogAction.POSITIVE));
        assertStarted(HistoricalDataScreenActivity.class);
        assertEquals("RESERVATIONS_HISTORY", Config.PAGE_POST_PARAM);

        // A semi-automatic immediate request routes the new home to the timeline.
        Store.settings.put("APP_IS_SEMI_AUTOMATIC", "1");
        customerRequests("0");
        show(NewCustomersHomeActivity.class);
        assertStarted(ServiceTimelineActivity.class);
        assertTrue(networkThreads() <= threads); // every screen's calls went on the app's one queue
    }

    @Test
    public void aFailedStatusCheckIsSentAgainAfterAPauseAndNotOnceTheHomeHasClosed() {
        loggedInCustomer("70011122");
        // The backend is made unavailable, so the home's status check fails.
        BackendServer.unavailable = true;
        CustomersScreenActivity home = show(CustomersScreenActivity.class);
        waitUntil("the status check", () -> calls("CHECK_SERVICE") == 1);
        // Idling a while with the count still at 1 shows no retry goes out before the delay.
        idleAwhile();
        assertEquals(1, calls("CHECK_SERVICE"));
        // Moving the main looper's clock by RETRY_DELAY releases exactly one retry.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Config.RETRY_DELAY));
        waitUntil("the second check", () -> calls("CHECK_SERVICE") == 2);
        // Once the home has finished, a further full delay must not send a third check.
        home.finish();
        idleAwhile();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Config.RETRY_DELAY));
        idleAwhile();
        assertEquals(2, calls("CHECK_SERVICE"));
    }

    @Test
    public void inServiceShowsTheWorkerMapsCallsDetailsAndFinishes() {
        // inService has the worker upload a picture, the customer request, the worker accept, and
        // the home route to the in-service screen.
        InServiceScreenActivity inService = inService();
        assertEquals("Juan Mamani", text(inService, R.id.card_fullname));
        assertEquals("Plomero", text(inService, R.id.card_description));
        // The rating reads 0.0 because the worker has no reviews yet.
        assertEquals("0.0", text(inService, R.id.rating));
        assertEquals("Porton verde", text(inService, R.id.addressComments));
        // AVATAR_URL is a static field that ends up equal to the image path the backend stored on
        // upload.
        assertEquals(Store.users.get("2").image, InServiceScreenActivity.AVATAR_URL);

        click(inService.findViewById(R.id.gps));
        // With no app registered for the maps intent, the button only shows a toast.
        assertEquals("Debes de instalar google maps en tu android!", toast());
        Intent maps = new Intent(Intent.ACTION_VIEW).setPackage("com.google.android.apps.maps");
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.google.android.apps.maps";
        info.activityInfo.name = "MapsActivity";
        // A resolver is registered for exactly the maps intent with q=loc:LAT,LNG. The second
        // click then starts that intent with the same data.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                maps.setData(android.net.Uri.parse("http://maps.google.com/maps?q=loc:" + LAT + "," + LNG)), info);
        click(inService.findViewById(R.id.gps));
        assertEquals(maps.getData(), nextStarted().getData());

        click(inService.findViewById(R.id.callBtn));
        assertEquals("Necesitas otorgar permisos a la app para poder llamar!", toast());
        // With CALL_PHONE denied, the button shows a toast and requests that permission.
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(inService).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        click(inService.findViewById(R.id.callBtn));
        // Once granted, the call intent dials the worker's number.
        assertEquals("tel:70033344", nextStarted().getDataString());

        click(inService.findViewById(R.id.reviewsBtn));
        // The reviews button opens a dialog whose description is the service's name.
        assertEquals("Reparación de fugas", text(latest(), R.id.description));
        click(inService.findViewById(R.id.finishBtn));
        assertStarted(LeaveReviewScreenActivity.class);
    }

    @Test
    public void reviewChecksThenThanksAndTheWorkerHasTheReview() throws Exception {
        click(inService().findViewById(R.id.finishBtn));
        LeaveReviewScreenActivity review = show(LeaveReviewScreenActivity.class, assertStarted(LeaveReviewScreenActivity.class));
        assertEquals("Juan Mamani", text(review, R.id.userFullname));
        // The finish button checks the comment first, then the rating, each with its own toast.
        click(review.findViewById(R.id.finishBtn));
        assertEquals("Por favor déjanos un comentario!", toast());
        type(review, R.id.comments, "Muy puntual");
        click(review.findViewById(R.id.finishBtn));
        assertEquals("Por favor califíca al usuario!", toast());
        ((RatingBar) review.findViewById(R.id.ratingBar1)).setRating(4f);
        click(review.findViewById(R.id.finishBtn));

        waitUntil("the thanks dialog", () -> text(latest(), R.id.md_content).startsWith("Gracias"));
        click(latest().getActionButton(DialogAction.POSITIVE));
        assertStarted(SplashScreenActivity.class);
        // The service stays pending_review after the customer's review. The review appears in
        // DOWNLOAD_REVIEWS with its stars written as 4.0.
        assertEquals("pending_review", onlyService().status);
        String reviews = post("SERVICES_API_V1.php", "action", "DOWNLOAD_REVIEWS", "person_id", "2", "userid", "2", "type", "worker");
        assertTrue(reviews, reviews.contains("\"comments\":\"Muy puntual\"") && reviews.contains("\"stars\":\"4.0\""));

        // A fresh review screen starts with no rating, so it gives the same toast. The toast log
        // is reset first, so the assertion cannot pass on the earlier toast.
        LeaveReviewScreenActivity next = show(LeaveReviewScreenActivity.class); // the next service's review
        type(next, R.id.comments, "Otra vez");
        ShadowToast.reset();
        click(next.findViewById(R.id.finishBtn));
        assertEquals("Por favor califíca al usuario!", toast());
    }

    @Test
    public void requestWithNoWorkerNearShowsTheNoticeAndASecondRequestIsRefused() {
        loggedInCustomer("70011122");
        // No worker has reported yet, so the request ends in the notice and no service is stored.
        sendRequest(chooseCategory("Plomero"));
        waitUntil("the no-workers notice", () -> text(latest(), R.id.md_content).startsWith("Hemos detectado"));
        assertTrue(Store.services.isEmpty());

        workerReportsHisLocation();
        loggedInCustomer("70011122");
        LocationScreenActivity again = chooseCategory("Plomero");
        // A service is created from elsewhere between choosing and sending. The backend then
        // refuses this second request, and only one service remains.
        customerRequests("0"); // meanwhile, from another session
        sendRequest(again);
        waitUntil("the refusal", () -> "Ya tienes un servicio pendiente no se puede continuar!".equals(toast()));
        assertEquals(1, Store.services.size());
    }

    @Test
    public void bookingAlreadyReplyWithoutAPaymentPopupThenTheCardChecks() {
        workerReportsHisLocation();
        loggedInCustomer("70011122");
        BookingScreenActivity booking = show(BookingScreenActivity.class, chooseService(R.id.option2));
        DataModel.selectedTime = "10:00 AM"; // as the pickers and the map leave them (the guest booking test goes through them)
        DataModel.selectedDate = "15 de Enero del 2027";
        DataModel.selectedLat = String.valueOf(LAT);
        DataModel.selectedLng = String.valueOf(LNG);

        // A pending service exists before booking, so booking is refused by a toast and the screen
        // stays open.
        customerRequests("0");
        click(booking.findViewById(R.id.bookBtn));
        waitUntil("the refusal", () -> "Ya tiene un servicio pendiente no se puede continuar!".equals(toast()));
        assertFalse(booking.isFinishing());

        click(booking.findViewById(R.id.payment_1));
        MaterialDialog card = latest();
        String[] toasts = {"Por favor ingresa el nombre del dueño de la tarjeta!", "Por favor ingresa los digitos de la tarjeta!",
                "Por favor ingresa la fecha de exp de la tarjeta!", "Por favor ingresa el CVV de la tarjeta!"};
        int[] fields = {R.id.fullname, R.id.cardNo, R.id.cardDate, R.id.cardCvv};
        // Each submit reports the first empty card field. That field is then filled with 1, so the
        // next submit reaches the next check.
        for (int i = 0; i < fields.length; i++) {
            click(card.getCustomView().findViewById(R.id.submit));
            assertEquals(toasts[i], toast());
            type(card.getCustomView(), fields[i], "1");
        }
    }

    @Test
    public void timelineCancelWithdrawsTheRequest() {
        Store.settings.put("APP_IS_SEMI_AUTOMATIC", "1");
        workerReportsHisLocation();
        loggedInCustomer("70011122");
        // A semi-automatic request opens the timeline. Its cancel leads to the new-customers home
        // and marks the service cancelled.
        ServiceTimelineActivity timeline = show(ServiceTimelineActivity.class, requestNow());
        click(timeline.findViewById(R.id.cancel));
        click(latest().getActionButton(DialogAction.POSITIVE));
        assertStarted(NewCustomersHomeActivity.class);
        assertEquals("Servicio cancelado satisfactoriamente.", toast());
        assertEquals("cancelled", onlyService().status);
    }

    @Test
    public void backHidesTheLoginOptionsThenLeavesTheLocation() {
        LocationScreenActivity location = chooseServiceNow();
        sendRequest(location);
        // The first back only hides the login options. The second back leaves the screen.
        location.onBackPressed();
        assertEquals(View.GONE, location.loginOptions.getVisibility());
        location.onBackPressed();
        assertTrue(location.isFinishing());
    }

    @Test
    public void withEveryLocationProviderOffTheMapOpensTheLocationSettings() {
        LocationManager manager = (LocationManager) app.getSystemService(LocationManager.class);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        shadowOf(manager).setProviderEnabled(LocationManager.PASSIVE_PROVIDER, false);
        // The static permission flag is cleared, so the screen checks the providers again. With
        // every provider off, it opens the location settings.
        LocationScreenActivity.isPermissionGranted = false;
        chooseServiceNow();
        assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS, nextStarted().getAction());
    }

    // ---- the user's steps ----

    /** Customers home, category popup, the category chosen -> the location screen with its map ready. */
    LocationScreenActivity chooseCategory(String category) {
        // The home's service check writes isSemiAutomatic. Removing the key first lets the wait
        // tell when that check has answered.
        prefs.edit().remove("isSemiAutomatic").commit();
        CustomersScreenActivity home = show(CustomersScreenActivity.class);
        waitUntil("the service check", () -> prefs.contains("isSemiAutomatic"));
        click(home.findViewById(R.id.chooseCategories));
        // Choosing a category in the popup starts the location screen, which gets its map before
        // being returned.
        choose((MaterialSpinner) latest().getCustomView().findViewById(R.id.categories), category);
        return mapReady(show(LocationScreenActivity.class, assertStarted(LocationScreenActivity.class)));
    }

    /** New customers home: the first service, then the option "now". */
    LocationScreenActivity chooseServiceNow() {
        return mapReady(show(LocationScreenActivity.class, chooseService(R.id.option1)));
    }

    Intent chooseService(int option) {
        NewCustomersHomeActivity home = show(NewCustomersHomeActivity.class);
        ListView list = home.findViewById(R.id.listView);
        // The list fills only after the services reply arrives, so the test waits for an adapter
        // with rows.
        waitUntil("the services", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        // The click uses row 0's view, position 0 and id 0, which selects the first service.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        click(home.findViewById(option));
        click(home.findViewById(R.id.confirmButton));
        // The option clicked decides which screen the confirm button starts, and its intent is
        // returned unshown.
        return nextStarted();
    }

    MaterialDialog confirmPopup(LocationScreenActivity location) {
        // The popup is opened only once the screen has a point; selectedLat stays empty until
        // then.
        waitUntil("the point", () -> !DataModel.selectedLat.isEmpty());
        click(location.findViewById(R.id.submit));
        return latest();
    }

    void sendRequest(LocationScreenActivity location) {
        MaterialDialog popup = confirmPopup(location);
        type(popup.getCustomView(), R.id.popComments, "Porton verde");
        click(popup.getCustomView().findViewById(R.id.popSubmit));
    }

    /** An immediate request for a plumber through the app: the intent of the screen it opens. */
    Intent requestNow() {
        sendRequest(chooseCategory("Plomero"));
        // The returned intent is for the waiting screen, or for the timeline in semi-automatic
        // mode.
        return nextStarted();
    }

    InServiceScreenActivity inService() {
        workerReportsHisLocation();
        // The backend's own fugas.jpg bytes are uploaded as base64, so the worker's image and the
        // avatar URL are set.
        String jpeg = Base64.getEncoder().encodeToString(Store.images.get("fugas.jpg"));
        post("USERS_API_V1.php", "action", "UPLOAD_IMAGE", "userid", "2", "image", jpeg); // the worker's own picture
        loggedInCustomer("70011122");
        // An immediate request is accepted before the home is shown, so the home routes to the
        // in-service screen.
        workerAccepts(customerRequests("0"));
        show(CustomersScreenActivity.class);
        return show(InServiceScreenActivity.class, assertStarted(InServiceScreenActivity.class));
    }

    void typePin(Activity a, String pin) {
        int[] ids = {R.id.pin1, R.id.pin2, R.id.pin3, R.id.pin4};
        // The PIN must have exactly four characters, one per field.
        for (int i = 0; i < 4; i++) {
            type(a, ids[i], pin.substring(i, i + 1));
        }
    }

    // ---- the other device, the device itself and the stand-in ----

    void loggedInCustomer(String phone) {
        // The customer is user 1. An empty phone makes the timeline ask for one.
        prefs.edit().putString("userid", "1").putString("type", "customer").putString("firstname", "Carla")
                .putString("lastname", "Quiroga").putString("email", "cliente@servihogar.example")
                .putString("phone", phone).commit();
        // UserModel's static fields are set along with the preferences, and the screens use both.
        UserModel.uid = "1";
        UserModel.type = "customer";
    }

    /** The worker's device: its GPSService reports where it is (here, the customer's point). */
    void workerReportsHisLocation() {
        // GPSService is created under the worker's session. It runs until Store holds the worker's
        // latitude, then it is destroyed and the preferences are cleared so the customer's session
        // starts empty.
        prefs.edit().putString("userid", "2").putString("type", "worker").commit();
        ServiceController<GPSService> gps = Robolectric.buildService(GPSService.class).create();
        waitUntil("the worker's location", () -> !Store.users.get("2").lat.isEmpty());
        gps.destroy();
        prefs.edit().clear().commit();
    }

    void workerAccepts(String serviceId) {
        // Worker 2 accepts through SERVICE_ACTIONS, and the backend must reply with a plain
        // success.
        assertEquals("success", post("SERVICES_API_V1.php", "action", "SERVICE_ACTIONS", "userid", "2", "type", "worker",
                "service_id", serviceId, "service_action", "accept"));
    }

    /** A request the customer made before (as Location or Booking send it): the new service's id. */
    String customerRequests(String booked) {
        String reply = post("SERVICES_API_V1.php", "action", "REQUEST_SERVICE", "userid", "1", "isBooked", booked,
                "lat", String.valueOf(LAT), "lng", String.valueOf(LNG), "comments", "Porton verde", "category", "Plomero",
                "service_id", "1", "service_name", "Reparación de fugas", "date", "15 de Enero del 2027", "time", "10:00 AM");
        assertEquals("success", reply);
        // The returned id is the store's size after the request, for example "1" after a test's
        // first request.
        return String.valueOf(Store.services.size());
    }

    void deviceAtTheCustomersPoint() {
        LocationManager manager = (LocationManager) app.getSystemService(LocationManager.class);
        // Location is turned on and the GPS provider enabled before the fix is simulated, so
        // screens and services asking for a location get it.
        shadowOf(manager).setLocationEnabled(true);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(LAT);
        fix.setLongitude(LNG);
        fix.setTime(System.currentTimeMillis());
        shadowOf(manager).simulateLocation(fix);
    }

    static String post(String path, String... keysAndValues) {
        try {
            // The body always starts with the db field. Keys go in as they are and values are
            // URL-encoded as UTF-8. For example, post("CORE.php", "action", "LIST_CATEGORIES")
            // sends db=servihogar2020&action=LIST_CATEGORIES.
            StringBuilder body = new StringBuilder("db=servihogar2020");
            for (int i = 0; i < keysAndValues.length; i += 2) {
                body.append('&').append(keysAndValues[i]).append('=').append(URLEncoder.encode(keysAndValues[i + 1], "UTF-8"));
            }
            HttpURLConnection c = (HttpURLConnection) new URL("https://api.example/" + path).openConnection();
            // Writing an output body makes HttpURLConnection send the request as a POST.
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            // The whole reply is read as UTF-8 text. Any failure is rethrown unchecked, so the
            // test stops at the call.
            return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    // ---- Google's map: its SDK needs Google Play services, absent here ----

    /**
     * Stand-in for the Maps SDK's side: hands a map to the MapView's waiting OnMapReadyCallbacks,
     * as the SDK does once it has a map. The map keeps its camera where the app moves it and
     * reports the move and the idle camera to the app's listeners afterwards, as a map does.
     */
    LocationScreenActivity mapReady(LocationScreenActivity location) {
        // Each call builds a new MapStandIn, so camera and listeners start fresh for every
        // location screen.
        MapStandIn map = new MapStandIn();
        // The factories' zza setters get proxies from the same handler, so the app's camera
        // updates and marker icons come back wrapped through it.
        CameraUpdateFactory.zza((ICameraUpdateFactoryDelegate) map.of(ICameraUpdateFactoryDelegate.class));
        BitmapDescriptorFactory.zza((zze) map.of(zze.class));
        GoogleMap googleMap = new GoogleMap((IGoogleMapDelegate) map.of(IGoogleMapDelegate.class));
        try {
            // The callbacks waiting on the MapView are read from its zzbg field and that object's
            // zzbf list. The list is copied before iterating, so a callback that changes it does
            // not break the loop.
            Object helper = field(MapView.class, "zzbg").get(location.findViewById(R.id.mapView));
            for (Object callback : new ArrayList<>((List<?>) field(helper.getClass(), "zzbf").get(helper))) {
                ((OnMapReadyCallback) callback).onMapReady(googleMap);
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        // Idling runs the settle calls the app's camera moves posted, so the listeners have run
        // before the screen is returned.
        idle();
        return location;
    }

    static class MapStandIn implements InvocationHandler {
        /**
         * The camera starts at 0,0 with zoom, tilt and bearing 0 until the app moves it.
         */
        CameraPosition camera = new CameraPosition(new LatLng(0, 0), 0, 0, 0);
        /**
         * Each entry holds the listener's interface type and the listener itself.
         */
        final List<Object[]> listeners = new ArrayList<>();

        Object of(Class<?> type) {
            return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, this);
        }

        @Override
        public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
            String name = m.getName();
            Class<?> type = m.getReturnType();
            if (name.equals("animateCamera") || name.equals("moveCamera")) {
                // The update's wrapped object is taken as the new position. settle is posted, so
                // the listeners hear of the move after the call returns.
                camera = (CameraPosition) ObjectWrapper.unwrap((IObjectWrapper) args[0]);
                new Handler(Looper.getMainLooper()).post(this::settle);
                return null;
            }
            if ((name.equals("setOnCameraMoveListener") || name.equals("setOnCameraIdleListener")) && args[0] != null) {
                // A null listener is ignored rather than stored.
                listeners.add(new Object[] {m.getParameterTypes()[0], args[0]});
                return null;
            }
            if (name.equals("getCameraPosition")) return camera;
            // Methods returning IObjectWrapper wrap their first argument, or null when there is
            // none. Primitives get their zero value and strings come back empty. Interface results
            // become new proxies of this same handler, so they share the camera and listeners.
            if (type == IObjectWrapper.class) return ObjectWrapper.wrap(args == null || args.length == 0 ? null : args[0]);
            if (type == boolean.class) return false;
            if (type == float.class) return 0f;
            if (type == int.class) return 0;
            if (type == String.class) return "";
            if (type.isInterface()) return of(type);
            return null;
        }

        void settle() {
            try {
                // The listeners are copied before the loop. Each one's first interface method is
                // called with no arguments, as onCameraMove and onCameraIdle take none.
                for (Object[] l : new ArrayList<>(listeners)) {
                    ((Class<?>) l[0]).getMethods()[0].invoke(l[1]);
                }
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
        }
    }

    // ---- plain helpers ----

    static <T extends Activity> ActivityController<T> run(Class<T> type, Intent intent) {
        // setup runs create through resume. The controller is returned so a test can pause and
        // resume the screen.
        return Robolectric.buildActivity(type, intent).setup();
    }

    static void click(View v) {
        // performClick returns false when the view has no click listener, so a dead button fails
        // here. Idling then runs what the click posted.
        assertTrue(v.performClick());
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper for a while of real time, as replies keep coming. */
    static void idleAwhile() {
        // The loop idles for 500 ms of wall-clock time, catching replies that land on the main
        // looper while it runs.
        long end = System.currentTimeMillis() + 500;
        while (System.currentTimeMillis() < end) {
            idle();
        }
    }

    static MaterialDialog latest() {
        // Returns null when no dialog is showing or the latest is not a MaterialDialog. text then
        // gives an empty string for it.
        return ShadowDialog.getLatestDialog() instanceof MaterialDialog ? (MaterialDialog) ShadowDialog.getLatestDialog() : null;
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static void type(Activity a, int id, String text) {
        type(a.getWindow().getDecorView(), id, text);
    }

    /**
     * The view found must be an EditText, or the cast fails.
     */
    static void type(View parent, int id, String text) {
        ((EditText) parent.findViewById(id)).setText(text);
    }

    static String text(MaterialDialog dialog, int id) {
        // A missing dialog or view yields an empty string, so waitUntil conditions stay false
        // instead of throwing.
        TextView view = dialog == null ? null : dialog.getWindow().getDecorView().findViewById(id);
        return view == null ? "" : view.getText().toString();
    }

    /** Presses "Aplicar" on a date or time picker. */
    static void pressOk(BookingScreenActivity booking, String tag) {
        idle();
        // The picker is found by the tag booking shows it under. The idle before it lets the
        // fragment's view exist.
        DialogFragment picker = (DialogFragment) booking.getSupportFragmentManager().findFragmentByTag(tag);
        click(picker.getView().findViewById(com.wdullaer.materialdatetimepicker.R.id.mdtp_ok));
    }

    static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field f = type.getDeclaredField(name);
        // setAccessible lets private fields of the SDK and the backend be read.
        f.setAccessible(true);
        return f;
    }

    Store.Service onlyService() {
        // Fails unless exactly one service exists, and then returns that one.
        assertEquals(1, Store.services.size());
        return Store.services.values().iterator().next();
    }
}
