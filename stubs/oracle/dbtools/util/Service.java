// Stand-in for the host shell's name helper.
package oracle.dbtools.util;

public class Service {
    /** Drops the enclosing double quotes of a quoted name and keeps its case. */
    public static String handleMixedCase(String name, boolean keepCase) {
        String trimmed = name.trim();
        if (trimmed.length() > 1 && trimmed.startsWith("\"") && trimmed.endsWith("\"")) {
            return trimmed.substring(1, trimmed.length() - 1);
        }
        return trimmed;
    }
}
