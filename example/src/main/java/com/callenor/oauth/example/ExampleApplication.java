/*
 * Spring Boot command-line client that builds a Feign client for the items API through the OAuth
 * client factory and calls it once for each plain argument. Spring injects the factory, the API
 * URL and the resource from the example properties. The run method then builds the client for that
 * resource, and each call returns a decoded Item.
 */
package com.callenor.oauth.example;

import com.callenor.oauth.client.OAuthClientConfiguration;
import com.callenor.oauth.client.OAuthClientFactory;

import feign.Param;
import feign.RequestLine;

import java.time.Instant;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * Calls the protected API once for each command-line argument, prints each answer and exits.
 */
@SpringBootApplication
public class ExampleApplication implements ApplicationRunner {

    interface ItemApi {
        @RequestLine("GET /items/{id}")
        Item item(@Param("id") String id);
    }

    /**
     * Filled from the JSON body by the decoder of the common setup used in run; the time field
     * needs that setup's Java time support.
     */
    record Item(String id, String client, Instant time) {
    }

    private final OAuthClientFactory factory;
    private final String apiUrl;
    private final String resource;

    public ExampleApplication(OAuthClientFactory factory, @Value("${example.api-url}") String apiUrl,
                              @Value("${example.resource}") String resource) {
        this.factory = factory;
        this.apiUrl = apiUrl;
        this.resource = resource;
    }

    public static void main(String[] args) {
        // ApplicationRunner beans run inside SpringApplication.run, so every call has finished
        // here; exit closes the context and its code becomes the JVM's exit status.
        System.exit(SpringApplication.exit(SpringApplication.run(ExampleApplication.class, args)));
    }

    @Override
    public void run(ApplicationArguments args) {
        // Only the resource is given; the token URI and client credentials are expected from the
        // factory's defaults.
        final ItemApi api = factory.builderWithCommonSetup(OAuthClientConfiguration.builder().resource(resource).build())
                .target(ItemApi.class, apiUrl);
        // Option arguments such as --name=value are skipped, and with no plain argument nothing is
        // called before the application exits.
        for (String id : args.getNonOptionArgs()) {
            System.out.println(api.item(id));
        }
    }
}
