/*
 * Builds OkHttp clients that carry a Micrometer observation under a client name, BASIC request
 * logging and a connect timeout.
 */
package com.callenor.oauth.okhttp;

import io.micrometer.core.instrument.binder.okhttp3.OkHttpObservationInterceptor;
import io.micrometer.observation.ObservationRegistry;

import java.time.Duration;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

public final class OkHttpClients {

    /**
     * Private so the class is used only through its static method.
     */
    private OkHttpClients() {
    }

    /**
     * An OkHttp client observed on the registry under clientName, logging each request line and
     * response status to the logger.
     */
    public static OkHttpClient buildOkHttpClient(String clientName, ObservationRegistry observationRegistry,
                                                 HttpLoggingInterceptor.Logger logger, Duration connectionTimeout) {
        final HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor(logger);
        // BASIC logs request and response lines with no headers or bodies, so bearer tokens and
        // form secrets stay out of the log.
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);
        // Application interceptors run in the order added, so the observation wraps the logging
        // step. Read and write timeouts keep OkHttp's defaults.
        return new OkHttpClient.Builder()
                .addInterceptor(OkHttpObservationInterceptor.builder(observationRegistry, clientName).build())
                .addInterceptor(loggingInterceptor)
                .connectTimeout(connectionTimeout)
                .build();
    }
}
