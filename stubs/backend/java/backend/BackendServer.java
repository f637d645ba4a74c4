// Stand-in for the app's backend (not the real server), written from the app's callers
// (shared/SERVER.md). JDK only: HTTP on port 80 and HTTPS on 443 of the address that the hosts
// file gives the app's hosts (stubs/hosts: 127.0.0.1), every call dispatched on its `action`
// param whatever the host or path; state in Store.
package backend;

import backend.Store.CatalogueService;
import backend.Store.Category;
import backend.Store.Review;
import backend.Store.Service;
import backend.Store.User;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class BackendServer {

    public static final String IMAGES_URL = "http://backend.example/images/";
    static final char[] PASSWORD = "servihogar".toCharArray();
    static final Random RANDOM = new Random();
    static HttpServer http;
    static HttpsServer https;
    /** The API calls that reached the stand-in, in order: "https ACTION" or "http ACTION" (the notification toggle's action reads "field"). */
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    /** While set, every call fails as a backend that is down would (503). */
    public static volatile boolean unavailable;

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("backend stand-in listening on " + http.getAddress() + " (http) and " + https.getAddress() + " (https)");
        Thread.currentThread().join();
    }

    /** Starts both servers once (daemon threads) and loads the seed. */
    public static synchronized void start() {
        if (http != null) {
            return;
        }
        try {
            reset();
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(Path.of("stubs/backend/stub.p12"))) {
                keyStore.load(in, PASSWORD);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            kmf.init(keyStore, PASSWORD);
            SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
            ssl.init(kmf.getKeyManagers(), null, null);

            // Listens where the hosts file (jdk.net.hosts.file) sends the app's hosts.
            InetAddress address = InetAddress.getByName("api.example");
            http = HttpServer.create(new InetSocketAddress(address, 80), 50);
            https = HttpsServer.create(new InetSocketAddress(address, 443), 50);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            ExecutorService pool = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "backend-stand-in");
                t.setDaemon(true);
                return t;
            });
            http.createContext("/", BackendServer::handle);
            https.createContext("/", BackendServer::handle);
            http.setExecutor(pool);
            https.setExecutor(pool);
            // Started from a daemon thread: the servers' dispatcher threads inherit it.
            Thread starter = new Thread(() -> {
                http.start();
                https.start();
            });
            starter.setDaemon(true);
            starter.start();
            starter.join();
        } catch (Exception e) {
            http = null;
            throw new RuntimeException(e);
        }
    }

    /** Reloads the seed: back to the seeded state. */
    public static synchronized void reset() {
        synchronized (Store.class) {
            calls.clear();
            unavailable = false;
            try {
                Store.load(Path.of("stubs/backend/seed.txt"));
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    static void handle(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> p = new HashMap<>();
        parseForm(ex.getRequestURI().getRawQuery(), p);
        parseForm(body, p);
        String path = ex.getRequestURI().getPath();

        int code = 200;
        String type = "text/html; charset=UTF-8";
        byte[] out;
        if (p.containsKey("action") || p.containsKey("field")) {
            calls.add((ex instanceof HttpsExchange ? "https " : "http ") + p.getOrDefault("action", "field"));
        }
        if (unavailable) {
            ex.sendResponseHeaders(503, -1);
            ex.close();
            return;
        }
        synchronized (Store.class) {
            if (p.containsKey("action")) {
                try {
                    out = ascii(action(p));
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    out = ascii("error");
                }
            } else if (ex.getRequestMethod().equals("POST") && p.containsKey("field")) {
                out = ascii(notifications(p));
            } else if (path.startsWith("/images/")) {
                out = Store.images.get(path.substring("/images/".length()));
                type = "image/jpeg";
                if (out == null) {
                    code = 404;
                    type = "text/html; charset=UTF-8";
                    out = ascii("not found");
                }
            } else if (path.endsWith("SIMPLE_MODULES_V1.php")) {
                out = ascii(categories());
            } else {
                out = ascii(page(path));
            }
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    static void parseForm(String s, Map<String, String> p) {
        if (s == null || s.isEmpty()) {
            return;
        }
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            p.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    static String action(Map<String, String> p) {
        switch (p.get("action")) {
            case "LIST_CATEGORIES": return categories();
            case "LIST_SERVICES": return listServices(p);
            case "REGISTER": return register(p);
            case "LOGIN": return login(p);
            case "FACEBOOKLOGIN": return facebookLogin(p);
            case "FORGOT": return forgot(p);
            case "UPDATE": return update(p);
            case "CHANGE_PASSWORD": return changePassword(p);
            case "UPLOAD_IMAGE": return uploadImage(p);
            case "UPDATE_LOCATION_STATUS": return locationStatus(p);
            case "UPDATE_WORKER_LOCATION": return workerLocation(p);
            case "GENEARTE_SMS_PIN": return smsPin(p);
            case "UPDATE_USER_PHONE": return updatePhone(p);
            case "REQUEST_SERVICE": return requestService(p);
            case "CHECK_SERVICE": return checkService(p);
            case "SERVICE_ACTIONS": return serviceActions(p);
            case "FINISH_AND_REVIEWS": return finishAndReview(p);
            case "DOWNLOAD_HISTORY": return history(p);
            case "DOWNLOAD_REVIEWS": return downloadReviews(p);
            case "BUY_CREDITS": return "pending";
            case "TRANSFER_CREDITS": return transfer(p);
            default: return "error";
        }
    }

    // ---- categories and catalogue ----

    static String categories() {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Category c : Store.categories) {
            rows.add(row("id", c.id, "name", c.name, "type", c.type, "price", c.price, "hours", c.hours));
        }
        return result(rows);
    }

    static String listServices(Map<String, String> p) {
        String sector = param(p, "sector");
        String keywords = param(p, "keywords").trim().toLowerCase(Locale.ROOT);
        List<CatalogueService> found = new ArrayList<>();
        for (CatalogueService s : Store.catalogue) {
            if ((sector.isEmpty() || s.sector.equals(sector))
                    && (s.name.toLowerCase(Locale.ROOT).contains(keywords) || s.details.toLowerCase(Locale.ROOT).contains(keywords))) {
                found.add(s);
            }
        }
        if (found.isEmpty()) {
            return "0";
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        for (CatalogueService s : found) {
            rows.add(row("id", s.id, "pricing", s.pricing, "name", s.name, "details", s.details, "image", s.image, "rows", found.size()));
        }
        return result(rows);
    }

    // ---- users ----

    static String register(Map<String, String> p) {
        String email = param(p, "email").trim();
        String type = param(p, "type");
        if (email.isEmpty() || !(type.equals("customer") || type.equals("worker"))) {
            return "error";
        }
        if (Store.userByEmail(email) != null) {
            return "emailAlready";
        }
        String device = param(p, "device_user_id");
        for (User other : Store.users.values()) {
            // deviceId is kept only by REGISTER: one account registered from each device.
            if (!device.isEmpty() && device.equals(other.deviceId)) {
                return "deviceAlready";
            }
        }
        User u = Store.newUser(type);
        u.email = email;
        u.password = param(p, "password");
        u.firstname = param(p, "firstname");
        u.lastname = param(p, "lastname");
        u.phone = param(p, "phone");
        u.document = param(p, "document");
        u.reference = param(p, "reference");
        u.address = param(p, "address");
        u.category = param(p, "category");
        u.category2 = param(p, "category2");
        u.deviceId = device;
        return "success";
    }

    static String login(Map<String, String> p) {
        User u = Store.userByEmail(param(p, "account").trim());
        if (u == null || !u.password.equals(param(p, "password"))) {
            return result(List.of(row("login_status", "not_valid")));
        }
        return result(List.of(loginRow(u)));
    }

    /** First sight creates the user (customer or worker as asked) and answers valid at once. */
    static String facebookLogin(Map<String, String> p) {
        String fbid = param(p, "fbid");
        User u = null;
        for (User other : Store.users.values()) {
            if (!fbid.isEmpty() && fbid.equals(other.fbid)) {
                u = other;
            }
        }
        if (u == null) {
            u = Store.userByEmail(param(p, "email"));
        }
        if (u == null) {
            u = Store.newUser(param(p, "type").equals("worker") ? "worker" : "customer");
            u.firstname = param(p, "firstname");
            u.lastname = param(p, "lastname");
            u.email = param(p, "email");
            u.image = param(p, "image");
        }
        u.fbid = fbid;
        return result(List.of(loginRow(u)));
    }

    static Map<String, Object> loginRow(User u) {
        return row("login_status", "valid", "id", u.id, "fullname", u.fullname(), "firstname", u.firstname,
                "lastname", u.lastname, "type", u.type, "email", u.email, "phone", u.phone, "address", u.address,
                "image", u.image, "notificationsPush", u.notificationsPush, "cardToken", u.cardToken,
                "document", u.document, "credits", u.credits, "status", u.status, "category", u.category,
                "category2", u.category2);
    }

    static String forgot(Map<String, String> p) {
        User u = Store.userByEmail(param(p, "account").trim());
        if (u == null) {
            return result(List.of(row("status", "not_valid",
                    "message", "No encontramos ninguna cuenta con el email ingresado.")));
        }
        return result(List.of(row("status", "valid",
                "message", "Te enviamos un correo a " + u.email + " con los pasos para recuperar tu contrase\u00f1a.")));
    }

    static String update(Map<String, String> p) {
        User u = Store.users.get(param(p, "userid"));
        if (u == null) {
            return "error";
        }
        User holder = Store.userByEmail(param(p, "email").trim());
        if (holder != null && holder != u) {
            return "emailAlready";
        }
        u.firstname = param(p, "firstname");
        u.lastname = param(p, "lastname");
        u.email = param(p, "email").trim();
        u.phone = param(p, "phone");
        u.document = param(p, "document");
        u.address = param(p, "address");
        u.category = param(p, "category");
        if (p.containsKey("category2")) {
            u.category2 = p.get("category2");
        }
        return "success";
    }

    static String changePassword(Map<String, String> p) {
        User u = Store.users.get(param(p, "userid"));
        if (u == null || !u.password.equals(param(p, "password"))) {
            return "not_valid";
        }
        u.password = param(p, "new_password");
        return "success";
    }

    static String uploadImage(Map<String, String> p) {
        User u = Store.users.get(param(p, "userid"));
        if (u == null) {
            return "error";
        }
        byte[] jpeg;
        try {
            jpeg = Base64.getMimeDecoder().decode(param(p, "image"));
        } catch (IllegalArgumentException e) {
            return "error";
        }
        if (jpeg.length == 0) {
            return "error";
        }
        String name = "avatar_" + u.id + "_" + (++Store.lastImageId) + ".jpg";
        Store.images.put(name, jpeg);
        u.image = IMAGES_URL + name;
        return u.image;
    }

    static String locationStatus(Map<String, String> p) {
        User u = Store.users.get(param(p, "userid"));
        if (u == null) {
            return "error";
        }
        u.isBusy = param(p, "status");
        return "success";
    }

    /** The worker's GPSService report. */
    static String workerLocation(Map<String, String> p) {
        User u = Store.users.get(param(p, "userid"));
        if (u == null) {
            return "{\"message\":\"error\"}";
        }
        u.lat = param(p, "lat");
        u.lng = param(p, "lng");
        for (Service s : Store.services.values()) {
            if (s.status.equals("in_search") && s.offeredTo.equals(u.id)) {
                return "{\"message\":\"newJob\"}";
            }
        }
        return "{\"message\":\"success\"}";
    }

    static String notifications(Map<String, String> p) {
        User u = Store.users.get(param(p, "userid"));
        // The field names what to update: the user's notificationsPush is the one there is.
        if (u == null || !param(p, "field").equals("notificationsPush")) {
            return "error";
        }
        u.notificationsPush = param(p, "value");
        return "success";
    }

    static String smsPin(Map<String, String> p) {
        String phone = param(p, "phone").trim();
        User u = null;
        for (User other : Store.users.values()) {
            if (!phone.isEmpty() && phone.equals(other.phone)) {
                u = other;
            }
        }
        if (u == null) {
            u = Store.newUser("customer");
            u.phone = phone;
        }
        u.smsPin = String.format("%04d", RANDOM.nextInt(10000));
        return result(List.of(row("generated_pin", u.smsPin, "default_pin", Store.setting("DEFAULT_PIN", ""),
                "userid", u.id, "firstname", u.firstname, "lastname", u.lastname, "email", u.email, "phone", u.phone)));
    }

    static String updatePhone(Map<String, String> p) {
        User u = Store.users.get(param(p, "userid"));
        if (u == null) {
            return "error";
        }
        u.phone = param(p, "phone");
        return "success";
    }

    // ---- services ----

    static String requestService(Map<String, String> p) {
        User customer = Store.users.get(param(p, "userid"));
        if (customer == null) {
            return "error";
        }
        for (Service s : Store.services.values()) {
            if (s.customerId.equals(customer.id) && (s.status.equals("in_search") || s.status.equals("in_progress"))) {
                return "already";
            }
        }
        // The trade asked for: the category name chosen, else the trade of the catalogue service.
        String trade = param(p, "category").trim();
        if (trade.isEmpty()) {
            for (CatalogueService c : Store.catalogue) {
                if (c.id.equals(param(p, "service_id"))) {
                    trade = c.trade;
                }
            }
        }
        Service s = new Service();
        s.customerId = customer.id;
        s.lat = param(p, "lat");
        s.lng = param(p, "lng");
        s.comments = param(p, "comments");
        s.category = trade;
        s.catalogueId = param(p, "service_id");
        s.serviceName = param(p, "service_name").isEmpty() ? trade : param(p, "service_name");
        s.created = now();
        s.step1 = s.created;
        if (param(p, "isBooked").equals("1")) {
            s.status = "booked";
            s.date = param(p, "date");
            s.time = param(p, "time");
            s.paymentId = param(p, "payment_id");
            s.transcode = param(p, "transcode");
        } else {
            User worker = nearestWorker(s);
            if (worker == null) {
                return "no_nearby_users";
            }
            s.status = "in_search";
            s.offeredTo = worker.id;
        }
        s.id = String.valueOf(++Store.lastServiceId);
        Store.services.put(s.id, s);
        return "success";
    }

    /** The nearest available, approved worker of the trade within 10 km who has not declined. */
    static User nearestWorker(Service s) {
        double lat, lng;
        try {
            lat = Double.parseDouble(s.lat);
            lng = Double.parseDouble(s.lng);
        } catch (NumberFormatException e) {
            return null;
        }
        User best = null;
        double bestKm = 10.0;
        for (User u : Store.users.values()) {
            if (!u.type.equals("worker") || !u.status.equals("0") || !u.isBusy.equals("0")
                    || u.accountStatus.equals("1") || s.declined.contains(u.id) || hasJob(u, s)
                    || s.category.isEmpty()
                    || !(s.category.equalsIgnoreCase(u.category.trim()) || s.category.equalsIgnoreCase(u.category2.trim()))
                    || u.lat.isEmpty() || u.lng.isEmpty()) {
                continue;
            }
            double km = km(lat, lng, Double.parseDouble(u.lat), Double.parseDouble(u.lng));
            if (km <= bestKm) {
                best = u;
                bestKm = km;
            }
        }
        return best;
    }

    static boolean hasJob(User worker, Service except) {
        for (Service s : Store.services.values()) {
            if (s != except && ((s.status.equals("in_search") && s.offeredTo.equals(worker.id))
                    || (s.status.equals("in_progress") && s.workerId.equals(worker.id)))) {
                return true;
            }
        }
        return false;
    }

    static double km(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** The service a user is in now, or null. */
    static Service current(User u) {
        Service found = null;
        for (Service s : Store.services.values()) {
            boolean mine;
            if (u.type.equals("worker")) {
                mine = (s.status.equals("in_search") && s.offeredTo.equals(u.id))
                        || (s.status.equals("in_progress") && s.workerId.equals(u.id))
                        || (s.status.equals("pending_review") && s.workerId.equals(u.id) && !s.workerReviewed);
            } else {
                mine = s.customerId.equals(u.id) && (s.status.equals("in_search") || s.status.equals("in_progress")
                        || (s.status.equals("pending_review") && !s.customerReviewed));
            }
            if (mine) {
                found = s;
            }
        }
        if (found == null && !u.type.equals("worker")) {
            for (Service s : Store.services.values()) {
                if (s.customerId.equals(u.id) && s.status.equals("booked")) {
                    found = s;
                }
            }
        }
        return found;
    }

    static String checkService(Map<String, String> p) {
        User u = Store.users.get(param(p, "userid"));
        Service s = u == null ? null : current(u);
        String status = s == null ? "none" : s.status.equals("booked") ? "service_booked" : s.status;
        // The other party: the worker for a customer, the customer for a worker.
        User other = null;
        if (s != null) {
            other = Store.users.get(u.type.equals("worker") ? s.customerId : s.workerId);
        }
        String lat = "", lng = "";
        if (other != null) {
            lat = u.type.equals("worker") ? s.lat : other.lat;
            lng = u.type.equals("worker") ? s.lng : other.lng;
        }
        return result(List.of(row(
                "status", status,
                "service_id", s == null ? "" : s.id,
                "accountStatus", u == null ? "0" : u.accountStatus,
                "APP_IS_SEMI_AUTOMATIC", Store.setting("APP_IS_SEMI_AUTOMATIC", "0"),
                "banner", Store.setting("BANNER", "404"),
                "banner_id", Store.setting("BANNER_ID", ""),
                "worker_status", u == null ? "" : u.isBusy,
                "credits", u == null ? "" : u.credits,
                "step1", s == null ? "" : s.step1,
                "step2", s == null ? "" : s.step2,
                "step3", s == null ? "" : s.step3,
                "firstname", other == null ? "" : other.firstname,
                "lastname", other == null ? "" : other.lastname,
                "phone", other == null ? "" : other.phone,
                "lat", lat,
                "lng", lng,
                "category", s == null ? "" : s.category,
                "rating", other == null ? "" : rating(other.id),
                "image", other == null ? "" : other.image,
                "transcode", s == null ? "" : s.transcode,
                "person_id", other == null ? "" : other.id,
                "service_comments", s == null ? "" : s.serviceName,
                "address_comments", s == null ? "" : s.comments)));
    }

    static String rating(String userId) {
        double sum = 0;
        int n = 0;
        for (Review r : Store.reviews) {
            if (r.aboutId.equals(userId)) {
                try {
                    sum += Double.parseDouble(r.stars);
                    n++;
                } catch (NumberFormatException e) {
                    // a review without a number of stars does not count
                }
            }
        }
        return String.format(Locale.ROOT, "%.1f", n == 0 ? 0.0 : sum / n);
    }

    static String serviceActions(Map<String, String> p) {
        User u = Store.users.get(param(p, "userid"));
        if (u == null) {
            return "error";
        }
        String action = param(p, "service_action");
        if (!u.type.equals("worker")) {
            // A customer cancels the service pending now (the app's service_id may be a catalogue id).
            if (!action.equals("cancel")) {
                return "error";
            }
            for (Service s : Store.services.values()) {
                if (s.customerId.equals(u.id) && (s.status.equals("in_search") || s.status.equals("in_progress"))) {
                    s.status = "cancelled";
                }
            }
            return "success";
        }
        Service s = Store.services.get(param(p, "service_id"));
        if (action.equals("cancel")) {
            // Declined: offered to the next nearest worker, else cancelled. Always answered success,
            // since the app sends this cancel after each of its refusal dialogs.
            if (s != null && s.status.equals("in_search") && s.offeredTo.equals(u.id)) {
                s.declined.add(u.id);
                User next = nearestWorker(s);
                if (next == null) {
                    s.status = "cancelled";
                    s.offeredTo = "";
                } else {
                    s.offeredTo = next.id;
                }
            }
            return "success";
        }
        if (!action.equals("accept") || s == null) {
            return "error";
        }
        if (s.status.equals("cancelled")) {
            return "service_was_canceled";
        }
        if (s.status.equals("in_progress") && s.workerId.equals(u.id)) {
            return "success";
        }
        if (!s.status.equals("in_search") || !s.offeredTo.equals(u.id)) {
            return "service_was_accepted";
        }
        int credits = Integer.parseInt(u.credits);
        if (credits < 1) {
            return "no_credits";
        }
        u.credits = String.valueOf(credits - 1);
        s.status = "in_progress";
        s.workerId = u.id;
        // Accepted (step 2) and so the professional is assigned (step 3): the timeline's
        // "VER SERVICIO EN CURSO" then opens the service in progress.
        s.step2 = now();
        s.step3 = s.step2;
        return "success";
    }

    static String finishAndReview(Map<String, String> p) {
        User u = Store.users.get(param(p, "userid"));
        Service s = Store.services.get(param(p, "service_id"));
        if (u == null || s == null || !(u.id.equals(s.customerId) || u.id.equals(s.workerId))) {
            return "error";
        }
        if (s.status.equals("in_progress")) {
            s.status = "pending_review";
        }
        if (u.id.equals(s.workerId)) {
            s.workerReviewed = true;
        } else {
            s.customerReviewed = true;
        }
        if (s.workerReviewed && s.customerReviewed) {
            s.status = "finished";
        }
        Review r = new Review();
        r.id = String.valueOf(Store.reviews.size() + 1);
        r.fromId = u.id;
        r.aboutId = param(p, "person_id");
        r.serviceId = s.id;
        r.stars = param(p, "stars");
        r.comments = param(p, "comments");
        r.created = now();
        Store.reviews.add(r);
        return "success";
    }

    static String history(Map<String, String> p) {
        String userId = param(p, "userid");
        boolean reservations = param(p, "mode").equals("RESERVATIONS_HISTORY");
        List<Map<String, Object>> rows = new ArrayList<>();
        List<Service> all = new ArrayList<>(Store.services.values());
        for (int i = all.size() - 1; i >= 0; i--) {
            Service s = all.get(i);
            boolean mine = s.customerId.equals(userId) || (!userId.isEmpty() && s.workerId.equals(userId));
            if (!mine || s.status.equals("booked") != reservations) {
                continue;
            }
            User other = Store.users.get(s.customerId.equals(userId) ? s.workerId : s.customerId);
            rows.add(row("id", s.id,
                    "userFullname", other == null ? s.serviceName : other.fullname(),
                    "category", s.category.isEmpty() ? s.serviceName : s.category,
                    "creation_time", reservations ? (s.date + " " + s.time).trim() : s.created,
                    "status", s.status,
                    "userImage", other == null ? "" : other.image));
        }
        return rows.isEmpty() ? "0" : result(rows);
    }

    static String downloadReviews(Map<String, String> p) {
        String personId = param(p, "person_id").isEmpty() ? param(p, "userid") : param(p, "person_id");
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Review r : Store.reviews) {
            if (!r.aboutId.equals(personId)) {
                continue;
            }
            User from = Store.users.get(r.fromId);
            Service s = Store.services.get(r.serviceId);
            rows.add(row("id", r.id,
                    "userFullname", from == null ? "" : from.fullname(),
                    "comments", r.comments,
                    "creation_time", r.created,
                    "transcode", s == null ? "" : s.transcode,
                    "stars", r.stars,
                    "userImage", from == null ? "" : from.image));
        }
        return rows.isEmpty() ? "0" : result(rows);
    }

    static String transfer(Map<String, String> p) {
        User sender = Store.users.get(param(p, "userid"));
        int amount;
        try {
            amount = Integer.parseInt(param(p, "amount").trim());
        } catch (NumberFormatException e) {
            return "error";
        }
        if (sender == null || amount <= 0) {
            return "error";
        }
        String code = param(p, "userCode").trim();
        User receiver = null;
        for (User u : Store.users.values()) {
            if (u != sender && !code.isEmpty() && (u.email.equalsIgnoreCase(code) || u.document.equals(code))) {
                receiver = u;
            }
        }
        if (receiver == null) {
            return "not_found";
        }
        int credits = Integer.parseInt(sender.credits);
        if (credits <= 0) {
            return "no_funds";
        }
        if (amount > credits) {
            return "not_enough_funds";
        }
        sender.credits = String.valueOf(credits - amount);
        receiver.credits = String.valueOf(Integer.parseInt(receiver.credits) + amount);
        return "success";
    }

    // ---- web pages ----

    static String page(String path) {
        String title = "ServiHogar";
        if (path.contains("TERMS_OF_USE")) {
            title = "T&eacute;rminos y condiciones de uso";
        } else if (path.contains("PRIVACY")) {
            title = "Pol&iacute;tica de privacidad";
        } else if (path.contains("LICENCES")) {
            title = "Licencias";
        }
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>"
                + title + "</h1><p>P&aacute;gina de ejemplo servida por el entorno de pruebas.</p></body></html>";
    }

    // ---- plain helpers ----

    static String param(Map<String, String> p, String name) {
        return p.getOrDefault(name, "");
    }

    static String now() {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }

    static Map<String, Object> row(Object... keysAndValues) {
        Map<String, Object> row = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            row.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return row;
    }

    /** {"result":[{...}]}: strings quoted (non-ASCII as \\uXXXX), integers bare. */
    static String result(List<Map<String, Object>> rows) {
        StringBuilder b = new StringBuilder("{\"result\":[");
        for (int i = 0; i < rows.size(); i++) {
            b.append(i == 0 ? "{" : ",{");
            boolean first = true;
            for (Map.Entry<String, Object> e : rows.get(i).entrySet()) {
                b.append(first ? "" : ",").append(quote(e.getKey())).append(':');
                b.append(e.getValue() instanceof Integer ? e.getValue().toString() : quote(String.valueOf(e.getValue())));
                first = false;
            }
            b.append('}');
        }
        return b.append("]}").toString();
    }

    static String quote(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                b.append('\\').append(c);
            } else if (c < 0x20 || c > 0x7e) {
                b.append(String.format("\\u%04x", (int) c));
            } else {
                b.append(c);
            }
        }
        return b.append('"').toString();
    }

    static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }
}
