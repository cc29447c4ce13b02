/*
 * A stand-in for the portal, not the real service: on the JDK's HttpServer it answers the five endpoints
 * that Api and the activities call, so the app and its tests can sign in, check status, load and report
 * ads and ask the AI on this machine. Accounts come from accounts.txt (an email and a password a line)
 * and the ad feed from ads.json in the folder it is given; tokens, ad events and questions stay in
 * memory. Every account is answered as free; the AI's reply is built from what it was sent.
 * Alone: java -cp <android-all jar, for org.json> stubs/portal/Portal.java [port] [folder]
 */
package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Portal {
    public static final int FREE_QUESTIONS_A_DAY = 3;
    private final Map<String, String> passwords = new ConcurrentHashMap<>();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final Map<String, Integer> asked = new ConcurrentHashMap<>();
    /** An account's tier by email; none is set here, so every account is free. */
    public final Map<String, String> tiers = new ConcurrentHashMap<>();
    /** Each ad event as "email ad_id event_type platform", and each AI request body, in arrival order. */
    public final List<String> events = new CopyOnWriteArrayList<>();
    public final List<JSONObject> questions = new CopyOnWriteArrayList<>();
    public volatile JSONArray ads;
    private final HttpServer server;

    public Portal(int port, Path folder) throws Exception {
        for (String line : Files.readAllLines(folder.resolve("accounts.txt"))) {
            String[] parts = line.trim().split("\\s+");
            if (parts.length == 2 && !line.startsWith("#")) passwords.put(parts[0], parts[1]);
        }
        ads = new JSONArray(Files.readString(folder.resolve("ads.json")));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public void stop() { server.stop(0); }

    private String tier(String email) { return tiers.getOrDefault(email, "free"); }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String answer;
        try {
            String path = exchange.getRequestURI().getPath();
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject in = text.isEmpty() ? new JSONObject() : new JSONObject(text), out = new JSONObject();
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            String email = auth == null || !auth.startsWith("Bearer ") ? null : tokens.get(auth.substring(7));
            if (path.equals("/api/auth.php")) {
                String password = passwords.get(in.optString("email"));
                if (password != null && password.equals(in.optString("password"))) {
                    String token = UUID.randomUUID().toString().replace("-", "");
                    tokens.put(token, in.optString("email"));
                    out.put("token", token).put("tier", tier(in.optString("email")));
                } else { status = 401; out.put("error", "Incorrect email or password."); }
            } else if (email == null) { status = 401; out.put("error", "Please sign in again."); }
            else if (path.equals("/api/user_status.php")) out.put("entitlement", new JSONObject().put("tier", tier(email)));
            else if (path.equals("/api/ads_feed.php")) out.put("ads", ads);
            else if (path.equals("/api/ad_event.php")) {
                String event = email + " " + in.optInt("ad_id") + " " + in.optString("event_type") + " " + in.optString("platform");
                events.add(event);
                System.out.println("ad event: " + event);
            } else if (path.equals("/api/browser_ai_assistant.php")) {
                questions.add(in);
                JSONObject context = in.optJSONObject("context") == null ? new JSONObject() : in.optJSONObject("context");
                if ("free".equals(tier(email)) && asked.merge(LocalDate.now() + " " + email, 1, Integer::sum) > FREE_QUESTIONS_A_DAY) {
                    status = 402; out.put("error", "Today's free questions are used up. Auto has no cap.");
                } else out.put("reply", "You asked: " + in.optString("message") + " (about \"" + context.optString("page_title")
                        + "\" at " + context.optString("page_url") + ")");
            } else { status = 404; out.put("error", "No such endpoint."); }
            answer = out.toString();
        } catch (Exception e) { status = 400; answer = "{\"error\":\"Bad request.\"}"; }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
    }

    public static void main(String[] args) throws Exception {
        new Portal(args.length > 0 ? Integer.parseInt(args[0]) : 18181, Paths.get(args.length > 1 ? args[1] : "stubs"));
        System.out.println("Stand-in portal on http://127.0.0.1:" + (args.length > 0 ? args[0] : "18181"));
    }
}
