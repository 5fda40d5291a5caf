/*
 * Turns pipeline input into process generation requests. generateProcess reads a nested
 * configuration (ProcessConfig, then Processes, then a Process array) and builds one Process per
 * entry, with its server connections keyed by logical name. Only after every entry is read does it
 * set up logging and generate the processes, then it writes "message" back to the pipeline.
 * generateProcessFromFile instead passes a config file path to the manager as command-line style
 * arguments.
 */
package wm.designer;

import com.webmethods.process.generatortool.ISConnectionSpec;
import com.webmethods.process.generatortool.Process;
import com.webmethods.process.generatortool.ProcessGenerationManager;
import com.webmethods.process.generatortool.console.GenerationConsoleUtil;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

final public class ProcessGenerator
{

    // Create an instance
    static final ProcessGenerator _instance = new ProcessGenerator();
    
    // Factory and cast helpers
    static ProcessGenerator   _newInstance() { return new ProcessGenerator(); }
    static ProcessGenerator   _cast(Object o)    { return (ProcessGenerator)o; }
    
    public final static void generateProcess(IData pipeline) throws Exception
    {
    	IDataCursor pipelineCursor  = pipeline.getCursor();
    	
    	IData processConfig = IDataUtil.getIData(pipelineCursor, "ProcessConfig");
    	IDataCursor processConfigCursor = processConfig.getCursor();
    	
    	List<Process> processesList = new ArrayList<Process>();
    	
    	IData processesData = IDataUtil.getIData(processConfigCursor, "Processes");
    	IDataCursor processesCursor = processesData.getCursor();
    	
    	IData[] processes = IDataUtil.getIDataArray(processesCursor, "Process");
    	
    	// The log directory is set before initializeLogs runs below. Every entry is parsed before
    	// any generation, so an exception while reading input leaves nothing generated.
    	GenerationConsoleUtil.setLogDir(IDataUtil.getString(processConfigCursor, "logDir"));
    	
    	for(int j=0; j<processes.length; j++)
    	{
	    	Process process = new Process();
	    	IDataCursor processCursor =  processes[j].getCursor();
	    	
	    	process.setProcessName(IDataUtil.getString(processCursor, "ProcessName"));
	    	process.setProcessProj(IDataUtil.getString(processCursor, "ProcessProject"));
	    	process.setProcessFilePath(IDataUtil.getString(processCursor, "ProcessFile"));
	    	
	    	IData[] logicalServers = IDataUtil.getIDataArray(processCursor, "IntegrationServer");
	    	// Keyed by each server's logical name, so two entries with the same Name keep only the
	    	// last.
	    	Properties serverList = new Properties();
	         
	        for(int i=0; i<logicalServers.length; i++)
	        {
	            IDataCursor serverCursor = logicalServers[i].getCursor();
	            ISConnectionSpec serverInfo = new ISConnectionSpec();
	            serverInfo.setLogicalServerName(IDataUtil.getString(serverCursor, "Name"));
	            serverInfo.setHost(IDataUtil.getString(serverCursor, "Host"));
	            serverInfo.setPort(IDataUtil.getString(serverCursor, "Port"));
	            serverInfo.setUser(IDataUtil.getString(serverCursor, "UserID"));
	            serverInfo.setPwd(IDataUtil.getString(serverCursor, "Pwd"));
	            // Boolean.valueOf is true only for "true" in any letter case: "TRUE" gives true,
	            // while "yes" or null gives false.
	            serverInfo.setUseSSL(Boolean.valueOf(IDataUtil.getString(serverCursor, "UseSSL")));
	            serverList.put(serverInfo.getLogicalServerName(), serverInfo);
	        }
	        
	        process.setLogicalServers(serverList);
	        processesList.add(process);
    	}
    	GenerationConsoleUtil.initializeLogs();
    	ProcessGenerationManager manager = new ProcessGenerationManager();
    	
    	String message = "Success";
    	
    	try
    	{
	    	for(Process process: processesList)
	    	{
	    		// Processes run one at a time in input order. If one throws, those before it stay
	    		// generated and the rest are skipped.
	    		manager.generateProcess(process);
	    	}
    	}
    	catch(Exception e)
    	{
    		message = "Failed:" + e.getMessage();
    		// Because the exception is rethrown, the put below runs only when every process
    		// succeeded, so it always writes "Success".
    		throw e;
    	}
    	IDataUtil.put(pipelineCursor, "message", message);
    }
    
    public final static void generateProcessFromFile(IData pipeline) throws Exception
    {
    	IDataCursor pipelineCursor = pipeline.getCursor();
    	String configFile = IDataUtil.getString(pipelineCursor, "configFile");    	
        
        // The path goes in as the value of a -configFile option, in the form a command line would
        // give it.
        String[] args = {"-configFile", configFile};
        ProcessGenerationManager manager = new ProcessGenerationManager();
        manager.generateProcessFromFile(args);
    }

}
