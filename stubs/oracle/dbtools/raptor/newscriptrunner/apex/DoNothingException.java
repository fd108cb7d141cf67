// Stand-in for the host shell's signal that a line asks for nothing but the overview help.
package oracle.dbtools.raptor.newscriptrunner.apex;

public class DoNothingException extends Exception {
    private static final long serialVersionUID = 1L;
}
