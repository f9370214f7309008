/*
 * Holds settings bound from properties under the oauth-client-factory prefix; the
 * auto-configuration reads them to build the HTTP client and the factory.
 */
package com.callenor.oauth.client.starter.config;

import com.callenor.oauth.client.OAuthClientConfiguration;

import java.time.Duration;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConfigurationProperties(prefix = "oauth-client-factory")
@Data
public class OAuthClientFactoryConfiguration {

    private String clientName = "oauth-client";
    private Duration connectionTimeout = Duration.ofSeconds(10);

    /**
     * Has no default, so it stays null unless configured.
     */
    private OAuthClientConfiguration defaultConfig;

}
