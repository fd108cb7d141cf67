// Stand-in for the host shell's statement: one line as the user typed it.
package oracle.dbtools.raptor.newscriptrunner;

public class SQLCommand implements ISQLCommand {
    private final String sql;

    public SQLCommand(String sql) {
        this.sql = sql;
    }

    @Override
    public String getSql() {
        return sql;
    }

    @Override
    public String getLoweredTrimmedNoWhitespaceSQL() {
        return sql.toLowerCase().replaceAll("\\s", "");
    }
}
