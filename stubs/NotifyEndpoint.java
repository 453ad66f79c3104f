// Stand-in for the notification endpoint (.../api/app/notify), which can't be had here.
// Run with no build: java stubs/NotifyEndpoint.java PORT
// It keeps each device token with its last event and the member (Bearer token) linked to it,
// answers JSON and prints each request and the state after it.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NotifyEndpoint {

    private static final Map<String, String> lastEvent = new TreeMap<>();
    private static final Map<String, String> memberOf = new TreeMap<>();

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/app/notify/", NotifyEndpoint::handle);
        server.start();
        System.out.println("Notification endpoint on http://127.0.0.1:" + port + "/api/app/notify");
    }

    private static synchronized void handle(HttpExchange x) throws java.io.IOException {
        String path = x.getRequestURI().getPath().substring("/api/app/notify".length());
        String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String auth = x.getRequestHeaders().getFirst("Authorization");
        String bearer = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : null;
        String token = field(body, "token");
        System.out.println("POST " + path + (auth == null ? "" : " Authorization: " + auth) + " " + body);

        int code = 200;
        String answer;
        if (!"POST".equals(x.getRequestMethod()) || !path.matches("/(register-token|link-device|unlink-device)")) {
            code = 404;
            answer = "{\"error\":\"not found\"}";
        } else if (token == null || token.isBlank()) {
            code = 400;
            answer = "{\"error\":\"token missing\"}";
        } else if (path.equals("/register-token")) {
            String event = field(body, "event");
            lastEvent.put(token, event == null ? "" : event);
            answer = "{\"ok\":true}";
        } else if (path.equals("/link-device")) {
            if (bearer == null || bearer.isBlank()) {
                code = 401;
                answer = "{\"error\":\"Authorization missing\"}";
            } else {
                memberOf.put(token, bearer);
                answer = "{\"ok\":true,\"linked\":true}";
            }
        } else {
            answer = "{\"ok\":true,\"unlinked\":" + (memberOf.remove(token) != null) + "}";
        }
        System.out.println("  -> " + code + " " + answer + "  tokens " + lastEvent + "  links " + memberOf);

        byte[] out = answer.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json");
        x.sendResponseHeaders(code, out.length);
        x.getResponseBody().write(out);
        x.close();
    }

    /** A string field of a flat JSON object, with its escapes undone; null when absent. */
    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:\\\\.|[^\"\\\\])*)\"").matcher(json);
        if (!m.find()) return null;
        return Pattern.compile("\\\\(.)").matcher(m.group(1)).replaceAll(e -> Matcher.quoteReplacement(
                e.group(1).equals("n") ? "\n" : e.group(1).equals("r") ? "\r" : e.group(1)));
    }
}
