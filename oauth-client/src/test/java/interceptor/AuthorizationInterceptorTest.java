/*
 * Tests AuthorizationInterceptor alone on a plain OkHttp client. A hand-written TokenDelegate
 * serves currentToken, and its getNewToken counts calls and switches the token to "renewed". Each
 * test sets the token, queues status codes and makes one call.
 */
package interceptor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import mockwebserver3.MockResponse;
import mockwebserver3.MockWebServer;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class AuthorizationInterceptorTest {

    private final MockWebServer server = new MockWebServer();
    /**
     * Stays null in the test that sends no token.
     */
    private String currentToken;
    private int newTokenRequests;

    private final OkHttpClient client = new OkHttpClient.Builder()
            .addInterceptor(new AuthorizationInterceptor(new TokenDelegate() {
                @Override
                public String getCurrentToken() {
                    return currentToken;
                }

                @Override
                public String getNewToken() {
                    newTokenRequests++;
                    currentToken = "renewed";
                    return currentToken;
                }
            }))
            .build();

    @AfterEach
    void stop() {
        server.close();
    }

    /**
     * Responses are queued before the server starts, and the code of the final response is
     * returned. Queued responses that are never served show how many requests were made.
     */
    private int call(int... codes) throws Exception {
        for (int code : codes) {
            server.enqueue(new MockResponse.Builder().code(code).build());
        }
        server.start();
        try (Response response = client.newCall(new Request.Builder().url(server.url("/items")).build()).execute()) {
            return response.code();
        }
    }

    @Test
    void addsTheBearer() throws Exception {
        currentToken = "current";
        assertEquals(200, call(200));
        assertEquals("Bearer current", server.takeRequest().getHeaders().get("Authorization"));
        assertEquals(0, newTokenRequests);
    }

    @Test
    void unauthorizedAsksForANewTokenOnceAndRetriesWithIt() throws Exception {
        currentToken = "rejected";
        // The first request gets 401, and the retry with "renewed" gets the second 401, which is
        // returned without another retry. The queued 200 is never served, so the count stays 2.
        assertEquals(401, call(401, 401, 200));
        assertEquals("Bearer rejected", server.takeRequest().getHeaders().get("Authorization"));
        assertEquals("Bearer renewed", server.takeRequest().getHeaders().get("Authorization"));
        assertEquals(1, newTokenRequests);
        assertEquals(2, server.getRequestCount());
    }

    @Test
    void withoutATokenSendsNoHeaderAndDoesNotRetry() throws Exception {
        // With a null token no header is sent and the 401 is returned as it is, with no renewal.
        assertEquals(401, call(401, 200));
        assertNull(server.takeRequest().getHeaders().get("Authorization"));
        assertEquals(0, newTokenRequests);
        assertEquals(1, server.getRequestCount());
    }
}
