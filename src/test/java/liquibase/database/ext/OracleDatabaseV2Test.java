package liquibase.database.ext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

import liquibase.changelog.ChangeSet;
import liquibase.changelog.filter.ChangeSetFilterResult;
import liquibase.changelog.filter.ShouldRunChangeSetFilter;
import liquibase.changelog.visitor.OracleSkippedChangeVisitor;
import liquibase.database.DatabaseFactory;
import liquibase.database.OfflineConnection;
import liquibase.database.jvm.JdbcConnection;
import liquibase.resource.ClassLoaderResourceAccessor;
import liquibase.exception.DatabaseException;
import liquibase.statement.SqlStatement;
import liquibase.statement.core.RawSqlStatement;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

class OracleDatabaseV2Test {
    private static final Logger LIQUIBASE_LOG = Logger.getLogger("liquibase");

    @Test
    void chosenForOracleConnections() throws Exception {
        assertTrue(DatabaseFactory.getInstance().findCorrectDatabaseImplementation(
                new OfflineConnection("offline:oracle", new ClassLoaderResourceAccessor())) instanceof OracleDatabaseV2);
    }

    @Test
    void membersOverH2InOracleMode() throws Exception {
        LIQUIBASE_LOG.setLevel(Level.WARNING);
        try (Connection conn = DriverManager.getConnection("jdbc:h2:mem:v2;MODE=Oracle", "sa", "")) {
            OracleDatabaseV2 db = new OracleDatabaseV2();
            db.setConnection(new JdbcConnection(conn));
            db.includeSchema(true);
            assertTrue(db.getOutputDefaultSchema());

            db.createUpdateLogTable();
            db.createUpdateLogTable();
            ByteArrayOutputStream log = new ByteArrayOutputStream();
            db.setOutWriter(log);
            db.execute(new SqlStatement[] {new RawSqlStatement("CREATE TABLE DATABASECHANGELOG (ID VARCHAR(255), "
                    + "AUTHOR VARCHAR(255), FILENAME VARCHAR(255))")}, List.of());
            assertTrue(log.toString().startsWith("CREATE TABLE DATABASECHANGELOG (ID"));
            assertThrows(DatabaseException.class,
                    () -> db.execute(new SqlStatement[] {new RawSqlStatement("INSERT INTO NOSUCH VALUES (1)")}, List.of()));
            assertEquals(1, db.getAllErrors().size());
            assertTrue(db.getAllErrors().get(0).contains("NOSUCH"));
            db.resetErrors();
            assertEquals(List.of(), db.getAllErrors());

            conn.createStatement().execute("INSERT INTO DATABASECHANGELOG VALUES ('1', 'a', 'c.xml')");
            new OracleSkippedChangeVisitor("d1").skipped(new ChangeSet("1", "a", false, false, "c.xml", null, null, null), null, db,
                    Set.of(new ChangeSetFilterResult(false, "Changeset already ran", ShouldRunChangeSetFilter.class)));
            db.createLogView(new ScriptRunnerContext(log));
            try (ResultSet rs = conn.createStatement().executeQuery("SELECT SKIPPED_DEPLOYMENT_ID, SKIPPED_REASON FROM "
                    + OracleDatabaseV2.LOG_VIEW + " WHERE ID = '1'")) {
                assertTrue(rs.next());
                assertEquals("d1", rs.getString(1));
                assertEquals("Changeset already ran", rs.getString(2));
            }
        }
    }
}
