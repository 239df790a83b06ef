package project.transport.soap;

/**
 * The service asked for a new login before it serves the request.
 */
public class LoginRequiredException extends Exception {
    public LoginRequiredException(Throwable cause) {
        super(cause);
    }
}
