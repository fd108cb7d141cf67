package oracle.dbtools.raptor.scriptrunner.commands.liquibase;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits a command line into words.
 */
public class ArgumentTokenizer {
    private ArgumentTokenizer() {
    }

    /**
     * Splits on whitespace; a double-quoted run is one token, whose quotes are dropped only when
     * stripQuotes is true.
     */
    public static List<String> tokenize(String line, boolean stripQuotes) {
        List<String> tokens = new ArrayList<String>();
        StringBuilder token = new StringBuilder();
        boolean inToken = false;
        boolean quoted = false;
        for (char c : line.toCharArray()) {
            if (c == '"') {
                quoted = !quoted;
                inToken = true;
                if (!stripQuotes) {
                    token.append(c);
                }
            } else if (Character.isWhitespace(c) && !quoted) {
                if (inToken) {
                    tokens.add(token.toString());
                    token.setLength(0);
                    inToken = false;
                }
            } else {
                token.append(c);
                inToken = true;
            }
        }
        if (inToken) {
            tokens.add(token.toString());
        }
        return tokens;
    }
}
