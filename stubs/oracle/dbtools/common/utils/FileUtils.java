// Stand-in for the host shell's file helpers.
package oracle.dbtools.common.utils;

import java.net.URI;

import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

public class FileUtils {
    public static String getCWD(ScriptRunnerContext ctx) {
        return ctx.getCurrentDirectory().getPath();
    }

    /** A file: URL becomes its path; anything else comes back as it is. */
    public static String decodeIfFile(String name) {
        if (name != null && name.startsWith("file:")) {
            URI uri = URI.create(name);
            return uri.getPath() != null ? uri.getPath() : uri.getSchemeSpecificPart();
        }
        return name;
    }
}
