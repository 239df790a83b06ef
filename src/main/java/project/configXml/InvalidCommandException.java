/*
 * Checked exception with a message only, thrown here for requests that cannot be run.
 */
package project.configXml;

public class InvalidCommandException extends Exception {
    public InvalidCommandException(String message) {
        super(message);
    }
}
