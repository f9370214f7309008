package com.callenor.oauth.client;

import feign.form.FormProperty;

import lombok.Builder;
import lombok.Getter;

/**
 * The client-credentials token request. FormEncoder reads the fields under their FormProperty
 * names and leaves null and final fields out.
 */
@Getter
@Builder
public class OAuthRequest {

    @FormProperty("grant_type")
    private String grantType;
    @FormProperty("client_id")
    private String clientId;
    @FormProperty("client_secret")
    private String clientSecret;
    @FormProperty("scope")
    private String scope;
    @FormProperty("resource")
    private String resource;
    @FormProperty("audience")
    private String audience;

    /**
     * A label for log lines: the client and what it asks for, never the secret.
     */
    public String getShortName() {
        return clientId + "@" + (resource != null ? resource : audience);
    }
}
