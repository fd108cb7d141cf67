// Stand-in for the exporter of APEX releases before 5: its own usage text, the same export.
package oracle.dbtools.raptor.newscriptrunner.apex;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.List;

public class APEXExportV1 {
    public static void usage(OutputStream out) {
        PrintStream ps = new PrintStream(out, true, StandardCharsets.UTF_8);
        ps.println("APEX export flags (APEX releases before 5):");
        ps.println("    -applicationid N    the application to export (required)");
        ps.println("    -workspaceid N      the workspace of the application");
        ps.println("    -skipExportDate     leave the export date out");
        ps.println();
    }

    public static File export(Connection conn, List<String> args, File dir) throws Exception {
        return APEXExport.export(conn, args, dir);
    }
}
