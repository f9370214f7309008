/*
 * Produces Feign builders whose requests carry an OAuth client-credentials bearer token. The
 * factory merges its default configuration with the per-client one and passes the result to a new
 * OAuthClientProxy. The proxy owns a second Feign client for the token endpoint and caches the
 * token that client returns. Each request built from the proxy's builder passes through its
 * interceptor, which refreshes the token when it is missing or no longer valid and sets the
 * Authorization header. The error decoder clears the cached token on 401 or 403 and marks the call
 * retryable, so the retry goes back through the interceptor and fetches a new token; both steps
 * lock the proxy.
 */
package com.callenor.oauth.client;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import feign.Client;
import feign.Feign;
import feign.FeignException;
import feign.RequestInterceptor;
import feign.RequestTemplate;
import feign.RetryableException;
import feign.Retryer;
import feign.form.FormEncoder;
import feign.jackson.JacksonDecoder;
import feign.jackson.JacksonEncoder;
import feign.slf4j.Slf4jLogger;

import java.time.Instant;
import java.util.Date;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OAuthClientFactory {

    private final OAuthClientConfiguration defaultConfig;

    /**
     * Shared by the token-exchange client and by every API client built here.
     */
    private final Client httpClient;

    private static final ObjectMapper DEFAULT_MAPPER = new ObjectMapper()
            .registerModule(new JavaTimeModule())
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    public OAuthClientFactory(OAuthClientConfiguration defaultConfig, Client httpClient) {
        this.defaultConfig = defaultConfig;
        this.httpClient = httpClient;
    }

    /**
     * Each call creates a new proxy and so a separate token cache; clients targeted from the same
     * returned builder share that proxy's token. The endpoint and credentials come from the merged
     * configuration, so clientConfig only needs the fields that differ from the default.
     */
    public Feign.Builder builder(OAuthClientConfiguration clientConfig) {
        final OAuthClientConfiguration actualConfig = defaultConfig.update(clientConfig);
        return new OAuthClientProxy(httpClient, actualConfig).getBuilder();
    }

    /**
     * Adds JSON encoding and decoding with DEFAULT_MAPPER, which handles java.time types and
     * ignores unknown properties, on top of the authenticated builder.
     */
    public Feign.Builder builderWithCommonSetup(OAuthClientConfiguration clientConfig) {
        return builder(clientConfig)
                .encoder(new JacksonEncoder(DEFAULT_MAPPER))
                .decoder(new JacksonDecoder(DEFAULT_MAPPER));
    }

    public static class OAuthClientProxy {

        private static final Logger log = LoggerFactory.getLogger(OAuthClientProxy.class);

        private final OAuthClientConfiguration config;

        private final OAuthClient tokenExchangeClient;

        /**
         * Maps snake_case JSON property names from the token endpoint onto camelCase Java
         * properties and ignores properties it does not know.
         */
        private static final ObjectMapper MAPPER_FOR_TOKEN_EXCHANGE = new ObjectMapper()
                .setPropertyNamingStrategy(PropertyNamingStrategy.SNAKE_CASE)
                .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        private final Client httpClient;

        /**
         * Epoch seconds at which the cached token was received, passed to AccessToken.isValid; it
         * stays 0 until the first fetch.
         */
        private Long tokenRetrievedAt = 0L;
        private AccessToken accessToken = null;

        public OAuthClientProxy(Client httpClient, OAuthClientConfiguration config) {
            this.config = config;
            this.httpClient = httpClient;
            // The logger is named after the configuration when a name is set. The level string is
            // upper-cased for Logger.Level.valueOf, so "full" becomes FULL and a missing value
            // becomes BASIC. An unknown name throws IllegalArgumentException here, when the proxy
            // is constructed.
            this.tokenExchangeClient = Feign.builder()
                    .client(httpClient)
                    .logger(config.getName() == null ? new Slf4jLogger() : new Slf4jLogger(config.getName()))
                    .logLevel(feign.Logger.Level.valueOf(Optional.ofNullable(config.getFeignLoggerLevel()).orElse("BASIC").toUpperCase()))
                    .encoder(new FormEncoder(new JacksonEncoder(MAPPER_FOR_TOKEN_EXCHANGE)))
                    .decoder(new JacksonDecoder(MAPPER_FOR_TOKEN_EXCHANGE))
                    .target(OAuthClient.class, config.getTokenUri());
        }

        /**
         * Resource takes precedence over audience. If neither is set this throws
         * IllegalArgumentException, which surfaces on the first request that needs a token, not at
         * construction.
         */
        private OAuthRequest getOAuthRequest() {
            final OAuthRequest.OAuthRequestBuilder builder = OAuthRequest
                    .builder()
                    .grantType("client_credentials")
                    .clientId(config.getClientId())
                    .clientSecret(config.getClientSecret())
                    .scope(config.getScope());

            if (config.getResource() != null) {
                builder.resource(config.getResource());
            } else if (config.getAudience() != null) {
                log.warn("The use of 'audience' IS NOT recommended. Please use 'resource' instead.");
                builder.audience(config.getAudience());
            } else {
                throw new IllegalArgumentException("Either resource (preferable) or audience must be defined");
            }

            return builder.build();
        }

        /**
         * Inside the lambda, synchronized(this) locks the enclosing proxy, which is the same
         * monitor the error decoder uses, because a lambda has no this of its own.
         */
        public RequestInterceptor getRequestInterceptor() {
            return (RequestTemplate template) -> {
                // Requests through this proxy share the token: checking, fetching and reading it
                // happen under one lock, so a 401/403 that clears it meanwhile is not seen half-way.
                final AccessToken token;
                synchronized (this) {
                    if (accessToken == null || !accessToken.isValid(tokenRetrievedAt)) {
                        log.debug("accessToken is expired or null. Refreshing access token.");
                        OAuthRequest request = getOAuthRequest();
                        log.info("{}: requesting a new access token", request.getShortName());
                        // Only a 400 response from the token endpoint is wrapped in
                        // TokenExchangeException; other failures propagate as Feign throws them.
                        // In every failure case accessToken and tokenRetrievedAt keep their old
                        // values, so the next request tries the fetch again.
                        try {
                            accessToken = tokenExchangeClient.getToken(request);
                        } catch (FeignException.BadRequest e) {
                            log.error("{}: failed to obtain a new access token", request.getShortName(), e);
                            throw new TokenExchangeException(String.format("Failed to get access token for %s", request.getShortName()), e);
                        }
                        log.warn("{}: obtained a new access token", request.getShortName());
                        // Stamped after the response arrives, so validity is counted from when the
                        // token was received, not from when it was requested.
                        tokenRetrievedAt = Instant.now()
                                                  .getEpochSecond();
                    } else {
                        log.debug("Using existing accessToken for connector as it should still be valid and un-expired.");
                    }
                    // Copied under the lock, so the rest of the method keeps this token even if
                    // the error decoder sets the field to null afterwards.
                    token = accessToken;
                }

                // Only attach the token to requests whose URL matches the configured pattern, if one is set
                if (config.getAllowAuthenticationForUrl() != null) {
                    // The token has already been fetched by this point, so a request to a
                    // non-matching URL can still trigger a refresh. String.matches needs the
                    // pattern to cover the entire URL.
                    if (!template.url()
                                 .matches(config.getAllowAuthenticationForUrl())) {
                        log.info("The connector request does not match {}. Sending request without authentication",
                                config.getAllowAuthenticationForUrl());

                        return;
                    }
                }

                // The body part of a dot-separated token such as a JWT; empty for an opaque token.
                String[] tokenParts = token.getToken()
                                           .split("\\.");
                // For "aaa.bbb.ccc" this is "bbb"; for "abc" it is the empty string.
                String tokenBody = tokenParts.length > 1 ? tokenParts[1] : "";
                log.debug("{}: Bearer Token (body part only): {}", getOAuthRequest().getShortName(), tokenBody);
                // header() adds to any existing values, and Feign runs the interceptors again on
                // the same template when it retries, so removing the header first leaves exactly
                // one Authorization value.
                template.removeHeader("Authorization");
                template.header("Authorization", "Bearer " + token.getToken());
            };
        }

        /**
         * Returns a builder with the shared HTTP client, the error decoder, the retryer and this
         * proxy's interceptor already set; callers add the encoder, decoder and target.
         */
        public Feign.Builder getBuilder() {
            // Retryer.Default with maxAttempts 2 allows the first call plus one retry, so a second
            // 401/403 after a fresh token reaches the caller as the RetryableException.
            return Feign.builder()
                        .client(httpClient)
                        .errorDecoder((methodKey, response) -> {
                            FeignException exception = FeignException.errorStatus(methodKey, response);

                            // On 401/403 drop the cached token so the retry fetches a fresh one
                            if (response.status() == 401 || response.status() == 403) {
                                synchronized (this) {
                                    accessToken = null;
                                }

                                // Several header values are joined with "; ", and when the header
                                // is absent the message shows [null].
                                final String wwwAuthenticateHeader =
                                        response.headers().containsKey("www-authenticate")
                                                ? String.join("; ", response.headers().get("www-authenticate"))
                                                : null;

                                // Returning a RetryableException instead of throwing it hands the
                                // failure to the retryer; its retry-after time is the current
                                // moment.
                                return new RetryableException(response.status(),
                                                              String.format("%s, WWW-Authenticate: [%s]",
                                                                     exception.getMessage(),
                                                                     wwwAuthenticateHeader),
                                                              response.request()
                                                                      .httpMethod(),
                                                              exception,
                                                              Date.from(Instant.now()),
                                                              response.request()
                                );
                            }

                            // Any other status stays a non-retryable FeignException, which Feign
                            // throws to the caller.
                            return exception;
                        })
                        .retryer(new Retryer.Default(100, TimeUnit.SECONDS.toMillis(1), 2))
                        .requestInterceptor(getRequestInterceptor());
        }
    }
}
