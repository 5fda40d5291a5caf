package wm.designer.sim;

import com.simprocess.intf.SIMPROCFactory;
import com.simprocess.intf.SIMPROCModel;
import com.wm.app.b2b.server.JDBCConnectionManager;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.BitSet;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import wm.designer.Debug;

/**
 *  This class contains services which may be used to fit historical data to
 *  probability distributions for use in simulation of BPM models.  
 * 
 *  <b>PR - pipelineIn  VARIABLE DEFINITIONS: </b>  <p> 
 *  <ul>
 *  <li>modelId (string) -The process ID of the model in question
 *  <li>modelVersion (string) - The modelversion that you want to fit data to
 *  <li>stepId (string) - The step ID used by the step and transition services
 *  <li>timeUnit (optional; Integer) - A code for the unit of time that the data is
 *  converted to (see getConversionForTimeUnit).
 *  <li>startDate (Long)-Window of time for which you want to find data, in long value.
 *  <li>endDate (Long)-Window of time for which you want to find data, in long value.
 *  <li>sampleSize (optional; Integer)-The sample size in rows that you would 
 *  like to include in fitting your data.
 *  </ul>
 * 
 *  <b>PR - pipelineOut  VARIABLE DEFINITIONS: </b>  <p> 
 *  <ul>
 * <li>distributionList (List)- The distribution list fitted to the data
 * <li>transitionDistribution - List of lists.  Each element represents an instance
 * and holds the target step ids of the transitions taken.
 * <li>tabularDistribution - tabular distribution.  Each row holds the cumulative
 * probability and the value.
 * <li>modelVersions - Map of model version to instance count
 * <li>connectionState - "true" or "false"
 * </ul>
 */
	public class fitDistribution
	{	
      static final fitDistribution _instance = new fitDistribution();
  
      static fitDistribution _newInstance() { return new fitDistribution(); }

  	static fitDistribution _cast(Object o) { return (fitDistribution)o; }

	//JDBC prepared Statement Cache 
	static StatementCache _stmtCache =null;
	
	//Sql "Type" numbers
	static int	INSTANCE_COUNT_STMT=0;
    static int	INSTANCE_FREQ_STMT=1;
    static int STEP_DUR_STMT=2 ;
    static int TRANS_DIST_STMT=3;
    static int TRANS_DEF_STMT=4 ;
    static int	INST_ACCUM_PUSH_SELECT=5;
    static int	INST_ACCUM_PUSH_INSERT=6;
    static int	STEP_ACCUM_PUSH_SELECT=7;
    static int	STEP_ACCUM_PUSH_INSERT=8;
    static int	TRANS_ACCUM_PUSH_SELECT=9;
    static int	TRANS_ACCUM_PUSH_INSERT=10;
    static int  GET_MODEL_VERSIONS_STMT=11;
	
    final static int DEFAULT_SAMPLE_SIZE=10000; //Default value for max sample size
	public static final String MODEL_ID = "modelId";
	public static final String MODEL_VERSION = "modelVersion";
	public static final String STEP_ID = "stepId";
	public static final String START_DATE = "startDate";
	public static final String END_DATE = "endDate";
	public static final String TIME_UNIT = "timeUnit";
	public static final String SAMPLE_SIZE = "sampleSize";
	public static final String TRANSITION_DISTRIBUTION = "transitionDistribution";
	public static final String TABULAR_DISTRIBUTION = "tabularDistribution";
	public static final String DISTRIBUTION_LIST = "distributionList";
	public static final String SIMULATION = "Simulation";
	public static final String CONNECTION_STATE = "connectionState" ;
	public static final long TWO_HOUR_MILLIS = 7200000;
 

    public static final void init( IData pipeline )
	{
    	//Init a jdbc statement cache for the processing of the various services.
    	_stmtCache = new StatementCache();
    	
    	//Set the simprocess user directory to the current user directory
    	String userDir = System.getProperty("user.dir");
    	// This copies the server's working directory into simprocess.user.dir before any model is
    	// created by the services below.
    	System.setProperty("simprocess.user.dir", userDir);
	}
    
    
    /**
     * 
     *  Releases the database connection and clears the statement cache.
     * 
     * @param pipeline
     */
    public static final void shutdown( IData pipeline ) throws ServiceException {
    
    	Debug.logDebugPlus(4, 0, Debug.DES, "Shutdown of modelfit called");

    	if(_stmtCache != null){
    		//close the database connection
    		if(_stmtCache.getConnection() != null){
    			_stmtCache.releaseConnection();
    			Debug.logDebugPlus(4, 0, Debug.DES, "Releasing database connection" );
    		}
    		
    		//Remove all the data in the statement cache.
    		_stmtCache.clearStatements();
    		// Nulling the cache makes any later service call fail verifyDBConnectionIsUp until
    		// init runs again.
    		_stmtCache = null;
    	}
    
    }

    /**
     * Puts connectionState ("true" or "false") into the pipeline, depending on
     * whether the JDBC connection is available.
     * 
     * @throws ServiceException
     */
    public static final void isConnectionUp (IData pipeline )
    	throws ServiceException {
    	
    	IDataCursor cursor = pipeline.getCursor();
    	
    	// Before init or after shutdown, _stmtCache is null and the state is "false".
    	if(_stmtCache != null && _stmtCache.getConnection() != null){
    		cursor.insertAfter(CONNECTION_STATE, "true");
    		 Debug.logDebugPlus(4, 0, Debug.DES, "Database connection for modelfit is up");
    	}
    	else{
    		cursor.insertAfter(CONNECTION_STATE, "false");	
    		Debug.logDebugPlus(4, 0, Debug.DES, "Database connection for modelfit is not up");
    	}
    	
    	cursor.destroy();
    }
    
        /**  
     *  <b>PR - pipelineIn  VARIABLE DEFINITIONS: </b>  <p> 
     * <p> @param modelId : (String) -The process ID of the model in question 
     * <br> @param modelVersion : (String) -The modelversion that you want to fit data to 
     * <br> @param startDate : (Long) -Window of time for which you want to find data, in long value. 
     * <br> @param endDate : (Long) -Window of time for which you want to find data, in long value. 
     * <br> @param sampleSize : (Optional Integer) -The sample size in rows that you 
     * would like to include in fitting your data. 
     * 
     * <b>PR - pipelineOut  VARIABLE DEFINITIONS: </b>  <p> 
     * <p> @param distributionList : (List)- The distribution list fitted to the daily instance start quantities
     * 
     * Fits a distribution to the daily instance start quantities found within the date window.
     */
    public static final void getInstanceQuantity (IData pipeline )
    	throws ServiceException {
    
    	Debug.logDebugPlus(4, 0, Debug.DES, "modelfit.getInstanceQuantity called");

    	verifyDBConnectionIsUp();
    	try{
    	    	    	
    	//Get values from pipeline
    	String modelId = ValuesEmulator.getString(pipeline, MODEL_ID);
    	String modelVersion = ValuesEmulator.getString(pipeline, MODEL_VERSION);

    	long startDate = System.currentTimeMillis();
    	long endDate = System.currentTimeMillis();
    	
    	Debug.logDebugPlus(4, 0, Debug.DES, "modelId: " + modelId + " modelVersion: " + modelVersion);
		
    	ResultSet rs = null;
    	
		SIMPROCModel simModel = null;
		
		try{
			//Set up the simprocess model to fit to data
			simModel = SIMPROCFactory.newModel("InstQuantity");
			Debug.logDebugPlus(4, 0, Debug.DES, "SimProcModel created: " + simModel.toString());
		}
		catch(Exception e){
			Debug.logError(1, Debug.DES, "exception: " + e);
			Debug.logError(1, Debug.DES, Debug.stackTraceToString(e));
		}
		
    	try{
    		// A missing or non-numeric startDate falls back to one calendar month before now, and
    		// endDate falls back to now.
    		Long sd = new Long(ValuesEmulator.getString(pipeline, 
    													START_DATE));
    		startDate = sd.longValue();
    	}
    	catch(Exception e){
    		Calendar c = Calendar.getInstance();
    		c.setTimeInMillis(System.currentTimeMillis());
    		c.add(Calendar.MONTH, -1);
    		startDate = c.getTimeInMillis();
    	}

    	try{
    		Long ed = new Long(ValuesEmulator.getString(pipeline, 
    												  END_DATE));
    		endDate = ed.longValue();
    	}
    	catch(Exception e){
    		endDate = System.currentTimeMillis();
    	}

    	//Initialize sample size
		int sampleSize = ValuesEmulator.getInt(pipeline, SAMPLE_SIZE);
		
		//Set to default value if sample size is invalid
		if(sampleSize < 1)
			sampleSize = DEFAULT_SAMPLE_SIZE;
    	    	
    	Debug.logDebugPlus(4, 0, Debug.DES, "StartDate long: " + startDate + " date: " + new Date(startDate) + 
     						" EndDate long: " + endDate + " date: " + new Date(endDate));


    	List<Double> instanceCounts = new LinkedList<Double>();
    	// Max starts at 1.0 rather than 0.0, so the upper bound is at least 1 even when every
    	// count is 0.
    	double min = 0.0;
    	double max = 1.0;
    	try{

    		PreparedStatement ps = (PreparedStatement)_stmtCache.getStatement(INSTANCE_COUNT_STMT);
    		
    		if(ps == null){
    			//Create the statement
				String sql= "SELECT MY.MODEL_STRT_INST_QTY FROM " +
							"WMRPT_MODEL_DAY MY, WMRPT_DATE_DIM DD, WMRPT_MODEL_DIM MD " + 
							"WHERE MY.DATE_RID=DD.DATE_RID AND DD.MIDNITE_EPOCH > ? AND DD.MIDNITE_EPOCH < ? " + 
							"AND MY.MODEL_RID = MD.MODEL_RID AND MD.PROCESS_KEY = ? AND MD.MODELVERSION = ?";
		            			 
				Debug.logDebugPlus(4, 0, Debug.DES, "SQL GETINSTANCEQUANTITY: " + sql);

				ps = _stmtCache.getConnection().prepareStatement(sql);
				_stmtCache.setStatement(ps, INSTANCE_COUNT_STMT);
    		}
    		
    		ps.clearParameters();
    		
       		ps.setLong(1, new Long(startDate).longValue());
    		ps.setLong(2, new Long(endDate).longValue());
    		ps.setString(3, modelId);
    		ps.setString(4, modelVersion);
      		ps.setMaxRows(sampleSize); //Sample size
    		
    		ps.execute();
    		rs = ps.getResultSet();
    		
    		Debug.logDebugPlus(4, 0, Debug.DES, "Result set retrieved: " + rs);
    		
    		while(rs.next()){
    			long value = rs.getLong(1);
    			
    			Double d = new Double(value);
    			
    			Debug.logDebugPlus(6, 0, Debug.DES, "got next row long is: " + value);
    			
    			if(min > d.doubleValue())
    				min = d.doubleValue();
    			
    			if(max < d.doubleValue())
    				max = d.doubleValue();
    				
    			//Add the values to the instanceCounts list
    			instanceCounts.add(new Double(d.doubleValue()));
    		}
    		
    		//Make sure we have at least 5 values so that the test data set is valid
    		if(instanceCounts.size() < 5){
    			for(int i = 0; i < 5; i++){
    				double d = Math.floor(Math.random() * 10);
    				
    				if(d < min)
    					min = d;
    				
    				if(d > max)
    					max = d;
    				
    				instanceCounts.add(new Double(d));
    			}
    				
    		}
    		
    		rs.close();
    	}
    	catch(Exception e){
    		Debug.logError(1, Debug.DES, "exception: " + e);
    		Debug.logError(1, Debug.DES, Debug.stackTraceToString(e));
    	}
		finally {
		    try {
		        if (rs != null)
		            rs.close();
		    } catch (Exception e) {
	    		Debug.logError(1, Debug.DES, "exception: " + e);
	    		Debug.stackTraceToString(e);
		    }
		}
    	
    	//Make sure min is below max so simprocess gets valid bounds
    	if(min == 0.0 && max > -1)
    		min = -1;
    		
    	Debug.logDebugPlus(5, 0, Debug.DES, "instanceCount size: " + instanceCounts.size());
    	Debug.logDebugPlus(5, 0, Debug.DES, "instanceCounts: " + instanceCounts);
    	
    	List<String> distributions = null;
    	//Fit the sample to a distribution
    	try{
    		// The 'C' and 12 arguments are passed straight to the fitting library. Any exception
    		// from it is logged, leaving distributions null in the pipeline.
    		distributions = simModel.fitDistribution(instanceCounts, 'C', min, max, 12);    		
    	}
    	catch(Exception e){
    		Debug.logError(1, Debug.DES, "exception: " + e);
    		Debug.logError(1, Debug.DES, Debug.stackTraceToString(e));
    	}
    	
    	//Put the distribution list into the pipeline
    	ValuesEmulator.put(pipeline, DISTRIBUTION_LIST, distributions);
    	
    	Debug.logDebugPlus(5, 0, Debug.DES, "distributionList: " + distributions);
    	}
    	catch(Exception e){
    		Debug.logError(1, Debug.DES, "exception: " + e);
    		Debug.logError(1, Debug.DES, Debug.stackTraceToString(e));
    	}
    }
    
    private static void verifyDBConnectionIsUp() throws ServiceException{

        // The connection is fetched, and reopened if needed, on each check. A null cache means
        // init has not run or shutdown has already cleared it.
        if(_stmtCache == null || (_stmtCache != null && _stmtCache.getConnection() == null)){
          	 
        	ServiceException e = new ServiceException("Reporting JDBC Pool Alias is down or not configured properly.  \n Please check configuration of Reporting JDBC Pool Alias in Integration Server.");

        	IData d = IDataFactory.create();
        	 // The connectionDown flag in the error details lets callers tell a missing pool apart
        	 // from other failures.
        	 ValuesEmulator.put(d, "connectionDown", true);
            e.setErrorDetails(d);
        	Debug.logError(1, Debug.DES, "exception: " + e);
    		Debug.logError(1, Debug.DES, Debug.stackTraceToString(e));
            throw e;
        }	
        
    }
    
    public static final void getModelVersions (IData pipeline )
	throws ServiceException {
	
	   Debug.logDebugPlus(4, 0, Debug.DES, "modelfit.getModelVersions called");
	   System.out.println("modelfit.getModelVersions called");	
	   verifyDBConnectionIsUp();
	   try{
	      	
	   Map<String, Long> versionMap = new HashMap<String, Long>();
	   	
	   //Get values from pipeline
	   String modelId = ValuesEmulator.getString(pipeline, MODEL_ID);
	   String modelVersion = ValuesEmulator.getString(pipeline, MODEL_VERSION);

	   Debug.logDebugPlus(4, 0, Debug.DES, "modelId: " + modelId + " modelVersion: " + modelVersion);
		
	   	long startDate = System.currentTimeMillis();
	   	
	   	long endDate = System.currentTimeMillis();
	      
	   	//ResultSet
	   	ResultSet rs = null;

	   	try{
	   		Long sd = new Long(ValuesEmulator.getString(pipeline, 
				START_DATE));
	   		startDate = sd.longValue();
	   	}
	   	catch(Exception e){
	   		Calendar c = Calendar.getInstance();
	   		c.setTimeInMillis(System.currentTimeMillis());
	   		c.add(Calendar.MONTH, -1);
	   		startDate = c.getTimeInMillis();
	   	}

	   	try{
	   		Long ed = new Long(ValuesEmulator.getString(pipeline, 
	   				END_DATE));
	   		endDate = ed.longValue();
	   	}
	   	catch(Exception e){
	   		endDate = System.currentTimeMillis();
	   	}
		
	   	Debug.logDebugPlus(1, 0, Debug.DES, "StartDate: " + startDate + " date: " + new Date(startDate) + 
	   			" EndDate long: " + endDate + " date: " + new Date(endDate));

	    	
	   	try{

	   		PreparedStatement ps = (PreparedStatement)_stmtCache.getStatement(GET_MODEL_VERSIONS_STMT);

	   		if(ps == null){
	   			//Create the statement
	   			String sql= "SELECT COUNT(IA.INST_ID), MD.PROCESS_KEY, MD.MODELVERSION " +
	   					"FROM WMRPT_MODEL_DIM MD, WMSIM_INST_ACCUM IA " +
	   					"WHERE MD.MODEL_RID = IA.MODEL_RID AND IA.INST_STRT_EPOCH > ? AND " + 
	   					"IA.INST_STRT_EPOCH < ?  AND MD.PROCESS_KEY = ? GROUP BY MD.PROCESS_KEY, MD.MODELVERSION";

	   			Debug.logDebugPlus(1, 0, Debug.DES, "SQL GETMODELVERSIONS: " + sql);

	   			ps = _stmtCache.getConnection().prepareStatement(sql);
	   			_stmtCache.setStatement(ps, GET_MODEL_VERSIONS_STMT);
	   		}

	   		ps.clearParameters();

	   		// The sample cap is fixed at DEFAULT_SAMPLE_SIZE because this service takes no
	   		// sampleSize input.
	   		ps.setMaxRows(DEFAULT_SAMPLE_SIZE); //Sample size
	   		ps.setLong(1, new Long(startDate).longValue());
	   		ps.setLong(2, new Long(endDate).longValue());
	   		ps.setString(3, modelId);

	   		ps.execute();
	   		rs = ps.getResultSet();
	   		while (rs.next()) {
	   			long count = rs.getLong(1);
	   			// The process key column is read and discarded; only the version and its count are
	   			// used.
	   			rs.getString(2);
	   			String vsn = rs.getString(3);
	   			// Versions are keyed by MODELVERSION, so the map holds one instance count per
	   			// version within the window.
	   			versionMap.put(vsn, count);
	   		}
	   		rs.close();
	   	}
	   	catch (SQLException e) {
	   		Debug.logError(1, Debug.DES, "exception: " + e);
	   		Debug.logError(1, Debug.DES, Debug.stackTraceToString(e));
	   	}
        catch(Exception ex){
    		Debug.logError(1, Debug.DES, "exception: " + ex);
    		Debug.logError(1, Debug.DES, Debug.stackTraceToString(ex));
        }
	   	finally {
	   		if (rs != null)
	   			rs.close();
	   	}

	   	Debug.logDebugPlus(4, 0, Debug.DES, "versions size: " + versionMap.size());
	   	Debug.logDebugPlus(4, 0, Debug.DES, "versionMap: " + versionMap);
	   	System.out.println("versions size: " + versionMap.size() + " versionMap: " + versionMap);
	
	   	//Put the version map into the pipeline
	   	ValuesEmulator.put(pipeline, "modelVersions", versionMap);
	   }
	   catch(Exception e){
	   	Debug.logError(1, Debug.DES, "exception: " + e);
	   	Debug.logError(1, Debug.DES, Debug.stackTraceToString(e));
	   }
	  }
    
    
           /**  
         *  <b>PR - pipelineIn  VARIABLE DEFINITIONS: </b>  <p> 
         * <p> @param modelId : (String) -The process ID of the model in question 
         * <br> @param modelVersion : (String) -The modelversion that you want to fit data to 
         * <br> @param startDate  : (Long) -Window of time for which you want to find data, in long value.
         * <br> @param endDate : (Long) -Window of time for which you want to find data, in long value.
         * <br> @param sampleSize : (Optional Integer) - The sample size in rows that you 
         * would like to include in fitting your data.
         * <br> @param timeUnit : (Optional Integer) - Time unit code used to convert the values
         * 
         * <b>PR - pipelineOut  VARIABLE DEFINITIONS: </b>  <p> 
         * <br> @param distributionList : (List)- The distribution list fitted to the data
         * 
         *This service will return the distribution of instance 'frequency', or rather, the time between instance starts.  
    	 */
    	public static final void getInstanceFrequency(IData pipeline )
    	throws ServiceException {
    	
    	Debug.logDebugPlus(4, 0, Debug.DES, "modelfit.getInstanceFrequency called");
    	   	    		    	
    	verifyDBConnectionIsUp();
    	try{
    	
      	//Get values from pipeline
      	String modelId = ValuesEmulator.getString(pipeline, MODEL_ID);
      	String modelVersion = ValuesEmulator.getString(pipeline, MODEL_VERSION);
      	
      	//Get the time unit.  Default is 1
      	int timeUnit = 1;
      	try{
      		timeUnit=ValuesEmulator.getInt(pipeline, TIME_UNIT);
      	}
      	catch(Exception e){
      		timeUnit = 1;
      	}
      	
		double conversion = new Double(getConversionForTimeUnit(timeUnit)).doubleValue();
 
		Debug.logDebugPlus(4, 0, Debug.DES, "modelId: " + modelId + " modelVersion: " + modelVersion + " timeUnit: " + timeUnit + " conversion factor: " + conversion);

    	long startDate = System.currentTimeMillis();
    	long endDate = System.currentTimeMillis();
    	SIMPROCModel simModel = SIMPROCFactory.newModel("instFreq");
 
    	if(simModel != null)
    		Debug.logDebugPlus(4, 0, Debug.DES, "SimProcModel created: " + simModel.toString());
    	
    	//ResultSet
    	ResultSet rs = null;

    	try{
    		Long sd = new Long(ValuesEmulator.getString(pipeline, 
    				START_DATE));
    		startDate = sd.longValue();
    	}
    	catch(Exception e){
    		Calendar c = Calendar.getInstance();
    		c.setTimeInMillis(System.currentTimeMillis());
    		c.add(Calendar.MONTH, -1);
    		startDate = c.getTimeInMillis();
    	}

    	try{
    		Long ed = new Long(ValuesEmulator.getString(pipeline, 
    				END_DATE));
    		endDate = ed.longValue();
    	}
    	catch(Exception e){
    		endDate = System.currentTimeMillis();
    	}
    	
    	Debug.logDebugPlus(4, 0, Debug.DES, "StartDate: " + startDate + " date: " + new Date(startDate) + 
    			" EndDate long: " + endDate + " date: " + new Date(endDate));

    	//Initialize sample size
		int sampleSize = ValuesEmulator.getInt(pipeline, SAMPLE_SIZE);
		
		//Set to default value if sample size is invalid
		if(sampleSize < 1)
			sampleSize = DEFAULT_SAMPLE_SIZE;
  	
    	List<Double> instanceFrequencies = new LinkedList<Double>();
    	double min = 0.0;
    	double max = 0.0;
    	
    	try{
    		PreparedStatement ps = (PreparedStatement)_stmtCache.getStatement(INSTANCE_FREQ_STMT);
    		
    		if(ps == null){
    			//Create the statement
    			String sql= "SELECT IA.START_DIFF, IA.INST_STRT_EPOCH FROM WMSIM_INST_ACCUM IA, WMRPT_MODEL_DIM MD " + 
    			"WHERE IA.INST_STRT_EPOCH > ? AND IA.INST_STRT_EPOCH < ? AND IA.MODEL_RID = MD.MODEL_RID " +
    			"AND MD.PROCESS_KEY = ? AND MD.MODELVERSION = ?";
						 
    			Debug.logDebugPlus(4, 0, Debug.DES, "SQL GETINSTANCEFREQUENCY: " + sql);

    			ps = _stmtCache.getConnection().prepareStatement(sql);
    			_stmtCache.setStatement(ps, INSTANCE_FREQ_STMT);
    		}
    		
    		int rowNum = 0;
    		long lastTimestamp = 0;
    		// A pass reads at most the larger of sampleSize and DEFAULT_SAMPLE_SIZE rows, so it has
    		// read either sampleSize rows or all that match: the loop ends after it, and the query
    		// is never re-run with the same bind parameters.
    		while(rowNum < sampleSize && lastTimestamp < endDate){
    			
    			ps.clearParameters();
    			ps.setMaxRows(Math.max(sampleSize, DEFAULT_SAMPLE_SIZE)); //Sample size
    			ps.setLong(1, new Long(startDate).longValue());
    			ps.setLong(2, new Long(endDate).longValue());
    			ps.setString(3, modelId);
    			ps.setString(4, modelVersion);

    			ps.execute();
    			rs = ps.getResultSet();

    			int loopRowNum = 0;

    			//Add all the resulting values to a linked list for the simulation model to fit a sample distribution
    			while(rs.next()){
    				rowNum++;
    				loopRowNum++;
    				long diff = rs.getLong(1);
    				// START_DIFF is divided by the time-unit divisor. For example, with timeUnit
    				// 2, a diff of 180000 becomes 180000 / 60000 = 3.0.
    				double dbl = diff / conversion;
    				long lts = rs.getLong(2);
    				lastTimestamp = lts;
    				
    				Debug.logDebugPlus(6, 0, Debug.DES, "lastTimestamp: " + lts);

    				Debug.logDebugPlus(6, 0, Debug.DES, "got long as result: " + diff + " after conversion: " + dbl);

    				Double d = new Double(dbl);
    				// Min starts at 0.0 and max at 0.0, so the bounds always include zero.
    				// Negative values lower min and positive values raise max.
    				if(min > d)
    					min = d;
    				if(max < d)
    					max = d;
    				//Add the values to the instanceFrequencies list
    				instanceFrequencies.add(new Double(dbl));

    			}
    			
    			rs.close();
    			
    			//If the loop exited because loopRowNum is less than sampleSize,
    			//then we know that no more records will be found that match our query
    			if(loopRowNum < sampleSize)
    				break;
    		}
    	}
    	catch(SQLException e){
    		Debug.logError(1, Debug.DES, "exception: " + e);
    		Debug.logError(1, Debug.DES, Debug.stackTraceToString(e));
    	}
        catch(Exception ex){
    		Debug.logError(1, Debug.DES, "exception: " + ex);
    		Debug.logError(1, Debug.DES, Debug.stackTraceToString(ex));
        }
    	finally {
    		if (rs != null)
    			rs.close();
    	}
    //It is possible that the min and max will be the same, especially if only a few values
    // are used.  If that is the case, make sure that the min and max differ for the simprocess model
    //by setting min to -1
    	
    	if(min == 0.0 && max > -1)
    		min = -1;
    	    	
    	Debug.logDebugPlus(4, 0, Debug.DES, "instanceFrequencies size: " + instanceFrequencies.size());
    	Debug.logDebugPlus(4, 0, Debug.DES, "instanceFrequencies: " + instanceFrequencies);

    	List<String> distributionList = null;
    	//Fit the sample to a distribution
    	try{
    		distributionList = simModel.fitDistribution(instanceFrequencies, 'C', min, max, 12);    		
    	}
    	catch(Exception e){
    		Debug.logError(1, Debug.DES, "exception: " + e);
    		Debug.logError(1, Debug.DES, Debug.stackTraceToString(e));
    	}
    	
    	Debug.logDebugPlus(4, 0, Debug.DES, "distributionList: " + distributionList);

    	//Put the distribution list into the pipeline
    	ValuesEmulator.put(pipeline,DISTRIBUTION_LIST, distributionList);
    	}
    	catch(Exception e){
    		Debug.logError(1, Debug.DES, "exception: " + e);
    		Debug.logError(1, Debug.DES, Debug.stackTraceToString(e));
    	}
    }


 /**  
         *  <b>PR - pipelineIn  VARIABLE DEFINITIONS: </b>  <p> 
         * <p> @param modelId : (String) -The process ID of the model in question 
         * <br> @param modelVersion : (String) -The modelversion that you want to fit data to 
         * <br> @param stepId : (String) - The step ID for the step which you would like to see the distribution 
         * <br> @param startDate  : (Long) -Window of time for which you want to find data, in long value.
         * <br> @param endDate : (Long) -Window of time for which you want to find data, in long value.
         * <br> @param sampleSize : (Optional Integer) - The sample size in rows that you 
         * would like to include in fitting your data.  Defaults to a set value if left blank.
         * 
         * <b>PR - pipelineOut  VARIABLE DEFINITIONS: </b>  <p> 
         * <br> @param distributionList : (List)- The distribution list fitted to the data
         * 
         *This service will fit a distribution curve to the step duration time.  
    	 */
    	public static final void getStepDuration(IData pipeline )
    	throws ServiceException {
    	
     	Debug.logDebugPlus(4, 0, Debug.DES, "modelfit.getStepDuration called");
    
    	verifyDBConnectionIsUp();
    	try{
    	
    	//Get values from pipeline
    	String modelId = ValuesEmulator.getString(pipeline, MODEL_ID);
    	String modelVersion = ValuesEmulator.getString(pipeline, MODEL_VERSION);
    	String stepId = ValuesEmulator.getString(pipeline, STEP_ID);
    	
    	Debug.logDebugPlus(4, 0, Debug.DES, "modelId: " + modelId + " modelVersion: " + modelVersion + " stepId: " + stepId);
    	
    	int timeUnit = 1;
    	try{
			timeUnit=ValuesEmulator.getInt(pipeline, TIME_UNIT);
		}
		catch(Exception e){
			// A failed read sets 0 here, while the declared default is 1: code 0 leaves the
			// durations in milliseconds.
			timeUnit = 0;
		}
		
		double conversion = getConversionForTimeUnit(timeUnit);
    	
    	long startDate = System.currentTimeMillis();
    	long endDate = System.currentTimeMillis();

		SIMPROCModel simModel = SIMPROCFactory.newModel("stepDuration");
		if(simModel != null)
			Debug.logDebugPlus(4, 0, Debug.DES, "SimProcModel created: " + simModel.toString());
		
		//Distribution tab values
		double min = 0.0;
		double max = 0.0;
    	    	
    	//ResultSet
    	ResultSet rs = null;

    	try{
    		Long sd = new Long(ValuesEmulator.getString(pipeline, 
    												  START_DATE));
    		startDate = sd.longValue();
    	}
    	catch(Exception e){
    		Calendar c = Calendar.getInstance();
    		c.setTimeInMillis(System.currentTimeMillis());
    		c.add(Calendar.MONTH, -1);
    		startDate = c.getTimeInMillis();
    	}

    	try{
    		Long ed = new Long(ValuesEmulator.getString(pipeline, 
    												  END_DATE));
    		endDate = ed.longValue();
    	}
    	catch(Exception e){
    		endDate = System.currentTimeMillis();
    	}
    	
    	Debug.logDebugPlus(4, 0, Debug.DES, "StartDate long: " + startDate + " date: " + new Date(startDate) + 
     						" EndDate long: " + endDate + " date: " + new Date(endDate));

    	//Initialize sample size
		int sampleSize = ValuesEmulator.getInt(pipeline, SAMPLE_SIZE);
		
		//Set to default value if sample size is invalid
		if(sampleSize < 1)
			sampleSize = DEFAULT_SAMPLE_SIZE;
  	
    	List<Double> stepDurations = new LinkedList<Double>();
    
    	try{

    		PreparedStatement ps = (PreparedStatement)_stmtCache.getStatement(STEP_DUR_STMT);
    		
    		if(ps == null){
	    		//Create the statement
				String sql= "SELECT SA.STEP_COMP_DUR, SA.STEP_STRT_EPOCH FROM WMSIM_STEP_ACCUM SA, WMRPT_STEP_DIM SD, " + 
					"WMRPT_MODEL_DIM MD " +
					"WHERE SA.STEP_STRT_EPOCH > ? AND SA.STEP_STRT_EPOCH < ? AND SA.MODEL_RID = SD.MODEL_RID " + 
					"AND MD.MODEL_RID = SD.MODEL_RID AND SA.STEP_RID = SD.STEP_RID " +
	    			"AND SD.STEP_ID = ? AND MD.PROCESS_KEY = ? AND MD.MODELVERSION = ? ";
	            			 
				Debug.logDebugPlus(4, 0, Debug.DES, "SQL GETSTEPDURATION: " + sql);
				
				ps = _stmtCache.getConnection().prepareStatement(sql);
				_stmtCache.setStatement(ps, STEP_DUR_STMT);
    		}
			
    		int rowNum = 0;
    		long lastTimestamp = 0;
    		// The same paging rule as getInstanceFrequency applies here: this query caps at
    		// sampleSize and the break compares against it, so the loop always stops after one pass.
    		while(rowNum < sampleSize && lastTimestamp < endDate){
    			ps.clearParameters();
    			ps.setMaxRows(sampleSize);
    			ps.setLong(1, startDate);
    			ps.setLong(2, endDate);
    			// The parameter order follows the SQL text: step id first, then process key, then
    			// model version.
    			ps.setString(3, stepId);
    			ps.setString(4, modelId);
    			ps.setString(5, modelVersion);

    			ps.execute();
    			rs = ps.getResultSet();

    			int loopRowNum = 0;

    			//Add all the resulting values to a linked list for the simulation model to fit a sample distribution
    			while(rs.next()){
    				rowNum++;
    				loopRowNum++;
    				double d = rs.getDouble(1);
    				// STEP_COMP_DUR (seconds) is scaled by 1000 to milliseconds and divided by the
    				// time-unit divisor: with timeUnit 2, a value of 150 becomes 2.5 minutes.
    				d = (d * 1000) / conversion;
    				long lts = rs.getLong(2);
    				lastTimestamp = lts;
    				Debug.logDebugPlus(6, 0, Debug.DES, "lastTimestamp: " + lts);
    				Debug.logDebugPlus(6, 0, Debug.DES, "got long as result: " + d + " after conversion: " + d);
    				if(d < min)
    					min = d;
    				if(d > max)
    					max = d;
    				Debug.logDebugPlus(5, 0, Debug.DES, " max: " + max + " min: " + min); 

    				//Add the values to the stepDurations list
    				Debug.logDebugPlus(6, 0, Debug.DES, "adding double to stepDuration: " + d);
    				stepDurations.add(new Double(d));

    			}
    			
    			rs.close();
    			
    			//If the loop exited because loopRowNum is less than sampleSize,
    			//then we know that no more records will be found that match our query
    			if(loopRowNum < sampleSize)
    				break;
    		}
    		
    		Debug.logDebugPlus(5, 0, Debug.DES, "\n\n max: " + max + " min: " + min); 

    		Debug.logDebugPlus(4, 0, Debug.DES, "stepDurations: " + stepDurations);

    	}
    	catch(SQLException e){
    		Debug.logError(1, Debug.DES, "exception: " + e);
    		Debug.logError(1, Debug.DES, Debug.stackTraceToString(e));
    	}
        catch(Exception ex){
    		Debug.logError(1, Debug.DES, "exception: " + ex);
    		Debug.logError(1, Debug.DES, Debug.stackTraceToString(ex));
        }
    	finally {
    		if (rs != null)
    			rs.close();
    	}
    	
    	//make sure min and max are separate values, and the simprocess model
    	//gets the appropriate bounds
    	
    	if(min == 0.0 && max > -1)
    		min = -1;
    	
    	List<String> distributionList = null;

    	//Fit the sample to a distribution
    	try{
    		distributionList = simModel.fitDistribution(stepDurations, 'C', min, max, 12);    		
    	}
    	catch(Exception e){
    		Debug.logError(1, Debug.DES, "exception: " + e);
    		Debug.logError(1, Debug.DES, Debug.stackTraceToString(e));
    	}
    	
    	//Put the distribution list into the pipeline
    	ValuesEmulator.put(pipeline,DISTRIBUTION_LIST, distributionList);
    	Debug.logDebugPlus(4, 0, Debug.DES, distributionList);
    	}
    	catch(Exception e){
    		Debug.logError(1, Debug.DES, "exception: " + e);
    		Debug.logError(1, Debug.DES, Debug.stackTraceToString(e));
    	}
    }
    
    
         /**  
         *  <b>PR - pipelineIn  VARIABLE DEFINITIONS: </b>  <p> 
         * <p> @param modelId : (String) -The process ID of the model in question 
         * <br> @param modelVersion : (String) -The modelversion that you want to fit data to 
         * <br> @param stepId : (String) - The source step ID of the transitions
         * <br> @param startDate : (Long) -Window of time for which you want to find data, in long value.
         * <br> @param endDate : (Long) -Window of time for which you want to find data, in long value.
         * <br> @param sampleSize : (Optional Integer) - The sample size in rows that you 
         * would like to include in fitting your data.
         * 
         * <b>PR - pipelineOut  VARIABLE DEFINITIONS: </b>  <p> 
         * <p> @param transitionDistribution : (List of Lists)- For each instance, the list of
         * target step ids of the transitions taken from the source step
         */
    	public static final void getTransitionDistributions(IData pipeline )
    	throws ServiceException {

    	Debug.logDebugPlus(4, 0, Debug.DES, "modelfit.getTransitionDistribution called");
    	    	
    	verifyDBConnectionIsUp();
    	try{
    	
    	//Get values from pipeline
    	String modelId = ValuesEmulator.getString(pipeline, MODEL_ID);
    	String modelVersion = ValuesEmulator.getString(pipeline, MODEL_VERSION);
    	String stepId = ValuesEmulator.getString(pipeline, STEP_ID);
    	
    	long startDate = System.currentTimeMillis();
    	long endDate =  System.currentTimeMillis();    	
    	
    	//ResultSet
    	ResultSet rs = null;

    	Debug.logDebugPlus(4, 0, Debug.DES, "modelId: " + modelId + " modelVersion: " + modelVersion + " stepId: " + stepId);

    	try{
    		Long sd = new Long(ValuesEmulator.getString(pipeline, 
    				START_DATE));
    		startDate = sd.longValue();
    	}
    	catch(Exception e){
    		Calendar c = Calendar.getInstance();
    		c.setTimeInMillis(System.currentTimeMillis());
    		c.add(Calendar.MONTH, -1);
    		startDate = c.getTimeInMillis();
    	}

    	try{
    		Long ed = new Long(ValuesEmulator.getString(pipeline, 
    				END_DATE));
    		endDate = ed.longValue();
    	}
    	catch(NumberFormatException e){
    		endDate = System.currentTimeMillis();
    	}
    	   	
    	Debug.logDebugPlus(4, 0, Debug.DES, "StartDate long: " + startDate + " date: " + new Date(startDate) + 
     			" EndDate long: " + endDate + " date: " + new Date(endDate));

    	//Initialize sample size
		int sampleSize = ValuesEmulator.getInt(pipeline, SAMPLE_SIZE);
		
		//Set to default value if sample size is invalid
		if(sampleSize < 1)
			sampleSize = DEFAULT_SAMPLE_SIZE;
	 	
    	List<List<String>> transitionsByInstance = new LinkedList<List<String>>();
    	
    	try{

    		PreparedStatement ps = (PreparedStatement)_stmtCache.getStatement(TRANS_DIST_STMT);
    		
    		if(ps == null){
 				//Create the statement
    			//Select the transitions of interest based on model id, model version and source step.  Note, only transitions for first source step iteration matter
    			//and for the first instance iteration
    			String sql= "SELECT DISTINCT TD.SRC_STEP_ID, TD.TGT_STEP_ID, TA.INST_ID " +
    					"FROM WMSIM_TRANSITION_ACCUM TA, WMRPT_MODEL_DIM MD, WMRPT_TRANSITION_DIM TD " +
    					"WHERE TA.TRANS_EPOCH > ? AND TA.TRANS_EPOCH < ? AND TA.MODEL_RID = MD.MODEL_RID " +
    					"AND TA.TRANSITION_RID = TD.TRANSITION_RID AND MD.PROCESS_KEY = ? " + 
    					"AND MD.MODELVERSION = ? AND TD.SRC_STEP_ID = ? AND TA.SRC_STEP_ITER=1 AND TA.INST_ITER=1 " + 
    					"ORDER BY TA.INST_ID ASC";

    			Debug.logDebugPlus(4, 0, Debug.DES, " SQL GETTRANSITIONDISTRIBUTION: " + sql);
    			
				ps = _stmtCache.getConnection().prepareStatement(sql);
				_stmtCache.setStatement(ps, TRANS_DIST_STMT);
    		}
    		ps.clearParameters();

    			// setMaxRows caps rows, not instances, so the last instance in the sample may be
    			// cut short.
    			ps.setMaxRows(sampleSize);
    			ps.setLong(1, new Long(startDate).longValue());
    			ps.setLong(2, new Long(endDate).longValue());
    			ps.setString(3, modelId);
    			ps.setString(4, modelVersion);
    			ps.setString(5, stepId);

    			ps.execute();
    			rs = ps.getResultSet();

    			// This is the state machine that groups rows into one target-step list per
    			// instance.
    			String oldInstanceId = "";
    			List<String> transitionsTaken = new LinkedList<String>();
    			
    			boolean init = false;
    			String instanceId = "";
    			
    			//For each row, create an entry of a list for each unique instance.
    			while(rs.next()){

    				String tgtStep = rs.getString(2);
    				instanceId = rs.getString(3);
    				Debug.logDebugPlus(6, 0, Debug.DES, "instanceId is: " + instanceId + " oldInstanceId:  " + oldInstanceId);
    				Debug.logDebugPlus(6, 0, Debug.DES, "tgtStep id: " + tgtStep);

    				//If we are starting to process a new instance id, update the transitions by instance
    				if(!oldInstanceId.equals(instanceId) && init == true){

    					oldInstanceId = instanceId;
    					Debug.logDebugPlus(6, 0, Debug.DES, "resetting adding to transitions by instance and resetting oldInstanceId");
    					transitionsByInstance.add(transitionsTaken);
    					Debug.logDebugPlus(6, 0, Debug.DES, "transitionsByInstance: " + transitionsByInstance);

    					transitionsTaken = new LinkedList<String>();
    				}

    				//If this is the first time through set the two instances to be the same value so we can 
    				//get the transitions for the first instance.
    				if(oldInstanceId.equals("")){
    					oldInstanceId = instanceId;
    					init = true;
    				}

    				//Add the target step in the returned row to the transition set for the distribution
    				transitionsTaken.add(tgtStep);

    				Debug.logDebugPlus(6, 0, Debug.DES, "transitionsTaken: " + transitionsTaken);	
    			}
    			rs.close();
    	    		            	    	
    	    	// The last instance's list is added after the loop. When the query returns no
    	    	// rows, this adds a single empty list, so the result is never empty.
    	    	transitionsByInstance.add(transitionsTaken);
    	}
    	catch(SQLException e){
    		Debug.logError(1, Debug.DES, "exception: " + e);
    		Debug.logError(1, Debug.DES, Debug.stackTraceToString(e));
    	}
        catch(Exception ex){
    		Debug.logError(1, Debug.DES, "exception: " + ex);
    		Debug.logError(1, Debug.DES, Debug.stackTraceToString(ex));
        }
    	finally {
    		if (rs != null)
    			rs.close();
    	}
    	
    	Debug.logDebugPlus(4, 0, Debug.DES, "\n\n************** transitionsByInstance: " + transitionsByInstance);
    	
    	//Put the transitions by instance into the pipeline
    	ValuesEmulator.put(pipeline, TRANSITION_DISTRIBUTION, transitionsByInstance);
    	}
    	catch(Exception e){
    		Debug.logError(1, Debug.DES, "exception: " + e);
    		Debug.logError(1, Debug.DES, Debug.stackTraceToString(e));
    	}
    }
    
	

     /**  
         *  <b>PR - pipelineIn  VARIABLE DEFINITIONS: </b>  <p> 
         * <p> @param modelId : (String) -The process ID of the model in question 
         * <br> @param modelVersion : (String) -The modelversion that you want to fit data to 
         * <br> @param stepId : (String) - StepId to get the data for
         * 
         * <b>PR - pipelineOut  VARIABLE DEFINITIONS: </b>  <p> 
         * <p> @param tabularDistribution : tabular distribution for the probabilities in simprocess format
    	 * 
    	 * Each combination of outbound transitions taken by an instance is encoded as an int
    	 * in which bit i is on if the i-th sorted outbound transition was taken.  Each row of
    	 * the result holds the cumulative probability and the encoded combination value.
    	 */
    public static void getTransitionTabularDistribution(IData pipeline) throws ServiceException {

    	verifyDBConnectionIsUp();
    	try{
    		
			//Get values from pipeline
			String modelId = ValuesEmulator.getString(pipeline, MODEL_ID);
			String modelVersion = ValuesEmulator.getString(pipeline, MODEL_VERSION);
			String stepId = ValuesEmulator.getString(pipeline, STEP_ID);
    		
			Debug.logDebugPlus(4, 0, Debug.DES, "modelId: " + modelId + " modelVersion: " + modelVersion + " stepId: " + stepId);
    		
    		Map<Integer, Integer> encodedTransitionCombinationHashMap = new HashMap<Integer, Integer>();
    		
    		//GET THE OUTBOUND TRANSITIONS FOR THE MODEL GIVEN
    		SortedSet<String> outboundTransitions = getSortedOutboundTransitions(stepId, modelId, modelVersion);
    		
    		Debug.logDebugPlus(5, 0, Debug.DES, "outboundTransitions: " + outboundTransitions);
    		
    		//GET THE LIST OF TRANSITION BY INSTANCE
    		getTransitionDistributions(pipeline);
    		
    		// If getTransitionDistributions logged an error before its put, this lookup may yield
    		// null or a stale value. Iterating over null throws, and the outer catch logs it.
    		List<List<String>> transitionsByInstance = 
    			(List<List<String>>)ValuesEmulator.get(pipeline, TRANSITION_DISTRIBUTION);
    		
    		//The list of distributions for each transition combination
    		List<DistributionTab> distributionTabs = new LinkedList<DistributionTab>();
    		
    		// This assert is only checked when the JVM runs with assertions enabled. Otherwise
    		// more than 32 transitions pass through, and the extra ones are dropped when the code
    		// is built.
    		assert(outboundTransitions.size() <= 32);
    		
    		//For each instance, process the transition list
    		int sourceStepCount = 0;
    		for(List<String> instanceList : transitionsByInstance){

    			// The denominator is the number of instances, so each combination's share is its
    			// instance count divided by the instances that left the source step.
    			sourceStepCount++;
    			
      			//To create the bit set, each bit is turned on or off
    			//corresponding to the index of the transition.
    			BitSet bitSet = new BitSet();
    			    			
    			//For each existing transition, check if it is part of transitions for instance
    			int i = 0; 
    			for(String sortedOutboundTransition : outboundTransitions){
    					
    				if(instanceList.contains(sortedOutboundTransition)){
    				  	bitSet.set(i);
    				}
    				
    				i++;
    																			
    				Debug.logDebugPlus(6, 0, Debug.DES, "bitSet is: " +bitSet.toString());    				
    			}
    				
	    			StringBuffer buff = new StringBuffer();
	    			// Bits 31 down to 0 are written most significant first, so the string parses
	    			// back to the same bit pattern. For example, bits 0 and 2 set give "...0101",
	    			// which parses to 5. Bits at index 32 or higher are never read, so only the
	    			// first 32 sorted transitions count toward the code.
	    			for(i = 31; i >= 0; i--){
	    				boolean bool = bitSet.get(i);
	    				if(bool)
	    					buff.append("1");
	    				else
	    					buff.append("0");
	    			}
	    			
	    			Debug.logDebugPlus(6, 0, Debug.DES, "buff is: " +buff.toString());    				

	    			//Create the int value of the bit set
    				int transitionsCode = Integer.parseInt(buff.toString(),2);
    				Debug.logDebugPlus(6, 0, Debug.DES, "transitionsCode: " +transitionsCode);    				

	    			//Determine if this transition code exists in the hashmap
	    			Integer transitionCount = encodedTransitionCombinationHashMap.get(new Integer(transitionsCode));
	    						    			
	    			//If the transitionCode does not yet exist in hashmap, add it, otherwise increment tally for that code
	    			if(transitionCount == null){
	    				encodedTransitionCombinationHashMap.put(new Integer(transitionsCode), new Integer(1));
	    			}
	    			else{
	    				encodedTransitionCombinationHashMap.put(new Integer(transitionsCode), new Integer(transitionCount.intValue() + 1));
	    			}
	    			
	    			Debug.logDebugPlus(6, 0, Debug.DES, "encodedTransitionCombinationHashMap: " + encodedTransitionCombinationHashMap);    				

    		}

    		Set<Integer> combinations = encodedTransitionCombinationHashMap.keySet();
    		for(Integer combination : combinations){
    			Integer instanceCount = encodedTransitionCombinationHashMap.get(combination);
    			
    			//Get the percent for this transition
    			double dc = instanceCount.doubleValue();
    			double sc = sourceStepCount;
    			
    			// The percentages sum to 1; getDistributionIntoSimprocessFormat also pins the last
    			// cumulative value to 1, absorbing rounding. If transitionsByInstance is empty,
    			// sourceStepCount stays 0, but no combinations exist, so this division never runs.
    			double percent = (dc / sc);
    			
    			assert(percent >= 0.0 && percent <= 1.0);
    			
    			//Add the distribution tab
    			DistributionTab distributionTab = new DistributionTab();
    			distributionTab.probability = percent;
    			distributionTab.value = combination;
    			
    			Debug.logDebugPlus(6, 0, Debug.DES, "percent: " + percent + " value: " + combination);    				
    			
    			distributionTabs.add(distributionTab);
    		}
    		    		
    		//Parse the distribution tabs into simprocess format
    		double[][] tabularDistributionSimProcForm = getDistributionIntoSimprocessFormat(distributionTabs);
    		
    		for(int m = 0; m <tabularDistributionSimProcForm.length ; m++){
    			double[] list = tabularDistributionSimProcForm[m];
    			for(int n = 0; n < list.length; n++){
    				Debug.logDebugPlus(6, 0, Debug.DES, "m is: " + m + " n is: " + n + " list value is: " + list[n]);
     			}	
    			
    		}

    		ValuesEmulator.put(pipeline, TABULAR_DISTRIBUTION, tabularDistributionSimProcForm);
  		
    	}
    	catch(Exception e){
    		Debug.logError(1, Debug.DES, "exception: " + e);
    		Debug.logError(1, Debug.DES, Debug.stackTraceToString(e));
    	}
    }
    
    public static final void pushSimTables(IData pipeline){
	
	try{
		//Get the last timestamp from the wmsim_inst_accum table.  If it doesn't exist, use the system date
		String timeStartSql = "SELECT MAX(INST_STRT_EPOCH) FROM WMSIM_INST_ACCUM";
		Debug.logDebugPlus(4, 0, Debug.DES, "pushSimTables running sql is: " + timeStartSql);
		// This assumes init has run; with a null cache the outer catch logs a
		// NullPointerException.
		Connection conn = _stmtCache.getConnection();
		ResultSet rs = null;
		Statement stmt = null;
		
		//The first timestamp
		long currentTS = System.currentTimeMillis();
		long startTimestamp = currentTS;
		long endTimestamp = currentTS;
		
		//Get the first timestamp to be used in migrating data from the reporting tables to 
		//the simulation tables
		try{
			
			stmt = conn.createStatement();
			stmt.execute(timeStartSql);
			rs = stmt.getResultSet();
			
			//The timestamp returned is that of the last inst_strt_epoch value
			if(rs.next())
				startTimestamp = rs.getLong(1);
			
			// Resuming after existing simulation data: the start moves to midnight of the day
			// after the latest copied instance, so that partial day is not copied twice.
			if(startTimestamp > 0 && startTimestamp != currentTS){
				Calendar cal = Calendar.getInstance();
				cal.setTimeInMillis(startTimestamp);
				
				//Add one day
				cal.add(Calendar.DATE, 1);
				
				//Get the mid-nite value for the day
				Calendar cal2 = Calendar.getInstance();
				// Calendar.set leaves the millisecond field untouched, so the result keeps the
				// current milliseconds rather than falling exactly on midnight.
				cal2.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE),0,0,0);
				startTimestamp = cal2.getTimeInMillis();
			}
			
			rs.close();
			Debug.logDebugPlus(4, 0, Debug.DES, "startTimestamp is: " + startTimestamp);

			
			//If startTimestamp equals 0, there are 0 records in the wm simulation inst accum table.
			//Get earliest record instead
			if(startTimestamp == 0){
				timeStartSql = "SELECT MIN(INST_STRT_EPOCH) FROM WMRPT_INST_ACCUM";
				Debug.logDebugPlus(5, 0, Debug.DES, "getting timestamp from wmrpt table: " + timeStartSql);
				stmt.execute(timeStartSql);
				rs = stmt.getResultSet();
			
				//The timestamp returned is that of the earliest inst_strt_epoch value
				if(rs.next())
					startTimestamp = rs.getLong(1);
				
				Calendar cal = Calendar.getInstance();
				cal.setTimeInMillis(startTimestamp);
				
				//Subtract one day from the earliest day
				cal.add(Calendar.DATE, -1);				
				
				//Get the mid-nite value for the day
				Calendar cal2 = Calendar.getInstance();
				cal2.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE),0,0,0);
				startTimestamp = cal2.getTimeInMillis();
				
				rs.close();

			}
			
			//Get the current max end timestamp that is to be used in the wm reporting tables
			timeStartSql = "SELECT MAX(INST_STRT_EPOCH) FROM WMRPT_INST_ACCUM";
			stmt.execute(timeStartSql);
			rs = stmt.getResultSet();
			
			if(rs.next())
				endTimestamp = rs.getLong(1);
			
			rs.close();
	
			Debug.logDebugPlus(4, 0, Debug.DES, "StartTimestamp: " + startTimestamp + " EndTimestamp: " + endTimestamp);

		}
		
		catch(SQLException e){
			Debug.logError(1, Debug.DES, "exception: " + e);
			Debug.logError(1, Debug.DES, Debug.stackTraceToString(e));
		}
		finally{
			try {
				if (rs != null)
					rs.close();
				if (stmt != null)
					stmt.close();
			} catch (SQLException ex) {
				Debug.logError(1, Debug.DES, "exception: " + ex);
				Debug.logError(1, Debug.DES, Debug.stackTraceToString(ex));
			}
		}
		
		// This is applied after the resume step, so the first window covers from startTimestamp up
		// to the following day's midnight. In the resume case, that is the midnight one day later
		// again.
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(startTimestamp);
		
		//Add one day
		cal.add(Calendar.DATE, 1);				
		
		//Get the mid-nite value for the day
		Calendar cal2 = Calendar.getInstance();
		cal2.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE),0,0,0);
		long dayEndTimestamp = cal2.getTimeInMillis();

		long dayStartTimestamp = startTimestamp;
		
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(System.currentTimeMillis());
		int day = c.get(Calendar.DAY_OF_MONTH);
		int month = c.get(Calendar.MONTH);
		int year = c.get(Calendar.YEAR);
		
		// c2 is computed but never read.
		Calendar c2 = Calendar.getInstance();
		c2.set(year, month, day,0,0,0);
		c2.add(Calendar.DATE, 1);
		Debug.logDebugPlus(5, 0, Debug.DES, "dayEndTimestamp: " + dayEndTimestamp + " endTimestamp: " + endTimestamp);
		//Migrate the data one day at a time
		while(dayEndTimestamp < endTimestamp || dayStartTimestamp < endTimestamp){

			IData pipe = IDataFactory.create();
			
			ValuesEmulator.put(pipe, "startDate", dayStartTimestamp);
			ValuesEmulator.put(pipe, "endDate", dayEndTimestamp);

			//send in the lower and upper bound that are to be used to go off the inst start epoch
			pushSimInstAccum(pipe);
			//Update the startTimestamp to the processed endtimestamp to ensure we cover everything
			dayStartTimestamp = dayEndTimestamp;
			cal = Calendar.getInstance();
			cal.setTimeInMillis(dayStartTimestamp);
			
			//Add one day
			cal.add(Calendar.DATE, 1);				
			
			//Get the mid-nite value for the day
			cal2 = Calendar.getInstance();
			cal2.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE),0,0,0);
			dayEndTimestamp = cal2.getTimeInMillis();
			
			Debug.logDebugPlus(5, 0, Debug.DES, "startTimestamp: " + dayStartTimestamp + 
																	" dayEndTimestamp: " + dayEndTimestamp +
			" endTimestamp: " + endTimestamp);
		}		
	}
	catch(Exception e){
		Debug.logError(1, Debug.DES, "exception: " + e);
		Debug.logError(1, Debug.DES, Debug.stackTraceToString(e));
	}

    }
 
    public static final void pushSimInstAccum(IData pipeline){
    	
    	//ResultSet
    	ResultSet rs = null;
    	Connection conn = null;
    	Debug.logDebugPlus(4, 0, Debug.DES, "pushSimInstAccum called");
    	try{

    		long startTimestamp = System.currentTimeMillis();
    		
    		long endTimestamp = System.currentTimeMillis();
    		
    		try{
    			Long sd = new Long(ValuesEmulator.getString(pipeline, 
																START_DATE));
    			startTimestamp = sd.longValue();
    		}
    		catch(Exception e){
    			Calendar c = Calendar.getInstance();
    			c.setTimeInMillis(System.currentTimeMillis());
    			c.add(Calendar.MONTH, -1);
    			startTimestamp = c.getTimeInMillis();
    		}

    		try{
    			Long ed = new Long(ValuesEmulator.getString(pipeline, 
    					END_DATE));
    			endTimestamp = ed.longValue();
    		}
    		catch(Exception e){
    			endTimestamp = System.currentTimeMillis();
    		}
    				
    		Debug.logDebugPlus(4, 0, Debug.DES, "start: " + startTimestamp + " end: " + endTimestamp);

    		conn = _stmtCache.getConnection();
    		
    		//Select of inst accum rows from wmrpt datalayer
    		PreparedStatement simInst = (PreparedStatement)_stmtCache.getStatement(INST_ACCUM_PUSH_SELECT);
    		if(simInst == null){
    			String sql =  "SELECT INST_ID, INST_ITER, MODEL_RID, START_DIFF, INST_STRT_TIME_RID, " +
    			"INST_STRT_DATE_RID, INST_STRT_EPOCH " +
    			"FROM WMRPT_INST_ACCUM WHERE INST_STRT_EPOCH > ? AND INST_STRT_EPOCH < ?";

    			Debug.logDebugPlus(4, 0, Debug.DES, "Inst accum select sql: " + sql);

    			simInst = _stmtCache.getConnection().prepareStatement(sql);
    				_stmtCache.setStatement(simInst, INST_ACCUM_PUSH_SELECT);
    		}

    		//Insert of Inst Accum data into wmsim table.
    		PreparedStatement simInstInsert = (PreparedStatement)_stmtCache.getStatement(INST_ACCUM_PUSH_INSERT);
    		if(simInstInsert == null){
    			String sql = "INSERT INTO WMSIM_INST_ACCUM (INST_ID, INST_ITER, MODEL_RID, " +
    			"START_DIFF, INST_STRT_TIME_RID, INST_STRT_DATE_RID, INST_STRT_EPOCH)" +
    			" VALUES(?, ?, ?, ?, ?, ?, ?)";
    			Debug.logDebugPlus(4, 0, Debug.DES, "Inst accum insert sql: " + sql);

    			simInstInsert = _stmtCache.getConnection().prepareStatement(sql);
    			_stmtCache.setStatement(simInstInsert, INST_ACCUM_PUSH_INSERT);
    		}


    		//Select data from the reporting tables in two-hour windows and insert into the simulation tables
    		while(startTimestamp < endTimestamp){

    			//Clear the parameters
    			simInst.clearParameters();
    			// A slice with more than 10000 matching instances is truncated, and the rest are
    			// never copied.
    			simInst.setMaxRows(10000); //Sample size
    			// The SQL excludes both bounds, so the slice starts one millisecond early: an
    			// instance on a slice edge belongs to the slice that starts there.
    			long sliceStart = startTimestamp - 1;
    			simInst.setLong(1, sliceStart);
    			// Each query covers a two-hour slice, cut at the end of the window so that the next
    			// window does not copy it again, and the start advances by the same two hours below.
    			long sliceEnd = Math.min(startTimestamp + TWO_HOUR_MILLIS, endTimestamp);
    			simInst.setLong(2, sliceEnd);
    			
    			rs = simInst.executeQuery();		 
    			simInstInsert.clearBatch();
    			int i = 0;
    			int totalRecords = 0;
    			//Insert all the results into the wmsim_inst_accum table
    			while(rs.next()){
    				i++;
    				totalRecords++;
    				Debug.logDebugPlus(5, 0, Debug.DES, "totalRecords: " + totalRecords);

    				Debug.logDebugPlus(5, 0, Debug.DES, "batch index: " + i);
    				// This flushes and commits every 100 rows, before the current row is added.
    				// Memory per batch stays bounded, and a failure only rolls back the unflushed
    				// rows.
    				if(i >= 100){            			
    					Debug.logDebugPlus(6, 0, Debug.DES, "executingBatch:");

    					simInstInsert.executeBatch();
    					_stmtCache.getConnection().commit();
    					simInstInsert.clearBatch();
    					i = 0;

    				}

    				//Set the simulation insert values
    				simInstInsert.setString(1, rs.getString(1));
    	    			simInstInsert.setString(2, rs.getString(2));
    	    			simInstInsert.setString(3, rs.getString(3));
    	    			simInstInsert.setString(4, rs.getString(4));
    	    			simInstInsert.setString(5, rs.getString(5));
    	    			simInstInsert.setString(6, rs.getString(6));
    	    			simInstInsert.setString(7, rs.getString(7));
    	    			simInstInsert.addBatch();
    			}

    			simInstInsert.executeBatch();
    			_stmtCache.getConnection().commit();
    			
    			//Migrate Step accum data from the reporting layer to the simulation data layer
    			//tables for the instances started between the start and end timestamp values
    			pushSimStepAccum(sliceStart, sliceEnd);

    			//Migrate Transition accum data from the reporting layer to the simulation data layer
    			pushSimTransAccum(sliceStart, sliceEnd);
    			
    			//Advance the start timestamp
    			startTimestamp = startTimestamp + TWO_HOUR_MILLIS;
    			
    			Debug.logDebugPlus(6, 0, Debug.DES, "updated startTimestamp: " + startTimestamp);

    			rs.close();
    		}
    	 	}
    	catch(Exception e){
    		Debug.logError(1, Debug.DES, "exception: " + e);
    		Debug.logError(1, Debug.DES, Debug.stackTraceToString(e));
        	
    		if(conn != null)
    			try {
					conn.rollback();
				} catch (SQLException e1) {
				}
    	}
    	
    	finally{
    		try {
    			if (rs != null)
    				rs.close();
    			
    			if(conn != null)
    				conn.commit();
    		} catch (SQLException ex) {
    			Debug.logError(1, Debug.DES, "exception: " + ex);
    			Debug.logError(1, Debug.DES, Debug.stackTraceToString(ex));
    		}
    	}
    }
    
    /**
     * Copies the step rows of instances started within the window into the simulation table,
     * committing every 100 rows and once at the end.
     */
    private static void pushSimStepAccum(long startTimestamp, long endTimestamp){
		Connection conn = _stmtCache.getConnection();
		ResultSet rs = null;
		try{

			//Select step rows from the reporting tables to insert into simulation tables 
			PreparedStatement simStep = (PreparedStatement)_stmtCache.getStatement(STEP_ACCUM_PUSH_SELECT);
			if(simStep == null){
				String sql =  "SELECT SA.STEP_INST_ID, SA.STEP_ITER, SA.INST_ID, SA.INST_ITER, SA.MODEL_RID, " +
				"SA.STEP_RID, SA.STEP_USER_RID, SA.STEP_ROLE_RID, SA.STEP_STRT_TIME_RID, SA.STEP_STRT_DATE_RID, " +
				"SA.STEP_STRT_EPOCH, SA.STEP_COMP_DUR FROM WMRPT_STEP_ACCUM SA, WMRPT_INST_ACCUM IA " + 
				"WHERE SA.INST_ID = IA.INST_ID AND SA.INST_ITER = IA.INST_ITER AND IA.INST_STRT_EPOCH > ? " +
				"AND IA.INST_STRT_EPOCH < ?";
				Debug.logDebugPlus(4, 0, Debug.DES, "Step accum select sql is: " + sql);
				simStep = _stmtCache.getConnection().prepareStatement(sql);
					_stmtCache.setStatement(simStep, STEP_ACCUM_PUSH_SELECT);
			}

			//Insert step rows into simulation tables 
			PreparedStatement simStepInsert = (PreparedStatement)_stmtCache.getStatement(STEP_ACCUM_PUSH_INSERT);
			if(simStepInsert == null){
				String sql = "INSERT INTO WMSIM_STEP_ACCUM " +
				"(STEP_INST_ID, STEP_ITER, INST_ID, INST_ITER, MODEL_RID, STEP_RID, " +
				"STEP_USER_RID, STEP_ROLE_RID,  STEP_STRT_TIME_RID, STEP_STRT_DATE_RID, " +
				"STEP_STRT_EPOCH, STEP_COMP_DUR)" +
				" VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";	

				Debug.logDebugPlus(4, 0, Debug.DES, "Step accum insert sql is: " + sql);
				simStepInsert = _stmtCache.getConnection().prepareStatement(sql);
					_stmtCache.setStatement(simStepInsert, STEP_ACCUM_PUSH_INSERT);
			}
    		
			simStep.clearParameters();
			simStep.setMaxRows(10000);
			simStep.setLong(1, startTimestamp);
			simStep.setLong(2,  endTimestamp);

			//Execute the select query
			rs = simStep.executeQuery();		 
			simStepInsert.clearBatch();
			int i = 0;
			int totalRecords = 0;
			
			//Add a set of step_accum rows to a batch insert into the 
			//wmsim_step_accum table
			while(rs.next()){
				i++;
				totalRecords++;
				Debug.logDebugPlus(5, 0, Debug.DES, "totalRecords: " + totalRecords);

				Debug.logDebugPlus(4, 0, Debug.DES, "batch index: " + i);
				if(i >= 100){            			
					Debug.logDebugPlus(5, 0, Debug.DES, "executingBatch:");

					simStepInsert.executeBatch();
					_stmtCache.getConnection().commit();
					simStepInsert.clearBatch();
					i = 0;

				}

				//Set the simulation insert values
				simStepInsert.setString(1, rs.getString(1));
				simStepInsert.setInt(2, rs.getInt(2));
				simStepInsert.setString(3, rs.getString(3));
				simStepInsert.setInt(4, rs.getInt(4));
				simStepInsert.setString(5, rs.getString(5));
				simStepInsert.setString(6, rs.getString(6));
				simStepInsert.setString(7, rs.getString(7));
				simStepInsert.setString(8, rs.getString(8));
				simStepInsert.setString(9, rs.getString(9));
				simStepInsert.setString(10, rs.getString(10));
				simStepInsert.setLong(11, rs.getLong(11));
				simStepInsert.setDouble(12, rs.getDouble(12));
				simStepInsert.addBatch();
			}

			simStepInsert.executeBatch();
			_stmtCache.getConnection().commit();

			rs.close();
		}
		catch(Exception e){
			Debug.logError(1, Debug.DES, "exception: " + e);
			Debug.logError(1, Debug.DES, Debug.stackTraceToString(e));
        	
			// This rollback is repeated; the second call has nothing left to undo.
			if(conn != null)
				try {
					conn.rollback();
				} catch (SQLException e1) {
				}

			if(conn != null)
				try {
					conn.rollback();
				} catch (SQLException e1) {
				}
		}
		
		finally{
			try {
				if (rs != null)
					rs.close();
				
				if(conn != null)
	    			conn.commit();
			} catch (SQLException ex) {
				Debug.logError(1, Debug.DES, "exception: " + ex);
				Debug.logError(1, Debug.DES, Debug.stackTraceToString(ex));
			}
		}
    }
    
    /**
     * Copies the transition rows of instances started within the window into the simulation table,
     * committing every 100 rows and once at the end.
     */
    private static void pushSimTransAccum(long startTimestamp, long endTimestamp){

		Connection conn = _stmtCache.getConnection();

		ResultSet rs = null;
		try{	

    		PreparedStatement simTrans = (PreparedStatement)_stmtCache.getStatement(TRANS_ACCUM_PUSH_SELECT);
    		if(simTrans == null){
	    		String sql = "SELECT TA.TRANSITION_RID, TA.MODEL_RID, TA.INST_ID, " +
				"TA.INST_ITER, TA.SRC_STEP_ITER, TA.TIME_RID, TA.DATE_RID, TA.TRANS_EPOCH " +
				"FROM WMRPT_TRANSITION_ACCUM TA, WMRPT_INST_ACCUM IA " + 
				"WHERE TA.INST_ID = IA.INST_ID AND TA.INST_ITER = IA.INST_ITER " +
				"AND IA.INST_STRT_EPOCH > ? AND IA.INST_STRT_EPOCH < ?";

				Debug.logDebugPlus(6, 0, Debug.DES, "transition accum select sql is: " + sql);
				simTrans = _stmtCache.getConnection().prepareStatement(sql);
				_stmtCache.setStatement(simTrans, TRANS_ACCUM_PUSH_SELECT);
    		}

    		PreparedStatement simTransInsert = (PreparedStatement)_stmtCache.getStatement(TRANS_ACCUM_PUSH_INSERT);
    		if(simTransInsert == null){
	    		String sql = "INSERT INTO WMSIM_TRANSITION_ACCUM " +
				"(TRANSITION_RID, MODEL_RID, INST_ID, INST_ITER, SRC_STEP_ITER, TIME_RID, DATE_RID, TRANS_EPOCH) " +
				"VALUES(?, ?, ?, ?, ?, ?, ?, ?)";

				Debug.logDebugPlus(5, 0, Debug.DES, "transition accum insert sql is: " + sql);
				simTransInsert = _stmtCache.getConnection().prepareStatement(sql);
				_stmtCache.setStatement(simTransInsert, TRANS_ACCUM_PUSH_INSERT);
    		}
			
   			simTrans.clearParameters();
			simTrans.setMaxRows(10000);
			simTrans.setLong(1, startTimestamp);
			simTrans.setLong(2, endTimestamp);

			//Execute the select query
			rs = simTrans.executeQuery();		 
			simTransInsert.clearBatch();
			int i = 0;
			int totalRecords = 0;
			
			//Add a set of transition accum rows to a batch insert into the 
			//wmsim_transition_accum table
			while(rs.next()){
				i++;
				totalRecords++;
				Debug.logDebugPlus(5, 0, Debug.DES,  "totalRecords: " + totalRecords);

				Debug.logDebugPlus(5, 0, Debug.DES, "batch index: " + i);
				// This uses the same 100-row flush as the instance and step copies.
				if(i >= 100){          
					Debug.logDebugPlus(5, 0, Debug.DES, "executingBatch:");

					simTransInsert.executeBatch();
					_stmtCache.getConnection().commit();
					simTransInsert.clearBatch();
					i = 0;

				}

				//Set the simulation insert values
				simTransInsert.setString(1, rs.getString(1));
				simTransInsert.setString(2, rs.getString(2));
				simTransInsert.setString(3, rs.getString(3));
				simTransInsert.setInt(4, rs.getInt(4));
				simTransInsert.setInt(5, rs.getInt(5));
				simTransInsert.setString(6, rs.getString(6));
				simTransInsert.setString(7, rs.getString(7));
				simTransInsert.setLong(8, rs.getLong(8));
				simTransInsert.addBatch();
			}

			simTransInsert.executeBatch();
			_stmtCache.getConnection().commit();

			rs.close();
		}
		catch(Exception e){
			Debug.logError(1, Debug.DES, "exception: " + e);
			Debug.logError(1, Debug.DES, Debug.stackTraceToString(e));
        	
			if(conn != null)
				try {
					conn.rollback();
				} catch (SQLException e1) {
				}
		}
		
		finally{
			try {
				if (rs != null)
					rs.close();
				
				if(conn != null)
		    			conn.commit();
			} catch (SQLException ex) {
				Debug.logError(1, Debug.DES, "exception: " + ex);
				Debug.logError(1, Debug.DES, Debug.stackTraceToString(ex));
			}
		}
    }
    
    
    //Returns the divisor used to convert values for the given time unit code
    private static long getConversionForTimeUnit(int timeUnit) {

    	// This is the divisor from milliseconds: code 0 is 1, 1 is seconds, 2 minutes, 3 hours, 4
    	// days, and 5 weeks. Any other code falls back to hours.
    	long conversion = 1;
    	
        switch (timeUnit) {
        case 0 :
        	break;
        case 1 :
        	conversion = 1000;
        	break;
        case 2 :
        	conversion = 60000;
        	break;
        case 3 :
        	conversion = 3600000;
        	break;
        case 4 :
        	conversion = 86400000;
        	break;
        case 5 :
        	conversion = 604800000;
        	break;
        default :
        	conversion = 3600000;
        	break;
        }
        
        return conversion;
}


    /**
     * Returns the target step ids of the step's outbound transitions in natural string order. That
     * order fixes which bit each transition gets in the tabular encoding. Duplicate targets
     * collapse into one entry, and a query failure yields an empty set.
     */
    public static SortedSet<String> getSortedOutboundTransitions(String stepId, String processKey, String modelVersion){

    	//The outbound transitions for a step, sorted
    	SortedSet<String> sortedTransitions = new TreeSet<String>();
    	
    	try{
    		PreparedStatement ps = (PreparedStatement)_stmtCache.getStatement(TRANS_DEF_STMT);
    		if(ps == null){
    			//Create the statement
    			String sql= "SELECT TGT_STEP_ID FROM WMRPT_TRANSITION_DIM TD, WMRPT_MODEL_DIM MD " +
    			"WHERE TD.SRC_STEP_ID = ? AND MD.PROCESS_KEY = ? AND MD.MODELVERSION = ? " +
    			"AND MD.MODEL_RID = TD.MODEL_RID";
		            			 
    			Debug.logDebugPlus(4, 0, Debug.DES, "SQL getOutboundTransitions: " + sql);

    			ps = _stmtCache.getConnection().prepareStatement(sql);
    			_stmtCache.setStatement(ps,TRANS_DEF_STMT);
    		}

    		ps.clearParameters();
    		ps.setString(1,stepId);
    		ps.setString(2,processKey);
    		ps.setString(3, modelVersion);
    		
    		ps.execute();
    		// This ResultSet is never closed here; re-executing the cached statement closes it.
    		ResultSet rs = ps.getResultSet();

    		while(rs.next()){
    			//Get the transitions returned and add them to the outbound transition list
    			sortedTransitions.add(rs.getString(1));
    		}
    		
    	}
    	catch(Exception e){
    		Debug.logError(1, Debug.DES, "exception: " + e);
    		Debug.logError(1, Debug.DES, Debug.stackTraceToString(e));
    	}
    	
    	Debug.logDebugPlus(4, 0, Debug.DES, "Sorted outbound transitions: " + sortedTransitions);
    	
		return sortedTransitions;
    }
  
    /**
     * This builds rows of [cumulative probability, value] in ascending value order. Tabs that
     * share a value have their probabilities summed before accumulation.
     */
    private static double[][] getDistributionIntoSimprocessFormat(List<DistributionTab> distributionTabs){

		//Combine rows which have exactly the same value
        HashMap<Integer, DistributionTab> distributionTabsByValue = new HashMap<Integer, DistributionTab>();
        for(DistributionTab distributionTab : distributionTabs) {
		    final Integer valueInteger = distributionTab.value;
            if(distributionTabsByValue.containsKey(valueInteger))
                distributionTabsByValue.get(valueInteger).combineProbability(distributionTab);
            else
                distributionTabsByValue.put(valueInteger, distributionTab);
        }
    		
    		//sort the distribution tabs in order to create a correct distribution
		SortedSet<DistributionTab> sortedDistributionTabs = new TreeSet<DistributionTab>(new DistributionTabValueComparator());
		sortedDistributionTabs.addAll(distributionTabsByValue.values());
    		
		double correctDistribution[][] = new double[sortedDistributionTabs.size()][2];
		double previousProbability = 0;
		int iterationCount = 0;
    		
		for(DistributionTab distributionTab : sortedDistributionTabs){
			//The tab's probability += previous tab's probability
			distributionTab.probability += previousProbability;
			previousProbability = distributionTab.probability;
    			
			correctDistribution[iterationCount][0] = distributionTab.probability;
			correctDistribution[iterationCount][1] = distributionTab.value;
    			
			iterationCount++;
		}

		// This throws ArrayIndexOutOfBoundsException when there are no tabs, because
		// iterationCount is still 0. Otherwise it pins the final cumulative probability at exactly
		// 1, absorbing rounding.
		correctDistribution[iterationCount-1][0] = 1;
    		
		return correctDistribution;
    }
    
   /**
    * Orders tabs by ascending value.
    */
   static class DistributionTabValueComparator implements Comparator<DistributionTab>{

        public int compare(DistributionTab distributionTab1, DistributionTab distributionTab2){
        	// This is subtraction-based ordering. Values here come from parseInt with bit 31
        	// clear, so they are non-negative and the difference cannot overflow.
        	return distributionTab1.value - distributionTab2.value;
        }
   }
        
    /**
     * Holds one row of the tabular distribution: the probability, which becomes cumulative once
     * formatted, and the encoded transition combination value.
     */
    private static class DistributionTab{
        public double probability;
        public int value;

        /**
         * This only adds the other tab's probability; value is left as it is, because callers
         * merge only tabs with equal values.
         */
        public void combineProbability(DistributionTab distributionTab) {
			probability += distributionTab.probability;
		}
    } 
    
	public  static class StatementCache
    {
    	/**
    	 * There are 15 slots, indexed by the *_STMT constants from 0 to 11. An index of 15 or more
    	 * throws ArrayIndexOutOfBoundsException.
    	 */
    	Statement[] _statements = new Statement[15];
    	Connection _connection=null;

        public StatementCache()
        {
        	try{
        		if( _connection==null || _connection.isClosed() ){    
        			_connection = JDBCConnectionManager.getConnection(SIMULATION);
					if(_connection != null && !_connection.isClosed()){
						// Auto-commit is turned off, so every write depends on the explicit
						// commits in the push methods.
						_connection.setAutoCommit(false);
					}
        		 }
        	}catch(SQLException sql){
        		_connection=null;
        	}
        }

        public void setStatement(Statement stmt, int index)
        { _statements[index] = stmt; }

        public Statement getStatement(int index)
        { return _statements[index]; }

        public Statement getStatementOrCreate(int index) throws SQLException
        { 
        	if ( _statements[index] == null ) {
        		_statements[index] = getConnection().createStatement();
        	}
        	return _statements[index]; 
        }

        /**
         * This reopens the pool connection whenever it is missing or closed, and returns null if
         * the pool gives none. Statements cached against an older connection are cleared first.
         */
        public Connection getConnection() 
        {
        	try{
        		// _statements is assigned at construction and only nulled nowhere, so this branch
        		// does not run.
        		if (_statements == null) 
        			_statements = new PreparedStatement[12]; 
        		
        		if ( _connection==null || _connection.isClosed() ) {
    				clearStatements();
    				_connection = JDBCConnectionManager.getConnection(SIMULATION);
					if(_connection != null && !_connection.isClosed()){
						_connection.setAutoCommit(false);
					}

        		}
        	}
        	catch(SQLException sql){
        		sql.printStackTrace();
        	}

        	return _connection;
        }

        public void releaseConnection() {
        	try{
        		if(_connection != null){
        			// Cached statements are closed after the connection is handed back, and their
        			// slots are nulled so later calls prepare new ones.
        			JDBCConnectionManager.releaseConnection(SIMULATION, _connection);	 //Make sure to use the correct name of the data layer.	
        			_connection=null;
        		}

        		if(_statements != null){
        			clearStatements();
        		}
        	}
        	catch(SQLException sql){
        		sql.printStackTrace();
        	}
         }

        public Statement createStatement() throws SQLException
        { return getConnection().createStatement(); }

        public Statement createStatement(int resultSetType, int resultSetConcurrency ) throws SQLException
        { return getConnection().createStatement(resultSetType,resultSetConcurrency); }

        /**
         * This closes every cached statement and empties its slot; close failures are ignored, so
         * every slot is still cleared.
         */
        public void clearStatements() {
            for (int i = 0, len = _statements.length; i < len; i++) {
                Statement stmt = _statements[i];
                if (stmt != null) {
                    try { stmt.close(); } catch (SQLException s) {}
                    _statements[i] = null;
                }
             }
        }
    }    
}
