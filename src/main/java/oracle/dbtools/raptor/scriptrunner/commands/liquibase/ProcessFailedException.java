package oracle.dbtools.raptor.scriptrunner.commands.liquibase;

/**
 * Wraps the exception that stopped a sub-command; the message is where it failed.
 */
public class ProcessFailedException extends Exception {
    private static final long serialVersionUID = 1L;
    private final Exception originalException;

    public ProcessFailedException(Exception original, String location) {
        super(location);
        this.originalException = original;
    }

    public Exception getOriginalException() {
        return originalException;
    }
}
