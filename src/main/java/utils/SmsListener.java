package utils;

/**
 * Called with the body of a received SMS.
 */
public interface SmsListener {
    void messageReceived(String body);
}
