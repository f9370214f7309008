/*
 * Supplies the token in use and fetches a replacement once it is rejected.
 */
package interceptor;

public interface TokenDelegate {
    String getCurrentToken();

    String getNewToken();
}
