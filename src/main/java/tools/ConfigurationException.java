/*
 * Checked exception that is built from a message string alone, with no cause.
 */
package tools;

public class ConfigurationException extends Exception {
    public ConfigurationException(String message) {
        super(message);
    }
}
