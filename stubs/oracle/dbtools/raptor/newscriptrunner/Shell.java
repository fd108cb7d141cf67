// Stand-in for the host SQL shell: it opens the connection, loads the extensions, reads lines
// from standard input and hands each to every extension's listener; a line that no listener
// claims runs as SQL and is committed, and a query's rows are printed tab-separated.
package oracle.dbtools.raptor.newscriptrunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dbtools.extension.SQLCLService;

public class Shell {
    private static final Logger LIQUIBASE_LOG = Logger.getLogger("liquibase");

    private final Connection conn;
    private final ScriptRunnerContext ctx;
    private final List<CommandListener> listeners = new ArrayList<>();

    public Shell(Connection conn, ScriptRunnerContext ctx) throws ReflectiveOperationException {
        this.conn = conn;
        this.ctx = ctx;
        LIQUIBASE_LOG.setLevel(Level.WARNING);
        for (SQLCLService service : ServiceLoader.load(SQLCLService.class)) {
            listeners.add(service.getCommandListener().getDeclaredConstructor().newInstance());
        }
    }

    /** Runs one typed line. */
    public void run(String line) {
        ISQLCommand cmd = new SQLCommand(line);
        for (CommandListener listener : listeners) {
            listener.beginEvent(conn, ctx, cmd);
            boolean claimed = listener.handleEvent(conn, ctx, cmd);
            listener.endEvent(conn, ctx, cmd);
            if (claimed) {
                return;
            }
        }
        runSql(line.trim().replaceAll(";$", ""));
    }

    private void runSql(String sql) {
        if (conn == null) {
            ctx.write("Not connected\n");
            return;
        }
        try (Statement stmt = conn.createStatement()) {
            if (stmt.execute(sql)) {
                try (ResultSet rs = stmt.getResultSet()) {
                    int columns = rs.getMetaData().getColumnCount();
                    while (rs.next()) {
                        StringBuilder row = new StringBuilder();
                        for (int i = 1; i <= columns; i++) {
                            row.append(i > 1 ? "\t" : "").append(rs.getString(i));
                        }
                        ctx.write(row + "\n");
                    }
                }
            }
            // Liquibase may have turned auto-commit off on this connection.
            if (!conn.getAutoCommit()) {
                conn.commit();
            }
        } catch (SQLException e) {
            ctx.write(e.getMessage() + "\n");
        }
    }

    /** Arguments: URL, user, password, all optional; with no URL there is no connection. */
    public static void main(String[] args) throws Exception {
        Connection conn = args.length > 0
                ? DriverManager.getConnection(args[0], args.length > 1 ? args[1] : "", args.length > 2 ? args[2] : "")
                : null;
        Shell shell = new Shell(conn, new ScriptRunnerContext(System.out));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            if (!line.isBlank()) {
                shell.run(line);
            }
        }
        if (conn != null) {
            conn.close();
        }
    }
}
