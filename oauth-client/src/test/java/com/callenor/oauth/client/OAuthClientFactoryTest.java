/*
 * Runs OAuthClientFactory against one MockWebServer that acts as both the token endpoint and the
 * protected API. Each test enqueues responses in the order it expects requests, usually a token
 * POST and then API calls. A token fetch that is extra or missing therefore shows up as a wrong
 * body or a wrong request count. Each test gets a fresh server and factory whose defaults give the
 * token URI and client credentials. Each client configuration adds a resource, an audience or a
 * URL pattern.
 */
package com.callenor.oauth.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import feign.FeignException;
import feign.Param;
import feign.RequestLine;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import mockwebserver3.Dispatcher;
import mockwebserver3.MockResponse;
import mockwebserver3.MockWebServer;
import mockwebserver3.RecordedRequest;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class OAuthClientFactoryTest {

    interface ItemApi {
        @RequestLine("GET /items/{id}")
        String item(@Param("id") String id);

        @RequestLine("GET /items/{id}")
        Item itemAsJson(@Param("id") String id);

        @RequestLine("GET /public/{id}")
        String publicItem(@Param("id") String id);
    }

    record Item(String id, Instant time) {
    }

    /**
     * JUnit makes a new instance for each test, so each test starts and closes its own server.
     */
    private final MockWebServer server = new MockWebServer();
    private OAuthClientFactory factory;

    @BeforeEach
    void start() throws Exception {
        server.start();
        final OAuthClientConfiguration defaults = OAuthClientConfiguration.builder()
                .tokenUri(server.url("/token").toString())
                .clientId("client")
                .clientSecret("secret")
                .build();
        // Built directly over Feign's OkHttp client, without the starter or metrics.
        factory = new OAuthClientFactory(defaults, new feign.okhttp.OkHttpClient());
    }

    @AfterEach
    void stop() {
        server.close();
    }

    private String apiUrl() {
        return "http://" + server.getHostName() + ":" + server.getPort();
    }

    private ItemApi api(OAuthClientConfiguration clientConfig) {
        return factory.builder(clientConfig).target(ItemApi.class, apiUrl());
    }

    private static OAuthClientConfiguration resource(String resource) {
        return OAuthClientConfiguration.builder().resource(resource).build();
    }

    private static String tokenJson(String token, long expiresIn) {
        return "{\"access_token\":\"" + token + "\",\"token_type\":\"Bearer\",\"expires_in\":" + expiresIn + "}";
    }

    /**
     * Every response carries the WWW-Authenticate header; it only matters on 401 and 403, where
     * the exception message is checked for it.
     */
    private static MockResponse response(int code, String body) {
        return new MockResponse.Builder().code(code).addHeader("Content-Type", "application/json")
                .addHeader("WWW-Authenticate", "Bearer error=\"invalid_token\"").body(body).build();
    }

    private void enqueueToken(String token, long expiresIn) {
        enqueue(200, tokenJson(token, expiresIn));
    }

    private void enqueue(int code, String body) {
        server.enqueue(response(code, body));
    }

    private String authorizationOfNextRequest() throws InterruptedException {
        return server.takeRequest().getHeaders().get("Authorization");
    }

    @Test
    void fetchesOneTokenForTwoCallsAndFetchesAgainWhenItExpired() throws Exception {
        enqueueToken("h.first.s", 60);
        enqueue(200, "a");
        enqueue(200, "b");
        final ItemApi api = api(resource("api://items"));
        assertEquals("a", api.item("1"));
        assertEquals("b", api.item("2"));

        final RecordedRequest tokenRequest = server.takeRequest();
        assertEquals("POST /token", tokenRequest.getMethod() + " " + tokenRequest.getTarget());
        // Splitting at ";" drops any charset parameter from the content type.
        assertEquals("application/x-www-form-urlencoded", tokenRequest.getHeaders().get("Content-Type").split(";")[0]);
        final String form = tokenRequest.getBody().utf8();
        assertTrue(form.contains("grant_type=client_credentials"), form);
        assertTrue(form.contains("client_id=client"), form);
        assertTrue(form.contains("client_secret=secret"), form);
        assertTrue(form.contains("resource=api%3A%2F%2Fitems"), form);
        // The audience is null in this configuration and is left out of the form altogether.
        assertFalse(form.contains("audience"), form);
        assertEquals("Bearer h.first.s", authorizationOfNextRequest());
        assertEquals("Bearer h.first.s", authorizationOfNextRequest());

        // With expires_in 0, isValid computes now < retrievedAt + 0, which is false at once, so
        // the next call fetches a new token.
        enqueueToken("h.expired.s", 0);
        enqueue(200, "c");
        enqueueToken("opaque-second", 60);
        enqueue(200, "d");
        // Built from the same configuration, this client fetches its own token instead of reusing
        // h.first.s. The seven requests are token, a, b, expired token, c, opaque token, d.
        final ItemApi expiringApi = api(resource("api://items"));
        expiringApi.item("3");
        assertEquals("d", expiringApi.item("4"));
        assertEquals(7, server.getRequestCount());
    }

    @Test
    void commonSetupDecodesJsonWithUnknownPropertiesAndJavaTime() {
        enqueueToken("h.p.s", 60);
        // The unknown property must be ignored, and the ISO text must become an Instant.
        enqueue(200, "{\"id\":\"7\",\"time\":\"2026-12-17T10:15:30Z\",\"unknown\":true}");
        final ItemApi api = factory.builderWithCommonSetup(resource("api://items"))
                .target(ItemApi.class, apiUrl());

        assertEquals(new Item("7", Instant.parse("2026-12-17T10:15:30Z")), api.itemAsJson("7"));
    }

    @Test
    void sendsNoTokenToUrlsOutsideTheAllowedPattern() throws Exception {
        enqueueToken("h.p.s", 60);
        enqueue(200, "open");
        enqueue(200, "protected");
        // The token is still fetched on the first call, as the queue order shows. /public/1 does
        // not match /items/.*, so that call goes out with no Authorization header, while /items/2
        // gets the bearer.
        final ItemApi api = api(OAuthClientConfiguration.builder().resource("api://items").allowAuthenticationForUrl("/items/.*").build());

        assertEquals("open", api.publicItem("1"));
        assertEquals("protected", api.item("2"));
        server.takeRequest();
        assertNull(authorizationOfNextRequest());
        assertEquals("Bearer h.p.s", authorizationOfNextRequest());
    }

    @Test
    void unauthorizedDropsTheTokenAndRetriesOnceWithANewOne() throws Exception {
        enqueueToken("h.rejected.s", 60);
        // The 401 makes the client drop h.rejected.s, fetch h.renewed.s and repeat the call once.
        enqueue(401, "");
        enqueueToken("h.renewed.s", 60);
        enqueue(200, "ok");
        final ItemApi api = api(resource("api://items"));
        assertEquals("ok", api.item("1"));
        server.takeRequest();
        assertEquals("Bearer h.rejected.s", authorizationOfNextRequest());
        server.takeRequest();
        assertEquals("Bearer h.renewed.s", authorizationOfNextRequest());

        // A 403 also triggers one renewal and retry, but the second 403 is thrown as a
        // FeignException with its status and header. The seven requests are token, 401, token, ok,
        // 403, token, 403.
        enqueue(403, "");
        enqueueToken("h.third.s", 60);
        enqueue(403, "");
        final FeignException e = assertThrows(FeignException.class, () -> api.item("2"));
        assertEquals(403, e.status());
        assertTrue(e.getMessage().contains("WWW-Authenticate: [Bearer error=\"invalid_token\"]"), e.getMessage());
        assertEquals(7, server.getRequestCount());
    }

    @Test
    void concurrentCallsKeepTheirTokenWhileAnotherCallIsRejected() throws Exception {
        final AtomicInteger calls = new AtomicInteger();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Token requests always succeed, while every second API call is answered with 401.
                return request.getTarget().equals("/token") ? response(200, tokenJson("h.p.s", 60))
                        : response(calls.incrementAndGet() % 2 == 0 ? 401 : 200, "ok");
            }
        });
        final ItemApi api = api(resource("api://items"));
        // 32 threads share one client across 200 calls. A call may fail only with a
        // FeignException, for example when its retry is also rejected; any other exception from
        // the shared token state fails the test.
        final ExecutorService executor = Executors.newFixedThreadPool(32);
        final List<Future<String>> results = new ArrayList<>();
        for (int i = 0; i < 200; i++) {
            results.add(executor.submit(() -> api.item("1")));
        }
        // Shutdown lets the submitted tasks finish, and each get then waits for its result.
        executor.shutdown();
        for (Future<String> result : results) {
            try {
                result.get();
            } catch (ExecutionException e) {
                assertTrue(e.getCause() instanceof FeignException, e.getCause().toString());
            }
        }
    }

    @Test
    void tokenRequestFailuresAndAudience() throws Exception {
        enqueue(400, "{\"error\":\"invalid_client\"}");
        // A 400 from the token endpoint surfaces as TokenExchangeException.
        assertThrows(TokenExchangeException.class, () -> api(resource("api://items")).item("1"));

        // With neither resource nor audience the call fails before any request; the count of 1 is
        // only the failed token POST above.
        assertThrows(IllegalArgumentException.class, () -> api(OAuthClientConfiguration.builder().build()).item("1"));
        assertEquals(1, server.getRequestCount());

        enqueueToken("h.p.s", 60);
        enqueue(200, "ok");
        // When only an audience is given it is sent and the resource field is left out of the
        // form.
        api(OAuthClientConfiguration.builder().audience("items-audience").build()).item("1");
        server.takeRequest();
        final String form = server.takeRequest().getBody().utf8();
        assertTrue(form.contains("audience=items-audience"), form);
        assertFalse(form.contains("resource"), form);
    }
}
