/*
 * Feign contract for the token endpoint: one form-encoded POST that returns an AccessToken.
 */
package com.callenor.oauth.client;

import feign.Headers;
import feign.RequestLine;

public interface OAuthClient {
    @RequestLine("POST")
    @Headers("Content-Type: application/x-www-form-urlencoded")
    AccessToken getToken(OAuthRequest oauthRequest);
}
