/*
 * Holds the settings for one OAuth-protected client: the token endpoint, the client credentials,
 * the scope, the resource or legacy audience to request a token for, logging options, and an
 * optional URL pattern that limits where the token is sent. Instances come from the builder or are
 * changed through setters. The factory layers a per-client configuration over a default one with
 * update. update starts from a full copy made by toBuilder and then overwrites each mergeable
 * field that the other configuration sets to a non-null value.
 */
package com.callenor.oauth.client;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@NoArgsConstructor
@AllArgsConstructor
@ToString
@EqualsAndHashCode
@Builder(builderClassName = "OAuthClientConfigurationBuilder", toBuilder = true)
public class OAuthClientConfiguration {

    private static final Logger log = LoggerFactory.getLogger(OAuthClientConfiguration.class);

    @Getter
    private String name;
    @Getter
    private String feignLoggerLevel;
    @Getter
    private String tokenUri;
    @Getter
    private String clientId;
    @Getter
    private String clientSecret;
    /**
     * Read for the token request only when resource is null; if both are set, resource wins and
     * audience is ignored.
     */
    @Getter
    @Deprecated(forRemoval = false, since = "2021-11-16 - Use 'resource' instead. This stays for backward compatibility.")
    private String audience;
    @Getter
    private String scope;
    @Getter
    private String resource;
    @Getter
    private String allowAuthenticationForUrl = null;

    /**
     * Returns a new configuration and changes neither input. The copy carries all nine fields of
     * this one, then each non-null mergeable field of other replaces its counterpart, so name and
     * feignLoggerLevel always come from this configuration. A null in other means keep the current
     * value, so no field can be cleared this way. other must not be null, because its getters are
     * called directly. Example: this has tokenUri "A" and clientId "x", other has clientId "y" and
     * a null tokenUri; the result has tokenUri "A" and clientId "y".
     */
    public OAuthClientConfiguration update(OAuthClientConfiguration other) {
        final OAuthClientConfiguration updated = this.toBuilder().build();

        if (other.getAllowAuthenticationForUrl() != null) {
            updated.setAllowAuthenticationForUrl(other.getAllowAuthenticationForUrl());
        }
        if (other.getClientId() != null) {
            updated.setClientId(other.getClientId());
        }
        if (other.getClientSecret() != null) {
            updated.setClientSecret(other.getClientSecret());
        }
        if (other.getAudience() != null) {
            updated.setAudience(other.getAudience());
        }
        if (other.getResource() != null) {
            updated.setResource(other.getResource());
        }
        if (other.getScope() != null) {
            updated.setScope(other.getScope());
        }
        if (other.getTokenUri() != null) {
            updated.setTokenUri(other.getTokenUri());
        }
        return updated;
    }

    public static OAuthClientConfigurationBuilder builder() {
        return new OAuthClientConfigurationBuilder();
    }

    /**
     * Copies every instance field into a fresh builder, so build() yields a separate instance
     * whose setters do not affect this one.
     */
    public OAuthClientConfigurationBuilder toBuilder() {
        return new OAuthClientConfigurationBuilder().name(this.name).feignLoggerLevel(this.feignLoggerLevel).tokenUri(this.tokenUri).clientId(this.clientId).clientSecret(this.clientSecret).audience(this.audience).scope(this.scope).resource(this.resource).allowAuthenticationForUrl(this.allowAuthenticationForUrl);
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setFeignLoggerLevel(String feignLoggerLevel) {
        this.feignLoggerLevel = feignLoggerLevel;
    }

    public void setTokenUri(String tokenUri) {
        this.tokenUri = tokenUri;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }

    @Deprecated
    public void setAudience(String audience) {
        this.audience = audience;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    public void setResource(String resource) {
        this.resource = resource;
    }

    public void setAllowAuthenticationForUrl(String allowAuthenticationForUrl) {
        this.allowAuthenticationForUrl = allowAuthenticationForUrl;
    }

    /**
     * Collects the nine values for build(); any value never set stays null, which update treats as
     * not configured.
     */
    public static class OAuthClientConfigurationBuilder {
        private String name;
        private String feignLoggerLevel;
        private String tokenUri;
        private String clientId;
        private String clientSecret;
        private String audience;
        private String scope;
        private String resource;
        private String allowAuthenticationForUrl;

        OAuthClientConfigurationBuilder() {
        }

        public OAuthClientConfigurationBuilder name(String name) {
            this.name = name;
            return this;
        }

        public OAuthClientConfigurationBuilder feignLoggerLevel(String feignLoggerLevel) {
            this.feignLoggerLevel = feignLoggerLevel;
            return this;
        }

        public OAuthClientConfigurationBuilder tokenUri(String tokenUri) {
            this.tokenUri = tokenUri;
            return this;
        }

        public OAuthClientConfigurationBuilder clientId(String clientId) {
            this.clientId = clientId;
            return this;
        }

        public OAuthClientConfigurationBuilder clientSecret(String clientSecret) {
            this.clientSecret = clientSecret;
            return this;
        }

        @Deprecated
        public OAuthClientConfigurationBuilder audience(String audience) {
            this.audience = audience;
            return this;
        }

        public OAuthClientConfigurationBuilder scope(String scope) {
            this.scope = scope;
            return this;
        }

        public OAuthClientConfigurationBuilder resource(String resource) {
            this.resource = resource;
            return this;
        }

        public OAuthClientConfigurationBuilder allowAuthenticationForUrl(String allowAuthenticationForUrl) {
            this.allowAuthenticationForUrl = allowAuthenticationForUrl;
            return this;
        }

        public OAuthClientConfiguration build() {
            return new OAuthClientConfiguration(name, feignLoggerLevel, tokenUri, clientId, clientSecret, audience, scope, resource, allowAuthenticationForUrl);
        }

        @Override
        public String toString() {
            return "OAuthClientConfiguration.OAuthClientConfigurationBuilder(name=" + this.name + ", feignLoggerLevel=" + this.feignLoggerLevel + ", tokenUri=" + this.tokenUri + ", clientId=" + this.clientId + ", clientSecret=" + this.clientSecret + ", audience=" + this.audience + ", scope=" + this.scope + ", resource=" + this.resource + ", allowAuthenticationForUrl=" + this.allowAuthenticationForUrl + ")";
        }
    }
}
