/*
 * Registers two Spring beans: a Feign client over an OkHttp client built from the bound properties
 * and the observation registry, and an OAuthClientFactory that receives that client with the
 * default settings, so its requests share that HTTP stack.
 */
package com.callenor.oauth.client.starter.config;

import com.callenor.oauth.client.OAuthClientFactory;
import com.callenor.oauth.okhttp.OkHttpClients;

import feign.Client;

import io.micrometer.observation.ObservationRegistry;

import okhttp3.OkHttpClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class OAuthClientFactoryAutoConfiguration {

    private static final Logger log = LoggerFactory.getLogger(OAuthClientFactoryAutoConfiguration.class);

    @Bean
    public Client oAuthFeignClient(ObservationRegistry observationRegistry, OAuthClientFactoryConfiguration configuration) {
        // The client name and connection timeout come from the properties; log::info gives the
        // builder this class's info logger as its message sink.
        final OkHttpClient okHttpClient = OkHttpClients.buildOkHttpClient(
            configuration.getClientName(),
            observationRegistry,
            log::info,
            configuration.getConnectionTimeout()
        );
        return new feign.okhttp.OkHttpClient(okHttpClient);
    }

    @Bean
    public OAuthClientFactory oAuthClientFactory(OAuthClientFactoryConfiguration configuration, Client oAuthFeignClient) {
        return new OAuthClientFactory(configuration.getDefaultConfig(), oAuthFeignClient);
    }

}
