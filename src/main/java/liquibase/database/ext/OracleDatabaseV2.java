package liquibase.database.ext;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import liquibase.database.core.OracleDatabase;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.DatabaseException;
import liquibase.exception.LiquibaseException;
import liquibase.ext.ora.generator.Generator;
import liquibase.sql.Sql;
import liquibase.sql.visitor.SqlVisitor;
import liquibase.sqlgenerator.SqlGeneratorFactory;
import liquibase.statement.SqlStatement;

import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * Oracle support with an error list, an optional log of the executed SQL and a table of the
 * change sets an update skipped. It is chosen over OracleDatabase for Oracle connections.
 */
public class OracleDatabaseV2 extends OracleDatabase {
    public static final String ACTIONS_TABLE = "DATABASECHANGELOG_ACTIONS";
    public static final String LOG_VIEW = "DATABASECHANGELOG_DETAILS";

    private final List<String> errors = new ArrayList<String>();
    private OutputStream outWriter;
    // Nothing in this project makes a Generator for the database: the changelogs it generates use
    // Liquibase's own changes, so this stays null.
    private Generator generator;

    @Override
    public int getPriority() {
        return PRIORITY_DATABASE;
    }

    public void includeSchema(boolean include) {
        setOutputDefaultSchema(include);
    }

    public void resetErrors() {
        errors.clear();
    }

    /** The messages of the statements that failed since resetErrors. */
    public List<String> getAllErrors() {
        return new ArrayList<String>(errors);
    }

    /** Each statement executed from now on is also written there as SQL. */
    public void setOutWriter(OutputStream out) {
        outWriter = out;
    }

    public Generator getGenerator() {
        return generator;
    }

    @Override
    public void execute(SqlStatement[] statements, List<SqlVisitor> sqlVisitors) throws LiquibaseException {
        for (SqlStatement statement : statements) {
            if (outWriter != null) {
                writeSql(statement);
            }
            try {
                super.execute(new SqlStatement[] {statement}, sqlVisitors);
            } catch (LiquibaseException | RuntimeException e) {
                errors.add(e.getMessage());
                throw e;
            }
        }
    }

    private void writeSql(SqlStatement statement) throws DatabaseException {
        try {
            for (Sql sql : SqlGeneratorFactory.getInstance().generateSql(statement, this)) {
                outWriter.write((sql.toSql() + sql.getEndDelimiter() + "\n").getBytes(StandardCharsets.UTF_8));
            }
            outWriter.flush();
        } catch (IOException e) {
            throw new DatabaseException(e);
        }
    }

    /** Creates DATABASECHANGELOG_ACTIONS, where the skipped change sets are recorded, if it is missing. */
    public void createUpdateLogTable() throws DatabaseException {
        if (!tableExists(ACTIONS_TABLE)) {
            run("CREATE TABLE " + qualify(ACTIONS_TABLE) + " (DEPLOYMENT_ID VARCHAR2(10), ID VARCHAR2(255), "
                    + "AUTHOR VARCHAR2(255), FILENAME VARCHAR2(255), REASON VARCHAR2(4000))");
        }
    }

    /** Creates or replaces a view of DATABASECHANGELOG with the skips recorded for each change set. */
    public void createLogView(ScriptRunnerContext ctx) throws DatabaseException {
        if (!tableExists(getDatabaseChangeLogTableName()) || !tableExists(ACTIONS_TABLE)) {
            return;
        }
        try {
            run("CREATE OR REPLACE VIEW " + qualify(LOG_VIEW) + " AS SELECT L.*, A.DEPLOYMENT_ID AS SKIPPED_DEPLOYMENT_ID, "
                    + "A.REASON AS SKIPPED_REASON FROM " + qualify(getDatabaseChangeLogTableName()) + " L LEFT OUTER JOIN "
                    + qualify(ACTIONS_TABLE) + " A ON A.ID = L.ID AND A.AUTHOR = L.AUTHOR AND A.FILENAME = L.FILENAME");
        } catch (DatabaseException e) {
            // The update itself has succeeded; only the view is missing.
            ctx.write("The view " + LOG_VIEW + " was not created: " + e.getMessage() + "\n");
        }
    }

    private String qualify(String table) {
        return escapeTableName(getLiquibaseCatalogName(), getLiquibaseSchemaName(), table);
    }

    private boolean tableExists(String table) throws DatabaseException {
        try (ResultSet rs = ((JdbcConnection) getConnection()).getMetaData().getTables(null, getLiquibaseSchemaName(), table, null)) {
            return rs.next();
        } catch (SQLException e) {
            throw new DatabaseException(e);
        }
    }

    private void run(String sql) throws DatabaseException {
        try (Statement stmt = ((JdbcConnection) getConnection()).createStatement()) {
            stmt.execute(sql);
        } catch (SQLException e) {
            throw new DatabaseException(e);
        }
    }
}
