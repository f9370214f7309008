// A stand-in, not a real OAuth authorization server: it lets the example run on this machine.
// One client, tokens kept in memory, nothing signed. It serves, on 127.0.0.1 only:
//   POST /token      client_credentials for CLIENT_ID / CLIENT_SECRET with a resource or an audience
//   GET  /items/{id} a protected resource that needs a bearer token issued here and not expired
// Run: java stubs/AuthorizationServerStub.java [port] [expires-in seconds]
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AuthorizationServerStub {

    static final String CLIENT_ID = "example-client";
    static final String CLIENT_SECRET = "example-secret";

    record Issued(String clientId, Instant expiresAt) {
    }

    static final Map<String, Issued> TOKENS = new ConcurrentHashMap<>();
    static final SecureRandom RANDOM = new SecureRandom();

    public static void main(String[] args) throws IOException {
        final int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        final long expiresIn = args.length > 1 ? Long.parseLong(args[1]) : 300;
        final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/token", exchange -> token(exchange, expiresIn));
        server.createContext("/items/", AuthorizationServerStub::item);
        server.start();
        System.out.println("Authorization server stand-in on http://127.0.0.1:" + port + ", tokens valid for " + expiresIn + " s");
    }

    static void token(HttpExchange exchange, long expiresIn) throws IOException {
        final Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            final String[] nameAndValue = pair.split("=", 2);
            if (nameAndValue.length == 2) {
                form.put(nameAndValue[0], URLDecoder.decode(nameAndValue[1], StandardCharsets.UTF_8));
            }
        }
        // Client credentials are read only from the form fields; OAuth 2.0 servers must also
        // accept them in an HTTP Basic Authorization header, and such a client gets invalid_client
        // from this stub.
        final String error = !"client_credentials".equals(form.get("grant_type")) ? "unsupported_grant_type"
                : !CLIENT_ID.equals(form.get("client_id")) || !CLIENT_SECRET.equals(form.get("client_secret")) ? "invalid_client"
                : form.get("resource") == null && form.get("audience") == null ? "invalid_target"
                : null;
        if (error != null) {
            send(exchange, 400, "{\"error\":\"" + error + "\"}");
            return;
        }
        final String token = randomPart(12) + "." + randomPart(24) + "." + randomPart(24);
        TOKENS.put(token, new Issued(form.get("client_id"), Instant.now().plusSeconds(expiresIn)));
        // The token response is sent without the Cache-Control no-store header that OAuth 2.0
        // requires on responses holding tokens.
        send(exchange, 200, "{\"access_token\":\"%s\",\"token_type\":\"Bearer\",\"expires_in\":%d}".formatted(token, expiresIn));
    }

    static void item(HttpExchange exchange) throws IOException {
        final String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        final Issued issued = authorization != null && authorization.startsWith("Bearer ")
                ? TOKENS.get(authorization.substring("Bearer ".length())) : null;
        if (issued == null || !Instant.now().isBefore(issued.expiresAt())) {
            exchange.getResponseHeaders().add("WWW-Authenticate", "Bearer error=\"invalid_token\"");
            send(exchange, 401, "{\"error\":\"invalid_token\"}");
            return;
        }
        final String id = exchange.getRequestURI().getPath().substring("/items/".length())
                .replace("\\", "\\\\").replace("\"", "\\\"");
        send(exchange, 200, "{\"id\":\"%s\",\"client\":\"%s\",\"time\":\"%s\"}".formatted(id, issued.clientId(), Instant.now()));
    }

    static String randomPart(int bytes) {
        final byte[] random = new byte[bytes];
        RANDOM.nextBytes(random);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(random);
    }

    static void send(HttpExchange exchange, int status, String json) throws IOException {
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " -> " + status);
        final byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
