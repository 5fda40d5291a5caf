/*
 * Reads and writes process-model deployment metadata through the ProcessAudit JDBC pool. That
 * metadata covers process, step, transition, custom-field and stage definitions, process images
 * and generation receipts, and most rows are keyed by process key, model version and deployment
 * version. Each public static method takes an IData pipeline, reads its inputs from named keys,
 * runs SQL through the one shared StatementCache, and writes results back into the same pipeline,
 * often with a status and message. The cache holds a single lazily opened connection with
 * auto-commit off plus reusable insert statements, so writes stay pending until commit or
 * rollback, which also release the connection and close those statements. init must create the
 * cache first; several methods resolve a deployment version of 0 through max() queries, and
 * testGetAndInsert and lastDeploymentCleanup chain the per-table methods to copy or delete a whole
 * deployment.
 */
package wm.designer.metadata;

import com.wm.app.b2b.server.JDBCConnectionManager;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import wm.designer.ModelerUtils;

/**
 * This class provides access to the wmModeler schema in the PROCESSAUDIT database.
 */
public final class AuditLogAccess
{
    private static final boolean trace = false;
    /**
     * A single shared object exists, but the service methods are static and keep their state in
     * _stmtCache, not in instances.
     */
    static final AuditLogAccess _instance = new AuditLogAccess();
    /**
     * Charset name getDomDocument uses to decode stored receipt bytes before parsing them.
     */
    private static final String UTF_8 = "UTF-8";

    static AuditLogAccess          _newInstance()         { return new AuditLogAccess(); }
    static AuditLogAccess          _cast(Object o)          { return (AuditLogAccess)o; }

    /**
     * Creates a fresh StatementCache in the shared static field without opening a connection;
     * StatementCache.getConnection opens one on first use. Every other service dereferences
     * _stmtCache, so init has to run before them and again after shutdown.
     */
    public static final void init (IData pipeline)
      throws ServiceException
    {

        _stmtCache = new StatementCache();
    }

    public static final void shutdown (IData pipeline)
      throws ServiceException
    {

        // Returns the pooled connection, closes the cached statements and clears the field. The
        // connection check calls getConnection, which opens a connection when none is held, so
        // shutdown may acquire one only to release it straight away.
        if (_stmtCache != null)
        {
            if (_stmtCache.getConnection() != null)
            {
                _stmtCache.releaseConnection();
            }
            _stmtCache.clearStatements();
            _stmtCache = null;
        }
    }

    /**
     * Checks to make sure database connection is still alive
     * @param pipeline
     * @throws ServiceException
     */

    public static final void isConnectionUp (IData pipeline)
	throws ServiceException
    {
	// getConnection opens a new pooled connection whenever none is held or the held one is closed,
	// so "true" means a connection could be obtained now, not that one was already open. The state
	// is put as the String "true" or "false", not as a Boolean.
	IDataCursor cursor = pipeline.getCursor();
	if (_stmtCache.getConnection() != null)
	{
	    cursor.insertAfter("connectionState", "true") ;
	}
	else
	{
	    cursor.insertAfter("connectionState", "false") ;
	}
	cursor.destroy();

    }
    /**
     * Pushes the RefreshModel event (BROKER_PUSH_EVT) to the broker if the broker is connected.
     * Errors returned by the submit are ignored.
     *
     * @param pipeline
     * @throws ServiceException
     */
    public static final void brokerPush (IData pipeline) throws ServiceException
    {
	// Works on one scratch pipeline in two steps: wm.broker.util:isConnected writes its answer
	// into it, then wm.server.ed:submitMany reads the event names from nsNames. A failure in
	// either call is wrapped in a ServiceException.
	try {
	    IData pipe= IDataFactory.create() ;

	    Service.doInvoke("wm.broker.util", "isConnected",pipe ) ;
	    // Boolean.valueOf gives true only for the text "true" in any letter case; a missing value
	    // is null and gives false, so the method returns without submitting anything.
	    Boolean conn= Boolean.valueOf(ValuesEmulator.getString(pipe,"isConnected"));

	    if (!conn) return ;

	    // The array passed as nsNames holds just the refresh-model document name.
	    ValuesEmulator.put(pipe,"nsNames",BROKER_PUSH_EVT);
	    Service.doInvoke("wm.server.ed","submitMany",pipe);

	    IData [] errs = (IData[])ValuesEmulator.get(pipe, "errors");

	    if(errs!=null)
	    {
		for(int i=0;i<errs.length;i++)
		{
		}
	    }
	} catch(Exception ex)
	{
	    throw new ServiceException(ex);
	}
    }

    /**
     * Schedules a one time task that invokes brokerPush in 45 seconds,
     * unless such a task is already scheduled.
     * @param pipeline
     * @throws ServiceException
     */
    public static final void scheduleBrokerPush(IData pipeline)
	throws ServiceException {

    	// This node:service name is both what the one-time task runs and what isScheduled searches
    	// for, so changing it here changes the duplicate check too. Failures are printed and
    	// swallowed; the caller never sees a scheduling error.
    	String svcNm = "wm.designer.metadata.AuditLogAccess:brokerPush";
	try {

    		// isScheduled compares this name with the service of each existing scheduler task; a
    		// match skips scheduling, so repeated calls while a task is pending do not add
    		// another.
    		if (!isScheduled(svcNm)) {

			//Create one time task inputs
			IData cleanupIn = IDataFactory.create();
                        IDataCursor cleanupCursor = cleanupIn.getCursor();
                        cleanupCursor.insertAfter("service", svcNm);
                        cleanupCursor.insertAfter("runAsUser", "Administrator");
                        cleanupCursor.insertAfter("persistJob", "false");

                        // The run time is now plus 45000 ms, that is 45 seconds. java.sql.Date
                        // keeps the full millisecond value, so the formatter below still prints
                        // hours, minutes and seconds.
                        Date d = new Date(System.currentTimeMillis() + 45000L);
                        // SimpleDateFormat uses the JVM's default time zone, so the date and time
                        // strings are local wall-clock values.
                        SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                        String dateString = formatter.format(d);
                        // The pattern has exactly one space, between its date and time parts, so
                        // splitting at the first space gives the yyyy/MM/dd part for date and the
                        // HH:mm:ss part for time.
                        int index = dateString.indexOf(' ');
                        String date = dateString.substring(0,index);
                        String time = dateString.substring(index+1);
                        cleanupCursor.insertAfter("date", date);
                        cleanupCursor.insertAfter("time", time);
                        cleanupCursor.destroy();

                        Service.doInvoke("pub.scheduler", "addOneTimeTask", cleanupIn);
    		}
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    /**
     * Returns the names of the models in the database.
     *
     * @param pipeline
     * @throws ServiceException
     */
    public static final void getModelNames (IData pipeline)
      throws ServiceException
    {

        // Puts the live ResultSet of every WMPROCESSDEFINITION row under modelNames, not a copied
        // list; the caller walks the rows itself. The query runs on a new, uncached Statement from
        // the shared connection.
        IDataCursor cursor = pipeline.getCursor();
        ResultSet rs = null;

        try
        {

            Statement stmt = _stmtCache.createStatement();
            String sql = new String( "select * from "+ TABLE_PROCESS_DEF);
            // The statement stays open: closing it would close the ResultSet handed on below.
            rs = stmt.executeQuery(sql);

        }
        catch (Exception e)
        {
            // A query failure is wrapped and thrown before anything is put in the pipeline.
            throw new ServiceException(e);
        }

        IDataUtil.put(cursor, "modelNames", rs);
        cursor.destroy();
    }

    /**
     * Inserts a record into the WMPROCESSDEFINITION table in the PROCESSAUDIT schema.
     *
     * @param pipeline
     * @throws ServiceException
     */

    public static final void insertToProcessDefTable (IData pipeline)
      throws ServiceException
    {
	// Entry point for a service call: marks this as the first attempt so that one retry is allowed
	// after a failure that is not a constraint violation.
	final boolean ISFIRSTCALL = true;
	insertToProcessDefTable(pipeline, ISFIRSTCALL);
    }

    /**
     * Binds all 22 columns of one WMPROCESSDEFINITION row from pipeline keys and executes the
     * insert on the shared connection, leaving it uncommitted. firstcall controls the retry in the
     * catch block: true allows one recursive retry on a fresh cache, false sets ERROR and
     * rethrows.
     */
    public static final void insertToProcessDefTable (IData pipeline, boolean firstcall)
      throws ServiceException
    {

        IDataCursor cursor = pipeline.getCursor();

        // The prepared insert is reused from slot PROCESS_DEF_STMT; the slot is empty on first use
        // and after any release of the connection, because releaseConnection clears every slot.
        PreparedStatement pstmt = (PreparedStatement)_stmtCache.getStatement(PROCESS_DEF_STMT);

        try
        {
            if (pstmt == null) {
	      // The column order here fixes the parameter indexes below, from 1 for the process key to
	      // 22 for the event logging level; adding a column means changing both the list and the
	      // placeholder count.
	      pstmt = _stmtCache.getConnection().prepareStatement("insert into "+ TABLE_PROCESS_DEF + "(" + COL_PROCESS_KEY + "," + COL_MODEL_VERSION + "," + COL_PROCESS_TYPE + "," + COL_PROCESS_LABEL + "," + COL_PROCESS_PATH + "," + COL_DESCRIPTION + "," + COL_CREATED_BY + "," + COL_SINGLE_STOP + ","  + COL_DEPLOYMENT_TIME + "," + COL_STOP_COUNT + "," + COL_ENABLED + "," + COL_DEPLOYMENT_VERSION + "," + COL_TRACKING_ENABLED + "," + COL_TOOL_VERSION + "," + COL_LOG_TRANSITIONS + "," + COL_LOGGING_LEVEL + "," + COL_VOLATILE_TRACKING + "," + COL_VOLATILE_TRANSITIONS + "," + COL_OPTIMIZE_LOCALLY + "," + COL_ENABLE_RESUBMISSION + "," + COL_PROCESS_FILE + "," + COL_EDA_EVENT_LOGGING_LEVEL + ") values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
	      _stmtCache.setStatement(pstmt, PROCESS_DEF_STMT);
	    }
	    else
	    {
	      // A reused statement still carries the previous row's values; clearing them first means
	      // every row is bound from scratch.
	      pstmt.clearParameters();
	    }
            cursor.first("procID");
            // String fields are cast straight from the cursor value; a value of another type
            // throws ClassCastException, which the catch block handles like any other failure,
            // retry included.
            pstmt.setString(1, (String)cursor.getValue());
            cursor.first("processVersion");
            pstmt.setString(2, (String)cursor.getValue());
            // Integer fields use getInt with default 0, so a missing key stores 0.
            pstmt.setInt(3, IDataUtil.getInt(cursor, "processType", 0));
            cursor.first("label");
            pstmt.setString(4, (String)cursor.getValue());
            cursor.first("path");
            pstmt.setString(5, (String)cursor.getValue());
            cursor.first("description");
            pstmt.setString(6, (String)cursor.getValue());
            cursor.first("creator");
            pstmt.setString(7, (String)cursor.getValue());
            pstmt.setInt(8, IDataUtil.getInt(cursor, "singleStop", 0));

            IDataUtil.get(cursor, "deployTime");
            // The deployment time is the current instant; passing a GMT calendar to setTimestamp
            // makes the driver build the stored value in GMT rather than in the JVM's default
            // zone.
            TimeZone tz = TimeZone.getTimeZone("GMT");
            Calendar calendar = Calendar.getInstance(tz);
            pstmt.setTimestamp(9,new Timestamp(calendar.getTimeInMillis()),calendar);
            pstmt.setInt(10, IDataUtil.getInt(cursor, "stopNodeSize", 0));
            pstmt.setInt(11, IDataUtil.getInt(cursor, "enabled", 0));
            Integer deployVer = IDataUtil.getInt(cursor, "deploymentversion", 0);

            // A deploymentversion of 0 or missing means the next number is assigned:
            // getModelLastDeploymentVersion writes the highest version stored for this procID
            // across all model versions, and one is added. Example: existing versions 1, 2 and 3
            // give 4; with no rows max is NULL, read as 0, so the first deployment gets 1.
            if (deployVer.intValue() == 0)
            {
		getModelLastDeploymentVersion(pipeline);
		IDataCursor c = pipeline.getCursor();
		// Reads a separate cursor because getModelLastDeploymentVersion wrote its result into the
		// same pipeline; the version assigned replaces it there, for a retry and for the caller.
		deployVer = IDataUtil.getInt(c, "deploymentversion", 0) + 1;
		IDataUtil.putInt(c, "deploymentversion", deployVer);
		c.destroy();
	    }
            pstmt.setInt(12, deployVer);
            // For parameters 13 to 19 a missing key stores 0; getInt is only consulted when the
            // key is present.
            pstmt.setInt(13, (IDataUtil.get(cursor, "trackingenabled") != null)? IDataUtil.getInt(cursor, "trackingenabled", 0) : 0);
            pstmt.setInt(14, (IDataUtil.get(cursor, "toolVersion") != null)? IDataUtil.getInt(cursor, "toolVersion", 0) : 0);
            pstmt.setInt(15, (IDataUtil.get(cursor, "logTransitions") != null)? IDataUtil.getInt(cursor, "logTransitions", 0) : 0);
            pstmt.setInt(16, (IDataUtil.get(cursor, "loggingLevel") != null)? IDataUtil.getInt(cursor, "loggingLevel", 0) : 0);
            pstmt.setInt(17, (IDataUtil.get(cursor, "volatileTracking") != null)? IDataUtil.getInt(cursor, "volatileTracking", 0) : 0);
            // The key volatiletTransitions is spelled the same way in getProcessDefTable, so
            // values round-trip between the two methods.
            pstmt.setInt(18, (IDataUtil.get(cursor, "volatiletTransitions") != null)? IDataUtil.getInt(cursor, "volatiletTransitions", 0) : 0);
            pstmt.setInt(19, (IDataUtil.get(cursor, "optimizeLocally") != null)? IDataUtil.getInt(cursor, "optimizeLocally", 0) : 0);
            // enableResubmission is bound as a String exactly as given, null included;
            // getProcessDefTable reads it back with getString.
            pstmt.setString(20, (String)IDataUtil.get(cursor, "enableResubmission"));
            cursor.first("processFile");

            // The process file is streamed into a blob with its exact byte length; a missing file
            // binds a null stream with length 0.
            byte [] processFile = (byte [])IDataUtil.get(cursor, "processFile");

            if (processFile != null){
               pstmt.setBinaryStream(21, new ByteArrayInputStream(processFile), processFile.length);
            }
            else {
               pstmt.setBinaryStream(21, null, 0);
            }

            cursor.first("eventLogLevel");
            pstmt.setInt(22, (IDataUtil.get(cursor, "eventLogLevel") != null)? IDataUtil.getInt(cursor, "eventLogLevel", 0) : 0);

            // The connection has auto-commit off, so the row joins the open transaction and the
            // caller must commit or roll back.
            pstmt.executeUpdate();
        }
        catch (Exception e)
        {
	  // Any failure, SQL or otherwise, first discards the cache: the connection returns to the
	  // pool, every cached statement is closed, and a new empty cache is installed so the next
	  // statement use opens a new connection. Uncommitted work on the old connection is not
	  // committed here.
	  e.printStackTrace();

	  /** refresh the statement cache **/
	  if (_stmtCache != null)
	  {
	    System.err.println("WmDesigner(insertToProcessDefTable): Refreshing statement cache");
	    _stmtCache.releaseConnection();
	    _stmtCache.clearStatements();
	    _stmtCache = null;

 	    _stmtCache = new StatementCache();
	  }

	  // Reads the version that was bound: a derived version was already written back to the
	  // pipeline above.
	  Integer deployVerUsed = IDataUtil.getInt(cursor, "deploymentversion", 0);

            /** if deploy version already exists, says it was already deployed **/
	  if( e instanceof SQLIntegrityConstraintViolationException )
	  {
	    // A unique-key violation means this process and deployment version already exist;
	    // ClusterConstraint is set and no retry happens. The method then falls through and still
	    // sets status to SUCCESS, so callers must check ClusterConstraint to detect it.
	    System.err.println("WmDesigner(insertToProcessDefTable): Deployment version [" + deployVerUsed + "] was already deployed");
            IDataUtil.put(cursor, "ClusterConstraint", "true");
          }
	  else
	  {
	    /** for any other exception, try one more time to run the service **/
	    if ( !firstcall )
	    {
	      IDataUtil.put(cursor, "message", "Error inserting into " + TABLE_PROCESS_DEF + ":\n" + e);
	      IDataUtil.putInt(cursor, "status", ModelerUtils.ERROR);
	      cursor.destroy();
	      throw new ServiceException(e);
	    }
	    else
	    {
	      System.err.println("WmDesigner(insertToProcessDefTable): Retrying service");
	      // The recursive call uses the new cache and binds every value again. If it throws, the
	      // exception leaves this catch block and no status is set here; if it succeeds, this
	      // frame goes on to set SUCCESS as well.
	      insertToProcessDefTable(pipeline, false);
	    }
	  }

        }
        IDataUtil.putInt(cursor, "status", ModelerUtils.SUCCESS);
        cursor.destroy();
    }

    /**
     * Returns the contents of a record in the WMPROCESSDEFINITION table. The procID that is
     * passed in the pipeline is used to get the record.
     *
     * @param pipeline
     * @throws ServiceException
     */
    public static final void getProcessDefTable (IData pipeline)
      throws ServiceException
    {

        // Looks up one row by process key, model version and deployment version and copies its
        // columns into the same pipeline under the keys insertToProcessDefTable reads, so the
        // pipeline can be fed back to that method to copy a deployment.
        IDataCursor cursor = pipeline.getCursor();
        String processKey = IDataUtil.getString(cursor, "procID");
        String processVersion = IDataUtil.getString(cursor, "processVersion");
        Integer deploymentVersion = IDataUtil.getInt(cursor, "deploymentversion",0);

        // A version of 0 or missing selects the latest deployment of this model version through
        // getLastDeploymentVersion, which writes the result into the pipeline. With no rows, max
        // is NULL, read as 0, so 0 is written; the default 1 below then does not apply, and the
        // query finds nothing and reports an error.
        if (deploymentVersion.intValue() == 0)
        {
	    System.out.println("Reached 1113");
	    getLastDeploymentVersion (pipeline);
	    IDataCursor c = pipeline.getCursor();
	    deploymentVersion =  IDataUtil.getInt(c, "deploymentversion", 1) ;
	    c.destroy();
        }

        PreparedStatement stmt = null;
        try
        {
            String sql = new String("select * from "+ TABLE_PROCESS_DEF + " where " + COL_PROCESS_KEY + "=? and "
					      + COL_MODEL_VERSION + "=? and "
					      + COL_DEPLOYMENT_VERSION + "=?");
            stmt = _stmtCache.getConnection().prepareStatement(sql);
            stmt.setString(1, processKey);
            stmt.setString(2, processVersion);
            stmt.setInt(3, deploymentVersion);
            ResultSet rs = stmt.executeQuery();

	    // Only the first matching row is copied if several share the three key values.
	    if (rs.next())
            {
	      IDataUtil.putInt(cursor, "processType", rs.getInt(COL_PROCESS_TYPE));
	      IDataUtil.put(cursor, "label", rs.getString(COL_PROCESS_LABEL));
	      IDataUtil.put(cursor, "path", rs.getString(COL_PROCESS_PATH));
	      IDataUtil.put(cursor, "description", rs.getString(COL_DESCRIPTION));
	      IDataUtil.put(cursor, "creator", rs.getString(COL_CREATED_BY));
	      IDataUtil.put(cursor, "deployTime", rs.getDate(COL_DEPLOYMENT_TIME));
	      IDataUtil.putInt(cursor, "singleStop", rs.getInt(COL_SINGLE_STOP));
	      IDataUtil.putInt(cursor, "stopNodeSize", rs.getInt(COL_STOP_COUNT));
	      IDataUtil.putInt(cursor, "enabled", rs.getInt(COL_ENABLED));
	      IDataUtil.putInt(cursor, "trackingenabled", rs.getInt(COL_TRACKING_ENABLED));
	      IDataUtil.putInt(cursor, "toolVersion", rs.getInt(COL_TOOL_VERSION));
	      IDataUtil.putInt(cursor, "logTransitions", rs.getInt(COL_LOG_TRANSITIONS));
	      IDataUtil.putInt(cursor, "loggingLevel", rs.getInt(COL_LOGGING_LEVEL));
	      IDataUtil.putInt(cursor, "volatileTracking", rs.getInt(COL_VOLATILE_TRACKING));
	      IDataUtil.putInt(cursor, "volatiletTransitions", rs.getInt(COL_VOLATILE_TRANSITIONS));
	      IDataUtil.putInt(cursor, "optimizeLocally", rs.getInt(COL_OPTIMIZE_LOCALLY));
	      IDataUtil.put(cursor, "enableResubmission", rs.getString(COL_ENABLE_RESUBMISSION));
	      IDataUtil.putInt(cursor, "eventLogLevel", rs.getInt(COL_EDA_EVENT_LOGGING_LEVEL));
	      IDataUtil.put(cursor, "processFile", rs.getBytes(COL_PROCESS_FILE));
            }
	    else
            {
	      // No matching row: status ERROR and a message are set, but nothing is thrown, so callers
	      // must check status.
	      stmt.close();

	      IDataUtil.put(cursor, "message", "Error getting record from "+ TABLE_PROCESS_DEF + " for process id: " + processKey + ", version:" + processVersion + ", deployment version: " + deploymentVersion );
	      IDataUtil.putInt(cursor, "status", ModelerUtils.ERROR);
	      cursor.destroy();
	      return;
            }
	    stmt.close();
        }
        catch (Exception e)
        {
            // The statement is closed on the failure path too; close errors are ignored so the
            // original exception is the one rethrown.
            if (stmt != null) try { stmt.close(); } catch (SQLException ignore) {}

            IDataUtil.put(cursor, "message", "Error getting record from "+ TABLE_PROCESS_DEF + " for process id: " + processKey + ", version:" + processVersion + ", deployment version: " + deploymentVersion + ":\n" + e);
            IDataUtil.putInt(cursor,"status", ModelerUtils.ERROR);
            cursor.destroy();
            throw new ServiceException(e);
        }
        IDataUtil.putInt(cursor, "status", ModelerUtils.SUCCESS);
        cursor.destroy();
    }

    /**
     * Returns the enabled record in the WMPROCESSDEFINITION table. The procID that is
     * passed in the pipeline is used to get the record.
     *
     * @param pipeline
     * @throws ServiceException
     */
    public static final void getEnabledProcessFromProcessDefTable (IData pipeline)
      throws ServiceException
    {

        // Copies the row of procID whose ENABLED column equals '1' into the pipeline, including
        // processVersion and deploymentversion so the caller learns which deployment is enabled.
        // With several enabled rows only the first returned is used; with none, no fields are
        // written and status is still SUCCESS.
        IDataCursor cursor = pipeline.getCursor();
        String processKey = IDataUtil.getString(cursor, "procID");


        try
        {
            String sql = new String("select * from "+ TABLE_PROCESS_DEF + " where " + COL_PROCESS_KEY + "=? and "
					      + COL_ENABLED + "='1'");
            PreparedStatement stmt = _stmtCache.getConnection().prepareStatement(sql);
            stmt.setString(1, processKey);

            ResultSet rs = stmt.executeQuery();

	    if (rs.next())
            {
	      IDataUtil.put(cursor, "processVersion", rs.getString(COL_MODEL_VERSION));
	      // deploymentversion is put as a String here, while the other readers put it as an
	      // Integer.
	      IDataUtil.put(cursor, "deploymentversion", rs.getString(COL_DEPLOYMENT_VERSION));
	      IDataUtil.put(cursor, "label", rs.getString(COL_PROCESS_LABEL));
	      IDataUtil.put(cursor, "path", rs.getString(COL_PROCESS_PATH));
	      IDataUtil.put(cursor, "description", rs.getString(COL_DESCRIPTION));
	      IDataUtil.put(cursor, "creator", rs.getString(COL_CREATED_BY));
	      IDataUtil.put(cursor, "deployTime", rs.getDate(COL_DEPLOYMENT_TIME));
	      IDataUtil.putInt(cursor, "singleStop", rs.getInt(COL_SINGLE_STOP));
	      IDataUtil.putInt(cursor, "stopNodeSize", rs.getInt(COL_STOP_COUNT));
	      IDataUtil.putInt(cursor, "enabled", rs.getInt(COL_ENABLED));
	      IDataUtil.putInt(cursor, "trackingenabled", rs.getInt(COL_TRACKING_ENABLED));
	      IDataUtil.putInt(cursor, "toolVersion", rs.getInt(COL_TOOL_VERSION));
	      IDataUtil.putInt(cursor, "logTransitions", rs.getInt(COL_LOG_TRANSITIONS));
	      IDataUtil.putInt(cursor, "loggingLevel", rs.getInt(COL_LOGGING_LEVEL));
	      IDataUtil.putInt(cursor, "volatileTracking", rs.getInt(COL_VOLATILE_TRACKING));
	      IDataUtil.putInt(cursor, "volatiletTransitions", rs.getInt(COL_VOLATILE_TRANSITIONS));
	      IDataUtil.putInt(cursor, "optimizeLocally", rs.getInt(COL_OPTIMIZE_LOCALLY));
	      IDataUtil.put(cursor, "enableResubmission", rs.getString(COL_ENABLE_RESUBMISSION));
	      IDataUtil.put(cursor, "processFile", rs.getBytes(COL_PROCESS_FILE));
            }

	    stmt.close();
        }
        catch (Exception e)
        {
	  e.printStackTrace();
            IDataUtil.put(cursor, "message", "Error getting record from "+ TABLE_PROCESS_DEF + " for process id: " + processKey + ":\n" + e);
            IDataUtil.putInt(cursor,"status", ModelerUtils.ERROR);
            cursor.destroy();
            throw new ServiceException(e);
        }
        IDataUtil.putInt(cursor, "status", ModelerUtils.SUCCESS);
        cursor.destroy();
    }

    /**
     * Returns a list of all the PRT and NPRT processes in the WMPROCESSDEFINITION table and its information, which includes the process name, processid,
     * process version, process path and process type (PRT or NPRT).
     *
     * @param pipeline
     * @throws ServiceException
     */

    public static final void getLastDeployedProcessList (IData pipeline)
     throws ServiceException
    {
	  // Allows one retry by starting with firstcall true.
	  final boolean ISFIRSTCALL = true;
	  getLastDeployedProcessList(pipeline, ISFIRSTCALL);
    }

    /**
     * Builds processList with one IData per process key and model version, describing only that
     * pair's highest deployment; the integer columns for type, execution and tracking are turned
     * into "true"/"false" strings. On failure the cache is replaced and the method runs once more.
     */
    public static final void getLastDeployedProcessList (IData pipeline, boolean firstcall)
      throws ServiceException
    {

        IDataCursor cursor = pipeline.getCursor();

        try
        {
	    Statement stmt = _stmtCache.createStatement();
	    // Derived table t2 groups by process key and model version and keeps
	    // max(DEPLOYMENTVERSION); joining back on all three columns picks the full row of that
	    // latest deployment. Example: rows (P,1.0,1), (P,1.0,2) and (P,2.0,1) yield (P,1.0,2) and
	    // (P,2.0,1).
	    String sql = new String("select t1.* from "+ TABLE_PROCESS_DEF + " t1," +
				    " (select " + COL_PROCESS_KEY + ", " + COL_MODEL_VERSION + ", " + "max("+ COL_DEPLOYMENT_VERSION +") " + COL_DEPLOYMENT_VERSION +
				    " from "+ TABLE_PROCESS_DEF + " group by " + COL_PROCESS_KEY +", "+ COL_MODEL_VERSION + ") t2" +
				    " where t1." + COL_PROCESS_KEY + "=t2." + COL_PROCESS_KEY +
				    " and t1." + COL_MODEL_VERSION + "=t2." + COL_MODEL_VERSION +
				    " and t1." + COL_DEPLOYMENT_VERSION + "=t2." + COL_DEPLOYMENT_VERSION );
            ResultSet rs = stmt.executeQuery(sql);
	    ArrayList<IData> processList = new ArrayList<IData>();

            while (rs.next())
            {
                // Add each record into the IData[].
                IData singleProcess = IDataFactory.create();
                IDataCursor sc = singleProcess.getCursor();

                //put data while we are in the loop.
                String label = rs.getString(COL_PROCESS_LABEL);
                IDataUtil.put(sc, "processLabel", label);
                String path = rs.getString(COL_PROCESS_PATH);
                IDataUtil.put(sc, "processPath", path);
                String key = rs.getString(COL_PROCESS_KEY);
                IDataUtil.put(sc, "processId", key);

		String ver = rs.getString(COL_MODEL_VERSION);
		IDataUtil.put(sc, "processVersion", ver);

                Integer type = rs.getInt(COL_PROCESS_TYPE);
                String prtType = "true";
		// Only TYPE 1 is reported as "true"; 0, NULL read as 0, and any other value give "false".
		if (type.intValue() != 1) {
		    prtType = "false";
		}
		//NPRT is the default if nothing was stored. Inner workings of metadata persistence
		//makes this impossible to detect as the value will be returned as 0 instead of null.
                IDataUtil.put(sc, "isPrtType", prtType);
	        Integer deployVer = rs.getInt(COL_DEPLOYMENT_VERSION);
		// The int column is returned as a String under deploymentVersion.
		IDataUtil.put(sc, "deploymentVersion", deployVer.toString());

                Integer prtEnabled = rs.getInt(COL_ENABLED);
		// ENABLED and TRACKINGENABLED map to "true" only when exactly 1; every other value gives
		// "false".
		if (prtEnabled.intValue() == 1) {
		    IDataUtil.put(sc, "isExecutionEnabled", "true");
		} else  {
		    IDataUtil.put(sc, "isExecutionEnabled", "false");
		}

                Integer analysisEnabled = rs.getInt(COL_TRACKING_ENABLED);
		if (analysisEnabled.intValue() == 1) {
		    IDataUtil.put(sc, "isAnalysisEnabled", "true");
		} else  {
		    IDataUtil.put(sc, "isAnalysisEnabled", "false");
		}
                //add to list
                processList.add(singleProcess);
                sc.destroy();
            }
            // toArray fills the presized array; an empty result gives an empty array, not null.
            IData [] dependencies = new IData[processList.size()];
            processList.toArray(dependencies);
            IDataUtil.put(cursor, "processList", dependencies);
	    stmt.close();
        }
        catch (Exception e)
        {
	  e.printStackTrace();
	  /** refresh the statement cache **/
	  if (_stmtCache != null)
	  {
	    System.err.println("WmDesigner(getLastDeployedProcessList): Refreshing statement cache");
	    // The connection is released before the cache is replaced. The retry uses the new cache,
	    // and a second failure throws.
	    _stmtCache.releaseConnection();
	    _stmtCache.clearStatements();
	    _stmtCache = null;

 	    _stmtCache = new StatementCache();
	  }

	  if ( !firstcall )
	  {
            throw new ServiceException(e);
	  }
	  else
	  {
	    System.err.println("WmDesigner(getLastDeployedProcessList): Retrying service");
	    getLastDeployedProcessList(pipeline, false);
	  }
        }
        cursor.destroy();
    }

    /**
     * Inserts one WMPROCESSIMAGE row from the pipeline with the cached prepared statement in slot
     * PROCESS_IMAGE_STMT; the write stays uncommitted. Unlike insertToProcessDefTable it has no
     * retry and keeps the cache after a failure, which sets ERROR and rethrows.
     */
    public static final void insertToProcessImageTable (IData pipeline)
      throws ServiceException
    {

        IDataCursor cursor = pipeline.getCursor();

        PreparedStatement pstmt = (PreparedStatement)_stmtCache.getStatement(PROCESS_IMAGE_STMT);

        try
        {

            if (pstmt == null) {
                pstmt = _stmtCache.getConnection().prepareStatement("insert into "+ TABLE_PROCESS_IMAGE + "(" + COL_PROCESS_KEY + "," + COL_MODEL_VERSION + "," + COL_STEP_ID + "," + COL_PROCESS_IMAGE + "," + COL_IMAGE_TYPE + "," + COL_IMAGE_WIDTH + "," + COL_IMAGE_HEIGHT + "," + COL_DEPLOYMENT_VERSION + ") values (?,?,?,?,?,?,?,?)");
		_stmtCache.setStatement(pstmt, PROCESS_IMAGE_STMT);
	    }
	    else
	    {
                pstmt.clearParameters();
	    }
            cursor.first("procID");
            pstmt.setString(1, (String)cursor.getValue());
            cursor.first("processVersion");
            pstmt.setString(2, (String)cursor.getValue());
            cursor.first("stepID");
            // stepID may be absent; a null is then bound for the STEPID column.
            String stepID = (cursor.getValue() != null)?(String)cursor.getValue():null;
            pstmt.setString(3, stepID);
            cursor.first("image");
            // image must be a byte array; it is streamed into the blob with its exact length, and
            // a missing image binds a null stream.
            byte [] procImage = (byte [])cursor.getValue();
            if (procImage != null){
                pstmt.setBinaryStream(4, new ByteArrayInputStream(procImage), procImage.length);
            }
            else {
                pstmt.setBinaryStream(4, null, 0);
            }
            pstmt.setInt(5, IDataUtil.getInt(cursor, "imageType", 0));
            pstmt.setInt(6, IDataUtil.getInt(cursor, "imageWidth", 0));
            pstmt.setInt(7, IDataUtil.getInt(cursor, "imageHeight", 0));
            // deploymentversion defaults to 0 here with no lookup, so callers supply the
            // deployment the image belongs to.
            pstmt.setInt(8, IDataUtil.getInt(cursor, "deploymentversion", 0));
            pstmt.executeUpdate();
        }
        catch (Exception e)
        {
            IDataUtil.put(cursor, "message", "Error inserting into "+ TABLE_PROCESS_IMAGE + ":\n" + e);
            IDataUtil.putInt(cursor, "status", ModelerUtils.ERROR);
            cursor.destroy();

            throw new ServiceException(e);
        }
        IDataUtil.putInt(cursor, "status", ModelerUtils.SUCCESS);
        cursor.destroy();
    }

    /**
     * Returns the contents of a record in the WMPROCESSIMAGE table. The procID that is
     * passed in the pipeline is used to get the record.
     *
     * @param pipeline
     * @throws ServiceException
     */
    public static final void getProcessImageTable (IData pipeline)
      throws ServiceException
    {

        // Returns every image row of one deployment as imageDetails, each entry holding the keys
        // insertToProcessImageTable reads, so entries can be re-inserted after changing their
        // deploymentversion.
        IDataCursor cursor = pipeline.getCursor();
        String processKey = IDataUtil.getString(cursor, "procID");
        String processVersion = IDataUtil.getString(cursor, "processVersion");

        // A missing deploymentversion means deployment 1; there is no lookup of the latest one,
        // unlike getProcessDefTable.
        Integer deploymentVersion = IDataUtil.getInt(cursor, "deploymentversion", 1);

        try
        {
            String sql = new String("select * from "+ TABLE_PROCESS_IMAGE + " where " + COL_PROCESS_KEY + "=? and "
					      + COL_MODEL_VERSION + "=? and "
					      + COL_DEPLOYMENT_VERSION + "=?");
            PreparedStatement stmt = _stmtCache.getConnection().prepareStatement(sql);
            stmt.setString(1, processKey);
            stmt.setString(2, processVersion);
            stmt.setInt(3, deploymentVersion);
            ResultSet rs = stmt.executeQuery();
            ArrayList<IData> list = new ArrayList<IData>();

            while (rs.next())
            {
                // Add each record into the IData[].
                IData imageIData = IDataFactory.create();
                IDataCursor icursor = imageIData.getCursor();

                //put data while we are in the loop.
                IDataUtil.put(icursor, "procID", processKey);
                IDataUtil.put(icursor, "processVersion", processVersion);
                IDataUtil.put(icursor, "stepID", rs.getString(COL_STEP_ID));
                IDataUtil.put(icursor, "image", rs.getBytes(COL_PROCESS_IMAGE));
                IDataUtil.putInt(icursor, "imageType", rs.getInt(COL_IMAGE_TYPE));
                IDataUtil.putInt(icursor, "imageWidth", rs.getInt(COL_IMAGE_WIDTH));
                IDataUtil.putInt(icursor, "imageHeight", rs.getInt(COL_IMAGE_HEIGHT));
                IDataUtil.putInt(icursor, "deploymentversion", rs.getInt(COL_DEPLOYMENT_VERSION));
                icursor.destroy();

                //add to list
                list.add(imageIData);

            }
            IData [] result = new IData[list.size()];
            list.toArray(result);
            IDataUtil.put(cursor, "imageDetails", result);

            stmt.close();
        }
        catch (Exception e)
        {
            IDataUtil.put(cursor, "message", "Error getting record from "+ TABLE_PROCESS_IMAGE + " for process id: " + processKey + ", version:" + processVersion + ", deployment version: " + deploymentVersion + ":\n" + e);
            IDataUtil.putInt(cursor,"status", ModelerUtils.ERROR);
            cursor.destroy();
            throw new ServiceException(e);
        }
        IDataUtil.putInt(cursor, "status", ModelerUtils.SUCCESS);
        cursor.destroy();
    }


    /**
     * Inserts a record into the WMCUSTOMFIELDDEFINITION table in the PROCESSAUDIT schema.
     *
     * @param pipeline
     * @throws ServiceException
     */
    public static final void insertToCustomDefTable (IData pipeline)
      throws ServiceException
    {

        // Inserts one WMCUSTOMFIELDDEFINITION row, with the pipeline key nodeID filling the STEPID
        // column. No status is set; a failure surfaces only as a ServiceException, and the write
        // stays uncommitted.
        IDataCursor cursor = pipeline.getCursor();

        cursor.first("procID");
        String procID = (String)cursor.getValue();

        PreparedStatement pstmt = (PreparedStatement)_stmtCache.getStatement(CUSTOM_DEF_STMT);

        try
        {

            if (pstmt == null) {
                pstmt = _stmtCache.getConnection().prepareStatement("insert into "+  TABLE_CUSTOM_LOG_FIELD + "(" + COL_PROCESS_KEY + "," + COL_MODEL_VERSION + "," + COL_STEP_ID + "," + COL_DOC_TYPE + "," + COL_DOC_NAME + "," + COL_FIELD_NAME + "," + COL_FIELD_ALIAS + "," + COL_FIELD_TYPE + "," + COL_DATAITEM_TYPE + "," + COL_DEPLOYMENT_VERSION + ") values (?,?,?,?,?,?,?,?,?,?)");
		_stmtCache.setStatement(pstmt, CUSTOM_DEF_STMT);
	    }
	    else
	    {
               pstmt.clearParameters();
	    }

            pstmt.setString(1, procID);
            cursor.first("processVersion");
            pstmt.setString(2, (String)cursor.getValue());
            cursor.first("nodeID");
            pstmt.setString(3, (String)cursor.getValue());
            cursor.first("docType");
            pstmt.setString(4, (String)cursor.getValue());
            cursor.first("docName");
            pstmt.setString(5, (String)cursor.getValue());
            cursor.first("fieldName");
            pstmt.setString(6, (String)cursor.getValue());
            cursor.first("fieldAlias");
            pstmt.setString(7, (String)cursor.getValue());
            cursor.first("fieldType");
            pstmt.setString(8,(String) cursor.getValue());
            cursor.first("dataItemType");
            pstmt.setInt(9, IDataUtil.getInt(cursor, "dataItemType", 0));
            cursor.first("deploymentversion");
            // deploymentversion defaults to 0 when missing.
            pstmt.setInt(10, IDataUtil.getInt(cursor, "deploymentversion", 0));

            pstmt.executeUpdate();
	    cursor.destroy();
        }
        catch (Exception e)
        {
            throw new ServiceException(e);
        }
    }

    /**
     * Returns the contents of a record in the WMCUSTOMFIELDDEFINITION table. The procID that is
     * passed in the pipeline is used to get the record.
     *
     * @param pipeline
     * @throws ServiceException
     */
    public static final void getCustomDefTable (IData pipeline)
      throws ServiceException
    {

        // Lists the custom log fields of one deployment as customLogFieldDetails, using the keys
        // insertToCustomDefTable reads, with STEPID returned as nodeID. A missing
        // deploymentversion means 1.
        IDataCursor cursor = pipeline.getCursor();
        String processKey = IDataUtil.getString(cursor, "procID");
        String processVersion = IDataUtil.getString(cursor, "processVersion");
        Integer deployVer = IDataUtil.getInt(cursor,"deploymentversion", 1 );

        try
        {
            String sql = new String("select * from "+ TABLE_CUSTOM_LOG_FIELD + " where " + COL_PROCESS_KEY + "=? and " + COL_MODEL_VERSION + "=? and " + COL_DEPLOYMENT_VERSION + "=?" );
            PreparedStatement stmt = _stmtCache.getConnection().prepareStatement(sql);
            stmt.setString(1, processKey);
            stmt.setString(2, processVersion);
            stmt.setInt(3, deployVer);
            ResultSet rs = stmt.executeQuery();
            ArrayList<IData> list = new ArrayList<IData>();

            while (rs.next())
            {
                // Add each record into the IData[].
                IData logFieldIData = IDataFactory.create();
                IDataCursor icursor = logFieldIData.getCursor();

                //put data while we are in the loop.
                IDataUtil.put(icursor, "procID", processKey);
                IDataUtil.put(icursor, "processVersion", processVersion);
                IDataUtil.put(icursor, "nodeID", rs.getString(COL_STEP_ID));
                IDataUtil.put(icursor, "docType", rs.getString(COL_DOC_TYPE));
                IDataUtil.put(icursor, "docName", rs.getString(COL_DOC_NAME));
                IDataUtil.put(icursor, "fieldName", rs.getString(COL_FIELD_NAME));
                IDataUtil.put(icursor, "fieldAlias", rs.getString(COL_FIELD_ALIAS));
                IDataUtil.put(icursor, "fieldType", rs.getString(COL_FIELD_TYPE));
                IDataUtil.putInt(icursor, "dataItemType", rs.getInt(COL_DATAITEM_TYPE));
                // Each entry gets the requested deployment version, not one read from the row.
                IDataUtil.putInt(icursor, "deploymentversion", deployVer);
                //add to list
                list.add(logFieldIData);
		icursor.destroy();
            }
            IData [] results = new IData[list.size()];
            list.toArray(results);
            IDataUtil.put(cursor, "customLogFieldDetails", results);

            stmt.close();
        }
        catch (Exception e)
        {
            IDataUtil.put(cursor, "message", "Error getting record from "+ TABLE_CUSTOM_LOG_FIELD + " for process id: " + processKey + ", version:" + processVersion + ", deployment version: " + deployVer + ":\n" + e);
            IDataUtil.putInt(cursor,"status", ModelerUtils.ERROR);
            cursor.destroy();
            throw new ServiceException(e);
        }
        IDataUtil.putInt(cursor, "status", ModelerUtils.SUCCESS);
        cursor.destroy();
    }



    /**
      * gets step definition table based on process given
      */
    public static final void getStepDefinitionTable (IData pipeline)
      throws ServiceException
    {

        // Returns stepList for one deployment, each entry keyed as insertToStepDefTable expects,
        // with procId and nodeId spelled with a lowercase d, so a list can be copied to a new
        // deployment by changing deploymentversion. No status key is set, and only SQLException is
        // wrapped; other runtime exceptions pass through unchanged.
        IDataCursor cursor = pipeline.getCursor();

        String processKey = IDataUtil.getString(cursor, "procID");
        String processVersion = IDataUtil.getString(cursor, "processVersion");
        Integer deploymentVersion = IDataUtil.getInt(cursor, "deploymentversion",0);

        // As in getProcessDefTable, 0 or missing resolves to the latest deployment of this model
        // version, and with no rows the resolved value is 0.
        if ( deploymentVersion.intValue() == 0 )
        {
	    getLastDeploymentVersion( pipeline );
	    IDataCursor c = pipeline.getCursor();
	    deploymentVersion = IDataUtil.getInt( c, "deploymentversion", 1 );
	    c.destroy();
        }

        try
        {

            String sql = new String("select * from " + TABLE_STEP_DEF + " where " + COL_PROCESS_KEY +
					     "=? and " + COL_MODEL_VERSION +
					     "=? and " + COL_DEPLOYMENT_VERSION +
				       "=?" );
            PreparedStatement stmt = _stmtCache.getConnection().prepareStatement(sql);
            stmt.setString(1, processKey);
            stmt.setString(2, processVersion);
            stmt.setInt(3, deploymentVersion);
            ResultSet rs = stmt.executeQuery();
            ArrayList<IData> stepList = new ArrayList<IData>();

            while (rs.next())
            {
                // Add each record into the IData[].
                IData singleStep = IDataFactory.create();
                IDataCursor sc = singleStep.getCursor();

                //put data while we are in the loop.

                String key = rs.getString(COL_PROCESS_KEY);
                IDataUtil.put(sc, "procId", key);
                IDataUtil.put(sc, "processVersion", rs.getString(COL_MODEL_VERSION));
                String id = rs.getString(COL_STEP_ID);
                IDataUtil.put(sc, "nodeId", id);
                IDataUtil.put(sc, "nodeLabel", rs.getString(COL_STEP_LABEL));
                IDataUtil.putInt(sc, "type", rs.getInt( COL_TYPE));
		IDataUtil.putInt(sc, "startNodes", rs.getInt( COL_IS_START));
                IDataUtil.putInt(sc, "stopNodes", rs.getInt( COL_IS_STOP));
                IDataUtil.putInt(sc, "iconX", rs.getInt( COL_ICON_X));
                IDataUtil.putInt(sc, "iconY", rs.getInt( COL_ICON_Y));
                IDataUtil.putInt(sc, "iconWidth", rs.getInt( COL_ICON_WIDTH));
                IDataUtil.putInt(sc, "iconHeight", rs.getInt( COL_ICON_HEIGHT));
                IDataUtil.put(sc, "serverDesc", rs.getString( COL_SERVER));
                IDataUtil.put(sc, "component", rs.getString( COL_COMPONENT));
                IDataUtil.put(sc, "subprocesskey", rs.getString( COL_SUBPROCESS_KEY));
		IDataUtil.put(sc, "inlineStepId", rs.getString( COL_INLINE_STEP_ID));
                IDataUtil.put(sc, "refStepId", rs.getString( COL_REF_STEP_ID));
		IDataUtil.putInt(sc, "deploymentversion", rs.getInt( COL_DEPLOYMENT_VERSION ));
                IDataUtil.put(sc, "nodeDesc", rs.getString( COL_DESCRIPTION));
                // The icon comes back as raw bytes, matching the byte array insertToStepDefTable
                // streams into ICON.
                IDataUtil.put(sc, "stepIcon", rs.getBytes( COL_ICON));

                //add to list
                stepList.add(singleStep);
                sc.destroy();
            }
            IData [] dependencies = new IData[stepList.size()];
            stepList.toArray(dependencies);
            IDataUtil.put(cursor, "stepList", dependencies);

            stmt.close();
        }
        catch (SQLException e)
        {
            throw new ServiceException(e);
        }

        cursor.destroy();
    }

    /**
      * insert step into step definitiontable
      */
    public static final void insertToStepDefTable (IData pipeline)
      throws ServiceException
    {

        // Inserts one WMSTEPDEFINITION row keyed by procId and nodeId, spelled differently from
        // the procID key the other inserts read. The row stays uncommitted and no status is set.
        IDataCursor cursor = pipeline.getCursor();

        cursor.first("procId");
        String procID = (String)cursor.getValue();

        cursor.first("nodeId");
        String nodeID = (String)cursor.getValue();

        PreparedStatement pstmt = (PreparedStatement)_stmtCache.getStatement(STEP_DEF_STMT);

        try
        {

            if (pstmt == null) {
                // Parameter order follows this column list, which puts DEPLOYMENTVERSION at 18 and
                // MODELVERSION last at 19, whereas the other inserts bind the model version
                // second.
                pstmt = _stmtCache.getConnection().prepareStatement("insert into " + TABLE_STEP_DEF + "(" + COL_PROCESS_KEY + "," + COL_STEP_ID + "," + COL_STEP_LABEL + "," + COL_DESCRIPTION + "," + COL_TYPE + "," + COL_IS_START + "," + COL_IS_STOP + "," + COL_ICON + "," + COL_ICON_X + "," + COL_ICON_Y + "," + COL_ICON_WIDTH + "," + COL_ICON_HEIGHT + "," + COL_SERVER + "," + COL_COMPONENT + "," + COL_SUBPROCESS_KEY + "," + COL_INLINE_STEP_ID + "," + COL_REF_STEP_ID + "," + COL_DEPLOYMENT_VERSION + "," + COL_MODEL_VERSION + ") values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
		_stmtCache.setStatement(pstmt, STEP_DEF_STMT);
	    }
	    else
	    {
                pstmt.clearParameters();
	    }

            pstmt.setString(1, procID);
            pstmt.setString(2, nodeID);
            cursor.first("nodeLabel");
            pstmt.setString(3, (String)cursor.getValue());
            cursor.first("nodeDesc");
            pstmt.setString(4, (String)cursor.getValue());
            // type, startNodes and stopNodes default to 0 when missing.
            pstmt.setInt(5, IDataUtil.getInt(cursor, "type", 0));
            pstmt.setInt(6, IDataUtil.getInt(cursor, "startNodes", 0));
            pstmt.setInt(7, IDataUtil.getInt(cursor, "stopNodes", 0));

            cursor.first("stepIcon");
            // The icon is streamed into a blob with its exact length; a missing icon binds a null
            // stream.
            byte [] stepIcon = (byte [])cursor.getValue();
            if (stepIcon != null){
                pstmt.setBinaryStream(8, new ByteArrayInputStream(stepIcon), stepIcon.length);
            }
            else {
                pstmt.setBinaryStream(8, null, 0);
            }

            pstmt.setInt(9, IDataUtil.getInt(cursor, "iconX", 0));
            pstmt.setInt(10, IDataUtil.getInt(cursor, "iconY", 0));
            pstmt.setInt(11, IDataUtil.getInt(cursor, "iconWidth", 0));
            pstmt.setInt(12, IDataUtil.getInt(cursor, "iconHeight", 0));

            cursor.first("serverDesc");
            pstmt.setString(13, (String)cursor.getValue());
            cursor.first("component");
            pstmt.setString(14, (String)cursor.getValue());
            cursor.first("subprocesskey");
            pstmt.setString(15, (String)cursor.getValue());
            cursor.first("inlineStepId");
            pstmt.setString(16, (String)cursor.getValue());
            cursor.first("refStepId");
            pstmt.setString(17, (String)cursor.getValue());

            pstmt.setInt(18, IDataUtil.getInt(cursor, "deploymentversion", 0));
            cursor.first("processVersion");
            pstmt.setString(19, (String)cursor.getValue());

            pstmt.executeUpdate();
	    cursor.destroy();
        }
        catch (Exception e)
        {
            throw new ServiceException(e);
        }
    }

    /**
     *  insert step Transition into step transition definition table
     */
    public static final void insertToTransDefTable (IData pipeline)
      throws ServiceException
    {

        // Inserts one WMSTEPTRANSITIONDEFINITION row linking source step nodeID to target
        // tarNodeID, with drawing coordinates, label and condition text. The row stays
        // uncommitted; no status is set.
        IDataCursor cursor = pipeline.getCursor();

        cursor.first("procID");
        String procID = (String)cursor.getValue();

        PreparedStatement pstmt = (PreparedStatement)_stmtCache.getStatement(TRANS_DEF_STMT);

        try
        {

            if (pstmt == null) {
                pstmt = _stmtCache.getConnection().prepareStatement("insert into " + TABLE_TRANS_DEF + "(" + COL_PROCESS_KEY + "," + COL_MODEL_VERSION + "," + COL_SOURCE_STEP_ID + "," + COL_TARGET_STEP_ID + "," + COL_SOURCE_X + "," + COL_SOURCE_Y + "," + COL_TARGET_X + "," + COL_TARGET_Y + "," + COL_VISUAL_TYPE + "," + COL_TYPE + "," + COL_TRANS_LABEL + "," + COL_CONDITION + "," + COL_LEVEL_CHANGE + "," + COL_DEPLOYMENT_VERSION + ") values (?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
		_stmtCache.setStatement(pstmt, TRANS_DEF_STMT);
	    }
	    else
	    {
	      pstmt.clearParameters();
	    }

            pstmt.setString(1, procID);
            cursor.first("processVersion");
            pstmt.setString(2, (String)cursor.getValue());
            cursor.first("nodeID");
            pstmt.setString(3, (String)cursor.getValue());
            cursor.first("tarNodeID");
            pstmt.setString(4, (String)cursor.getValue());
            // Coordinates must be Double objects, as getTransDefTable produces them; a missing one
            // is null and unboxing it throws, and another numeric type throws ClassCastException,
            // both wrapped in ServiceException.
            pstmt.setDouble(5, (Double)IDataUtil.get(cursor, "srcX"));
            pstmt.setDouble(6, (Double)IDataUtil.get(cursor, "srcY"));
            pstmt.setDouble(7, (Double)IDataUtil.get(cursor, "tarX"));
            pstmt.setDouble(8, (Double)IDataUtil.get(cursor, "tarY"));
            cursor.first("lineStyle");
            pstmt.setInt(9, IDataUtil.getInt(cursor, "lineStyle", 0));
            // A number (as getTransDefTable gives it) is true when not 0; a string is true only for
            // "true" in any case. A missing value gives false.
            pstmt.setBoolean(10, IDataUtil.get(cursor, "isDataConn") instanceof Number ? IDataUtil.getInt(cursor, "isDataConn", 0) != 0 : (new Boolean((String)IDataUtil.get(cursor, "isDataConn"))).booleanValue());
            cursor.first("connLabel");
            pstmt.setString(11, (String)cursor.getValue());
            cursor.first("condString");
            pstmt.setString(12, (String)cursor.getValue());
            // levelChange and deploymentversion default to 0 when missing.
            pstmt.setInt(13, IDataUtil.getInt(cursor, "levelChange", 0));
            pstmt.setInt(14, IDataUtil.getInt(cursor, "deploymentversion", 0));
            pstmt.executeUpdate();
	    cursor.destroy();
        }
        catch (Exception e)
        {
            throw new ServiceException(e);
        }
    }

    /**
     * get the information needed for the drawing of the transition connection
     */
    public static final void getTransDefTable (IData pipeline)
      throws ServiceException
    {

        // Returns stepTransitionDetails for one deployment, each entry keyed as
        // insertToTransDefTable reads, with coordinates as Double values. A missing
        // deploymentversion means 1.
        IDataCursor cursor = pipeline.getCursor();
        String processKey = IDataUtil.getString(cursor, "procID");
        String processVersion = IDataUtil.getString(cursor, "processVersion");
        Integer deployVer = IDataUtil.getInt(cursor,"deploymentversion", 1 );

        try
        {
            String sql = new String("select * from "+ TABLE_TRANS_DEF + " where " + COL_PROCESS_KEY + "=? and " + COL_MODEL_VERSION + "=? and " + COL_DEPLOYMENT_VERSION + "=?" );
            PreparedStatement stmt = _stmtCache.getConnection().prepareStatement(sql);
            stmt.setString(1, processKey);
            stmt.setString(2, processVersion);
            stmt.setInt(3, deployVer);
            ResultSet rs = stmt.executeQuery();
            ArrayList<IData> list = new ArrayList<IData>();

            while (rs.next())
            {
                // Add each record into the IData[].
                IData stepTransIData = IDataFactory.create();
                IDataCursor icursor = stepTransIData.getCursor();

                //put data while we are in the loop.
                IDataUtil.put(icursor, "procID", processKey);
                IDataUtil.put(icursor, "processVersion", processVersion);
                IDataUtil.put(icursor, "nodeID", rs.getString(COL_SOURCE_STEP_ID));
                IDataUtil.put(icursor, "tarNodeID", rs.getString(COL_TARGET_STEP_ID));
                IDataUtil.put(icursor, "srcX", rs.getDouble(COL_SOURCE_X));
                IDataUtil.put(icursor, "srcY", rs.getDouble(COL_SOURCE_Y));
                IDataUtil.put(icursor, "tarX", rs.getDouble(COL_TARGET_X));
                IDataUtil.put(icursor, "tarY", rs.getDouble(COL_TARGET_Y));
                IDataUtil.putInt(icursor, "lineStyle", rs.getInt(COL_VISUAL_TYPE));
                // isDataConn is put as an Integer, so re-inserting an entry takes the Number
                // branch of insertToTransDefTable's boolean test.
                IDataUtil.putInt(icursor, "isDataConn", rs.getInt(COL_TYPE));
                IDataUtil.put(icursor, "connLabel", rs.getString(COL_TRANS_LABEL));
                IDataUtil.put(icursor, "condString", rs.getString(COL_CONDITION));
                IDataUtil.putInt(icursor, "levelChange", rs.getInt(COL_LEVEL_CHANGE));
                IDataUtil.putInt(icursor, "deploymentversion", deployVer);

                //add to list
                list.add(stepTransIData);
            }

            IData [] results = new IData[list.size()];
            list.toArray(results);
            IDataUtil.put(cursor, "stepTransitionDetails", results);

            stmt.close();
        }
        catch (Exception e)
        {
            IDataUtil.put(cursor, "message", "Error getting record from "+ TABLE_TRANS_DEF + " for process id: " + processKey + ", version:" + processVersion + ", deployment version: " + deployVer + ":\n" + e);
            IDataUtil.putInt(cursor,"status", ModelerUtils.ERROR);
            cursor.destroy();
            throw new ServiceException(e);
        }
        IDataUtil.putInt(cursor, "status", ModelerUtils.SUCCESS);
        cursor.destroy();
    }


    /**
     * Inserts a record into the WMSTAGEDEFINITION table in the PROCESSAUDIT schema.
     *
     * @param pipeline
     * @throws ServiceException
     */
    public static final void insertToStageDefTable (IData pipeline)
      throws ServiceException
    {

        // Inserts one WMSTAGEDEFINITION row; the stage-specific columns are named literally in the
        // SQL. The row stays uncommitted and no status is set. A missing deploymentversion means 1
        // here, while the other inserts default it to 0.
        IDataCursor cursor = pipeline.getCursor();

        PreparedStatement pstmt = (PreparedStatement)_stmtCache.getStatement(STAGE_DEF_STMT);

      try
      {
        if (pstmt == null)
        {
          // Parameters 1 to 3 are key, model version and deployment version; 4 to 20 follow the
          // literal list, stage fields first, then the start and end milestone fields.
          pstmt = _stmtCache.getConnection().prepareStatement("insert into " + TABLE_STAGE_DEF +
            "(" + COL_PROCESS_KEY + "," +
                  COL_MODEL_VERSION + "," +
                  COL_DEPLOYMENT_VERSION +
                  ", STAGEID, STAGENAME, DESCRIPTION, TYPE, CONDITION, DURATION, STOPTRACKINGONBREACH," +
                  " STARTMILESTONEID, STARTMILESTONENAME, STARTMILESTONETYPE, STARTMILESTONESTEPID, STARTMILESTONESTATE," +
                  " ENDMILESTONEID, ENDMILESTONENAME, ENDMILESTONETYPE, ENDMILESTONESTEPID, ENDMILESTONESTATE" +
                  ") values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
	    _stmtCache.setStatement(pstmt, STAGE_DEF_STMT);
	    }
	    else
	    {
               pstmt.clearParameters();
	    }


            cursor.first("procID");
            pstmt.setString(1, (String)cursor.getValue());

            cursor.first("processVersion");
            pstmt.setString(2, (String)cursor.getValue());

            pstmt.setInt(3, IDataUtil.getInt(cursor, "deploymentversion", 1));


            pstmt.setString(4, IDataUtil.getString(cursor,"stageID"));
            pstmt.setString(5, IDataUtil.getString(cursor,"stageName"));

            String desc = IDataUtil.getString(cursor,"description");

            // Descriptions longer than 1024 characters keep only their first 1024; a
            // 1500-character text keeps characters 0 to 1023. A null description passes through
            // unchanged.
            if (desc != null && desc.length() > 1024)
            {
              desc = desc.substring(0,1024);
            }

            pstmt.setString(6, desc);
            // shortValue keeps the low 16 bits: 5 stays 5, while 70000 becomes 4464 (70000 minus
            // 65536).
            pstmt.setShort(7, Integer.valueOf(IDataUtil.getInt(cursor,"stageType", 0)).shortValue());
            // operator fills the CONDITION column and stageType fills TYPE; getStageDefTable maps
            // them back under the same keys.
            pstmt.setShort(8, Integer.valueOf(IDataUtil.getInt(cursor,"operator", 0)).shortValue());
            pstmt.setInt(9, IDataUtil.getInt(cursor,"duration", 0));
            pstmt.setBoolean(10, IDataUtil.getBoolean(cursor,"stopTrackingOnBreach"));
            pstmt.setString(11, IDataUtil.getString(cursor, "startMilestoneId"));
            pstmt.setString(12, IDataUtil.getString(cursor, "startMilestoneName"));
            pstmt.setShort(13, Integer.valueOf(IDataUtil.getInt(cursor,"startMilestoneType", 0)).shortValue());
            pstmt.setString(14, IDataUtil.getString(cursor, "startMilestoneStepId"));
            pstmt.setShort(15, Integer.valueOf(IDataUtil.getInt(cursor,"startMilestoneState", 0)).shortValue());
            pstmt.setString(16, IDataUtil.getString(cursor, "endMilestoneId"));
            pstmt.setString(17, IDataUtil.getString(cursor, "endMilestoneName"));
            pstmt.setShort(18, Integer.valueOf(IDataUtil.getInt(cursor,"endMilestoneType", 0)).shortValue());
            pstmt.setString(19, IDataUtil.getString(cursor, "endMilestoneStepId"));
            pstmt.setShort(20, Integer.valueOf(IDataUtil.getInt(cursor,"endMilestoneState", 0)).shortValue());

            pstmt.executeUpdate();
        cursor.destroy();
      }
      catch (Exception e)
      {
        throw new ServiceException(e);
      }
    }


    /**
     * Returns the contents of a record in the WMSTAGEDEFINITION table. The procID that is
     * passed in the pipeline is used to get the record.
     *
     * @param pipeline
     * @throws ServiceException
     */
    public static final void getStageDefTable (IData pipeline)
      throws ServiceException
    {

        // Returns stageDetails for one deployment; a missing deploymentversion means 1. The short
        // columns are put as Short objects from getShort, and stopTrackingOnBreach as a Boolean.
        IDataCursor cursor = pipeline.getCursor();
        String processKey = IDataUtil.getString(cursor, "procID");
        String processVersion = IDataUtil.getString(cursor, "processVersion");
        Integer deployVer = IDataUtil.getInt(cursor,"deploymentversion", 1 );

        try
        {
            String sql = new String("select * from "+ TABLE_STAGE_DEF + " where " + COL_PROCESS_KEY + "=? and " + COL_MODEL_VERSION + "=? and " + COL_DEPLOYMENT_VERSION + "=?" );
            PreparedStatement stmt = _stmtCache.getConnection().prepareStatement(sql);
            stmt.setString(1, processKey);
            stmt.setString(2, processVersion);
            stmt.setInt(3, deployVer);
            ResultSet rs = stmt.executeQuery();
            ArrayList<IData> list = new ArrayList<IData>();

            while (rs.next())
            {
                // Add each record into the IData[].
                IData stepTransIData = IDataFactory.create();
                IDataCursor icursor = stepTransIData.getCursor();

                //put data while we are in the loop.
                IDataUtil.put(icursor, "procID", processKey);
                IDataUtil.put(icursor, "processVersion", processVersion);
                IDataUtil.putInt(icursor, "deploymentversion", deployVer);

                IDataUtil.put(icursor, "stageID", rs.getString("STAGEID"));
                IDataUtil.put(icursor, "stageName", rs.getString("STAGENAME"));
                // DESCRIPTION, TYPE and CONDITION are read through the shared column constants;
                // the remaining stage columns use the same literal names as the insert.
                IDataUtil.put(icursor, "description", rs.getString(COL_DESCRIPTION));
                IDataUtil.put(icursor, "stageType", rs.getShort(COL_TYPE));
                IDataUtil.put(icursor, "operator", rs.getShort(COL_CONDITION));
                IDataUtil.put(icursor, "duration", rs.getInt("DURATION"));
                IDataUtil.put(icursor, "stopTrackingOnBreach", rs.getBoolean("STOPTRACKINGONBREACH"));
                IDataUtil.put(icursor, "startMilestoneId", rs.getString("STARTMILESTONEID"));
                IDataUtil.put(icursor, "startMilestoneName", rs.getString("STARTMILESTONENAME"));
                IDataUtil.put(icursor, "startMilestoneType", rs.getShort("STARTMILESTONETYPE"));
                IDataUtil.put(icursor, "startMilestoneStepId", rs.getString("STARTMILESTONESTEPID"));
                IDataUtil.put(icursor, "startMilestoneState", rs.getShort("STARTMILESTONESTATE"));
                IDataUtil.put(icursor, "endMilestoneId", rs.getString("ENDMILESTONEID"));
                IDataUtil.put(icursor, "endMilestoneName", rs.getString("ENDMILESTONENAME"));
                IDataUtil.put(icursor, "endMilestoneType", rs.getShort("ENDMILESTONETYPE"));
                IDataUtil.put(icursor, "endMilestoneStepId", rs.getString("ENDMILESTONESTEPID"));
                IDataUtil.put(icursor, "endMilestoneState", rs.getShort("ENDMILESTONESTATE"));

                //add to list
                list.add(stepTransIData);
            }

            IData [] results = new IData[list.size()];
            list.toArray(results);
            IDataUtil.put(cursor, "stageDetails", results);

            stmt.close();
        }
        catch (Exception e)
        {
            IDataUtil.put(cursor, "message", "Error getting record from "+ TABLE_STAGE_DEF + " for process id: " + processKey + ", version:" + processVersion + ", deployment version: " + deployVer + ":\n" + e);
            IDataUtil.putInt(cursor,"status", ModelerUtils.ERROR);
            cursor.destroy();
            throw new ServiceException(e);
        }
        IDataUtil.putInt(cursor, "status", ModelerUtils.SUCCESS);
        cursor.destroy();
    }




    /**
     * cleans up given metadata
     */
    public static final void lastDeploymentCleanup (IData pipeline)
      throws ServiceException
    {
        // Deletes the latest deployment of one process model version from all six metadata tables.
        // Input is either a DeleteModelMetadata document under DOCTYPE, in which case the deletes
        // are committed here, or top-level procID and processVersion, in which case the caller
        // owns the transaction.
        boolean commitDeletion = false;
        // getConnection gives null only when no connection could be opened; a new cache is then
        // created, whose getConnection tries again on first use.
        if (_stmtCache.getConnection() == null)
        {
            init(pipeline) ;
        }
        IDataCursor cursor = pipeline.getCursor();
        String procID = null;
        String processVersion = null;

        // The document form sets commitDeletion; procID and processVersion are then read from
        // inside the document, not from the top level.
        if ( cursor.first( DOCTYPE ) )
        {
            IData processModel = (IData)cursor.getValue();
            IDataCursor docCursor = processModel.getCursor();
            commitDeletion = true;

            if ( docCursor.first( PIDFIELD ) )
            {
                procID = (String)docCursor.getValue();
            }

            if ( docCursor.first( "processVersion" ) )
            {
                processVersion = (String)docCursor.getValue();
            }
        }
        else
        {
            if ( cursor.first( PIDFIELD ) )
            {
                procID = (String)cursor.getValue();
            }

            if ( cursor.first( "processVersion" ) )
            {
                processVersion = (String)cursor.getValue();
            }
        }

        // A missing or empty procID ends the call silently: nothing is deleted and no status is
        // set.
        if( procID == null || procID.equals( "" ) )
        {
	    return;
        }

        try
        {
            IData input = IDataFactory.create();
            IDataCursor c = input.getCursor();
            IDataUtil.put(c, "procID", procID);
            IDataUtil.put(c, "processVersion", processVersion);
            // getLastDeploymentVersion works on a separate pipeline so the caller's keys stay
            // untouched; it yields the highest deployment for this key and model version. With
            // none, max is NULL, read as 0, and nothing is deleted.
            getLastDeploymentVersion(input);
            Integer deployVer = IDataUtil.getInt(c, "deploymentversion", 0);
            c.destroy();

            if ( deployVer.intValue() > 0 )
            {
                // The same key and deployment version are deleted from each table in turn on the
                // one uncommitted connection; a failure in a later table throws and leaves the
                // earlier deletes uncommitted.
                int rowCount = deleteDeployment(TABLE_PROCESS_DEF, procID, processVersion, deployVer);

                rowCount = deleteDeployment(TABLE_CUSTOM_LOG_FIELD, procID, processVersion, deployVer);

                rowCount = deleteDeployment(TABLE_STEP_DEF, procID, processVersion, deployVer);

                rowCount = deleteDeployment(TABLE_TRANS_DEF, procID, processVersion, deployVer);

                rowCount = deleteDeployment(TABLE_PROCESS_IMAGE, procID, processVersion, deployVer);

                rowCount = deleteDeployment(TABLE_STAGE_DEF, procID, processVersion, deployVer);

                cursor.destroy();

                if (commitDeletion)
                {
		    // commit also releases the connection and clears the cached statements.
		    commit( pipeline );
                }

                return;
            }
        }
        catch (Exception e)
        {
	    throw new ServiceException(e);
        }
    }

    /**
     * deletes the rows of one deployment of a process version from the given table
     */
    private static int deleteDeployment(String table, String procID, String processVersion, int deployVer)
      throws SQLException
    {
        // The table name is concatenated into the SQL, so it must be one of the class's table
        // constants; the key values are bound as parameters. The statement is prepared per call,
        // closed in finally, and the result is the number of rows deleted.
        PreparedStatement pstmt = _stmtCache.getConnection().prepareStatement("DELETE FROM "+ table + " WHERE " +
            COL_PROCESS_KEY + "=? and " + COL_MODEL_VERSION + "=? and " + COL_DEPLOYMENT_VERSION + "=?");
        try
        {
            pstmt.setString(1, procID);
            pstmt.setString(2, processVersion);
            pstmt.setInt(3, deployVer);
            return pstmt.executeUpdate();
        }
        finally
        {
            pstmt.close();
        }
    }

    /**
     * gets the generation receipt data from the WMGENERATIONRECEIPT table.
     *
     * @param pipeline
     * @throws ServiceException
     */
    public static final void getGenerationReceiptAsDomDocument (IData pipeline)
      throws ServiceException
    {
        // Reads the receipt blob of one process key and model version, parses it as UTF-8 XML into
        // domModel, and gives generationTime as a BigDecimal of epoch milliseconds. If no row
        // exists or the receipt is null, neither key is written. insertToGenerationReceiptTable
        // decides between insert and update from domModel.
        Document domDoc = null;
        IDataCursor cursor = pipeline.getCursor();
        String processKey = IDataUtil.getString(cursor, "procID");
        String modelVersion = IDataUtil.getString(cursor, "processVersion");

        PreparedStatement stmt = null;
        try
        {
            String sql = new String("select " + COL_RECEIPT + " , " + COL_GENERATION_TIME + " from "+ TABLE_GENERATION_RECEIPT +
				    " where " + COL_PROCESS_KEY + " = ? and " + COL_MODEL_VERSION + " = ?");
            stmt = _stmtCache.getConnection().prepareStatement(sql);
            stmt.setString(1, processKey);
            stmt.setString(2, modelVersion);

            ResultSet rs = stmt.executeQuery();

            if (rs.next())
            {
                byte[] receipt = rs.getBytes(COL_RECEIPT);
                if (receipt != null)
                {
		    // If parsing fails, getDomDocument returns null and domModel is put as null, so the
		    // receipt counts as absent.
		    domDoc = getDomDocument(receipt);
		    IDataUtil.put(cursor, "domModel", domDoc);
		    Timestamp ts = rs.getTimestamp (COL_GENERATION_TIME);
		    long time = ts.getTime();
		    // Example: a timestamp 1500 ms after the epoch is given as BigDecimal 1500. getTime is
		    // called without a null check, so a NULL generation time beside a receipt ends in a
		    // ServiceException.
		    BigDecimal bd = new BigDecimal(time);
		    IDataUtil.put(cursor, "generationTime", bd);
                }
            }

            stmt.close();
       }
       catch (Exception e) {
	  e.printStackTrace();
	  throw new ServiceException(e);
       } finally {
	  // The finally block destroys the cursor on both paths and closes the statement again;
	  // closing an already closed JDBC statement has no effect.
	  cursor.destroy();
	  if ( stmt!=null ) {
	     try {stmt.close(); } catch (SQLException ignore) {}
	  }
       }
    }




    /**
     * gets the generation receipt data from the WMGENERATIONRECEIPT table.
     *
     * @param pipeline
     * @throws ServiceException
     */
    public static final void getGenerationReceiptTable (IData pipeline)
      throws ServiceException
    {

        // Reads the raw receipt bytes and generation time of one process key and model version.
        // Errors are printed, not thrown, and no status is set, so to the caller a failure looks
        // like a missing row.
        IDataCursor cursor = pipeline.getCursor();
        String processKey = IDataUtil.getString(cursor, "procID");
        String modelVersion = IDataUtil.getString(cursor, "processVersion");

        try
        {
            String sql = new String("select * from "+ TABLE_GENERATION_RECEIPT +
				    " where " + COL_PROCESS_KEY + " = ? and " + COL_MODEL_VERSION + " = ?");
            PreparedStatement stmt = _stmtCache.getConnection().prepareStatement(sql);
            stmt.setString(1, processKey);
            stmt.setString(2, modelVersion);

            ResultSet rs = stmt.executeQuery();

            if (rs.next())
            {
                byte[] receipt = rs.getBytes(COL_RECEIPT);
                if (receipt != null)
                {
		  IDataUtil.put(cursor, "receipt", receipt);
                }
                Timestamp generationTime = rs.getTimestamp(COL_GENERATION_TIME);
                // The timestamp becomes a java.sql.Date built from its milliseconds, so the time
                // of day is kept; generationReceiptTableInsert accepts this type directly. A NULL
                // column is put as null.
                IDataUtil.put( cursor, "generationTime", generationTime == null ? null : new Date(generationTime.getTime()) );
            }

            stmt.close();
       }
       catch (Exception e) {
	  e.printStackTrace();
       } finally {
           cursor.destroy();
       }
    }


    /**
     * inserts or updates a record in WMGENERATIONRECEIPT table
     */
    public static final void insertToGenerationReceiptTable (IData pipeline)
      throws ServiceException
    {
        // Inserts or updates the receipt of procID and processVersion: the current one is read on
        // a scratch pipeline, and a missing parsed document leads to an insert, otherwise an
        // update. Both branches read their values from the caller's pipeline, and the write stays
        // uncommitted.
        IDataCursor cursor = pipeline.getCursor();
        String procID = IDataUtil.getString(cursor, "procID");
        String procVer = IDataUtil.getString(cursor, "processVersion");

        IData input = IDataFactory.create();
        IDataCursor c = input.getCursor();

	IDataUtil.put(c, "procID", procID);
	IDataUtil.put(c, "processVersion", procVer);

	getGenerationReceiptAsDomDocument(input);
	Object domObject = IDataUtil.get(c, "domModel");
	c.destroy();

	/** insert if receipt doesn't exist **/
	if (domObject == null)
	{
	  generationReceiptTableInsert(pipeline);
	}
	/** update instead **/
	else
	{
	  generationReceiptTableUpdate(pipeline);
	}

        cursor.destroy();
    }

    /**
     * inserts a record into WMGENERATIONRECEIPT table
     */
    private static void generationReceiptTableInsert(IData pipeline)
      throws ServiceException
    {
        // Inserts a WMGENERATIONRECEIPT row with the cached statement in slot
        // PROCESS_GENERATION_RECEIPT_INSERT_STMT. Only SQLException is wrapped; a receipt that is
        // not a byte array throws ClassCastException unchanged.
        IDataCursor cursor = pipeline.getCursor();

        PreparedStatement pstmt;
	try
	{
	  pstmt = (PreparedStatement)_stmtCache.getStatement(PROCESS_GENERATION_RECEIPT_INSERT_STMT);

	  if (pstmt == null)
	  {
		pstmt = _stmtCache.getConnection().prepareStatement("insert into " + TABLE_GENERATION_RECEIPT + "(" + COL_PROCESS_KEY  + "," + COL_MODEL_VERSION + "," + COL_RECEIPT + "," + COL_GENERATION_TIME + ") values (?,?,?,?)");
		_stmtCache.setStatement(pstmt, PROCESS_GENERATION_RECEIPT_INSERT_STMT);
	  }
	  else
	  {
		pstmt.clearParameters();
	  }

	  pstmt.setString(1, IDataUtil.getString(cursor, "procID"));
	  pstmt.setString(2, IDataUtil.getString(cursor, "processVersion"));

	  byte[] receipt = (byte []) IDataUtil.get(cursor, "receipt");
	  if (receipt != null)
	  {
	      pstmt.setBinaryStream(3, new ByteArrayInputStream(receipt), receipt.length);
	  } else {
	      pstmt.setBinaryStream(3, null, 0);
	  }

	  // generationTime may be a java.sql.Date or a Long of epoch milliseconds; any other type, or
	  // none, stores the current time. Example: a Long 60000 stores the instant one minute after
	  // the epoch.
	  Date deployDateTime = new Date(System.currentTimeMillis());

	  Object deployObj = IDataUtil.get(cursor, "generationTime");
	  if (deployObj != null && deployObj instanceof Date)
	  {
          deployDateTime = (Date) deployObj;
	  }
	  else if (deployObj != null && deployObj instanceof Long)
	  {
	      deployDateTime = new Date(((Long)deployObj).longValue());
	  }

	  pstmt.setTimestamp(4, new Timestamp(deployDateTime.getTime()));

	  pstmt.executeUpdate();
	}
	catch (SQLException e)
	{
	    e.printStackTrace();
	    throw new ServiceException(e);
	}

	cursor.destroy();
    }

    /**
     * update a record into WMGENERATIONRECEIPT table
     */
    private static void generationReceiptTableUpdate(IData pipeline)
      throws ServiceException
    {
        // Replaces only the RECEIPT blob of the matching row; GENERATIONTIME keeps its stored
        // value, so an update does not change the time getLatestProcessVersion ranks versions by.
        IDataCursor cursor = pipeline.getCursor();

	String procID = IDataUtil.getString(cursor, "procID");
        String procVer = IDataUtil.getString(cursor, "processVersion");

        PreparedStatement pstmt;

	try
	{
	  pstmt = (PreparedStatement)_stmtCache.getStatement(PROCESS_GENERATION_RECEIPT_UPDATE_STMT);

	  if (pstmt == null)
	  {
		pstmt = _stmtCache.getConnection().prepareStatement("UPDATE " + TABLE_GENERATION_RECEIPT + " SET  " + COL_RECEIPT + " = ?  WHERE " + COL_PROCESS_KEY + "= ? AND " + COL_MODEL_VERSION + " = ?");
		_stmtCache.setStatement(pstmt, PROCESS_GENERATION_RECEIPT_UPDATE_STMT);
	  }
	  else
	  {
		pstmt.clearParameters();
	  }

	  Object obj=IDataUtil.get(cursor,"receipt");
	  byte[] receipt=(byte[])obj;

	  if (receipt != null)
	  {
	      pstmt.setBinaryStream(1, new ByteArrayInputStream(receipt), receipt.length);
	  } else {
	      pstmt.setBinaryStream(1, null, 0);
	  }
	  pstmt.setString(2, procID);
	  pstmt.setString(3, procVer);

	  pstmt.executeUpdate();
	} catch (SQLException e) {
	    e.printStackTrace();
	    throw new ServiceException(e);
	}
    }



    /**
     * serializes given document as indented xml; the result is not used
     */
    private static void writeDocumentAsXml(Document domDocument)
    {
        try
        {
            TransformerFactory transfac = TransformerFactory.newInstance();
            Transformer trans = transfac.newTransformer();
            // The XML declaration is left out and the output is indented; transform failures are
            // only printed.
            trans.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            trans.setOutputProperty(OutputKeys.INDENT, "yes");
            StringWriter sw = new StringWriter();
            StreamResult result = new StreamResult(sw);
            DOMSource source = new DOMSource(domDocument);
            trans.transform(source, result);
            sw.toString();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * gets a dom document from a byte [] of metadata
     */
    private static Document getDomDocument(byte [] data)
    {
	// Decodes the bytes as UTF-8 and parses them with a DocumentBuilder from the default factory
	// settings apart from the entity features below. Each failure is printed and yields null,
	// which callers treat as no receipt.
	Document doc=null;

	ByteArrayInputStream bis = new ByteArrayInputStream(data);
	InputStreamReader isr = null;
	try {
	    isr = new InputStreamReader(bis,UTF_8);
	} catch(UnsupportedEncodingException e1) {
	    e1.printStackTrace();
	}

	try {
	    // ready() on a reader over a byte array is false when the array is empty, so an empty
	    // receipt returns null without parsing.
	    if(isr!=null && isr.ready()) {

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// do not resolve external entities or DTDs
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		factory.setExpandEntityReferences(false);
		DocumentBuilder builder = factory.newDocumentBuilder();
		doc = builder.parse( new InputSource( isr ) );
	    }
	} catch (IOException e) {
	    e.printStackTrace();
	} catch (SAXException e) {
	    e.printStackTrace();
	} catch (ParserConfigurationException e) {
	    e.printStackTrace();
	}
	return doc;
    }

    /**
     * Returns whether a process has been enabled for execution and for tracking,
     * based on its latest deployment.
     *
     * param procID the id of the process to query
     * @param pipeline
     * @throws ServiceException
     */
    public static final void isProcessEnabled (IData pipeline)
      throws ServiceException
    {

        // Reports ENABLED and TRACKINGENABLED of the process's highest deployment version across
        // all its model versions. With no row, neither key is added, so the caller finds them
        // missing rather than 0.
        IDataCursor cursor = pipeline.getCursor();
        Integer enabled = new Integer(0);
        Integer trackingenabled = new Integer(0);

        cursor.first("procID");

        String procID = (String)cursor.getValue();

        try
        {
            // The subquery takes the maximum over all rows of this key, matching how
            // insertToProcessDefTable numbers deployments per key; if several rows share that
            // version only the first is read.
            String sql = new String("select " + COL_ENABLED + ", " + COL_TRACKING_ENABLED + " from "+ TABLE_PROCESS_DEF + " where " + COL_PROCESS_KEY + " = ? and " + COL_DEPLOYMENT_VERSION + " = (select max(" + COL_DEPLOYMENT_VERSION + ") from " + TABLE_PROCESS_DEF + " where " + COL_PROCESS_KEY + " = ?)");
            PreparedStatement stmt = _stmtCache.getConnection().prepareStatement(sql);
            stmt.setString(1, procID);
            stmt.setString(2, procID);

            ResultSet rs = stmt.executeQuery();
            if (rs.next()) {
                enabled = new Integer(rs.getInt(COL_ENABLED));
                // insertAfter adds a new entry at the cursor position rather than replacing an
                // existing key of the same name.
                cursor.insertAfter("enabled", enabled);

                trackingenabled = new Integer(rs.getInt(COL_TRACKING_ENABLED));
                cursor.insertAfter("trackingenabled", trackingenabled);
            }
            stmt.close();
        }
        catch (Exception e)
        {
            throw new ServiceException(e);
        }

        cursor.destroy();
    }

    /**
     * Writes into deploymentversion the highest deployment stored for procID within one model
     * version. An aggregate without GROUP BY always returns one row, so with no matching rows the
     * NULL result is read as 0 and 0 overwrites any earlier value.
     */
    public static final void getLastDeploymentVersion (IData pipeline)
      throws ServiceException
    {

        IDataCursor cursor = pipeline.getCursor();
        String procID = IDataUtil.getString(cursor, "procID");
        String processVersion = IDataUtil.getString(cursor, "processVersion");

        try
        {
            String sql = new String("select max(" + COL_DEPLOYMENT_VERSION + ") " + COL_DEPLOYMENT_VERSION
                + " from "+ TABLE_PROCESS_DEF + " where " + COL_PROCESS_KEY + "=?"
                + " and " + COL_MODEL_VERSION + "=?");
            PreparedStatement stmt = _stmtCache.getConnection().prepareStatement(sql);
            stmt.setString(1, procID);
            stmt.setString(2, processVersion);

            ResultSet rs = stmt.executeQuery();

            if (rs.next())
            {
                int i = rs.getInt(COL_DEPLOYMENT_VERSION);
                IDataUtil.putInt(cursor, "deploymentversion", i);
            }
            stmt.close();
        }
        catch (Exception e)
        {
            throw new ServiceException(e);
        }

        cursor.destroy();
    }


    /**
     * Like getLastDeploymentVersion but across all model versions of procID, so numbering grows
     * per process key: model 1.0 with deployments 1 and 2 and model 2.0 with 3 give 3.
     * insertToProcessDefTable adds one to this to number a new deployment.
     */
    public static final void getModelLastDeploymentVersion (IData pipeline)
      throws ServiceException
    {

        IDataCursor cursor = pipeline.getCursor();
        String procID = IDataUtil.getString(cursor, "procID");

        try
        {
            String sql = new String("select max(" + COL_DEPLOYMENT_VERSION + ") " + COL_DEPLOYMENT_VERSION
                + " from "+ TABLE_PROCESS_DEF + " where " + COL_PROCESS_KEY + "=?");
            PreparedStatement stmt = _stmtCache.getConnection().prepareStatement(sql);
            stmt.setString(1, procID);

            ResultSet rs = stmt.executeQuery();
            if (rs.next())
            {
                int i = rs.getInt(COL_DEPLOYMENT_VERSION);
                IDataUtil.putInt(cursor, "deploymentversion", i);
            }
            stmt.close();
        }
        catch (Exception e)
        {
            throw new ServiceException(e);
        }

        cursor.destroy();
    }

    public static final void getLatestProcessVersion (IData pipeline)
	throws ServiceException
    {
        IDataCursor cursor = pipeline.getCursor();

	try {
            // String.valueOf turns a missing procID into the text "null", which is then queried
            // like any other key. With no row, processVersion is left unchanged.
            String procID = String.valueOf(IDataUtil.get(cursor, "procID"));
		// Picks the process's model version whose generation time equals the newest one for this process.
		// Only the first row is used if several share that time.
		String sql =
                    new String("select " + COL_MODEL_VERSION + " from "+ TABLE_GENERATION_RECEIPT +
                               " where " + COL_PROCESS_KEY + "=? and " + COL_GENERATION_TIME + "=(select max(" + COL_GENERATION_TIME + ")" +
                               " from " + TABLE_GENERATION_RECEIPT + " where " + COL_PROCESS_KEY + "=?)");
	    PreparedStatement stmt = _stmtCache.getConnection().prepareStatement(sql);
	    stmt.setString(1, procID);
	    stmt.setString(2, procID);

	    ResultSet rs = stmt.executeQuery();
	    if (rs.next()) {
		String version = rs.getString(COL_MODEL_VERSION);
		IDataUtil.put(cursor, "processVersion", version);
	    }
	    stmt.close();
        } catch (Exception e) {
	    throw new ServiceException(e);
        } finally {
	    cursor.destroy();
        }
    }

    /**
     * Sets processVersion to a model version of procID that has an enabled deployment. DISTINCT
     * removes repeats, but without ORDER BY the database picks which row comes first when several
     * versions are enabled; with none, processVersion stays as it was.
     */
    public static final void getEnabledProcessVersion (IData pipeline)
	throws ServiceException
    {
        IDataCursor cursor = pipeline.getCursor();

	try {
            String procID = String.valueOf(IDataUtil.get(cursor, "procID"));
		String sql =
                    new String("select distinct " + COL_PROCESS_KEY + ", " + COL_MODEL_VERSION + " from "+ TABLE_PROCESS_DEF +
				" where " + COL_ENABLED + "=1 and " + COL_PROCESS_KEY + "=?");
	    PreparedStatement stmt = _stmtCache.getConnection().prepareStatement(sql);
	    stmt.setString(1, procID);

	    ResultSet rs = stmt.executeQuery();
	    if (rs.next()) {
		String version = rs.getString(COL_MODEL_VERSION);
		IDataUtil.put(cursor, "processVersion", version);
	    }
	    stmt.close();
        } catch (Exception e) {
	    throw new ServiceException(e);
        } finally {
	    cursor.destroy();
        }
    }

    /**
     * Copies the latest deployment of a process into a new deployment version through the readers
     * and writers above on the shared connection, then commits; any failure rolls everything back.
     * The pipeline's deploymentversion switches between the source version, for reads, and the new
     * version for the process definition, and each child entry gets the new version before
     * re-insertion.
     */
    public static final void testGetAndInsert (IData pipeline)
      throws ServiceException
    {


      IDataCursor cursor = pipeline.getCursor();
      try
      {

	// getLatestProcessVersion picks the model version with the newest receipt and
	// getLastDeploymentVersion its highest deployment. Example: deployment 3 found gives a copy
	// numbered 4.
	getLatestProcessVersion(pipeline);
	getLastDeploymentVersion(pipeline);
	Integer deployVer = IDataUtil.getInt(cursor, "deploymentversion", 1);
	Integer newVersion = deployVer.intValue() + 1;

	// getProcessDefTable fills the pipeline with the source row's fields, which
	// insertToProcessDefTable reads back once deploymentversion holds the new number; a non-zero
	// version is used as given.
	getProcessDefTable(pipeline);
        cursor.first("deploymentversion");
        cursor.setValue(newVersion);
        insertToProcessDefTable(pipeline);


	// The receipt just read is written back; when it parses, insertToGenerationReceiptTable takes
	// the update path.
	getGenerationReceiptTable(pipeline);
	insertToGenerationReceiptTable(pipeline);


        cursor.first("deploymentversion");
        // The source version is restored before the child reads, because those readers take
        // deploymentversion from the pipeline.
        cursor.setValue(deployVer);
        getProcessImageTable(pipeline);

        IData [] imageDetails = IDataUtil.getIDataArray(cursor,"imageDetails");
        // Each image entry is renumbered in place and inserted as its own pipeline; the same
        // pattern follows for custom fields, transitions, stages and steps.
        for (int i = 0; i <imageDetails.length; i++)
        {
            IDataCursor ic = imageDetails[i].getCursor();
            ic.first("deploymentversion");
            ic.setValue(newVersion);
            ic.destroy();
            insertToProcessImageTable(imageDetails[i]);
        }

	getCustomDefTable(pipeline);
        System.out.println("got cust log field");

        IData [] logFieldDetails = IDataUtil.getIDataArray(cursor, "customLogFieldDetails");
        for (int i = 0; i <logFieldDetails.length; i++)
        {
            IDataCursor ic = logFieldDetails[i].getCursor();
            ic.first("deploymentversion");
            ic.setValue(newVersion);
            ic.destroy();
            insertToCustomDefTable(logFieldDetails[i]);
        }
        System.out.println("inserted to cust log field");


        getTransDefTable(pipeline);
        System.out.println("got step trans");
        IData [] transDetails = IDataUtil.getIDataArray(cursor,"stepTransitionDetails");
        for (int i = 0; i < transDetails.length; i++)
        {
            IDataCursor ic = transDetails[i].getCursor();
            ic.first("deploymentversion");
            ic.setValue(newVersion);
            ic.destroy();

            insertToTransDefTable(transDetails[i]);
        }
        System.out.println("inserted to step trans");

        cursor.first("deploymentversion");
        cursor.setValue(deployVer);
        getStageDefTable(pipeline);
        IData [] stageDetails = IDataUtil.getIDataArray(cursor,"stageDetails");
        for (int i = 0; i < stageDetails.length; i++)
        {
            IDataCursor ic = stageDetails[i].getCursor();
            ic.first("deploymentversion");
            ic.setValue(newVersion);
            ic.destroy();

            insertToStageDefTable(stageDetails[i]);
        }
        System.out.println("inserted to stage def");


        cursor.first("deploymentversion");
        cursor.setValue(deployVer);
	getStepDefinitionTable(pipeline);
        System.out.println("got step definitions");
        IData [] stepDetails = IDataUtil.getIDataArray(cursor,"stepList");

        for (int i = 0; i < stepDetails.length; i++)
        {
            IDataCursor ic = stepDetails[i].getCursor();
            ic.first("deploymentversion");
            System.out.println("reached 11");
            ic.setValue(newVersion);
            ic.destroy();
            System.out.println("reached 221");

            insertToStepDefTable(stepDetails[i]);
            System.out.println("reached 33");
        }
        System.out.println("inserted to step def");
      }
      catch (Exception e)
      {
        IDataUtil.put(cursor, "message", e);
        IDataUtil.putInt(cursor, "status", ModelerUtils.ERROR);
        // rollback discards the inserts made on the held connection since the last commit and
        // releases it.
        rollback(pipeline);
        throw new ServiceException(e);
      }
      IDataUtil.putInt(cursor, "status", ModelerUtils.SUCCESS);
      // commit makes the whole copy durable at once, releases the connection and closes the cached
      // statements.
      commit(pipeline);
      cursor.destroy();

    }






    /**
     * commit to the DB
     */

    public static final void commit (IData pipeline)
      throws ServiceException
    {

        // Commits pending work and returns the connection to the pool; releasing also closes every
        // cached prepared statement, so the next insert prepares its statement again on a new
        // connection. getConnection may open a connection here just to commit it when none is
        // held.
        try
        {
	  if (_stmtCache!=null)
	  {
	    if (_stmtCache.getConnection() != null)
	    {
	      _stmtCache.getConnection().commit();
	    }
	    _stmtCache.releaseConnection();
	  }
        }
        catch (SQLException e)
        {
            throw new ServiceException(e);
        }
    }

    /**
     * rollback in case of error
     */

    public static final void rollback (IData pipeline)
      throws ServiceException
    {
        // Mirrors commit: undoes pending work, then releases the connection and clears the cached
        // statements. If no connection can be obtained, only the release step runs.
        try
        {
	  if (_stmtCache!=null)
	  {
	    if (_stmtCache.getConnection() != null)
	    {
	      _stmtCache.getConnection().rollback();
	    }
	    _stmtCache.releaseConnection();
	  }
        }
        catch (SQLException e)
        {
            throw new ServiceException(e);
        }
    }


    /**
     * Key under which lastDeploymentCleanup expects the delete-metadata document; its presence
     * also makes that method commit.
     */
    private static final String DOCTYPE = new String("wm.monitor.process:DeleteModelMetadata");
    /**
     * Key of the process id, read at top level or inside that document.
     */
    private static final String PIDFIELD = new String( "procID" );

    private static final String REFRESHMODEL_DOC = new String("wm.modeler.monitor:RefreshModel");

    /**
     * Event document names brokerPush hands to submitMany.
     */
    public static final String[] BROKER_PUSH_EVT =
    {
        REFRESHMODEL_DOC
    };


    //cache for active prepared statements & connections
    static StatementCache _stmtCache;

    /**
     * Slot indexes into StatementCache._statements, which has 11 entries, so a new slot must stay
     * below 11 or the array must grow. Each index must belong to one SQL text, because a slot
     * hands back whatever statement was stored in it.
     */
    static int PROCESS_DEF_STMT = 0;
    static int STEP_DEF_STMT = 1;
    static int UPDATE_CHECK_STMT = 2;
    static int GENERAL_QUERY_STATEMENT = 3;
    static int TRANS_DEF_STMT = 4;
    static int CUSTOM_DEF_STMT = 5;
    static int SIMPLE_QUERY = 6;
    static int PROCESS_IMAGE_STMT = 7;
    static int PROCESS_GENERATION_RECEIPT_INSERT_STMT = 8;
    static int PROCESS_GENERATION_RECEIPT_UPDATE_STMT = 9;
    static int STAGE_DEF_STMT = 10;

    /**
     * Table and column names are concatenated into SQL text, so they must be valid identifiers in
     * the target schema.
     */
    public static final String TABLE_PROCESS_DEF = "WMPROCESSDEFINITION";

    public static final String COL_PROCESS_KEY = "PROCESSKEY";
    /**
     * Several constants share the value TYPE; each refers to the TYPE column of whichever table
     * the query names.
     */
    public static final String COL_PROCESS_TYPE = "TYPE";
    public static final String COL_PROCESS_LABEL = "PROCESSLABEL";
    public static final String COL_PROCESS_PATH = "PROCESSPATH";
    public static final String COL_DESCRIPTION = "DESCRIPTION";
    public static final String COL_CREATED_BY = "CREATEDBY";
    public static final String COL_SINGLE_STOP = "SINGLESTOP";
    public static final String COL_ICON = "ICON";
    public static final String COL_DEPLOYMENT_TIME = "DEPLOYMENTTIME";
    public static final String COL_STOP_COUNT = "STOPCOUNT";
    public static final String COL_ENABLED = "ENABLED";
    public static final String COL_TRACKING_ENABLED = "TRACKINGENABLED";
    public static final String COL_DEPLOYMENT_VERSION = "DEPLOYMENTVERSION";
    public static final String COL_TOOL_VERSION = "TOOLVERSION";
    public static final String COL_LOG_TRANSITIONS = "LOGTRANSITIONS";
    public static final String COL_LOGGING_LEVEL = "LOGGINGLEVEL";
    public static final String COL_VOLATILE_TRACKING = "VOLATILETRACKING";
    public static final String COL_VOLATILE_TRANSITIONS = "VOLATILETRANSITIONS";
    public static final String COL_OPTIMIZE_LOCALLY = "OPTIMIZELOCALLY";
    public static final String COL_ENABLE_RESUBMISSION = "ENABLERESUBMISSION";
    public static final String COL_PROCESS_FILE = "PROCESSFILE";
    public static final String COL_EDA_EVENT_LOGGING_LEVEL = "EVENTLOGGINGLEVEL";

    public static final String TABLE_PROCESS_IMAGE = "WMPROCESSIMAGE";
    public static final String COL_PROCESS_IMAGE = "PROCESSIMAGE";
    public static final String COL_IMAGE_TYPE = "TYPE";
    public static final String COL_IMAGE_WIDTH = "WIDTH";
    public static final String COL_IMAGE_HEIGHT = "HEIGHT";

    public static final String TABLE_CUSTOM_LOG_FIELD = "WMCUSTOMFIELDDEFINITION";
    public static final String COL_STEP_ID = "STEPID";
    public static final String COL_DOC_TYPE = "DOCUMENTTYPE";
    public static final String COL_DOC_NAME = "DOCUMENTNAME";
    public static final String COL_FIELD_NAME = "FIELDNAME";
    public static final String COL_FIELD_ALIAS = "FIELDALIAS";
    public static final String COL_FIELD_TYPE = "FIELDTYPE";
    public static final String COL_DATAITEM_TYPE = "TYPE";


    public static final String TABLE_TRANS_DEF = "WMSTEPTRANSITIONDEFINITION";
    public static final String COL_SOURCE_STEP_ID = "SOURCESTEPID";
    public static final String COL_TARGET_STEP_ID = "TARGETSTEPID";
    public static final String COL_SOURCE_X = "SOURCEX";
    public static final String COL_SOURCE_Y = "SOURCEY";
    public static final String COL_TARGET_X = "TARGETX";
    public static final String COL_TARGET_Y = "TARGETY";
    public static final String COL_VISUAL_TYPE = "VISUALTYPE";
    public static final String COL_TRANS_LABEL = "LABEL";
    public static final String COL_CONDITION = "CONDITION";
    public static final String COL_LEVEL_CHANGE = "LEVELCHANGE";


    public static final String TABLE_STEP_DEF = "WMSTEPDEFINITION";
    public static final String COL_STEP_LABEL = "STEPLABEL";
    public static final String COL_TYPE = "TYPE";
    public static final String COL_IS_START = "IS_START";
    public static final String COL_IS_STOP = "IS_STOP";
    public static final String COL_ICON_X = "ICON_X";
    public static final String COL_ICON_Y = "ICON_Y";
    public static final String COL_ICON_WIDTH = "ICON_WIDTH";
    public static final String COL_ICON_HEIGHT = "ICON_HEIGHT";
    public static final String COL_SERVER = "SERVER";
    public static final String COL_COMPONENT = "COMPONENT";
    public static final String COL_SUBPROCESS_KEY = "SUBPROCESSKEY";
    public static final String COL_INLINE_STEP_ID = "INLINESTEPID";
    public static final String COL_REF_STEP_ID = "REFSTEPID";

    public static final String TABLE_GENERATION_RECEIPT = "WMGENERATIONRECEIPT";
    /**
     * MODELVERSION is used in every table, not only the receipt table, as the second key part
     * after PROCESSKEY.
     */
    public static final String COL_MODEL_VERSION = "MODELVERSION";
    public static final String COL_RECEIPT = "RECEIPT";
    public static final String COL_GENERATION_TIME = "GENERATIONTIME";

    public static final String COMMIT = "commit";
    public static final String ROLLBACK = "rollback";

    public static final String TABLE_STAGE_DEF = "WMSTAGEDEFINITION";

    // utilities
    private static boolean isScheduled(String serviceName)
    {
	// Asks the scheduler for every task ID and then for each task's details, returning true at the
	// first task whose service equals serviceName. A task whose details cannot be fetched counts
	// as not matching, and a failure to list tasks returns false, so scheduling goes ahead.
	boolean scheduled = false;
	IData pipe = IDataFactory.create();
	IDataCursor cPipe = pipe.getCursor();
	try
	{
	    pipe = Service.doInvoke("pub.scheduler", "getTaskIDs", pipe);

	    cPipe = pipe.getCursor();
	    if (cPipe.first("taskIDs"))
	    {
		String[] taskIDs =  IDataUtil.getStringArray(cPipe);
		// The loop stops as soon as a match sets scheduled.
		for (int i = 0; i < taskIDs.length && !scheduled; i++)
		{
		    String service = "";
		    IData task = IDataFactory.create();
		    IDataCursor cTask = task.getCursor();
		    cTask.insertAfter("taskID", taskIDs[i]);
		    try
		    {
			task = Service.doInvoke("pub.scheduler", "getTaskInfo", task);
			// get task info.
			if (cTask.first("service"))
			{
			    service = IDataUtil.getString(cTask);

			}
		    }
		    catch (Exception e)
		    {
			e.printStackTrace();
		    }
		    finally
		    {
			cTask.destroy();
		    }
		    if (service.equals(serviceName))
		    {
			scheduled = true;
		    }
		}
	    }
	}
	catch (Exception e)
	{
	    e.printStackTrace();
	}
	finally
	{
	    cPipe.destroy();
	}
	return scheduled;
    }


    /**
     * Owns one pooled connection from the ProcessAudit JDBC pool and an array of statements
     * indexed by the slot constants. The stored statements were prepared on the current
     * connection, so they are closed and cleared whenever that connection is released.
     */
    public static class StatementCache
    {
        Statement[] _statements = new Statement[11];
        Connection  _connection;

        /**
         * Stores a statement in a slot, replacing any statement already there without closing it;
         * the index must lie in 0 to 10.
         */
        public void setStatement(Statement stmt, int index)
        {
            _statements[index] = stmt;
        }

        public Statement getStatement(int index)
        {
            return _statements[index];
        }

        /**
         * Fills an empty slot with a plain Statement from the current connection, opening one if
         * needed, and returns the slot's statement.
         */
        public Statement getStatementOrCreate(int index)
            throws SQLException
        {
            if (_statements[index] == null)
            {
                _statements[index] = getConnection().createStatement();
            }
            return _statements[index];
        }

        /**
         * Opens a connection lazily and again after the held one is closed. New connections get
         * auto-commit off, so every write waits for commit or rollback. An SQLException is printed
         * and the current field value, possibly null, is returned.
         */
        public Connection getConnection()
        {

	  try {

	    if ( _statements == null )
	    {
	      _statements = new Statement[8];
	    }

	    if (_connection == null || _connection.isClosed()) {
	      _connection = JDBCConnectionManager.getConnection("ProcessAudit");
	      if (_connection != null && !_connection.isClosed()) {
                   _connection.setAutoCommit(false);
	      }
	    }
	  } catch (SQLException sql)
	  {
	    sql.printStackTrace();
	  }
          return _connection;
        }

        /**
         * Returns the connection to the pool and nulls the field so the next getConnection opens a
         * new one; the cached statements are closed because they belong to the released
         * connection.
         */
        public void releaseConnection()
        {
	  try
	  {
	    if (_connection != null) {
	      JDBCConnectionManager.releaseConnection("ProcessAudit", _connection);
	      _connection = null;
	    }
	    if (_statements != null) {
	      clearStatements();
	    }
	  } catch (SQLException sql)
	  {
	    sql.printStackTrace();
	  }
        }

        /**
         * Creates a new, uncached Statement on each call; the caller owns it and must close it.
         */
        public Statement createStatement() throws SQLException
        {
            return getConnection().createStatement();
        }

        public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException
        {
            return getConnection().createStatement(resultSetType, resultSetConcurrency);
        }

        /**
         * Closes and nulls every filled slot, ignoring close errors so one failing statement does
         * not stop the rest.
         */
        public void clearStatements()
        {
            for (int i=0; i<_statements.length; i++)
            {
                Statement stmt = _statements[i];
                if (stmt != null)
                {
                    try
                    {
                        stmt.close();
                    }
                    catch (SQLException e)
                    {
                        //ignore
                    }
                    _statements[i] = null;
                }
            }
        }
    }



}
