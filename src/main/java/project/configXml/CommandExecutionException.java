/*
 * Unchecked exception that keeps the text a command had produced when it failed. This lets
 * callers, such as Command's parallel runner, report that output instead of just the error.
 */
package project.configXml;

public class CommandExecutionException extends RuntimeException {
    private String output;

    public CommandExecutionException() {
    }

    public CommandExecutionException(String message, String output) {
        super(message);
        this.output = output;
    }

    public CommandExecutionException(Throwable cause, String output) {
        super(cause);
        this.output = output;
    }

    public String getOutput() {
        return output;
    }
}
