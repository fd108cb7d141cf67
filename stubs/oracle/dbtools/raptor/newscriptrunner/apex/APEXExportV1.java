// Stand-in for the exporter of APEX releases before 5: its own usage text, the same export.
package oracle.dbtools.raptor.newscriptrunner.apex;

import java.io.File;
import java.io.OutputStream;
import java.sql.Connection;
import java.util.List;

public class APEXExportV1 {
    public static void usage(OutputStream out) {
        APEXExport.printUsage(out, "APEX export flags (APEX releases before 5):",
                "    -applicationid N    the application to export (required)",
                "    -workspaceid N      the workspace of the application",
                "    -skipExportDate     leave the export date out");
    }

    public static File export(Connection conn, List<String> args, File dir) throws Exception {
        return APEXExport.export(conn, args, dir);
    }
}
