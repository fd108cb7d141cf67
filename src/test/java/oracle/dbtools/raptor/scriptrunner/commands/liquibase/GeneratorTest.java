/*
 * Checks the changelog generators genobject, genschema and gencontrolfile against a small schema
 * that schema() builds before each test: a sequence, a dept table with primary and unique keys, an
 * emp table with a foreign key to dept and an index, and a view on emp. Generated files land in
 * the test directory and are read back with read. genschema is judged by replaying its
 * controller.xml on an empty database and comparing the SHAPE query's output on both.
 */
package oracle.dbtools.raptor.scriptrunner.commands.liquibase;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.sql.Connection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class GeneratorTest extends ShellTestBase {
    /**
     * Sorted text lines for the columns, constraint types, sequences, views and the one named
     * index of PUBLIC, without the tracking tables, so two databases compare with one string
     * equality. Constraints appear by table and type only, not by name, and only EMP_CODE_IX is
     * listed, so indexes that back keys are not compared.
     */
    private static final String SHAPE = "select 'COL ' || table_name || '.' || column_name from information_schema.columns "
            + "where table_schema = 'PUBLIC' and table_name not like 'DATABASECHANGELOG%' "
            + "union all select 'KEY ' || table_name || ' ' || constraint_type from information_schema.table_constraints "
            + "where table_schema = 'PUBLIC' and table_name not like 'DATABASECHANGELOG%' "
            + "union all select 'SEQ ' || sequence_name from information_schema.sequences where sequence_schema = 'PUBLIC' "
            + "union all select 'VIEW ' || table_name from information_schema.views where table_schema = 'PUBLIC' "
            + "union all select 'IX ' || index_name from information_schema.indexes where index_name = 'EMP_CODE_IX' order by 1";

    @BeforeEach
    void schema() throws Exception {
        run("create sequence emp_seq",
                "create table dept (id int primary key, name varchar(30) unique)",
                "create table emp (id int primary key, dept_id int, code varchar(5))",
                "alter table emp add constraint fk_emp_dept foreign key (dept_id) references dept(id)",
                "create index emp_code_ix on emp(code)",
                "create view emp_v as select id from emp");
    }

    @Test
    void genobjectWritesOneChangelogPerObject() throws Exception {
        assertTrue(run("lb genobject -type table -name dept").contains("Written dept_table.xml"));
        String table = read("dept_table.xml");
        assertTrue(table.contains("<createTable tableName=\"DEPT\">") && table.contains("primaryKey=\"true\""));
        assertTrue(table.contains("<addUniqueConstraint columnNames=\"NAME\""));
        // A second export of the same object gets a numbered name, dept_table1.xml, instead of
        // overwriting.
        assertTrue(run("lb genobject -type table -name dept").contains("Written dept_table1.xml"));
        run("lb genobject -type table -name emp");
        // emp's table changelog holds neither its index nor its foreign key; those are exported as
        // their own types below.
        assertFalse(read("emp_table.xml").contains("createIndex") || read("emp_table.xml").contains("addForeignKey"));

        // Flags become changeset attributes: -replace gives replaceIfExists, -runonchange
        // runOnChange, -fail failOnError, and -emit_schema adds the schema name.
        run("lb genobject -type view -name emp_v -replace", "lb genobject -type sequence -name emp_seq -runonchange -fail",
                "lb genobject -type index -name emp_code_ix", "lb genobject -type ref_constraint -name fk_emp_dept -emit_schema");
        assertTrue(read("emp_v_view.xml").contains("replaceIfExists=\"true\" viewName=\"EMP_V\""));
        assertTrue(read("emp_seq_sequence.xml").contains("failOnError=\"true\""));
        assertTrue(read("emp_seq_sequence.xml").contains("runOnChange=\"true\""));
        assertTrue(read("emp_code_ix_index.xml").contains("<createIndex indexName=\"EMP_CODE_IX\" tableName=\"EMP\">"));
        assertTrue(read("fk_emp_dept_ref_constraint.xml").contains("baseTableName=\"EMP\" baseTableSchemaName=\"PUBLIC\""));

        // A quoted name keeps its case inside the XML while the file name is lower-cased.
        run("create table \"MixedCase\" (id int)", "lb genobject -type table -name \"MixedCase\"");
        assertTrue(read("mixedcase_table.xml").contains("tableName=\"MixedCase\""));
        // An unknown name is reported upper-cased and leaves no file behind.
        assertTrue(run("lb genobject -type table -name nosuch").contains("No table named NOSUCH"));
        assertFalse(Files.exists(dir.resolve("nosuch_table.xml")));
    }

    @Test
    void grantsBecomeTheirOwnChangeSet() throws Exception {
        run("create role clerk", "grant select on dept to clerk", "lb genobject -type table -name dept -grants");
        assertTrue(read("dept_table.xml").contains("GRANT SELECT ON DEPT TO CLERK;"));
    }

    @Test
    void genschemaRecreatesTheSchemaInAnEmptyDatabase() throws Exception {
        // Updating with an empty changelog creates the tracking tables, which genschema must then
        // skip.
        changelog("nothing.xml", "");
        run("lb update -changelog nothing.xml");
        String out = run("lb genschema");
        assertTrue(out.contains("Written emp_code_ix_index.xml") && out.contains("controller.xml"));
        assertFalse(out.contains("databasechangelog"));
        try (Connection empty = open("mem:empty")) {
            // Replaying the controller must rebuild the same shape, so its includes must create
            // each object after the ones it depends on.
            runOn(empty, "lb update -changelog controller.xml");
            assertEquals(run(SHAPE), runOn(empty, SHAPE));
        }
    }

    @Test
    void gencontrolfileIncludesTheObjectChangelogsInCreationOrder() throws Exception {
        // Empty files suffice because gencontrolfile goes by file names only; the type suffix
        // decides each file's place.
        for (String file : new String[] {"a_view.xml", "b_table.xml", "a_table.xml", "c_ref_constraint.xml", "d_index.xml",
            "e_sequence.xml", "a_table1.xml", "notes.xml"}) {
            Files.writeString(dir.resolve(file), "");
        }
        run("lb gencontrolfile");
        Matcher include = Pattern.compile("<include file=\"([^\"]+)\"").matcher(read("controller.xml"));
        StringBuilder order = new StringBuilder();
        while (include.find()) {
            order.append(include.group(1)).append(' ');
        }
        // Worked order: the sequence, then tables by name (a before b), the index, the
        // ref_constraint, and the view last; a_table1.xml and notes.xml are not included.
        assertEquals("e_sequence.xml a_table.xml b_table.xml d_index.xml c_ref_constraint.xml a_view.xml ", order.toString());
    }
}
