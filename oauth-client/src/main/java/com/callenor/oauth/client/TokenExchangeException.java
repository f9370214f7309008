/*
 * Unchecked exception, keeping its cause, raised when obtaining an access token fails.
 */
package com.callenor.oauth.client;

public class TokenExchangeException extends RuntimeException {

    public TokenExchangeException(String message, Throwable t) {
        super(message, t);
    }
}
