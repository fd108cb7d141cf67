package liquibase.ext.ora.generator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import liquibase.CatalogAndSchema;
import liquibase.change.Change;
import liquibase.change.core.CreateViewChange;
import liquibase.change.core.RawSQLChange;
import liquibase.change.core.SQLFileChange;
import liquibase.changelog.ChangeSet;
import liquibase.database.Database;
import liquibase.database.DatabaseFactory;
import liquibase.database.ext.OracleDatabaseV2;
import liquibase.database.jvm.JdbcConnection;
import liquibase.diff.DiffGeneratorFactory;
import liquibase.diff.DiffResult;
import liquibase.diff.compare.CompareControl;
import liquibase.diff.output.DiffOutputControl;
import liquibase.diff.output.StandardObjectChangeFilter;
import liquibase.diff.output.changelog.DiffToChangeLog;
import liquibase.exception.DatabaseException;
import liquibase.exception.UnexpectedLiquibaseException;
import liquibase.serializer.core.xml.XMLChangeLogSerializer;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.snapshot.EmptyDatabaseSnapshot;
import liquibase.snapshot.SnapshotControl;
import liquibase.snapshot.SnapshotGeneratorFactory;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Column;
import liquibase.structure.core.ForeignKey;
import liquibase.structure.core.Index;
import liquibase.structure.core.PrimaryKey;
import liquibase.structure.core.Sequence;
import liquibase.structure.core.Table;
import liquibase.structure.core.UniqueConstraint;
import liquibase.structure.core.View;

import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.apex.APEXExport;
import oracle.dbtools.raptor.newscriptrunner.apex.APEXExportV1;
import oracle.dbtools.raptor.newscriptrunner.apex.AppNotInstalledException;
import oracle.dbtools.raptor.scriptrunner.commands.liquibase.Messages;

/**
 * Writes changelogs for the objects of the connection's schema, built from a Liquibase snapshot,
 * and for its ORDS modules and APEX applications.
 */
public class Generator {
    /** Each object type with the snapshot types it is made of, in the order a schema is created. */
    private static final Map<String, List<Class<? extends DatabaseObject>>> TYPES = new LinkedHashMap<>();
    static {
        TYPES.put("sequence", List.of(Sequence.class));
        TYPES.put("table", List.of(Table.class, Column.class, PrimaryKey.class, UniqueConstraint.class));
        TYPES.put("index", List.of(Index.class));
        TYPES.put("ref_constraint", List.of(ForeignKey.class));
        TYPES.put("view", List.of(View.class));
    }
    private static final Set<String> LIQUIBASE_OBJECTS = Set.of("DATABASECHANGELOG", "DATABASECHANGELOGLOCK",
            OracleDatabaseV2.ACTIONS_TABLE, OracleDatabaseV2.LOG_VIEW);
    private static final Pattern OBJECT_FILE = Pattern.compile("(.+)_(" + String.join("|", TYPES.keySet()) + ")\\.xml");
    private static final String AUTHOR = System.getProperty("user.name") + " (generated)";

    private final Connection conn;
    private final ScriptRunnerContext ctx;
    private final Database database;
    private List<String> apexArgs = new ArrayList<String>();

    public Generator(Connection conn, ScriptRunnerContext ctx) {
        this.conn = conn;
        this.ctx = ctx;
        try {
            database = DatabaseFactory.getInstance().findCorrectDatabaseImplementation(new JdbcConnection(conn));
        } catch (DatabaseException e) {
            throw new UnexpectedLiquibaseException(e);
        }
    }

    /** Writes the changelog of object params "name" of params "type" to params "filename". */
    public void writeChangeLog(HashMap<String, String> params) throws Exception {
        String type = params.get("type").toLowerCase();
        if (!TYPES.containsKey(type)) {
            throw new IllegalArgumentException("Unknown object type '" + params.get("type") + "'; the types are "
                    + String.join(", ", TYPES.keySet()));
        }
        String name = params.get("name");
        DatabaseSnapshot snapshot = snapshot(TYPES.get(type));
        if (snapshot.get(TYPES.get(type).get(0)).stream().noneMatch(o -> name.equals(o.getName()))) {
            throw new IllegalArgumentException("No " + type + " named " + name + " was found");
        }
        write(new File(ctx.prependCD(params.get("filename"))), changeSets(diff(snapshot, type), type, name, params));
    }

    /** Writes <name>_<type>.xml for every object of the schema, then controller.xml. */
    public void doSchemaExport(HashMap<String, String> params) throws Exception {
        List<Class<? extends DatabaseObject>> all = new ArrayList<>();
        TYPES.values().forEach(all::addAll);
        DatabaseSnapshot snapshot = snapshot(all);
        Set<String> backingIndexes = new HashSet<String>();
        for (PrimaryKey pk : snapshot.get(PrimaryKey.class)) {
            addName(backingIndexes, pk.getBackingIndex());
        }
        for (UniqueConstraint uc : snapshot.get(UniqueConstraint.class)) {
            addName(backingIndexes, uc.getBackingIndex());
        }
        // An index on a foreign key's columns backs it only where the database makes one for it.
        for (ForeignKey fk : database.createsIndexesForForeignKeys() ? snapshot.get(ForeignKey.class) : Set.<ForeignKey>of()) {
            addName(backingIndexes, fk.getBackingIndex());
        }
        for (String type : TYPES.keySet()) {
            DiffResult diff = diff(snapshot, type);
            List<DatabaseObject> objects = new ArrayList<>(snapshot.get(TYPES.get(type).get(0)));
            objects.sort(Comparator.comparing(DatabaseObject::getName));
            for (DatabaseObject object : objects) {
                if (LIQUIBASE_OBJECTS.contains(object.getName()) || backingIndexes.contains(object.getName())) {
                    continue;
                }
                String fileName = (object.getName() + "_" + type + ".xml").toLowerCase();
                write(new File(ctx.prependCD(fileName)), changeSets(diff, type, object.getName(), params));
                if (!flag(params, "silent")) {
                    ctx.write(MessageFormat.format(Messages.getString("LB_FILE_CREATED"), fileName));
                }
            }
        }
        String controller = ctx.prependCD("controller.xml");
        writeMasterLog(controller);
        ctx.write(MessageFormat.format(Messages.getString("LB_FILE_CREATED"), controller));
    }

    /** Writes a changelog that includes every <name>_<type>.xml beside it, in creation order. */
    public void writeMasterLog(String fileName) throws IOException {
        File controller = new File(fileName).getAbsoluteFile();
        List<String> types = new ArrayList<String>(TYPES.keySet());
        List<Matcher> found = new ArrayList<Matcher>();
        for (String file : controller.getParentFile().list()) {
            Matcher m = OBJECT_FILE.matcher(file);
            if (m.matches()) {
                found.add(m);
            }
        }
        found.sort(Comparator.comparing((Matcher m) -> types.indexOf(m.group(2))).thenComparing(m -> m.group(1)));
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<databaseChangeLog xmlns=\"http://www.liquibase.org/xml/ns/dbchangelog\"\n"
                + "    xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n"
                + "    xsi:schemaLocation=\"http://www.liquibase.org/xml/ns/dbchangelog "
                + "http://www.liquibase.org/xml/ns/dbchangelog/dbchangelog-latest.xsd\">\n");
        for (Matcher m : found) {
            xml.append("    <include file=\"").append(m.group()).append("\" relativeToChangelogFile=\"true\"/>\n");
        }
        xml.append("</databaseChangeLog>\n");
        Files.write(controller.toPath(), xml.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Writes one changeSet for each REST module of the schema, or for the module params "name". */
    public void writeOrdsChangeLog(HashMap<String, String> params) throws Exception {
        String module = params.get("name");
        boolean one = module != null && !module.isEmpty();
        List<ChangeSet> changeSets = new ArrayList<ChangeSet>();
        try (PreparedStatement modules = conn.prepareStatement("SELECT ID, NAME, URI_PREFIX, ITEMS_PER_PAGE, STATUS, COMMENTS "
                + "FROM USER_ORDS_MODULES" + (one ? " WHERE NAME = ?" : "") + " ORDER BY NAME")) {
            if (one) {
                modules.setString(1, module);
            }
            try (ResultSet m = modules.executeQuery()) {
                while (m.next()) {
                    String name = m.getString("NAME");
                    StringBuilder sql = new StringBuilder("BEGIN\n");
                    call(sql, "ORDS.DEFINE_MODULE", "p_module_name", name, "p_base_path", m.getString("URI_PREFIX"),
                            "p_items_per_page", m.getObject("ITEMS_PER_PAGE"), "p_status", m.getString("STATUS"),
                            "p_comments", m.getString("COMMENTS"));
                    addTemplates(sql, name, m.getObject("ID"));
                    sql.append("  COMMIT;\nEND;");
                    RawSQLChange change = new RawSQLChange(sql.toString());
                    change.setSplitStatements(false);
                    changeSets.add(newChangeSet(name, params, change));
                }
            }
        }
        if (changeSets.isEmpty()) {
            throw new IllegalArgumentException(one ? "No REST module named " + module + " was found"
                    : "The schema has no REST modules");
        }
        write(new File(ctx.prependCD(params.get("filename"))), changeSets);
    }

    private void addTemplates(StringBuilder sql, String module, Object moduleId) throws SQLException {
        try (PreparedStatement templates = conn.prepareStatement("SELECT ID, URI_TEMPLATE, PRIORITY, COMMENTS "
                + "FROM USER_ORDS_TEMPLATES WHERE MODULE_ID = ? ORDER BY URI_TEMPLATE")) {
            templates.setObject(1, moduleId);
            try (ResultSet t = templates.executeQuery()) {
                while (t.next()) {
                    String pattern = t.getString("URI_TEMPLATE");
                    call(sql, "ORDS.DEFINE_TEMPLATE", "p_module_name", module, "p_pattern", pattern,
                            "p_priority", t.getObject("PRIORITY"), "p_comments", t.getString("COMMENTS"));
                    try (PreparedStatement handlers = conn.prepareStatement("SELECT METHOD, SOURCE_TYPE, ITEMS_PER_PAGE, "
                            + "COMMENTS, SOURCE FROM USER_ORDS_HANDLERS WHERE TEMPLATE_ID = ? ORDER BY METHOD")) {
                        handlers.setObject(1, t.getObject("ID"));
                        try (ResultSet h = handlers.executeQuery()) {
                            while (h.next()) {
                                call(sql, "ORDS.DEFINE_HANDLER", "p_module_name", module, "p_pattern", pattern,
                                        "p_method", h.getString("METHOD"), "p_source_type", h.getString("SOURCE_TYPE"),
                                        "p_items_per_page", h.getObject("ITEMS_PER_PAGE"),
                                        "p_comments", h.getString("COMMENTS"), "p_source", h.getString("SOURCE"));
                            }
                        }
                    }
                }
            }
        }
    }

    /** Appends a call with named arguments given as name, value pairs; values become literals. */
    private static void call(StringBuilder sql, String procedure, Object... arguments) {
        sql.append("  ").append(procedure).append("(");
        for (int i = 0; i < arguments.length; i += 2) {
            Object value = arguments[i + 1];
            sql.append(i == 0 ? "" : ",").append("\n      ").append(arguments[i]).append(" => ")
                    .append(value == null ? "NULL" : value instanceof Number ? value.toString()
                            : "'" + value.toString().replace("'", "''") + "'");
        }
        sql.append(");\n");
    }

    /** True for APEX 5 and later, false below. */
    public static boolean newApexVersion(Connection conn) throws AppNotInstalledException {
        try (Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery("SELECT VERSION_NO FROM APEX_RELEASE")) {
            if (rs.next()) {
                return Integer.parseInt(rs.getString(1).trim().split("\\.")[0]) >= 5;
            }
        } catch (SQLException | NumberFormatException e) {
            // no APEX_RELEASE, or no version in it: not installed
        }
        throw new AppNotInstalledException("APEX is not installed");
    }

    public void setApexArgs(ArrayList<String> args) {
        apexArgs = new ArrayList<String>(args);
    }

    /** Exports application -applicationid N to fN.sql and writes fN.xml, which runs it. */
    public void writeApexChangeLog(HashMap<String, String> params) throws Exception {
        int at = apexArgs.indexOf("-applicationid");
        if (at < 0) {
            throw new IllegalArgumentException("-applicationid is required");
        }
        File dir = new File(ctx.prependCD(""));
        File exported = newApexVersion(conn) ? APEXExport.export(conn, apexArgs, dir) : APEXExportV1.export(conn, apexArgs, dir);
        SQLFileChange change = new SQLFileChange();
        change.setPath(exported.getName());
        change.setRelativeToChangelogFile(true);
        String changeLog = "f" + apexArgs.get(at + 1) + ".xml";
        write(new File(dir, changeLog), List.of(newChangeSet("apex-" + apexArgs.get(at + 1), params, change)));
        ctx.write(MessageFormat.format(Messages.getString("LB_FILE_CREATED"), changeLog));
    }

    /** Releases what the Generator holds; the connection stays open. */
    public void Destroy() {
        apexArgs.clear();
    }

    private DatabaseSnapshot snapshot(List<Class<? extends DatabaseObject>> types) throws Exception {
        return SnapshotGeneratorFactory.getInstance().createSnapshot(schema(), database,
                new SnapshotControl(database, types.toArray(new Class[0])));
    }

    private CatalogAndSchema schema() {
        return new CatalogAndSchema(database.getDefaultCatalogName(), database.getDefaultSchemaName());
    }

    /** The objects of the type in the snapshot, as missing from an empty schema. */
    private DiffResult diff(DatabaseSnapshot snapshot, String type) throws Exception {
        CompareControl compare = new CompareControl(new CompareControl.SchemaComparison[] {
            new CompareControl.SchemaComparison(schema(), schema())}, new HashSet<>(TYPES.get(type)));
        return DiffGeneratorFactory.getInstance().compare(snapshot, new EmptyDatabaseSnapshot(database), compare);
    }

    /** The changeSets that create the object, shaped by the generation flags. */
    private List<ChangeSet> changeSets(DiffResult diff, String type, String name, Map<String, String> params)
            throws Exception {
        DiffOutputControl output = new DiffOutputControl(false, flag(params, "emit_schema"), false, null);
        output.setObjectChangeFilter(new StandardObjectChangeFilter(StandardObjectChangeFilter.FilterType.INCLUDE,
                TYPES.get(type).get(0).getSimpleName() + ":" + Pattern.quote(name)));
        List<ChangeSet> changeSets = new ArrayList<ChangeSet>();
        for (ChangeSet generated : new DiffToChangeLog(diff, output).generateChangeSets()) {
            for (Change change : generated.getChanges()) {
                if (change instanceof CreateViewChange && flag(params, "replace")) {
                    ((CreateViewChange) change).setReplaceIfExists(true);
                }
            }
            changeSets.add(newChangeSet(generated.getId(), params, generated.getChanges().toArray(new Change[0])));
        }
        if (flag(params, "grants") && (type.equals("table") || type.equals("view")) && !changeSets.isEmpty()) {
            String grants = grants(name, flag(params, "emit_schema"));
            if (!grants.isEmpty()) {
                changeSets.add(newChangeSet(changeSets.get(0).getId() + "-grants", params, new RawSQLChange(grants)));
            }
        }
        return changeSets;
    }

    private String grants(String name, boolean emitSchema) throws SQLException {
        String object = emitSchema ? database.escapeTableName(null, database.getDefaultSchemaName(), name)
                : database.escapeObjectName(name, Table.class);
        StringBuilder sql = new StringBuilder();
        try (ResultSet rs = conn.getMetaData().getTablePrivileges(null, database.getDefaultSchemaName(), name)) {
            while (rs.next()) {
                sql.append("GRANT ").append(rs.getString("PRIVILEGE")).append(" ON ").append(object).append(" TO ")
                        .append(rs.getString("GRANTEE")).append("YES".equals(rs.getString("IS_GRANTABLE")) ? " WITH GRANT OPTION" : "")
                        .append(";\n");
            }
        }
        return sql.toString();
    }

    /** A changeSet with the flags -runalways, -runonchange and -fail. */
    private static ChangeSet newChangeSet(String id, Map<String, String> params, Change... changes) {
        ChangeSet changeSet = new ChangeSet(id, AUTHOR, flag(params, "runalways"),
                flag(params, "runonchange"), null, null, null, null);
        changeSet.setFailOnError(flag(params, "fail"));
        Arrays.stream(changes).forEach(changeSet::addChange);
        return changeSet;
    }

    /** A generation flag, which the command sets to "true" or "false". */
    private static boolean flag(Map<String, String> params, String name) {
        return Boolean.parseBoolean(params.get(name));
    }

    private static void addName(Set<String> names, Index index) {
        if (index != null) {
            names.add(index.getName());
        }
    }

    private static void write(File file, List<ChangeSet> changeSets) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            new XMLChangeLogSerializer().write(changeSets, out);
        }
    }
}
