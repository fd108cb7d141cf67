/*
 * Runs the lb commands end to end through the shell, one new in-memory database per test, and
 * checks both the printed text and the Liquibase tracking tables afterwards. Every test starts
 * from the same two-changeset changelog that writeChangelog writes. run returns everything its
 * lines printed, so assertions match substrings, or for queries the tab-separated rows each
 * followed by a newline. Tests that need a second database open one with open and query it with
 * runOn.
 */
package oracle.dbtools.raptor.scriptrunner.commands.liquibase;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ChangelogCommandsTest extends ShellTestBase {
    @BeforeEach
    void writeChangelog() throws Exception {
        // Changeset 1 has no context or label, so it runs under any -context; changeset 2 runs
        // only when context test and label two are both selected.
        changelog("c.xml", "<changeSet id=\"1\" author=\"a\"><createTable tableName=\"t1\"><column name=\"id\" type=\"int\"/></createTable></changeSet>\n"
                + "<changeSet id=\"2\" author=\"a\" context=\"test\" labels=\"two\"><createTable tableName=\"t2\"><column name=\"id\" type=\"int\"/></createTable></changeSet>\n");
    }

    @Test
    void helpAndVersion() throws Exception {
        assertTrue(run("lb").contains("genobject       write a changelog"));
        assertTrue(run("lb help").contains("clearchecksums  clear"));
        String updateHelp = Messages.getString("LB_HELP_UPDATE");
        // The detail help is the LB_HELP_UPDATE message after one newline, and both word orders,
        // help update and update help, must print exactly that.
        assertEquals("\n" + updateHelp, run("lb help update"));
        assertEquals("\n" + updateHelp, run("lb update help"));
        // Pins the reported library and extension versions, so a Liquibase upgrade changes this
        // expected string.
        assertTrue(run("lb version").contains("Liquibase version:   4.19.1\nExtension Version:   1.0.0"));
    }

    @Test
    void updateFollowsContextAndLabelAndUpdatesqlOnlyPrints() throws Exception {
        run("lb update -changelog c.xml -context prod");
        // Under -context prod only changeset 1 runs, so the tracking table holds the single id 1.
        assertEquals("1\n", run("select id from databasechangelog"));
        assertTrue(run("lb updatesql -changelog c.xml -context test -label two").contains("CREATE TABLE PUBLIC.t2"));
        // updatesql only prints SQL, so no T2 exists yet; H2 stores the unquoted name t2
        // upper-cased, hence the match on 'T2'.
        assertEquals("0\n", run("select count(*) from information_schema.tables where table_name = 'T2'"));
        run("lb update -changelog c.xml -context test -label two");
        assertEquals("1\n2\n", run("select id from databasechangelog order by 1"));
    }

    @Test
    void rollbackByCountAndDate() throws Exception {
        run("lb update -changelog c.xml");
        // Rollback by count undoes the most recent changeset first, here changeset 2, so its SQL
        // drops t2.
        assertTrue(run("lb rollbacksql -changelog c.xml -count 1").contains("DROP TABLE PUBLIC.t2"));
        run("lb rollback -changelog c.xml -count 1");
        assertEquals("1\n", run("select id from databasechangelog"));
        // A date earlier than when the changesets ran rolls back every remaining one, so the
        // tracking table and t1 both end up empty.
        run("lb rollback -changelog c.xml -date 01/01/2020");
        assertEquals("0\n", run("select count(*) from databasechangelog"));
        assertEquals("0\n", run("select count(*) from information_schema.tables where table_name = 'T1'"));
    }

    @Test
    void statusValidateChangelogsyncClearchecksums() throws Exception {
        // The quotes around c.xml must be stripped by argument parsing, and before any update both
        // changesets count as pending.
        assertTrue(run("lb status -changelog \"c.xml\"").contains("2 changesets have not been applied"));
        assertTrue(run("lb validate -changelog c.xml").contains("The changelog c.xml is valid."));
        assertTrue(run("lb changelogsync -changelog c.xml").contains("INSERT INTO PUBLIC.DATABASECHANGELOG"));
        run("lb update -changelog c.xml");
        assertTrue(run("lb status -changelog c.xml").contains("is up to date"));
        assertTrue(run("lb clearchecksums -changelog c.xml").contains("Checksums cleared."));
        // Both recorded rows have their MD5SUM set to null.
        assertEquals("2\n", run("select count(*) from databasechangelog where md5sum is null"));
    }

    @Test
    void listAndReleaseLocks() throws Exception {
        // The update creates DATABASECHANGELOGLOCK; the raw SQL then marks its lock row as held,
        // so listlocks has a holder to show.
        run("lb update -changelog c.xml", "update databasechangeloglock set locked = true, lockedby = 'someone', lockgranted = now()");
        // The held lock prints as id 1, then the holder two tabs later.
        assertTrue(run("lb listlocks -changelog c.xml").contains("1\t\tsomeone"));
        assertTrue(run("lb releaselocks -changelog c.xml").contains("Locks released."));
        assertTrue(run("lb listlocks -changelog c.xml").contains("No locks are held."));
    }

    @Test
    void dbdocWritesTheDocumentation() throws Exception {
        Path top = dir;
        // dir is reassigned to a subfolder whose name has a dollar sign; later run calls read dir,
        // so the printed path must match it exactly and ./docs must land inside it.
        dir = Files.createDirectory(dir.resolve("a$1"));
        Files.copy(top.resolve("c.xml"), dir.resolve("c.xml"));
        assertTrue(run("lb dbdoc -changelog c.xml -dir ./docs").contains("Documentation written to " + dir));
        assertTrue(Files.exists(dir.resolve("docs/index.html")));
    }

    @Test
    void diffWritesReportOrChangelog() throws Exception {
        // mem:other is the diff target; the try block keeps this connection open, since H2 drops
        // an in-memory database when its last connection closes.
        try (var other = open("mem:other")) {
            run("lb update -changelog c.xml");
            assertTrue(run("lb diff -url mem:other -user sa -password sa").contains("Written diffResult.txt"));
            // other is empty, so the text report lists the tracking table among the missing
            // tables.
            assertTrue(read("diffResult.txt").contains("Missing Table(s): \n     DATABASECHANGELOG"));
            run("lb diff -url mem:other -user sa -password sa -noreport");
            // -noreport writes a changelog, diffResult.xml, instead of the text report.
            assertTrue(read("diffResult.xml").contains("<createTable tableName=\"T2\">"));
            // Only the connection held here is left as a session on other, so the diffs closed
            // their own connections.
            assertEquals("1\n", runOn(other, "select count(*) from information_schema.sessions"));
        }
    }

    @Test
    void dataWritesRowsOfTheChosenTables() throws Exception {
        run("lb update -changelog c.xml", "insert into t1 values (7)", "insert into t2 values (8)");
        assertTrue(run("lb data").contains("Written data.xml"));
        assertTrue(read("data.xml").contains("<insert tableName=\"T2\">"));
        // The tracking tables are left out of the default data export.
        assertFalse(read("data.xml").contains("DATABASECHANGELOG"));
        // An existing file name is not overwritten: data.xml, then data1.xml, then data2.xml.
        assertTrue(run("lb data -object T1").contains("Written data1.xml"));
        assertFalse(read("data1.xml").contains("T2"));
        // -filter exclude inverts -object, so every table but T1 is exported.
        run("lb data -object T1 -filter exclude");
        assertFalse(read("data2.xml").contains("\"T1\""));
        // -filter exclude with no -object is refused as invalid parameters.
        assertTrue(run("lb data -filter exclude").contains("Liquibase failed: Invalid Parameters"));
    }

    @Test
    void checkedMistakes() throws Exception {
        assertTrue(run("lb frobnicate -changelog c.xml").contains("Unknown command supplied"));
        // -debug right after -changelog is taken as the file name and rejected.
        assertTrue(run("lb update -changelog -debug").contains("Bad Arguemnt value -debug"));
        assertTrue(run("lb rollback -changelog c.xml").contains("count or date must be supplied"));
        assertTrue(run("lb rollback -changelog c.xml -count 1 -date 01/01/2020").contains("not both"));
        // With a null connection the command prints the LB_NO_CONNECTION message after one
        // newline.
        assertEquals("\n" + Messages.getString("LB_NO_CONNECTION"), runOn(null, "lb update -changelog c.xml"));
    }
}
