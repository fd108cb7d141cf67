package liquibase.ext.ora.utils;

/**
 * Small text helpers of the Oracle extension.
 */
public class PrivateUtils {
    private PrivateUtils() {
    }

    /**
     * Trims whitespace and one pair of enclosing double quotes.
     */
    public static String trim(String value) {
        String trimmed = value.trim();
        if (trimmed.length() > 1 && trimmed.startsWith("\"") && trimmed.endsWith("\"")) {
            trimmed = trimmed.substring(1, trimmed.length() - 1).trim();
        }
        return trimmed;
    }
}
