/*
 * Tests changelogs generated for REST modules and APEX applications, whose catalog tables are
 * created in H2 by running scripts from the stubs folder with RUNSCRIPT. The REST test fills the
 * module, template and handler tables by hand and checks the PL/SQL block written into the
 * changelog. The APEX tests control whether APEX looks installed, and which release it reports,
 * through the apex_release table.
 */
package oracle.dbtools.raptor.scriptrunner.commands.liquibase;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;

import org.junit.jupiter.api.Test;

class OrdsApexTest extends ShellTestBase {
    /**
     * RUNSCRIPT resolves the script path itself rather than against the shell's directory, so the
     * path is made absolute.
     */
    private static final String STUBS = Path.of("stubs").toAbsolutePath().toString();

    @Test
    void ordsModulesBecomeDefineCalls() throws Exception {
        run("RUNSCRIPT FROM '" + STUBS + "/ords.sql'");
        // With the tables present but empty, the command fails and writes no file.
        assertTrue(run("lb genobject -type ords").contains("Liquibase failed: The schema has no REST modules"));
        assertFalse(Files.exists(dir.resolve("ords-rest_schema.xml")));
        // Only hr gets a template and a handler; sales is a bare module with null comments. The
        // doubled quote is SQL escaping, so the stored comment is it's hr.
        run("insert into user_ords_modules values (1, 'hr', '/hr/', 25, 'PUBLISHED', 'it''s hr')",
                "insert into user_ords_templates values (10, 1, 'emp/', 0, null)",
                "insert into user_ords_handlers values (100, 10, 'GET', 'json/collection', 25, null, 'select * from emp')",
                "insert into user_ords_modules values (2, 'sales', '/sales/', 10, 'PUBLISHED', null)");
        assertTrue(run("lb genobject -type ords").contains("Written ords-rest_schema.xml"));
        String all = read("ords-rest_schema.xml");
        // Inside the XML, => is escaped as =&gt;, and the quote in the comment is doubled again in
        // the PL/SQL literal.
        assertTrue(all.contains("ORDS.DEFINE_MODULE(\n      p_module_name =&gt; 'hr',\n      p_base_path =&gt; '/hr/',\n"
                + "      p_items_per_page =&gt; 25,\n      p_status =&gt; 'PUBLISHED',\n      p_comments =&gt; 'it''s hr');"));
        assertTrue(all.contains("ORDS.DEFINE_TEMPLATE(\n      p_module_name =&gt; 'hr',\n      p_pattern =&gt; 'emp/',"));
        assertTrue(all.contains("p_method =&gt; 'GET',\n      p_source_type =&gt; 'json/collection',"));
        assertTrue(all.contains("p_source =&gt; 'select * from emp');\n  COMMIT;\nEND;</sql>"));
        assertTrue(all.contains("id=\"sales\""));
        // -name limits the export to one module, and the file is named after it instead of schema.
        run("lb genobject -type ords -name sales");
        assertFalse(read("ords-rest_sales.xml").contains("'hr'"));
    }

    @Test
    void apexApplicationIsExportedAndReplayed() throws Exception {
        // No APEX tables exist yet, which counts as APEX not installed.
        assertTrue(run("lb genobject -type apex -applicationid 100").contains("APEX is not installed"));
        run("RUNSCRIPT FROM '" + STUBS + "/apex.sql'", "insert into apex_release values ('21.1')",
                "insert into apex_applications values (100, 'My App', 'WS')", "insert into apex_applications values (101, 'Other', 'WS')");
        String out = run("lb genobject -type apex -applicationid 100", "lb genobject -type apex -applicationid 101");
        assertTrue(out.contains("Written f100.xml") && out.contains("Written f101.xml"));
        assertTrue(read("f101.sql").contains("'Other'"));
        // The changelog refers to the SQL file relative to itself, so an update run elsewhere
        // finds f100.sql beside it.
        assertTrue(read("f100.xml").contains("<sqlFile path=\"f100.sql\" relativeToChangelogFile=\"true\""));
        try (Connection other = open("mem:apex")) {
            // mem:apex gets fresh empty APEX tables; replaying the changelog inserts application
            // 100 alone.
            runOn(other, "RUNSCRIPT FROM '" + STUBS + "/apex.sql'", "lb update -changelog f100.xml");
            assertEquals("100\tMy App\tWS\n", runOn(other, "select * from apex_applications"));
        }
    }

    @Test
    void genobjectHelpShowsTheApexUsageOfTheInstalledVersion() throws Exception {
        // Without the APEX tables the genobject help has no APEX section.
        assertFalse(run("lb help genobject").contains("APEX export flags"));
        run("RUNSCRIPT FROM '" + STUBS + "/apex.sql'", "insert into apex_release values ('21.1')");
        assertTrue(run("lb help genobject").contains("APEX export flags (APEX 5 and later)"));
        run("update apex_release set version_no = '4.2'");
        // A release below 5 switches the help to the older exporter's usage, and the word order
        // genobject help works too.
        assertTrue(run("lb genobject help").contains("APEX export flags (APEX releases before 5)"));
    }
}
