/*
 * Checks that the starter's auto-configuration builds an OAuthClientFactory from the
 * oauth-client-factory properties and sends through an observed OkHttp client. One static
 * MockWebServer serves both the token endpoint and the API. The dynamic properties point the
 * default configuration at it, and the test calls the API with an empty client configuration. It
 * then checks the token form, the bearer header and the timer count recorded under the client
 * name.
 */
package com.callenor.oauth.starter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callenor.oauth.client.OAuthClientConfiguration;
import com.callenor.oauth.client.OAuthClientFactory;

import feign.Param;
import feign.RequestLine;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Timer;

import java.io.IOException;

import mockwebserver3.MockResponse;
import mockwebserver3.MockWebServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * An application outside the starter's package that gets the factory through auto-configuration.
 */
@SpringBootTest(classes = OAuthClientFactoryStarterTest.Application.class)
class OAuthClientFactoryStarterTest {

    @SpringBootApplication
    static class Application {
    }

    interface ItemApi {
        @RequestLine("GET /items/{id}")
        String item(@Param("id") String id);
    }

    /**
     * Static because the DynamicPropertySource method runs before the Spring context exists and
     * must read this server's URL; it is shared by the whole class and closed once in stop.
     */
    private static final MockWebServer server = new MockWebServer();

    @DynamicPropertySource
    static void properties(DynamicPropertyRegistry registry) throws IOException {
        // Started before any URL is registered so the token URI holds the server's real port.
        server.start();
        // This name is what the meter registry is searched by at the end of the test.
        registry.add("oauth-client-factory.client-name", () -> "items-client");
        registry.add("oauth-client-factory.default-config.token-uri", () -> server.url("/token").toString());
        registry.add("oauth-client-factory.default-config.client-id", () -> "starter-client");
        registry.add("oauth-client-factory.default-config.client-secret", () -> "starter-secret");
        registry.add("oauth-client-factory.default-config.resource", () -> "api://items");
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    @Autowired
    private OAuthClientFactory factory;

    @Autowired
    private MeterRegistry meterRegistry;

    @Test
    void factoryFromThePropertiesCallsTheApiWithABearerThroughTheStartersOkHttpClient() throws Exception {
        // MockWebServer answers in enqueue order, so the first request, the token POST, gets the
        // token JSON and the API call gets "item 1".
        server.enqueue(new MockResponse.Builder().addHeader("Content-Type", "application/json")
                .body("{\"access_token\":\"h.p.s\",\"token_type\":\"Bearer\",\"expires_in\":60}").build());
        server.enqueue(new MockResponse.Builder().body("item 1").build());
        // An empty configuration, so the client id, secret, token URI and resource all come from
        // the default-config properties.
        final ItemApi api = factory.builder(OAuthClientConfiguration.builder().build())
                .target(ItemApi.class, "http://" + server.getHostName() + ":" + server.getPort());

        assertEquals("item 1", api.item("1"));
        final String form = server.takeRequest().getBody().utf8();
        assertTrue(form.contains("client_id=starter-client") && form.contains("resource=api%3A%2F%2Fitems"), form);
        assertEquals("Bearer h.p.s", server.takeRequest().getHeaders().get("Authorization"));
        // Two requests went out, the token POST and the API call, and both passed the starter's
        // observed client. The count is summed over every timer with that name because tags can
        // split it into several timers.
        assertEquals(2, meterRegistry.find("items-client").timers().stream().mapToLong(Timer::count).sum());
    }
}
