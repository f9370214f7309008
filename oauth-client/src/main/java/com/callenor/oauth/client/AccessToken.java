package com.callenor.oauth.client;

import java.time.Instant;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The token endpoint's answer, read with snake_case names: access_token, token_type and
 * expires_in (seconds).
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class AccessToken {

    private String accessToken;
    private String tokenType;
    private long expiresIn;

    public String getToken() {
        return accessToken;
    }

    /**
     * True while the current epoch second is before tokenRetrievedAt + expiresIn.
     */
    public boolean isValid(Long tokenRetrievedAt) {
        return Instant.now().getEpochSecond() < tokenRetrievedAt + expiresIn;
    }
}
