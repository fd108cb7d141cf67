package liquibase.changelog.visitor;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Set;
import java.util.stream.Collectors;

import liquibase.changelog.ChangeSet;
import liquibase.changelog.DatabaseChangeLog;
import liquibase.changelog.filter.ChangeSetFilterResult;
import liquibase.database.Database;
import liquibase.database.ext.OracleDatabaseV2;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.DatabaseException;
import liquibase.exception.LiquibaseException;

/**
 * Records in DATABASECHANGELOG_ACTIONS each change set that an update skips, with the reasons,
 * on an OracleDatabaseV2; on any other database it records nothing.
 */
public class OracleSkippedChangeVisitor implements ChangeSetVisitor, SkippedChangeSetVisitor {
    private final String deploymentId;

    public OracleSkippedChangeVisitor(String deploymentId) {
        this.deploymentId = deploymentId;
    }

    @Override
    public Direction getDirection() {
        return Direction.FORWARD;
    }

    /** A change set that will run is recorded by the update itself. */
    @Override
    public void visit(ChangeSet changeSet, DatabaseChangeLog databaseChangeLog, Database database,
            Set<ChangeSetFilterResult> filterResults) throws LiquibaseException {
    }

    @Override
    public void skipped(ChangeSet changeSet, DatabaseChangeLog databaseChangeLog, Database database,
            Set<ChangeSetFilterResult> filterResults) throws LiquibaseException {
        if (!(database instanceof OracleDatabaseV2)) {
            return;
        }
        String table = database.escapeTableName(database.getLiquibaseCatalogName(), database.getLiquibaseSchemaName(),
                OracleDatabaseV2.ACTIONS_TABLE);
        String reasons = filterResults.stream().filter(r -> !r.isAccepted()).map(ChangeSetFilterResult::getMessage)
                .collect(Collectors.joining("; "));
        try (PreparedStatement ps = ((JdbcConnection) database.getConnection()).prepareStatement(
                "INSERT INTO " + table + " (DEPLOYMENT_ID, ID, AUTHOR, FILENAME, REASON) VALUES (?, ?, ?, ?, ?)")) {
            ps.setString(1, deploymentId);
            ps.setString(2, changeSet.getId());
            ps.setString(3, changeSet.getAuthor());
            ps.setString(4, changeSet.getFilePath());
            ps.setString(5, reasons);
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new DatabaseException(e);
        }
    }
}
