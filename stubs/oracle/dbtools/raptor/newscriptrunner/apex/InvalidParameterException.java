// Stand-in for the host shell's error for a bad command-line value.
package oracle.dbtools.raptor.newscriptrunner.apex;

public class InvalidParameterException extends Exception {
    private static final long serialVersionUID = 1L;

    public InvalidParameterException(String message) {
        super(message);
    }
}
