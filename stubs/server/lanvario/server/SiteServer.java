/*
 * Stand-in for the site's server (www.lanvario.it), which can't be had here. A small HTTP server
 * on 127.0.0.1 that answers just the requests the app makes: the /api/1.0/ calls of
 * app.api.ApiClient, /img.php and the /roggan.php and /ad.php redirects. Users, friend requests,
 * conversations, notifications, images and redirects come from a seed JSON file (seed.json beside
 * this file is an example); each answer is computed from the request and that state.
 *
 * The app reaches it under the site's own name: start the JVM with
 * -Djdk.net.hosts.file=stubs/server/hosts (www.lanvario.it is 127.0.0.1) and set the system
 * property lanvario.origin to origin().
 */
package lanvario.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads users, pending friend requests, conversations, notifications, images and redirects from
 * the seed JSON into in-memory collections, then starts listening inside the constructor, so start
 * returns a running server; port 0 takes a free port, which origin reports. Every path reaches one
 * synchronized handler, and the public query methods lock the same object, so they never see a
 * request half applied. API POSTs are matched to a user by the form token and dispatched by
 * endpoint name, with refusals sent as JSON under status 200; an image needs an ld_uslg cookie
 * holding a seeded token; other paths give 404, and thrown JSON or runtime errors give 500.
 * Friendships are stored as smaller id, ampersand, larger id, so the pair's order never matters.
 * Messaging replies carry a numeric errore of 0, 1 or 2, while the other endpoints use true or
 * false.
 */
public class SiteServer {
    /** A conversation: "due" between two users, or "gruppo". */
    public static class Conversation {
        public final long id;
        public final String type;
        public final List<Long> members = new ArrayList<>();
        public final List<String> messages = new ArrayList<>();

        Conversation(long id, String type) {
            this.id = id;
            this.type = type;
        }
    }

    private final HttpServer server;
    private final Map<String, Long> usersByToken = new HashMap<>();
    private final Map<Long, String> pushTokens = new HashMap<>();
    /** "from>to": a friend request that from sent and to has not answered. */
    private final Set<String> pendingRequests = new HashSet<>();
    private final Set<String> friendships = new HashSet<>();
    private final Map<Long, Conversation> conversations = new HashMap<>();
    /** Notification id to the id of the user it belongs to. */
    private final Map<Long, Long> notifications = new HashMap<>();
    private final Set<Long> readNotifications = new HashSet<>();
    private final Map<String, JSONObject> images = new HashMap<>();
    private final Map<String, String> redirects = new HashMap<>();

    public static void main(String[] args) throws Exception {
        SiteServer server = start(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8),
                args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("Site stand-in at " + server.origin());
    }

    public static SiteServer start(String seedJson, int port) throws IOException, JSONException {
        return new SiteServer(new JSONObject(seedJson), port);
    }

    private SiteServer(JSONObject seed, int port) throws IOException, JSONException {
        JSONArray users = seed.getJSONArray("utenti");
        for (int i = 0; i < users.length(); i++) {
            usersByToken.put(users.getJSONObject(i).getString("token"), users.getJSONObject(i).getLong("id"));
        }
        JSONArray requests = seed.getJSONArray("richieste");
        for (int i = 0; i < requests.length(); i++) {
            pendingRequests.add(requests.getJSONObject(i).getLong("da") + ">" + requests.getJSONObject(i).getLong("a"));
        }
        JSONArray seededConversations = seed.getJSONArray("conversazioni");
        for (int i = 0; i < seededConversations.length(); i++) {
            JSONObject json = seededConversations.getJSONObject(i);
            Conversation conversation = new Conversation(json.getLong("id"), json.getString("tipo"));
            for (int k = 0; k < json.getJSONArray("membri").length(); k++) {
                conversation.members.add(json.getJSONArray("membri").getLong(k));
            }
            conversations.put(conversation.id, conversation);
        }
        JSONArray seededNotifications = seed.getJSONArray("notifiche");
        for (int i = 0; i < seededNotifications.length(); i++) {
            notifications.put(seededNotifications.getJSONObject(i).getLong("id"), seededNotifications.getJSONObject(i).getLong("utente"));
        }
        JSONObject seededImages = seed.getJSONObject("immagini");
        for (String key : iterable(seededImages.keys())) {
            images.put(key, seededImages.getJSONObject(key));
        }
        JSONObject seededRedirects = seed.getJSONObject("redirect");
        for (String key : iterable(seededRedirects.keys())) {
            redirects.put(key, seededRedirects.getString(key));
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    private static <T> Iterable<T> iterable(java.util.Iterator<T> iterator) {
        return () -> iterator;
    }

    public String origin() {
        return "http://www.lanvario.it:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized String pushToken(long userId) {
        return pushTokens.get(userId);
    }

    public synchronized boolean isRead(long notificationId) {
        return readNotifications.contains(notificationId);
    }

    public synchronized boolean isPending(long from, long to) {
        return pendingRequests.contains(from + ">" + to);
    }

    public synchronized boolean areFriends(long one, long other) {
        return friendships.contains(Math.min(one, other) + "&" + Math.max(one, other));
    }

    public synchronized List<String> messages(long conversationId) {
        return new ArrayList<>(conversations.get(conversationId).messages);
    }

    /** The two-person conversation between two users, or null. */
    public synchronized Conversation between(long one, long other) {
        for (Conversation conversation : conversations.values()) {
            if (conversation.type.equals("due") && conversation.members.contains(one) && conversation.members.contains(other)) {
                return conversation;
            }
        }
        return null;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
            if (path.startsWith("/api/1.0/") && exchange.getRequestMethod().equals("POST")) {
                Map<String, String> params = form(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
                Long userId = usersByToken.get(params.get("token_accesso_utente"));
                JSONObject answer = userId == null ? error("Utente non riconosciuto")
                        : api(path.substring("/api/1.0/".length()), userId, params);
                send(exchange, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/img.php") && images.containsKey(query.get("id"))
                    && usersByToken.containsKey(cookie(exchange, "ld_uslg"))) {
                JSONObject image = images.get(query.get("id"));
                exchange.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"" + image.getString("nome") + "\"");
                send(exchange, 200, image.getString("tipo"), Base64.getDecoder().decode(image.getString("dati")));
            } else if ((path.equals("/roggan.php") || path.equals("/ad.php")) && redirects.containsKey(query.get("id"))) {
                exchange.getResponseHeaders().add("Location", redirects.get(query.get("id")));
                send(exchange, 302, "text/plain", new byte[0]);
            } else {
                send(exchange, 404, "text/plain", "Non trovato".getBytes(StandardCharsets.UTF_8));
            }
        } catch (JSONException | RuntimeException e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private JSONObject api(String endpoint, long userId, Map<String, String> params) throws JSONException {
        switch (endpoint) {
            case "push/aggiorna_token":
                if (params.get("push_token") == null) {
                    return error("Token push mancante");
                }
                pushTokens.put(userId, params.get("push_token"));
                return new JSONObject().put("errore", false).put("utente", new JSONObject().put("id", userId));
            case "notifiche/segna_come_letta": {
                long notificationId = Long.parseLong(params.get("id_notifica"));
                if (!Long.valueOf(userId).equals(notifications.get(notificationId))) {
                    return error("Notifica non trovata");
                }
                readNotifications.add(notificationId);
                return new JSONObject().put("errore", false);
            }
            case "relazioni/modifica_relazione": {
                long other = Long.parseLong(params.get("id_destinatario"));
                String action = params.get("azione");
                if (!pendingRequests.contains(other + ">" + userId) || !("accetta".equals(action) || "ignora".equals(action))) {
                    return error("Nessuna richiesta di amicizia da gestire");
                }
                pendingRequests.remove(other + ">" + userId);
                if (action.equals("accetta")) {
                    friendships.add(Math.min(userId, other) + "&" + Math.max(userId, other));
                }
                return new JSONObject().put("errore", false);
            }
            case "messaggi/invia_messaggio":
                return sendMessage(userId, params.get("tipo_conversazione"), Long.parseLong(params.get("id")), params.get("contenuto"));
            default:
                return error("Richiesta sconosciuta");
        }
    }

    private JSONObject sendMessage(long sender, String type, long id, String content) throws JSONException {
        if (content == null || content.trim().isEmpty()) {
            return new JSONObject().put("errore", 1).put("messaggio", "Messaggio vuoto");
        }
        Conversation conversation;
        if ("due".equals(type)) {
            if (id == sender || !usersByToken.containsValue(id)) {
                return new JSONObject().put("errore", 1).put("messaggio", "Destinatario non valido");
            }
            conversation = between(sender, id);
            if (conversation == null) {
                conversation = new Conversation(conversations.keySet().stream().mapToLong(Long::longValue).max().orElse(0) + 1, "due");
                conversation.members.add(sender);
                conversation.members.add(id);
                conversations.put(conversation.id, conversation);
            }
        } else {
            conversation = conversations.get(id);
            if (conversation == null || !"gruppo".equals(type) || !conversation.type.equals("gruppo")
                    || !conversation.members.contains(sender)) {
                return new JSONObject().put("errore", 1).put("messaggio", "Conversazione non valida");
            }
            if (conversation.members.size() == 2) {
                long other = conversation.members.get(0) == sender ? conversation.members.get(1) : conversation.members.get(0);
                return new JSONObject().put("errore", 2).put("idUtenteDestinatario", other);
            }
        }
        conversation.messages.add(sender + ": " + content);
        return new JSONObject().put("errore", 0).put("messaggio", new JSONObject().put("contenuto", content));
    }

    private static JSONObject error(String message) throws JSONException {
        return new JSONObject().put("errore", true).put("messaggio", message);
    }

    private static String cookie(HttpExchange exchange, String name) {
        String header = exchange.getRequestHeaders().getFirst("Cookie");
        return header == null ? null : form(header.replace("; ", "&").replace(";", "&")).get(name);
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> values = new HashMap<>();
        if (encoded == null || encoded.isEmpty()) {
            return values;
        }
        for (String pair : encoded.split("&")) {
            String[] parts = pair.split("=", 2);
            try {
                values.put(URLDecoder.decode(parts[0], "UTF-8"), parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
            } catch (java.io.UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
        return values;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
