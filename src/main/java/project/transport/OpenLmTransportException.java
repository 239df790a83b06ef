/*
 * Checked exception for transport failures, with or without a cause.
 */
package project.transport;

public class OpenLmTransportException extends Exception {
    public OpenLmTransportException(String message) {
        super(message);
    }

    public OpenLmTransportException(String message, Throwable cause) {
        super(message, cause);
    }
}
