// Stand-in for the host shell's view of one typed statement.
package oracle.dbtools.raptor.newscriptrunner;

public interface ISQLCommand {
    String getSql();
    String getLoweredTrimmedNoWhitespaceSQL();
}
