/*
 * Adds a bearer token from a TokenDelegate to each outgoing OkHttp request, and on a 401 answer
 * gets a replacement token and sends the request once more. Refreshing is locked on this
 * interceptor, so concurrent failures share one refresh.
 */
package interceptor;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class AuthorizationInterceptor implements Interceptor {
    private final TokenDelegate tokenDelegate;

    public AuthorizationInterceptor(TokenDelegate tokenDelegate) {
        this.tokenDelegate = tokenDelegate;
    }

    public Response intercept(Chain chain) throws IOException {
        Request originalRequest = chain.request();
        String originalToken = this.tokenDelegate.getCurrentToken();
        // With no current token, the request goes out unchanged and no retry follows.
        Request request = originalToken != null
                ? originalRequest.newBuilder().addHeader("Authorization", "Bearer " + originalToken).build()
                : originalRequest;

        Response response = chain.proceed(request);

        // Only one retry happens, and its response is returned even if it is also 401.
        if (originalToken != null && response.code() == 401) {
            String newToken;
            // Refresh only if no other request has already replaced the rejected token
            synchronized (this) {
                String latestToken = this.tokenDelegate.getCurrentToken();
                if (originalToken.equals(latestToken))
                    newToken = this.tokenDelegate.getNewToken();
                else
                    newToken = latestToken;
            }
            // Closing the rejected body releases its connection before the request is sent again.
            response.body().close();
            Request newRequest = originalRequest.newBuilder()
                    .addHeader("Authorization", "Bearer " + newToken)
                    .build();

            return chain.proceed(newRequest);
        }
        return response;
    }


}
