/*
 * Turns an "lb" or "liquibase" command line into Liquibase and Generator work against the
 * session's JDBC connection. handleEvent first calls processArgs, which resets and then fills the
 * shared fields _command, _parms and _apexparms from the tokens. It then checks that the
 * connection is valid and dispatches to one handler, and the handlers read their options only from
 * those fields, so parsing must come first in each call. Handlers wrap any failure in
 * ProcessFailedException with the failing method's name. handleEvent prints the original message,
 * adding the location under -debug, and then force-releases the Liquibase locks. Output files go
 * to the context's current directory, and most generated names get a counter when the file already
 * exists.
 */
package oracle.dbtools.raptor.scriptrunner.commands.liquibase;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import liquibase.CatalogAndSchema;
import liquibase.Contexts;
import liquibase.LabelExpression;
import liquibase.Liquibase;
import liquibase.RuntimeEnvironment;
import liquibase.changelog.ChangeLogHistoryServiceFactory;
import liquibase.changelog.ChangeLogIterator;
import liquibase.changelog.DatabaseChangeLog;
import liquibase.changelog.filter.ChangeSetFilter;
import liquibase.changelog.filter.ContextChangeSetFilter;
import liquibase.changelog.filter.DbmsChangeSetFilter;
import liquibase.changelog.filter.IgnoreChangeSetFilter;
import liquibase.changelog.filter.LabelChangeSetFilter;
import liquibase.changelog.filter.ShouldRunChangeSetFilter;
import liquibase.changelog.visitor.OracleSkippedChangeVisitor;
import liquibase.database.Database;
import liquibase.database.DatabaseConnection;
import liquibase.database.DatabaseFactory;
import liquibase.database.ext.OracleDatabaseV2;
import liquibase.database.jvm.JdbcConnection;
import liquibase.diff.DiffResult;
import liquibase.diff.compare.CompareControl;
import liquibase.diff.output.DiffOutputControl;
import liquibase.diff.output.StandardObjectChangeFilter;
import liquibase.diff.output.changelog.DiffToChangeLog;
import liquibase.diff.output.report.DiffToReport;
import liquibase.exception.DatabaseException;
import liquibase.ext.ora.generator.Generator;
import liquibase.ext.ora.utils.PrivateUtils;
import liquibase.lockservice.DatabaseChangeLogLock;
import liquibase.resource.FileSystemResourceAccessor;
import liquibase.structure.core.Data;
import liquibase.util.LiquibaseUtil;

import oracle.dbtools.common.utils.FileUtils;
import oracle.dbtools.extension.SQLCLService;
import oracle.dbtools.raptor.newscriptrunner.CommandListener;
import oracle.dbtools.raptor.newscriptrunner.IHelp;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.apex.APEXExport;
import oracle.dbtools.raptor.newscriptrunner.apex.APEXExportV1;
import oracle.dbtools.raptor.newscriptrunner.apex.AppNotInstalledException;
import oracle.dbtools.raptor.newscriptrunner.apex.DoNothingException;
import oracle.dbtools.raptor.newscriptrunner.apex.InvalidParameterException;
import oracle.dbtools.util.Service;

/**
 * One instance keeps the state of the last parsed command in its fields, and every call to
 * processArgs overwrites that state. It serves both as the script runner's command listener and as
 * the extension service that reports name, description, version and help.
 */
public class liquibaseCommand extends CommandListener implements IHelp, SQLCLService{

    /**
     * Base of the file name that genControlFile writes, which becomes "controller.xml" after the
     * suffix is added and the name is lowercased.
     */
    public static final String CONTROLLER_STRING = "controller";
    final String NAME = "Liquibase Command";
    private final String DESC = "Liquibase change management commands";
    /**
     * Sub-command names that processArgs accepts. The check uses List.contains, so it is
     * case-sensitive: "lb UPDATE -changelog x" is rejected as an unknown command, even though
     * handleEvent would dispatch "UPDATE" case-insensitively. The list is filled in an initializer
     * block of an anonymous ArrayList subclass.
     */
    private static List<String> commands = new ArrayList<String>()
    {
        // The anonymous subclass inherits Serializable from ArrayList, so it declares its own
        // serial version id.
        private static final long serialVersionUID = 1L;

        {
            add("genobject");
            add("genschema");
            add("gencontrolfile");
            add("update");
            add("updatesql");
            add("rollback");
            add("rollbacksql");
            add("diff");
            add("dbdoc");
            add("status");
            add("validate");
            add("changelogsync");
            add("listlocks");
            add("releaselocks");
            add("clearchecksums");
            add("help");
            add("version");
            add("data");
            
        }
    };
    
    /**
     * Nothing is done before the statement runs; all work happens in handleEvent.
     */
    @Override
    public void beginEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
        
    }

    /**
     * Nothing is done after the statement runs either.
     */
    @Override
    public void endEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
        
    }
    /**
     * Keyword reported for this extension. Input is matched in handleEvent by prefix, and that
     * match also accepts the short form "lb".
     */
    @Override
    public String getCommand() {
        return "LIQUIBASE";
    }
    
    /**
     * Returns the runtime class, so a subclass reports itself rather than this class.
     */
    @Override
    public Class<? extends CommandListener> getCommandListener() {
        return this.getClass();
    }
    @Override
    public String getExtensionDescription() {
        return DESC;
    }
    @Override
    public String getExtensionName() {
        return NAME;
    }
    
    /**
     * Read from the message bundle; the "version" sub-command prints the same value.
     */
    @Override
    public String getExtensionVersion() {
        return Messages.getString("SQLclVersion.VERSION");
    }
    
    /**
     * Overview help text. It is printed when parsing ends with an exception other than
     * ProcessFailedException, for example the DoNothingException raised for "lb" or "lb help".
     */
    @Override
    public String getHelp() {
        return Messages.getString("LB_HELP_OVERVIEW");
    }    
    
    /**
     * Claims the statement only when its lowered, trimmed and whitespace-stripped text starts with
     * "lb" or "liquibase"; otherwise it returns false so the statement stays unhandled here. For
     * every claimed statement it returns true, even after an error, once it has written output to
     * the context.
     */
    @Override
    public boolean handleEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
        if ((cmd.getLoweredTrimmedNoWhitespaceSQL().startsWith("lb")) || (cmd.getLoweredTrimmedNoWhitespaceSQL().startsWith("liquibase"))) {
            ctx.write("\n");
            // Parsing comes before the connection check, so "lb" and "lb help" still print help
            // when no connection is open.
            try {
                processArgs(cmd.getSql());
            } catch(Exception e){
                // Parse errors are wrapped in ProcessFailedException, and the user sees the
                // wrapped exception's message. Under -debug the wrapper's own message is also
                // shown, labelled as the location.
                if(e instanceof ProcessFailedException){
                 Exception e1 = ((ProcessFailedException)e).getOriginalException();
                 if(getBool("debug")){
                     ctx.write(MessageFormat.format(Messages.getString("LB_GENERIC_ERROR2"), "Location \n" + e.getMessage(), "Message \n" + e1.getMessage()));
                 }else{
                     ctx.write(MessageFormat.format(Messages.getString("LB_GENERIC_ERROR"),e1.getMessage()) );
                 }
                }else{
                    // Any other exception here, such as DoNothingException, falls back to the
                    // overview help.
                    ctx.write(getHelp());
                }
                return true;
            }

            try {
                // isValid waits up to 10 seconds. A null, invalid or failing connection stops the
                // command with the no-connection message before any handler runs.
                if(conn == null || !conn.isValid(10)){
                    ctx.write(Messages.getString("LB_NO_CONNECTION"));
                    return true;
                }
            }catch(SQLException e){
                ctx.write(Messages.getString("LB_NO_CONNECTION"));
                return true;
            }
            
            try{
                // _command is never null at this point, because processArgs throws unless the name
                // is in the commands list, and contains(null) is false.
                if(_command.equalsIgnoreCase("help")){
                    doHelp(conn,ctx);
                }else if(_command.equalsIgnoreCase("genobject")){
                    // The type defaults to "" in resetParms, so this call cannot hit a null. Any
                    // value other than "ords" or "apex", including the empty default, is treated
                    // as a database object type.
                    if(_parms.get("type").equalsIgnoreCase("ords")){
                        genObjectOrds(conn,ctx);
                    }else if(_parms.get("type").equalsIgnoreCase("apex")){
                        genObjectApex(conn,ctx);
                    }else{
                        genObjectDB(conn,ctx);
                    }
                }else if(_command.equalsIgnoreCase("genschema")){
                    genSchema(conn,ctx);
                }else if(_command.equalsIgnoreCase("gencontrolfile")){
                    genControlFile(conn,ctx);
                }else if(_command.equalsIgnoreCase("update")){
                    doUpdate(conn,ctx,null);
                }else if(_command.equalsIgnoreCase("updatesql")){                    
                    StringWriter writer = new StringWriter();
                    doUpdate(conn,ctx,writer);
                    ctx.write(writer.toString());
                }else if(_command.equalsIgnoreCase("rollback")){
                    doRollback(conn,ctx,null);
                } else if(_command.equalsIgnoreCase("rollbacksql")){
                    StringWriter writer = new StringWriter();
                    doRollback(conn,ctx,writer);
                    ctx.write(writer.toString());
                } else if(_command.equalsIgnoreCase("diff")){
                    doDiff(conn,ctx);
                } else if(_command.equalsIgnoreCase("dbdoc")){
                    doDoc(conn,ctx);
                }else if(_command.equalsIgnoreCase("status")){
                    doStatus(conn,ctx);
                } else if(_command.equalsIgnoreCase("validate")){
                    doValidate(conn,ctx);
                } else if(_command.equalsIgnoreCase("changelogsync")){
                    doLogSync(conn,ctx);
                } else if(_command.equalsIgnoreCase("listlocks")){
                    doListLocks(conn,ctx);
                } else if(_command.equalsIgnoreCase("releaselocks")){
                    // The explicit releaselocks command prints a confirmation. The cleanup after a
                    // failure calls the same method quietly.
                    doReleaseLocks(conn,ctx,true);
                } else if(_command.equalsIgnoreCase("clearchecksums")){
                    doClearCheckSums(conn,ctx);
                } else if(_command.equalsIgnoreCase("data")){
                    doData(conn,ctx);
                } else if(_command.equalsIgnoreCase("version")){
                    ctx.write("\nLiquibase version:   " + LiquibaseUtil.getBuildVersion());
                    ctx.write("\nExtension Version:   " + getExtensionVersion());
                    ctx.write("\n\n");
                } else{
                    ctx.write(getHelp());
                }                
            } catch (Exception e){
                // Same message shape as for parse errors. Under -debug the original stack trace
                // also goes to standard error.
                if(e instanceof ProcessFailedException){
                   Exception e1= ((ProcessFailedException)e).getOriginalException();
                   if(getBool("debug")){
                       e1.printStackTrace();
                       ctx.write(MessageFormat.format(Messages.getString("LB_GENERIC_ERROR2"), "Location \n" + e.getMessage(), "Message \n" + e1.getMessage()));
                   }else{   
                       ctx.write(MessageFormat.format(Messages.getString("LB_GENERIC_ERROR"),e1.getMessage()) );
                       // For a DatabaseException that has a cause, the cause's message is written
                       // as well, after the generic message.
                       if(e1 instanceof DatabaseException && e1.getCause() != null){
                           ctx.write(e1.getCause().getMessage());
                       }
                   }
                }else{
                    // A failure that was not wrapped is shown by its own message.
                    if(getBool("debug")) e.printStackTrace();
                    ctx.write(MessageFormat.format(Messages.getString("LB_GENERIC_ERROR"),e.getMessage()) );
                }
                //release locks if errors
                try{
                    // After any handler failure the Liquibase change log locks are force-released,
                    // so a failed run does not leave them held. If this cleanup fails as well, the
                    // failure is ignored and the earlier error stays the one reported.
                    doReleaseLocks(conn,ctx,false);
                }catch(ProcessFailedException e1){ /* ignore failures releasing locks */ }
            }
            return true;
        } 
        return false;
    }
    
    /**
     * Writes data to the named file, resolved against the current directory through decodeIfFile
     * and prependCD. FileWriter truncates an existing file, so doDiff's fixed names are
     * overwritten on each run rather than numbered.
     */
    private void writeFile(String fileName,ScriptRunnerContext ctx, String data ) throws ProcessFailedException{
        BufferedWriter writer = null;
        try{
            writer = new BufferedWriter(new FileWriter(ctx.prependCD(FileUtils.decodeIfFile(fileName))));
            writer.write(data);
            writer.close();
        }catch(Exception e){
            if(e instanceof ProcessFailedException){
                throw (ProcessFailedException)e;
            }else{
                // Element 0 of the current thread's stack trace is the getStackTrace frame itself,
                // so element 1 is the method running this line, here "writeFile". Every handler
                // uses this pattern to tag the wrapper with its own name.
                throw new ProcessFailedException(e,Thread.currentThread().getStackTrace()[1].getMethodName());
            }
        }
    }
    
    /**
     * Whichever branch runs, key ends up mapped to value.
     */
    protected void createOrReplaceParam(HashMap<String,String> params, String key, String value)
    {
        if(params.containsKey(key))
        {
            params.replace(key, value);
        }else{
            params.put(key, value);

        }        
    }
    
    /**
     * Renders the diff as a human-readable report. DiffToReport prints into a UTF-8 PrintStream
     * over an in-memory buffer, and the stream is closed before the bytes are decoded with the
     * same charset.
     */
    private String toString(DiffResult diffResult) throws ProcessFailedException{
        try{
            ByteArrayOutputStream bao = new ByteArrayOutputStream();
            PrintStream ps = new PrintStream(bao, true, "UTF-8"); 
            DiffToReport diffToReport = new DiffToReport(diffResult, ps);
            diffToReport.print();
            ps.close();
            return  bao.toString("UTF-8");
        }catch(Exception e){
            if(e instanceof ProcessFailedException){
                throw (ProcessFailedException)e;
            }else{
                throw new ProcessFailedException(e,Thread.currentThread().getStackTrace()[1].getMethodName());                
            }
            
        }  
    }
    /**
     * Renders the diff as a changelog instead of a report. Catalog and schema are switched off, so
     * the generated change sets carry no catalog or schema qualifiers.
     */
    private String toChangeLog(DiffResult diffResult) throws ProcessFailedException{
        try{
            ByteArrayOutputStream bao = new ByteArrayOutputStream();           
            PrintStream ps = new PrintStream(bao, true, "UTF-8"); 
            DiffOutputControl diffOutputControl = new DiffOutputControl();
            diffOutputControl.setIncludeCatalog(false);
            diffOutputControl.setIncludeSchema(false);          
            DiffToChangeLog diffToChangeLog = new DiffToChangeLog(diffResult, diffOutputControl);
            diffToChangeLog.print(ps);
            ps.close();
            return  bao.toString("UTF-8");
        }catch(Exception e){
            if(e instanceof ProcessFailedException){
                throw (ProcessFailedException)e;
            }else{
                throw new ProcessFailedException(e,Thread.currentThread().getStackTrace()[1].getMethodName());                
            }
            
        }  
    }
    
    /**
     * Builds the Liquibase instance that every Liquibase-based handler uses. A null changelog
     * becomes "", which doData and doDiff rely on because they pass no changelog. The resource
     * accessor is rooted at current, or at "." when current is null or empty, and it is replaced
     * only if that path is an existing directory; otherwise the no-argument accessor is kept. For
     * an OracleDatabaseV2, schema inclusion follows the "schema" parameter, and resetErrors and
     * createUpdateLogTable run before the instance is returned.
     */
    private Liquibase getLiquibase(ScriptRunnerContext ctx, String changelog, String current,DatabaseConnection conn) throws ProcessFailedException{
        FileSystemResourceAccessor fsa = new FileSystemResourceAccessor();
        try{
            if( changelog !=null){
                changelog = PrivateUtils.trim(changelog);
            }else{
                changelog = "";
            }            
            File workingDir;
            if( current !=null && ! current.equals("")){
                workingDir = new File(current);
            }else{
                workingDir = new File(".");
            }            
            if(workingDir.isDirectory()){
                fsa = new FileSystemResourceAccessor(workingDir);
            }            
            Liquibase liquibase = new Liquibase(changelog,fsa,conn);
            Database database = liquibase.getDatabase();
            if(database instanceof OracleDatabaseV2){
                ((OracleDatabaseV2)database).includeSchema(getBool("schema"));
                ((OracleDatabaseV2)database).resetErrors(); 
                ((OracleDatabaseV2)database).createUpdateLogTable();
            }      
            return liquibase;            
       } catch(Exception e){
            if(e instanceof ProcessFailedException){
                throw (ProcessFailedException)e;
            }else{
                throw new ProcessFailedException(e,Thread.currentThread().getStackTrace()[1].getMethodName());
            }
       }
    }
    
    /**
     * Prints help for all three genobject modes. The APEX usage text depends on
     * Generator.newApexVersion, which queries the connection. If AppNotInstalledException is
     * thrown, the APEX usage text is left out and the rest of the help still shows.
     */
    private void genObjectHelp(ScriptRunnerContext ctx,Connection conn){
        //show help for all three out types.
        ctx.write(Messages.getString("LB_HELP_GENOBJECT"));
        ctx.write(Messages.getString("LB_OBJECT_TYPES"));
        ctx.write("==================================================================\n\n");
        ctx.write(Messages.getString("LB_HELP_GENOBJECT_ORDS"));
        ctx.write("==================================================================\n\n");
        ctx.write(Messages.getString("LB_HELP_GENOBJECT_APEX"));
        try{
            if(Generator.newApexVersion(conn)){
               APEXExport.usage(ctx.getOutputStream());
            }else{
                APEXExportV1.usage(ctx.getOutputStream());
            }        
        } catch(AppNotInstalledException e){
           //do nothing            
        }        
    }
    
    /**
     * Tokens of the last command line. Index 0 holds the "lb" or "liquibase" keyword itself, which
     * is why parsing starts at index 1.
     */
    private String[] _args=null;
    /**
     * The sub-command chosen by processArgs. It is "help" when help was asked for, and the topic
     * then sits in _parms under "help".
     */
    private String _command=null;
    /**
     * Option values as strings. Boolean options hold "true" or "false" and are read through
     * getBool. Keys given defaults in resetParms are never null, while filter, object, date, dir,
     * split and command exist only after their token was seen.
     */
    private final HashMap<String,String> _parms = new HashMap<String,String>();
    /**
     * Ordered flag and value tokens that are passed to the Generator through setApexArgs for an
     * apex export. Order matters because each value follows its flag.
     */
    private final ArrayList<String> _apexparms = new ArrayList<String>();
    
    /**
     * Debug dump of the parsed options. It works on a copy, so the live map keeps the real
     * password while the printout shows "****". The dump goes to System.out, not to the context.
     */
    private void printArgs(){
        HashMap<String,String> shown = new HashMap<String,String>(_parms);
        if(shown.get("password") != null && !shown.get("password").isEmpty()){
            shown.put("password", "****");
        }
        System.out.println(Arrays.asList(shown));        
    }
    
    /**
     * Restores the defaults before each parse, so no option carries over from the previous
     * command. Because these keys always exist afterwards, handlers can call equalsIgnoreCase on
     * them without null checks. An empty "help" makes doHelp fall through to the overview.
     */
    private void resetParms(){
        _command=null;
        _parms.clear();
        _apexparms.clear();
        _parms.put("emit_schema", "false");
        _parms.put("silent", "false");
        _parms.put("report", "true");
        _parms.put("debug", "false");
        _parms.put("enable","true");
        _parms.put("privs", "true");
        _parms.put("synonyms", "false");
        _parms.put("grants","false");
        _parms.put("log", "false");
        _parms.put("fail", "false");
        _parms.put("replace","false");
        _parms.put("runonchange", "false");
        _parms.put("runalways", "false");
        _parms.put("help", "");
        _parms.put("changelog","");
        _parms.put("type", "");
        _parms.put("name", "");
        _parms.put("label", "");
        _parms.put("context", "");
        _parms.put("count", "");
        _parms.put("url", "");
        _parms.put("user", "");
        _parms.put("password", "");
        _parms.put("filename","");
    }
    
    private String checkArg(String parm) throws ProcessFailedException{
        // The token after a value-taking flag must not be null and must not start with "-". For
        // example, "-changelog -debug" is rejected here instead of storing "-debug" as the
        // changelog.
        if(parm==null || parm.startsWith("-")){            
            throw new ProcessFailedException(new InvalidParameterException("Bad Arguemnt value " + parm),"checkArg");
        }else{
            return parm;
        }
    }
    
    private void processArgs(String cmd) throws DoNothingException, ProcessFailedException{
        resetParms();
        // Tokens are split by ArgumentTokenizer, and the literal "lb" or "liquibase" ends up in
        // slot 0.
        _args = ArgumentTokenizer.tokenize(cmd, false).toArray(new String[0]);
        // A bare keyword or "keyword help" throws DoNothingException, which handleEvent turns into
        // the overview help.
        if((_args.length == 2 && _args[1].equalsIgnoreCase("help")) || (_args.length < 2)){
            throw new DoNothingException();
        }       
        for (int i = 1; i < _args.length; i++){
            try{
                //flags
                if(_args[i].startsWith("-")){
                    if(!_args[i].startsWith("-") && !_args[i].equalsIgnoreCase("help")){
                        _parms.put("command", _command);
                        _command = _args[i];
                        _parms.put("help", _args[i]);
                    }else if(_args[i].equalsIgnoreCase("-changelog")){
                        // Value-taking flags consume the next token through ++i. If the flag is
                        // the last token, the index goes past the end, and the catch at the bottom
                        // of the loop skips the flag silently: "lb update -changelog" keeps
                        // changelog "".
                        _parms.put("changelog", checkArg(_args[++i]));
                    }else if(_args[i].equalsIgnoreCase("-filter")){
                        _parms.put("filter", checkArg(_args[++i]));
                    }else if(_args[i].equalsIgnoreCase("-object")){
                        _parms.put("object", checkArg(_args[++i]));
                    }else if(_args[i].equalsIgnoreCase("-type")){
                        _parms.put("type", checkArg(_args[++i]));
                    }else if(_args[i].equalsIgnoreCase("-name")){
                        _parms.put("name", checkArg(_args[++i]));
                    }else if(_args[i].equalsIgnoreCase("-emit_schema")){
                        _parms.put("emit_schema", "true");
                    }else if(_args[i].equalsIgnoreCase("-label")){
                        _parms.put("label", checkArg(_args[++i]));
                    }else if(_args[i].equalsIgnoreCase("-context")){
                        _parms.put("context", checkArg(_args[++i]));
                    }else if(_args[i].equalsIgnoreCase("-count")){
                        _parms.put("count", checkArg(_args[++i]));
                    }else if(_args[i].equalsIgnoreCase("-date")){
                        _parms.put("date", checkArg(_args[++i]));
                    }else if(_args[i].equalsIgnoreCase("-url")){
                        _parms.put("url", checkArg(_args[++i]));
                    }else if(_args[i].equalsIgnoreCase("-user")){
                        // User and password are stored for doDiff and also copied into the APEX
                        // argument list, so both paths see the same credentials.
                        _parms.put("user", checkArg(_args[++i]));
                        _apexparms.add("-user");
                        _apexparms.add(_args[i]);
                    }else if(_args[i].equalsIgnoreCase("-password")){
                        _parms.put("password", checkArg(_args[++i]));
                        _apexparms.add("-password");
                        _apexparms.add(_args[i]);
                    }else if(_args[i].equalsIgnoreCase("-silent")){
                        _parms.put("silent", "true");
                    }else if(_args[i].equalsIgnoreCase("-noreport")){
                        _parms.put("report", "false");
                    }else if(_args[i].equalsIgnoreCase("-debug")){
                        // Debug is passed on to the APEX export as well as switching on debug
                        // output here.
                        _parms.put("debug", "true");
                        _apexparms.add("-debug");
                    }else if(_args[i].equalsIgnoreCase("-noenable")){
                        _parms.put("enable", "false");
                    }else if(_args[i].equalsIgnoreCase("-noprivs")){
                        _parms.put("privs", "false");
                    }else if(_args[i].equalsIgnoreCase("-synonyms")){
                        _parms.put("synonyms", "true");                    
                    }else if(_args[i].equalsIgnoreCase("-grants")){
                        _parms.put("grants", "true");
                    }else if(_args[i].equalsIgnoreCase("-log")){
                        _parms.put("log", "true");
                    }else if(_args[i].equalsIgnoreCase("-fail")){
                        _parms.put("fail", "true");
                    }else if(_args[i].equalsIgnoreCase("-replace")){
                        _parms.put("replace", "true");
                    }else if(_args[i].equalsIgnoreCase("-runonchange")){
                        _parms.put("runonchange", "true");
                    }else if(_args[i].equalsIgnoreCase("-runalways")){
                        _parms.put("runalways", "true");
                    }else if(_args[i].equalsIgnoreCase("-h")){
                        // Flags from here on are APEX export options. They are only forwarded, in
                        // the order given, and have no effect on the Liquibase commands.
                        _apexparms.add("-h");
                    }else if(_args[i].equalsIgnoreCase("-db")){
                        _apexparms.add("-db");
                        _apexparms.add(checkArg(_args[++i]));
                    }else if(_args[i].equalsIgnoreCase("-user")){
                        _apexparms.add("-user");
                        _apexparms.add(checkArg(_args[++i]));
                    }else if(_args[i].equalsIgnoreCase("-password")){
                            _apexparms.add("-password");
                            _apexparms.add(checkArg(_args[++i]));
                    }else if(_args[i].equalsIgnoreCase("-workspaceid")){
                        _apexparms.add("-workspaceid");
                        _apexparms.add(checkArg(_args[++i]));
                    }else if(_args[i].equalsIgnoreCase("-applicationid")){
                        _apexparms.add("-applicationid");
                        _apexparms.add(checkArg(_args[++i]));
                    }else if(_args[i].equalsIgnoreCase("-skipExportDate")){
                        _apexparms.add("-skipExportDate");
                    }else if(_args[i].equalsIgnoreCase("-expPubReports")){
                        _apexparms.add("-expPubReports");
                    }else if(_args[i].equalsIgnoreCase("-expSavedReports")){
                        _apexparms.add("-expSavedReports");
                    }else if(_args[i].equalsIgnoreCase("-expIRNotif")){
                        _apexparms.add("-expIRNotif");
                    }else if(_args[i].equalsIgnoreCase("-expTranslations")){
                        _apexparms.add("-expTranslations");
                    }else if(_args[i].equalsIgnoreCase("-instance")){
                        _apexparms.add("-instance");
                    }else if(_args[i].equalsIgnoreCase("-expWorkspace")){
                        _apexparms.add("-expWorkspace");
                    }else if(_args[i].equalsIgnoreCase("-expMinimal")){
                        _apexparms.add("-expMinimal");
                    }else if(_args[i].equalsIgnoreCase("-expFiles")){
                        _apexparms.add("-expFiles");
                    }else if(_args[i].equalsIgnoreCase("-expFeedback")){
                        _apexparms.add("-expFeedback");
                    }else if(_args[i].equalsIgnoreCase("-expTeamdevdata")){
                        _apexparms.add("-expTeamdevdata");
                    }else if(_args[i].equalsIgnoreCase("-deploymentSystem")){
                        _apexparms.add("-deploymentSystem");
                        _apexparms.add(checkArg(_args[++i]));
                    }else if(_args[i].equalsIgnoreCase("-expFeedbackSince")){
                        //the date must be given as yyyyMMdd
                        SimpleDateFormat dtFmt = new SimpleDateFormat("yyyyMMdd");
                        // The value is checked only by parsing it with the yyyyMMdd pattern. The
                        // unchanged token is forwarded, and a ParseException becomes a
                        // ProcessFailedException that names the bad value.
                        String feedbackSince ="";
                        try {
                            feedbackSince = checkArg(_args[++i]);
                            dtFmt.parse(feedbackSince);
                            _apexparms.add("-expFeedbackSince");
                            _apexparms.add(feedbackSince);
                        }catch(ParseException e)
                        {
                            throw new ProcessFailedException(new InvalidParameterException("Bad expFeedbackSince "+ feedbackSince),"process_args");
                        }
                    }else if(_args[i].equalsIgnoreCase("-expOriginalIds")){
                        _apexparms.add("-expOriginalIds");
                    }else if(_args[i].equalsIgnoreCase("-split")){
                        // Split is recorded in both places, for the generator options and for the
                        // APEX export.
                        _parms.put("split", "true");
                        _apexparms.add("-split");
                    }else if(_args[i].equalsIgnoreCase("-expNoSubscriptions")){
                        _apexparms.add("-expNoSubscriptions");
                    }else if(_args[i].equalsIgnoreCase("-expComments")){
                        _apexparms.add("-expComments");
                    }else if(_args[i].equalsIgnoreCase("-expSupportingObjects")){
                        // Only the exact strings "Y", "I" and "N" pass. The comparison is
                        // case-sensitive, so "y" is rejected.
                        String[] supportingObjectsValues = {"Y","I", "N" };
                        String _expSupportingObjects = checkArg(_args[++i]);
                        if(!Arrays.asList(supportingObjectsValues).contains(_expSupportingObjects)){
                            throw new ProcessFailedException(new InvalidParameterException("Bad expSupportingObjects "+ _expSupportingObjects),"process_args");                            
                        }
                        _apexparms.add("-expSupportingObjects");
                        _apexparms.add(_expSupportingObjects);
                    }else if(_args[i].equalsIgnoreCase("-expACLAssignments")){
                        _apexparms.add("-expACLAssignments");
                    }else if(_args[i].equalsIgnoreCase("-expLocked")){
                        _apexparms.add("-expLocked");
                    }else if(_args[i].equalsIgnoreCase("-nochecksum")){
                        _apexparms.add("-nochecksum");
                    }else if(_args[i].equalsIgnoreCase("-dir")){
                        // Unlike the other value flags, a trailing -dir raises an explicit error
                        // instead of being skipped. The raw value is kept under "dir", which doDoc
                        // reads.
                        if(i == _args.length - 1){
                            throw new ProcessFailedException(new InvalidParameterException("Bad -dir "),"process_args");
                        }
                        String dir = _args[++i];
                        _apexparms.add("-dir");
                        _apexparms.add(checkArg(dir));
                        _parms.put("dir", dir);
                    }else if(_args[i].equalsIgnoreCase("-list")){
                        _apexparms.add("-list");
                    }else if(_args[i].equalsIgnoreCase("-changesSince")){
                        // As with -dir, a missing value is reported rather than ignored.
                        if(i == _args.length - 1){
                            throw new ProcessFailedException(new InvalidParameterException("Bad -changesSince "),"process_args");
                        }
                        _apexparms.add("-changesSince");
                        _apexparms.add(checkArg(_args[++i]));                        
                    }else if(_args[i].equalsIgnoreCase("-changesBy")){
                        if(i == _args.length - 1){
                            throw new ProcessFailedException(new InvalidParameterException("Bad -changesBy "),"process_args");
                        }
                        _apexparms.add("-changesBy");
                        _apexparms.add(checkArg( _args[++i]));                                                
                    }else if(_args[i].equalsIgnoreCase("-expComponents")){
                        // Consumes every remaining token, each prefixed with "#". For example,
                        // "-expComponents PAGE:1 LOV:2" becomes "#PAGE:1#LOV:2". The flag
                        // therefore has to come last, because any later flags would be swallowed
                        // as components.
                        String _components="";
                        while(i < _args.length - 1){
                           _components += "#" +  _args[++i];
                        }
                        _apexparms.add("-expComponents");
                        _apexparms.add(_components);                        
                    }else{
                       // Any flag not matched above stops the parse and names the token.
                       throw new ProcessFailedException(new InvalidParameterException("ERROR: Unknown parameter or bad value supplied " + _args[i]),"process_args");
                    }                
                } //Not a flag (start with -) so a command or sub command
                else{
                    // "help" takes over as the command, and a command already seen becomes the
                    // help topic: "lb update help" gives command "help" with topic "update". In
                    // "lb help update", the later "update" reaches the branch below and becomes
                    // the topic.
                    if(_args[i].equalsIgnoreCase("help")){
                        if(_command != null && !_command.isEmpty()){
                            _parms.put("help", _command);
                            _command = _args[i];
                        }else{
                            _command = _args[i];
                        }
                    }
                   //no command yet this is a sub command
                    else if(_command != null && !_command.isEmpty()){
                        // Once a command is set, a further plain word must be a known sub-command,
                        // and it is stored as the help topic; any other word is an error.
                        if(!commands.contains(_args[i])){
                            throw new ProcessFailedException(new InvalidParameterException("ERROR: Unknown parameter or bad value supplied " + _args[i]),"process_args");
                        }
                        _parms.put("help", _args[i]);
                    }else{
                        _command=_args[i];                
                    }
                    // Keeps the "command" entry in step with _command for the code that receives
                    // the whole map.
                    _parms.put("command", _command    ); 
                }
            }catch(Exception e){
                // ProcessFailedException is rethrown so that validation errors reach the user.
                // Anything else, typically the index overflow from a flag without a value, skips
                // the token and parsing goes on.
                if(e instanceof ProcessFailedException){
                    throw e;
                }
                 //Ignore, e.g. a flag given without its value
                    continue;                
            }
        }
        // Catches input with no plain word at all, where _command is still null, as well as
        // unknown or differently cased command names.
        if(!commands.contains(_command)){
            throw new ProcessFailedException(new InvalidParameterException("ERROR: Unknown command supplied please check your arguments. - " + _command),"processArgs");            
        }
        //genschema, version, data and gencontrolfile need no further arguments.
        if(_args.length == 2 && !_command.equalsIgnoreCase("genschema") && !_command.equalsIgnoreCase("version") && !_command.equalsIgnoreCase("data") && !_command.equalsIgnoreCase("gencontrolfile")){
          throw new ProcessFailedException(new InvalidParameterException("ERROR: Invalid number or parameters supplied unable to do anything. "),"processArgs");            
        }        
        if(getBool("debug"))printArgs();
     }
    
    /**
     * Chooses help text from the "help" topic and, for genobject, from the type. An unknown
     * non-empty type prints the database object help with the type list, and an empty type prints
     * all modes through genObjectHelp. A topic that matches nothing, including the default "",
     * prints the overview.
     */
    private void doHelp(Connection conn,ScriptRunnerContext ctx){
        //Only help on the main sub command is supported.
        String _help = _parms.get("help");
        String _type = _parms.get("type");
        if(_help.equalsIgnoreCase("genobject")){
            if(_type.equalsIgnoreCase("APEX")){
                ctx.write(Messages.getString("LB_HELP_GENOBJECT_APEX"));
            }
            else if(_type.equalsIgnoreCase("ORDS")){
                ctx.write(Messages.getString("LB_HELP_GENOBJECT_ORDS"));
            }else if(!_type.equalsIgnoreCase("")){
                ctx.write(Messages.getString("LB_HELP_GENOBJECT"));
                ctx.write(Messages.getString("LB_OBJECT_TYPES"));                
            }else{
                genObjectHelp(ctx,conn);                
            }
        }
        else if(_help.equalsIgnoreCase("genschema")){
            ctx.write(Messages.getString("LB_HELP_GENSCHEMA"));            
        }else if(_help.equalsIgnoreCase("gencontrolfile")){
            ctx.write(Messages.getString("LB_HELP_GENCONTROLFILE"));            
        }else if(_help.equalsIgnoreCase("update")){
            ctx.write(Messages.getString("LB_HELP_UPDATE"));                    
        }else if(_help.equalsIgnoreCase("updatesql")){
            ctx.write(Messages.getString("LB_HELP_UPDATESQL"));                        
        }else if(_help.equalsIgnoreCase("rollback")){
            ctx.write(Messages.getString("LB_HELP_ROLLBACK"));   
        }else if(_help.equalsIgnoreCase("rollbacksql")){
            ctx.write(Messages.getString("LB_HELP_ROLLBACKSQL"));              
        }else if(_help.equalsIgnoreCase("diff")){
            ctx.write(Messages.getString("LB_HELP_DIFF"));                                
        }else if(_help.equalsIgnoreCase("dbdoc")){//dbdoc
            ctx.write(Messages.getString("LB_HELP_DBDOC"));            
        }else if(_help.equalsIgnoreCase("status")){
            ctx.write(Messages.getString("LB_HELP_STATUS"));                        
        }else if(_help.equalsIgnoreCase("version")){
            ctx.write(Messages.getString("LB_HELP_VERSION"));                     
        }else if(_help.equalsIgnoreCase("validate")){
            ctx.write(Messages.getString("LB_HELP_VALIDATE"));
            
        }else if(_help.equalsIgnoreCase("changelogsync")){
            ctx.write(Messages.getString("LB_HELP_CHANGELOGSYNC"));  
            
        }else if(_help.equalsIgnoreCase("listlocks")){
            ctx.write(Messages.getString("LB_HELP_LISTLOCKS"));
            
        }else if(_help.equalsIgnoreCase("releaselocks")){
            ctx.write(Messages.getString("LB_HELP_RELEASELOCKS"));  
            
        }else if(_help.equalsIgnoreCase("clearchecksums")){
           ctx.write(Messages.getString("LB_HELP_CLEARCHECKSUMS"));
           
        }else if(_help.equalsIgnoreCase("data")){
           ctx.write(Messages.getString("LB_HELP_DATA"));
            
         }else{
            ctx.write(getHelp());
         }
    }

    private boolean getBool(String name)
    {
        // parseBoolean is true only for "true", ignoring case, so an absent key or any other text
        // counts as false.
        return Boolean.parseBoolean(_parms.get(name));
    }
    
    /**
     * The Generator receives the whole option map. Destroy runs in finally, so it is released on
     * failure too.
     */
    private void genSchema(Connection conn, ScriptRunnerContext ctx) throws ProcessFailedException{
        Generator gen = new Generator(conn,ctx);
        try{
            gen.doSchemaExport(_parms);
        } catch(Exception e){
            if(e instanceof ProcessFailedException){
                throw (ProcessFailedException)e;
            } else{
                throw new ProcessFailedException(e,Thread.currentThread().getStackTrace()[1].getMethodName());
            }
        }
        finally{
            gen.Destroy();
        }
    }
    
    private void genObjectApex(Connection conn, ScriptRunnerContext ctx) throws ProcessFailedException{
        Generator gen = new Generator(conn,ctx);
        // The APEX arguments must be set before writeApexChangeLog, which is called with the same
        // option map.
        gen.setApexArgs(_apexparms);
        try{
            gen.writeApexChangeLog(_parms);
        } catch(Exception e){
            if(e instanceof ProcessFailedException){
                throw (ProcessFailedException)e;
            } else{
                throw new ProcessFailedException(e,Thread.currentThread().getStackTrace()[1].getMethodName());
            }
        }
        finally{
            gen.Destroy();
        }
    }
    
    /**
     * Chooses a free file name for the ORDS changelog. With no name it tries
     * "ords-rest_schema.xml". With -name HR it tries "ords-rest_hr.xml", then "ords-rest_hr1.xml",
     * "ords-rest_hr2.xml" and so on, until no such file exists in the current directory. Only the
     * simple name is stored under "filename" for the Generator.
     */
    private void genObjectOrds(Connection conn, ScriptRunnerContext ctx) throws ProcessFailedException{
        Generator gen = new Generator(conn,ctx);
        String fileName;
        if(_parms.get("name") == null || _parms.get("name").equals("")){
            fileName = "ords-rest_schema";
        }else {
            fileName = ("ords-rest" + "_" + _parms.get("name")).toLowerCase();
        }
        String baseName = fileName;
        int count =1;
        File file =  new File(ctx.prependCD(FileUtils.decodeIfFile(fileName + ".xml")));
        while(file.exists()){
           fileName = (baseName+count++ + ".xml").toLowerCase();
           file = new File(ctx.prependCD(FileUtils.decodeIfFile(fileName)));
        }
        fileName = file.getName();
        try{
            createOrReplaceParam(_parms, "filename", fileName);
            gen.writeOrdsChangeLog(_parms);
            ctx.write(MessageFormat.format(Messages.getString("LB_FILE_CREATED"),fileName));            
        } catch(Exception e){
            if(e instanceof ProcessFailedException){
                throw (ProcessFailedException)e;
            } else{
                throw new ProcessFailedException(e,Thread.currentThread().getStackTrace()[1].getMethodName());
            }
        }
        finally{
            gen.Destroy();
        }
    }
    
    private void genObjectDB(Connection conn, ScriptRunnerContext ctx) throws ProcessFailedException{
        String name;
        // A name containing a double quote is passed through Service.handleMixedCase; any other
        // name is uppercased. The result replaces "name" in the map, so the Generator sees the
        // normalised form.
        if(_parms.get("name").contains("\"")){
            name = Service.handleMixedCase(_parms.get("name"),true);
        }else{
            name = _parms.get("name").toUpperCase();
        }
        
        this.createOrReplaceParam(_parms, "name", name);
        Generator gen = new Generator(conn,ctx);
        
        
        // Builds the file name from name and type, lowercased. For -name emp -type table it tries
        // "emp_table.xml", then "emp_table1.xml", "emp_table2.xml" and so on. The counter goes
        // after the type, and existence is checked in the current directory.
        String fileName = (name + "_" + _parms.get("type") + ".xml").toLowerCase();
        int count =1;
        File file = new File(ctx.prependCD(FileUtils.decodeIfFile(fileName)));
        while(file.exists()){
           fileName = (name + "_" + _parms.get("type") + count++ + ".xml").toLowerCase();
           file = new File(ctx.prependCD(FileUtils.decodeIfFile(fileName)));
        }    
        try{
            createOrReplaceParam(_parms, "filename", fileName);
            gen.writeChangeLog(_parms);
            ctx.write(MessageFormat.format(Messages.getString("LB_FILE_CREATED"),fileName));            
        } catch(Exception e){
            if(e instanceof ProcessFailedException){
                throw (ProcessFailedException)e;
            } else{
                throw new ProcessFailedException(e,Thread.currentThread().getStackTrace()[1].getMethodName());
            }
        }
        finally{
            gen.Destroy();
        }
    }
    
    private void genControlFile(Connection conn, ScriptRunnerContext ctx) throws ProcessFailedException{
        Generator gen = new Generator(conn,ctx);       
        // The full path, current directory plus "controller.xml", is what is passed to
        // writeMasterLog and also what is reported. This name gets no numbering loop.
        String fileName = ctx.prependCD((CONTROLLER_STRING + ".XML").toLowerCase());
        try{
            gen.writeMasterLog(fileName);
            ctx.write(MessageFormat.format(Messages.getString("LB_FILE_CREATED"),fileName));            
        } catch(Exception e){
            if(e instanceof ProcessFailedException){
                throw (ProcessFailedException)e;
            } else{
                throw new ProcessFailedException(e,Thread.currentThread().getStackTrace()[1].getMethodName());
            }
        }
        finally{
            gen.Destroy();
        }                
    }
    
    private void doDoc(Connection conn, ScriptRunnerContext ctx) throws ProcessFailedException{       
        try{
                // The accessor is rooted at the current directory, so a relative -changelog
                // resolves there.
                Liquibase liquibase = getLiquibase(ctx,_parms.get("changelog"),ctx.prependCD(""),new JdbcConnection(conn));
                Database database = liquibase.getDatabase();
                String dir =   _parms.get("dir");
                // A dir of "." becomes the current directory, and a leading dot is replaced by it,
                // so "./docs" becomes the current directory followed by "/docs". Other values are
                // used as given.
                if(dir.equalsIgnoreCase(".")){
                   dir = FileUtils.getCWD(ctx);
                }else if(dir.startsWith(".")){
                    dir = FileUtils.getCWD(ctx) + dir.substring(1);
                }                
                liquibase.generateDocumentation(dir, new Contexts(_parms.get("context")), new LabelExpression(_parms.get("label")));
                ctx.write(MessageFormat.format(Messages.getString("LB_DBDOC_DONE"),dir));
                // For an OracleDatabaseV2 the collected errors are printed after the documentation
                // is generated, and the Generator it holds is destroyed. A log file is written
                // only under -log and only when errors exist.
                if(database instanceof OracleDatabaseV2){
                    List<String> errors = ((OracleDatabaseV2)database).getAllErrors();
                    ctx.write("######## ERROR SUMMARY ##################\n");
                    ctx.write("Errors encountered:" + errors.size()  + "\n\n");
                    for(String error: errors){
                        ctx.write(error + "\n");
                    } 
                    if(((OracleDatabaseV2)database).getGenerator() != null){
                           ((OracleDatabaseV2)database).getGenerator().Destroy();
                    }
                    if(getBool("log") && errors.size() > 0){
                        // The log name is the changelog name plus "-ERRORS-" and the epoch
                        // milliseconds. For changelog "ctl.xml" it is "ctl.xml-ERRORS-" followed
                        // by the millisecond count and ".log".
                        String fileName = _parms.get("changelog") + "-ERRORS-" + new Date().getTime() + ".log";
                        Writer fileWriter = new FileWriter(ctx.prependCD("") + fileName);     
                        fileWriter.write("######## ERROR SUMMARY ##################\n");
                        fileWriter.write("Errors encountered:" + errors.size() + "\n\n");
                        for(String error: errors){
                            fileWriter.write(error + "\n");
                        } 
                        fileWriter.close();
                    }
                }
         } catch (Exception e){
            if(e instanceof ProcessFailedException){
                throw (ProcessFailedException)e;
            } else{
                throw new ProcessFailedException(e,Thread.currentThread().getStackTrace()[1].getMethodName());
            }
        } 
    }
    
    /*
     * change log iterator with the should-run, context, label, dbms and ignore filters
     */
    
    protected ChangeLogIterator getStandardChangelogIterator(Contexts contexts, LabelExpression labelExpression,DatabaseChangeLog changeLog, Database database) throws DatabaseException { 
        // The iterator yields only change sets that pass all five filters, so doUpdate visits just
        // the sets the update would consider.
        return new ChangeLogIterator(changeLog, 
                new ChangeSetFilter[]{new ShouldRunChangeSetFilter(database, true), new ContextChangeSetFilter(contexts), new LabelChangeSetFilter(labelExpression), new DbmsChangeSetFilter(database), new IgnoreChangeSetFilter()}); 
    }
    
    private void doUpdate(Connection conn, ScriptRunnerContext ctx, StringWriter writer) throws ProcessFailedException{
        try{
                // Context and label come from the map, and resetParms defaults both to "".
                Liquibase liquibase = getLiquibase(ctx,_parms.get("changelog"),ctx.prependCD(""),new JdbcConnection(conn)); 
                Database database = liquibase.getDatabase();
                // With -log, an output stream to "<changelog>-<epoch millis>.log" in the current
                // directory is handed to an OracleDatabaseV2, ahead of the update.
                if(getBool("log")){
                        String fileName = _parms.get("changelog") + "-" + new Date().getTime() + ".log";
                        FileOutputStream fw =  new FileOutputStream(ctx.prependCD("") + fileName);
                        BufferedOutputStream out = new BufferedOutputStream(fw);
                        if(database instanceof OracleDatabaseV2){
                            ((OracleDatabaseV2)database).setOutWriter(out);
                        }
                                              
                }   
                //visit the change sets that will run before the update itself
                DatabaseChangeLog changeLog = liquibase.getDatabaseChangeLog();
                ChangeLogIterator changeLogIterator = getStandardChangelogIterator(new Contexts(_parms.get("context")), new LabelExpression(_parms.get("label")), changeLog, database);
                // The deployment id is generated before it is read, so the skipped-change visitor
                // and the update that follows share the same id in this call.
                ChangeLogHistoryServiceFactory.getInstance().getChangeLogService(database).generateDeploymentId();
                // The filtered change sets are walked once with OracleSkippedChangeVisitor before
                // the real update runs.
                changeLogIterator.run(new OracleSkippedChangeVisitor(ChangeLogHistoryServiceFactory.getInstance().getChangeLogService(database).getDeploymentId()),
                        new RuntimeEnvironment(database, new Contexts(_parms.get("context")), new LabelExpression(_parms.get("label"))));
                // A null writer runs the update against the database, and a StringWriter collects
                // the SQL instead, for updatesql.
                if(writer==null){
                    liquibase.update(new Contexts(_parms.get("context")), new LabelExpression(_parms.get("label")));
                }else{
                    liquibase.update(new Contexts(_parms.get("context")), new LabelExpression(_parms.get("label")), writer);
                }
                // The error summary is printed only when changes were actually run. The error log
                // file is then written whenever errors exist, with or without -log.
                if(database instanceof OracleDatabaseV2 && writer == null){
                    List<String> errors = ((OracleDatabaseV2)database).getAllErrors();
                    ctx.write("######## ERROR SUMMARY ##################\n");
                    ctx.write("Errors encountered:" + errors.size()  + "\n\n");
                    for(String error: errors){
                        ctx.write(error + "\n");
                    } 
                    if(((OracleDatabaseV2)database).getGenerator() != null){
                           ((OracleDatabaseV2)database).getGenerator().Destroy();
                    }
                    if(errors.size() > 0){
                       String fileName = _parms.get("changelog") + "-ERRORS-" + new Date().getTime() + ".log";
                       Writer fileWriter = new FileWriter(ctx.prependCD("") + fileName);     
                       fileWriter.write("######## ERROR SUMMARY ##################\n");
                       fileWriter.write("Errors encountered:" + errors.size() + "\n\n");
                       for(String error: errors){
                           fileWriter.write(error + "\n");
                       } 
                       fileWriter.close();
                    }               
                }
                // createLogView runs on every path that reaches here, including updatesql.
                if(database instanceof OracleDatabaseV2){
                    ((OracleDatabaseV2)database).createLogView(ctx);
                }
           } catch (Exception e){
                if(e instanceof ProcessFailedException){
                    ((ProcessFailedException)e).getOriginalException().printStackTrace();
                    throw (ProcessFailedException)e;
                } else{
                    throw new ProcessFailedException(e,Thread.currentThread().getStackTrace()[1].getMethodName());
                }
           } 
    }
    
    private void doRollback(Connection conn, ScriptRunnerContext ctx,StringWriter writer) throws ProcessFailedException{
        try{
                // The Database is resolved from the raw connection, and Liquibase is built on that
                // Database's connection. The OracleDatabaseV2 checks below use this instance.
                Database database = DatabaseFactory.getInstance().findCorrectDatabaseImplementation(new JdbcConnection(conn));
                Liquibase liquibase = getLiquibase(ctx,_parms.get("changelog"),ctx.prependCD(""),database.getConnection()); 
                SimpleDateFormat dtFmt = new SimpleDateFormat("MM/dd/yyyy");
                int count =0;
                Date date =null;
                try {
                    // A missing or non-numeric -count becomes 0. Negative values cannot come in
                    // through -count, because checkArg rejects tokens starting with "-".
                    count = Integer.valueOf(_parms.get("count"));
                }catch(Exception e){
                    //missing or invalid count
                    count =0;
                }
                try{
                   // The date uses the MM/dd/yyyy pattern. When -date was not given, the key is
                   // absent, parse fails, and the date stays null.
                   date = dtFmt.parse(_parms.get("date"));
                }catch(Exception e){
                    //missing or invalid date
                    date = null;
                }
                // Exactly one of count and date must select the rollback. Neither is an error, and
                // a date together with a positive count is an error. For example, -count 3 alone
                // rolls back the last 3 change sets.
                if(date == null && count == 0){
                   throw new ProcessFailedException(new InvalidParameterException("ERROR: count or date must be supplied"),Thread.currentThread().getStackTrace()[1].getMethodName());                    
                }else if(date != null && count > 0){
                   throw new ProcessFailedException(new InvalidParameterException("ERROR: either count or date must be supplied not both "),Thread.currentThread().getStackTrace()[1].getMethodName());                                        
                }else if(count > 0){
                    // As with update, a null writer executes the rollback and a StringWriter
                    // collects the SQL for rollbacksql.
                    if(writer == null){
                        liquibase.rollback(count,new Contexts(_parms.get("context")),new LabelExpression(_parms.get("label")));
                    }else{
                        liquibase.rollback(count,new Contexts(_parms.get("context")),new LabelExpression(_parms.get("label")),writer);                        
                    }
                }else if(date != null){
                    if(writer == null){
                        liquibase.rollback(date,new Contexts(_parms.get("context")),new LabelExpression(_parms.get("label")));
                    }else{
                        liquibase.rollback(date,new Contexts(_parms.get("context")),new LabelExpression(_parms.get("label")),writer);                        

                    }
                }else{                   
                    throw new ProcessFailedException(new InvalidParameterException("ERROR: Don't know how to apply rollback "),Thread.currentThread().getStackTrace()[1].getMethodName());                                                            
                }
                // Same error summary and optional -log error file as in doDoc.
                if(database instanceof OracleDatabaseV2){
                    List<String> errors = ((OracleDatabaseV2)database).getAllErrors();
                    ctx.write("######## ERROR SUMMARY ##################\n");
                    ctx.write("Errors encountered:" + errors.size()  + "\n\n");
                    for(String error: errors){
                        ctx.write(error + "\n");
                    } 
                    if(((OracleDatabaseV2)database).getGenerator() != null){
                           ((OracleDatabaseV2)database).getGenerator().Destroy();
                    }
                    if(getBool("log") && errors.size() > 0){
                        String fileName = _parms.get("changelog") + "-ERRORS-" + new Date().getTime() + ".log";
                        Writer fileWriter = new FileWriter(ctx.prependCD("") + fileName);     
                        fileWriter.write("######## ERROR SUMMARY ##################\n");
                        fileWriter.write("Errors encountered:" + errors.size() + "\n\n");
                        for(String error: errors){
                            fileWriter.write(error + "\n");
                        } 
                        fileWriter.close();
                    }
                }
           } catch (Exception e){
                if(e instanceof ProcessFailedException){
                    throw (ProcessFailedException)e;
                } else{
                    throw new ProcessFailedException(e,Thread.currentThread().getStackTrace()[1].getMethodName());
                }
           } 
    }
     
    private void doStatus(Connection conn, ScriptRunnerContext ctx) throws ProcessFailedException{
        try{
                // Verbose status for the given context string is written straight to the context's
                // output stream.
                Liquibase liquibase = getLiquibase(ctx,_parms.get("changelog"),ctx.prependCD(""),new JdbcConnection(conn));                                
                liquibase.reportStatus(true,_parms.get("context"),new OutputStreamWriter(ctx.getOutputStream()));                           
        } catch (Exception e){
           if(e instanceof ProcessFailedException){
               throw (ProcessFailedException)e;
           } else{
               throw new ProcessFailedException(e,Thread.currentThread().getStackTrace()[1].getMethodName());
           }
        } 
    }
    
    private void doValidate(Connection conn, ScriptRunnerContext ctx) throws ProcessFailedException{
        try{
                Liquibase liquibase = getLiquibase(ctx,_parms.get("changelog"),ctx.prependCD(""),new JdbcConnection(conn));                                
                // validate signals an invalid changelog by throwing, which ends up in the generic
                // error message, so the success message is written only after it returns.
                liquibase.validate();
                ctx.write(MessageFormat.format(Messages.getString("LB_FILE_VALID"),_parms.get("changelog")));                          
        } catch (Exception e){
           if(e instanceof ProcessFailedException){
               throw (ProcessFailedException)e;
           } else{
               throw new ProcessFailedException(e,Thread.currentThread().getStackTrace()[1].getMethodName());
           }
        } 
    }

    
    // Write a supplied string to a new file in the sqlcl cwd, numbering the name if it exists; returns the file name
    private String writeFile(ScriptRunnerContext ctx, String fileName, String data) throws IOException {
        // Paths are built by joining the current directory and the name with "/".
        String cwd = FileUtils.getCWD(ctx);	
        Path path = Paths.get(cwd + "/" + fileName);
        int i = 1;

        while(Files.exists(path)){
        	// The counter goes before every "." in the original name, because String.replace
        	// changes each occurrence. "data.xml" is tried first, then "data1.xml", "data2.xml"
        	// and so on, until the name is free.
        	String newFile = fileName.replace(".", i + ".");
        	i++;
        	path = Paths.get(cwd + "/" + newFile);
        }
        
        BufferedWriter writer = new BufferedWriter(new FileWriter(path.toFile()));
        writer.write(data);
        writer.close();
        // Returns only the final file name, which the caller reports to the user.
        return path.toFile().getName();
        
    }  
    
    private void doData(Connection conn, ScriptRunnerContext ctx) throws ProcessFailedException{       
        try{
            
            StandardObjectChangeFilter.FilterType type = null;
            StandardObjectChangeFilter filter = null;
            
            // No changelog and no directory are needed here, because the data changelog is
            // generated from the live schema.
            Liquibase liquibase = getLiquibase(ctx,null,null,new JdbcConnection(conn)); 
            Database database = liquibase.getDatabase();
            // Data is read from the connection's default catalog and schema.
            CatalogAndSchema catalogAndSchema= new CatalogAndSchema(database.getDefaultCatalogName(), database.getDefaultSchemaName());
            // The four arguments switch off catalog, schema and tablespace in the output and pass
            // no schema comparisons.
            DiffOutputControl diffOutputControl = new DiffOutputControl(false, false, false, null);
            
            // Output is collected in memory as UTF-8 and decoded with the same charset before it
            // is written to the file.
            ByteArrayOutputStream bao = new ByteArrayOutputStream();  
            PrintStream ps = new PrintStream(bao, true, "UTF-8");
            // With -object, the uppercased pattern is included, or excluded when -filter is
            // "exclude" in any case. For example, "-object emp,dept" becomes "EMP,DEPT".
            if (_parms.get("object")!=null){
                if (_parms.get("filter")!=null && _parms.get("filter").equalsIgnoreCase("exclude")){
                    type = StandardObjectChangeFilter.FilterType.EXCLUDE;
                }
                else{
                    type = StandardObjectChangeFilter.FilterType.INCLUDE;
                }
                String tableNamesPattern = _parms.get("object").toUpperCase();
                filter = new StandardObjectChangeFilter(type,tableNamesPattern); 
                diffOutputControl.setObjectChangeFilter(filter);
            }
            else if (_parms.get("filter")!=null || _parms.get("object")!=null){ 
                throw new ProcessFailedException(new InvalidParameterException("Invalid Parameters"),"Invalid Parameters");
            }
            else{
                    // With neither option, the three Liquibase tracking tables are excluded, so
                    // their rows are not exported.
                    type = StandardObjectChangeFilter.FilterType.EXCLUDE;
                    String tableNamesPattern = "DATABASECHANGELOG_ACTIONS,DATABASECHANGELOGLOCK,DATABASECHANGELOG";
                 
                    filter = new StandardObjectChangeFilter(type,tableNamesPattern);
                    diffOutputControl.setObjectChangeFilter(filter);
            }
            
            DiffToChangeLog diffToChangeLog = new DiffToChangeLog(diffOutputControl); 
            // Only the Data type is snapshotted, so the changelog carries table rows and not
            // structure.
            liquibase.generateChangeLog(catalogAndSchema, diffToChangeLog, ps, new Class[]{Data.class});  
            ps.close();
            // Saved as "data.xml", or as the first free numbered variant, in the current
            // directory.
            String file = writeFile(ctx, "data.xml", bao.toString("UTF-8"));
            ctx.write(MessageFormat.format(Messages.getString("LB_FILE_CREATED"), file));                              
       } catch (Exception e){
            if(e instanceof ProcessFailedException){
                throw (ProcessFailedException)e;
            } else{
                throw new ProcessFailedException(e,Thread.currentThread().getStackTrace()[1].getMethodName());
            }
       } 
    }
    
    private void doClearCheckSums(Connection conn, ScriptRunnerContext ctx) throws ProcessFailedException{
        try{
                Liquibase liquibase = getLiquibase(ctx,_parms.get("changelog"),ctx.prependCD(""),new JdbcConnection(conn));                                
                // Clears the stored checksums through Liquibase; a failure is wrapped and reported
                // like any other error.
                liquibase.clearCheckSums();
                ctx.write(MessageFormat.format(Messages.getString("LB_CHECK_SUCCESS"),_parms.get("changelog")));                          
        } catch (Exception e){
           if(e instanceof ProcessFailedException){
                throw (ProcessFailedException)e;
           } else{
                throw new ProcessFailedException(e,Thread.currentThread().getStackTrace()[1].getMethodName());
           }
        } 
    }
    
    /**
     * When called from handleEvent's cleanup, message is false. Building the Liquibase instance
     * still runs the OracleDatabaseV2 setup in getLiquibase, and any failure from it is ignored by
     * that caller.
     */
    private void doReleaseLocks(Connection conn, ScriptRunnerContext ctx,boolean message) throws ProcessFailedException{
        try{
                Liquibase liquibase = getLiquibase(ctx,_parms.get("changelog"),ctx.prependCD(""),new JdbcConnection(conn));                                
                liquibase.forceReleaseLocks();
                if(message) ctx.write(MessageFormat.format(Messages.getString("LB_LOCK_SUCCESS"),_parms.get("changelog")));                          
        } catch (Exception e){
             if(e instanceof ProcessFailedException){
                 throw (ProcessFailedException)e;
             } else{
                 throw new ProcessFailedException(e,Thread.currentThread().getStackTrace()[1].getMethodName());
             }
        } 
    }
      
    private void doLogSync(Connection conn, ScriptRunnerContext ctx) throws ProcessFailedException{
        try{
                Liquibase liquibase = getLiquibase(ctx,_parms.get("changelog"),ctx.prependCD(""),new JdbcConnection(conn));                                
                liquibase.changeLogSync(new Contexts(_parms.get("context")), new LabelExpression(_parms.get("label")),new OutputStreamWriter(ctx.getOutputStream()));                          
        } catch (Exception e){
           if(e instanceof ProcessFailedException){
                throw (ProcessFailedException)e;
           } else{
                throw new ProcessFailedException(e,Thread.currentThread().getStackTrace()[1].getMethodName());
           }
        } 
    }
    
    private void doListLocks(Connection conn, ScriptRunnerContext ctx) throws ProcessFailedException{
        try{
                Liquibase liquibase = getLiquibase(ctx,_parms.get("changelog"),ctx.prependCD(""),new JdbcConnection(conn));                                
                DatabaseChangeLogLock[] locks = liquibase.listLocks();
                // Locks are printed as tab-separated ID and USER lines; an empty array prints the
                // no-locks message.
                if(locks.length > 0){
                    ctx.write("\nID\t\tUSER\n");   
                    for(DatabaseChangeLogLock lock :locks){
                        ctx.write(lock.getId() + "\t\t" + lock.getLockedBy() + "\n");                          
                    }
                }else{
                    ctx.write(Messages.getString("LB_NO_LOCKS"));                              
                }
        } catch (Exception e){
           if(e instanceof ProcessFailedException){
               throw (ProcessFailedException)e;
           } else{
               throw new ProcessFailedException(e,Thread.currentThread().getStackTrace()[1].getMethodName());
           }
        } 
    }
    
    private void doDiff(Connection conn, ScriptRunnerContext ctx) throws ProcessFailedException{       
        Connection compared = null;
        try{
                //Connection to the database to compare against
                compared = DriverManager.getConnection("jdbc:oracle:thin:@" + _parms.get("url"),_parms.get("user"), _parms.get("password"));                
                // Liquibase is built on the second connection, without a changelog.
                Liquibase liquibase = getLiquibase(ctx,null,null,new JdbcConnection(compared)); 
                Database database = liquibase.getDatabase();
                Database source = DatabaseFactory.getInstance().findCorrectDatabaseImplementation(new JdbcConnection(conn));
                // The current session's database is passed as the reference and the -url database
                // as the target.
                DiffResult diff = liquibase.diff(source, database, CompareControl.STANDARD);
                // The report flag defaults to true, so the text report diffResult.txt is written.
                // With -noreport a changelog, diffResult.xml, is written instead, and either file
                // is overwritten when it exists.
                if(getBool("report")){
                    writeFile("diffResult.txt",ctx,toString(diff));
                    ctx.write(MessageFormat.format(Messages.getString("LB_FILE_CREATED"),"diffResult.txt"));                                              
                }else{
                    writeFile("diffResult.xml",ctx,toChangeLog(diff));
                    ctx.write(MessageFormat.format(Messages.getString("LB_FILE_CREATED"),"diffResult.xml"));                              
                } 

                // The error summary here comes from the second connection's database object.
                if(database instanceof OracleDatabaseV2){
                    List<String> errors = ((OracleDatabaseV2)database).getAllErrors();
                    ctx.write("######## ERROR SUMMARY ##################\n");
                    ctx.write("Errors encountered:" + errors.size()  + "\n\n");
                    for(String error: errors){
                        ctx.write(error + "\n");
                    } 
                    if(((OracleDatabaseV2)database).getGenerator() != null){
                           ((OracleDatabaseV2)database).getGenerator().Destroy();
                    }
                    if(getBool("log") && errors.size() > 0){
                        String fileName = _parms.get("changelog") + "-ERRORS-" + new Date().getTime() + ".log";
                        Writer fileWriter = new FileWriter(ctx.prependCD("") + fileName);     
                        fileWriter.write("######## ERROR SUMMARY ##################\n");
                        fileWriter.write("Errors encountered:" + errors.size() + "\n\n");
                        for(String error: errors){
                            fileWriter.write(error + "\n");
                        } 
                        fileWriter.close();
                    }
                }               
            } catch (Exception e){
               if(e instanceof ProcessFailedException){
                   throw (ProcessFailedException)e;
               } else{
                   throw new ProcessFailedException(e,Thread.currentThread().getStackTrace()[1].getMethodName());
               }
            }finally{
                try{
                    // The second connection is closed in every case, and a failure while closing
                    // is ignored so that it does not hide the command's own error.
                    if(compared != null) compared.close();
                }catch(SQLException e){ /* ignore failures closing the compared database */ }
            }
    }
    //Always false: this command is not a SQL*Plus command
    public boolean isSqlPlus(){
       return false;
    } 
}
