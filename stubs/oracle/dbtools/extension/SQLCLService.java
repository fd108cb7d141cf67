// Stand-in for the host shell's extension service interface: the shell finds each extension
// with ServiceLoader and makes a listener of the class getCommandListener names.
package oracle.dbtools.extension;

import oracle.dbtools.raptor.newscriptrunner.CommandListener;

public interface SQLCLService {
    String getCommand();
    Class<? extends CommandListener> getCommandListener();
    String getExtensionName();
    String getExtensionDescription();
    String getExtensionVersion();
}
