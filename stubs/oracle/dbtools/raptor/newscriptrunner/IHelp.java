// Stand-in for the host shell's help interface.
package oracle.dbtools.raptor.newscriptrunner;

public interface IHelp {
    String getCommand();
    String getHelp();
    boolean isSqlPlus();
}
