package oracle.dbtools.raptor.scriptrunner.commands.liquibase;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The texts of the Liquibase command, read from messages.properties beside this class.
 */
public class Messages {
    private static final String BUNDLE_NAME = "oracle.dbtools.raptor.scriptrunner.commands.liquibase.messages";
    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

    private Messages() {
    }

    /**
     * A key that is not in the bundle comes back as is.
     */
    public static String getString(String key) {
        try {
            return RESOURCE_BUNDLE.getString(key);
        } catch (MissingResourceException e) {
            return key;
        }
    }
}
