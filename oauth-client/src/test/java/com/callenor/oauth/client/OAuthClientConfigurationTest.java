/*
 * Checks that update merges a client configuration onto defaults and leaves the defaults
 * unchanged.
 */
package com.callenor.oauth.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class OAuthClientConfigurationTest {

    @Test
    void updateLaysNonNullClientValuesOverACopyOfTheDefaults() {
        final OAuthClientConfiguration defaults = OAuthClientConfiguration.builder()
                .name("default").feignLoggerLevel("FULL").tokenUri("http://localhost/token")
                .clientId("client").clientSecret("secret").resource("api://default").build();
        // A copy taken before update, so the last assertion can show that update did not change
        // defaults.
        final OAuthClientConfiguration unchanged = defaults.toBuilder().build();

        final OAuthClientConfiguration updated = defaults.update(OAuthClientConfiguration.builder()
                .name("other").feignLoggerLevel("NONE").clientSecret("other-secret").scope("read")
                .allowAuthenticationForUrl("/items/.*").build());

        // The name and logger level stay "default" and "FULL" although the client gave "other" and
        // "NONE". The client's secret, scope and URL pattern replace or fill the defaults, and its
        // null fields keep the default values.
        assertEquals(OAuthClientConfiguration.builder()
                .name("default").feignLoggerLevel("FULL").tokenUri("http://localhost/token")
                .clientId("client").clientSecret("other-secret").scope("read").resource("api://default")
                .allowAuthenticationForUrl("/items/.*").build(), updated);
        assertEquals(unchanged, defaults);
    }
}
