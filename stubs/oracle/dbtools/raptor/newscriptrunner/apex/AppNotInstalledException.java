// Stand-in for the host shell's error for a database that has no APEX.
package oracle.dbtools.raptor.newscriptrunner.apex;

public class AppNotInstalledException extends Exception {
    private static final long serialVersionUID = 1L;

    public AppNotInstalledException(String message) {
        super(message);
    }
}
