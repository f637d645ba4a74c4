// Stand-in for the app's backend (not the real server), written from the app's callers
// (shared/SERVER.md): the state it keeps in memory, loaded from a plain seed file.
package backend;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.imageio.ImageIO;

public class Store {

    public static class User {
        public String id = "", type = "", email = "", password = "", firstname = "", lastname = "",
                phone = "", document = "", address = "", reference = "", image = "",
                notificationsPush = "1", cardToken = "", status = "0", credits = "0",
                category = "", category2 = "", isBusy = "0", accountStatus = "0",
                lat = "", lng = "", fbid = "", deviceId = "", smsPin = "";

        public String fullname() {
            return (firstname + " " + lastname).trim();
        }
    }

    public static class Category {
        public String id, name, type, price, hours;
    }

    public static class CatalogueService {
        public String id, pricing, name, details, image, sector, trade;
    }

    /** status: booked, in_search, in_progress, pending_review, finished, cancelled. */
    public static class Service {
        public String id = "", customerId = "", workerId = "", offeredTo = "", status = "",
                lat = "", lng = "", comments = "", category = "", catalogueId = "", serviceName = "",
                transcode = "", paymentId = "", date = "", time = "", created = "",
                step1 = "", step2 = "", step3 = "";
        public boolean customerReviewed, workerReviewed;
        public final Set<String> declined = new HashSet<>();
    }

    public static class Review {
        public String id, fromId, aboutId, serviceId, stars, comments, created;
    }

    public static final Map<String, String> settings = new HashMap<>();
    public static final List<Category> categories = new ArrayList<>();
    public static final List<CatalogueService> catalogue = new ArrayList<>();
    public static final Map<String, User> users = new LinkedHashMap<>();
    public static final Map<String, Service> services = new LinkedHashMap<>();
    public static final List<Review> reviews = new ArrayList<>();
    public static final Map<String, byte[]> images = new HashMap<>();
    static int lastUserId, lastServiceId, lastImageId;

    static void load(Path seed) throws IOException {
        settings.clear();
        categories.clear();
        catalogue.clear();
        users.clear();
        services.clear();
        reviews.clear();
        images.clear();
        lastUserId = 0;
        lastServiceId = 0;
        lastImageId = 0;

        for (String line : Files.readAllLines(seed, StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\\|", -1);
            if (f[0].equals("setting")) {
                settings.put(f[1], field(f, 2));
            } else if (f[0].equals("category")) {
                Category c = new Category();
                c.id = f[1];
                c.name = f[2];
                c.type = f[3];
                c.price = f[4];
                c.hours = f[5];
                categories.add(c);
            } else if (f[0].equals("service")) {
                CatalogueService s = new CatalogueService();
                s.id = f[1];
                s.pricing = f[2];
                s.name = f[3];
                s.details = f[4];
                s.image = f[5].isEmpty() ? "" : BackendServer.IMAGES_URL + f[5];
                s.sector = f[6];
                s.trade = f[7];
                catalogue.add(s);
                if (!f[5].isEmpty()) {
                    images.put(f[5], placeholderJpeg(catalogue.size()));
                }
            } else if (f[0].equals("user")) {
                User u = new User();
                u.id = f[1];
                u.type = f[2];
                u.email = f[3];
                u.password = f[4];
                u.firstname = f[5];
                u.lastname = f[6];
                u.phone = f[7];
                u.document = f[8];
                u.address = f[9];
                u.status = f[10];
                u.credits = f[11];
                u.category = f[12];
                u.category2 = f[13];
                u.isBusy = field(f, 14).isEmpty() ? "0" : f[14];
                u.accountStatus = field(f, 15).isEmpty() ? "0" : f[15];
                u.lat = field(f, 16);
                u.lng = field(f, 17);
                users.put(u.id, u);
                lastUserId = Math.max(lastUserId, Integer.parseInt(u.id));
            }
        }
    }

    static String field(String[] f, int i) {
        return i < f.length ? f[i] : "";
    }

    public static String setting(String name, String byDefault) {
        return settings.getOrDefault(name, byDefault);
    }

    static User newUser(String type) {
        User u = new User();
        u.id = String.valueOf(++lastUserId);
        u.type = type;
        u.status = type.equals("worker") ? "3" : "0";
        users.put(u.id, u);
        return u;
    }

    public static User userByEmail(String email) {
        for (User u : users.values()) {
            if (!email.isEmpty() && u.email.equalsIgnoreCase(email)) {
                return u;
            }
        }
        return null;
    }

    /** A plain coloured square, the picture of a catalogue service. */
    static byte[] placeholderJpeg(int n) throws IOException {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Color color = Color.getHSBColor((n * 0.17f) % 1f, 0.5f, 0.9f);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 64; y++) {
                img.setRGB(x, y, color.getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }
}
