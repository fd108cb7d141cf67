/*
 * Each test gets a JUnit temporary directory and a connection to an in-memory database named by a
 * random UUID, so tests never share tables. The connection opens before each test and closes after
 * it. run and runOn build a new Shell on every call, its context pointed at dir, so a test that
 * reassigns dir moves later commands with it.
 */
package oracle.dbtools.raptor.scriptrunner.commands.liquibase;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.Shell;

/** Feeds lines through the stand-in shell, connected through the thin URL to an H2 database. */
abstract class ShellTestBase {
    @TempDir
    Path dir;
    Connection conn;

    @BeforeEach
    void connect() throws Exception {
        // Closing this connection after the test drops the database, since H2 keeps an in-memory
        // database only while a connection is open.
        conn = open("mem:" + UUID.randomUUID());
    }

    @AfterEach
    void close() throws SQLException {
        conn.close();
    }

    static Connection open(String database) throws SQLException {
        // The thin URL is taken by the OracleDriver in stubs, which opens H2; every database uses
        // user and password sa.
        return DriverManager.getConnection("jdbc:oracle:thin:@" + database, "sa", "sa");
    }

    /** Runs the lines and returns what they printed. */
    String run(String... lines) throws Exception {
        return runOn(conn, lines);
    }

    String runOn(Connection connection, String... lines) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ScriptRunnerContext ctx = new ScriptRunnerContext(out);
        ctx.setCurrentDirectory(dir.toFile());
        // A new Shell loads the extensions again, so no listener state carries over from one call
        // to the next.
        Shell shell = new Shell(connection, ctx);
        for (String line : lines) {
            shell.run(line);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    String read(String file) throws IOException {
        return Files.readString(dir.resolve(file));
    }

    /**
     * Wraps the changesets in a databaseChangeLog root with the Liquibase namespace; an empty
     * string gives a changelog without changesets.
     */
    void changelog(String file, String changeSets) throws IOException {
        Files.writeString(dir.resolve(file), "<databaseChangeLog xmlns=\"http://www.liquibase.org/xml/ns/dbchangelog\" "
                + "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://www.liquibase.org/xml/ns/dbchangelog "
                + "http://www.liquibase.org/xml/ns/dbchangelog/dbchangelog-latest.xsd\">\n"
                + changeSets + "</databaseChangeLog>\n");
    }
}
