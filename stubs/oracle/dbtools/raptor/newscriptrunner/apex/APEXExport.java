// Stand-in for the APEX application exporter, a server product these machines lack. It exports
// only the application's row of the APEX_APPLICATIONS table that stubs/apex.sql makes; it reads
// -applicationid and ignores every other flag.
package oracle.dbtools.raptor.newscriptrunner.apex;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;

public class APEXExport {
    public static void usage(OutputStream out) {
        printUsage(out, "APEX export flags (APEX 5 and later):",
                "    -applicationid N    the application to export (required)",
                "    -workspaceid N      the workspace of the application",
                "    -split              one file per component",
                "    -skipExportDate     leave the export date out",
                "    -expSupportingObjects Y|I|N, -expComponents C... (last), -changesSince, -changesBy");
    }

    static void printUsage(OutputStream out, String... lines) {
        PrintStream ps = new PrintStream(out, true, StandardCharsets.UTF_8);
        for (String line : lines) {
            ps.println(line);
        }
        ps.println();
    }

    /** Writes f<N>.sql into dir: the statements that recreate application N. */
    public static File export(Connection conn, List<String> args, File dir) throws Exception {
        int at = args.indexOf("-applicationid");
        if (at < 0 || at + 1 >= args.size()) {
            throw new InvalidParameterException("-applicationid is required");
        }
        long id = Long.parseLong(args.get(at + 1));
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT APPLICATION_NAME, WORKSPACE FROM APEX_APPLICATIONS WHERE APPLICATION_ID = ?")) {
            ps.setLong(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    throw new InvalidParameterException("No APEX application " + id);
                }
                String sql = "DELETE FROM APEX_APPLICATIONS WHERE APPLICATION_ID = " + id + ";\n"
                        + "INSERT INTO APEX_APPLICATIONS (APPLICATION_ID, APPLICATION_NAME, WORKSPACE) VALUES ("
                        + id + ", " + literal(rs.getString(1)) + ", " + literal(rs.getString(2)) + ");\n";
                File file = new File(dir, "f" + id + ".sql");
                Files.write(file.toPath(), sql.getBytes(StandardCharsets.UTF_8));
                return file;
            }
        }
    }

    private static String literal(String value) {
        return value == null ? "NULL" : "'" + value.replace("'", "''") + "'";
    }
}
