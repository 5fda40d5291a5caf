/*
 * Static helpers for the designer's process-model code, in four groups. The first prints IData and
 * Table contents to standard output for debugging. The second wraps Integration Server service
 * calls: package info, namespace nodes, logical servers, Trading Networks document types,
 * generation receipts, package scans and enabling or disabling processes. Several of these call a
 * service locally when the alias equals a fixed literal and otherwise go through pub.remote:invoke
 * with $alias, $service and $scope. The third builds message records, where a log helper formats a
 * bundle message with msg, wraps it with getMessageRecord, appends it to a caller's list, and
 * writeMessagesToPipeline later publishes that list. Shared static state is the package version
 * cache, the cached Trading Networks reply and the resource bundle loaded once at class load.
 */
package wm.designer;

import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.Session;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.data.ISMemDataImpl;
import com.wm.lang.ns.NSNode;
import com.wm.util.Table;
import com.wm.util.Values;
import com.wm.util.coder.IDataCodable;

import java.io.IOException;
import java.net.InetAddress;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import org.apache.log4j.Logger;

import wm.designer.model.LogicalServer;

/**
 * Every member is static, and implementing ModelerConstants brings in the MESSAGE, EXTRACT,
 * MISSING, ERROR and ADD type constants that the log helpers pass to getMessageRecord.
 */
public class ModelerUtils implements ModelerConstants {

    /**
     * This must stay above resourceBundle, because static fields initialize in textual order and
     * getBundle logs through this logger when the bundle lookup fails; declared later, that error
     * path would meet a null logger.
     */
    private static Logger logger = Logger.getLogger(ModelerUtils.class);
    /**
     * Resolved once, when the class loads, with the locale of whatever session is current at that
     * moment, and every later message uses that locale. If lookup fails this is null, and each msg
     * call then throws NullPointerException from bundle.getString.
     */
    private static final ResourceBundle resourceBundle = ModelerUtils.getBundle("wm.designer.ModelerMessages");
    /**
     * Cache from package name to version, filled only by getPackageVersion with non-null versions;
     * nothing in this class removes entries, so a package is queried at most once after a
     * successful lookup.
     */
    private static Map packageVersionHash = Collections.synchronizedMap(new HashMap());
    /**
     * Holds the first reply that getTNDocId obtains from wm.tn.admin:exportData and is reused by
     * every later call; it stays null, and is fetched again, after a failed call.
     */
    private static IData tnData = null;
    /** Map of node types to names */
    private final static Map<String, String> NODE_TYPE_MAP = new HashMap<String, String>(23);
    static {
        // Keys are either a node's "type" value or, for services, the "svc_type/svc_subtype"
        // string that getNodeType(IData) builds; a service with svc_type "flow" and svc_subtype
        // "default" maps through "flow/default" to FlowService.
        NODE_TYPE_MAP.put("record", "Document");
        NODE_TYPE_MAP.put("flow/default", "FlowService");
        NODE_TYPE_MAP.put("flow/unknown", "FlowService");
        NODE_TYPE_MAP.put("java/unknown", "JavaService");
        NODE_TYPE_MAP.put("java/default", "JavaService");        
        NODE_TYPE_MAP.put("java/c", "CService");
        NODE_TYPE_MAP.put("webMethods/trigger", "Trigger");
        NODE_TYPE_MAP.put("Flat File Schema", "FlatFileSchema");
        NODE_TYPE_MAP.put("Document Part Holder", "FlatFileDictionary");
        NODE_TYPE_MAP.put("schema", "Schema");
        NODE_TYPE_MAP.put("spec/unknown", "Specification");
        NODE_TYPE_MAP.put("spec/default", "Specification");        
        NODE_TYPE_MAP.put("flow/webservice", "WebService");
        NODE_TYPE_MAP.put("AdapterRuntimeNotification", "AdapterNotification");
        NODE_TYPE_MAP.put("AdapterService/unknown", "AdapterService");        
        NODE_TYPE_MAP.put("AdapterService/null", "AdapterService");        
        NODE_TYPE_MAP.put("AdapterService/default", "AdapterService");
        NODE_TYPE_MAP.put("ConnectionData", "AdapterConnection");
        NODE_TYPE_MAP.put("AdapterRuntimeListener", "AdapterListener");                
        NODE_TYPE_MAP.put("mainframetran/unknown", "MainframeTransactionService");        
        NODE_TYPE_MAP.put("mainframegroup/unknown", "MainframeTransactionGroupService");        
        NODE_TYPE_MAP.put("mainframepool", "MainframeHostPool");        
        NODE_TYPE_MAP.put("mainframe3270", "Mainframe3270Pool");
        NODE_TYPE_MAP.put("rule/blaze", "BlazeRuleService");
    }

    /**
     * Walks the cursor recursively, indenting nested IData two spaces per level; the header line
     * is printed only at level 0, so recursive calls pass an empty msg and add no header.
     */
    public static void printIData(IData inData, int indentLevel, String msg) {
	if (indentLevel == 0)
	   System.out.println("\n>>> printIData: " + msg);
        if (inData == null)
            return;
        IDataCursor inDataCursor = inData.getCursor();
        while (inDataCursor.hasMoreData()) {
            inDataCursor.next();
            String modKey = inDataCursor.getKey();
	    int stringlen = modKey.length();
            Object value = inDataCursor.getValue();
            if (value == null) {

		// cut long keys, pad short ones to 20 characters
	        if ( stringlen > 20 )
		   modKey = modKey.substring(0,19);
		else
		   modKey += indentPad(20-stringlen);

		System.out.println("> " + indentPad(indentLevel) + modKey + ": <null>");
            } else if (value instanceof IData) {
                System.out.println("> " + indentPad(indentLevel) + 
                modKey + " (" + value.getClass().getName() + ")" );
                printIData((IData)value, indentLevel+2, "");
            } else if (value instanceof IData[]) {
		// Each element of a document list gets its own line with its index, for example
		// "items[0]", followed by its recursive dump.
		IData[] objArray = (IData[])value;
		for (int i=0; i < objArray.length; i++) {
                System.out.println("> " + indentPad(indentLevel) + 
                   modKey + "[" + i + "]" + " (" + objArray[i].getClass().getName() + ")" );
                printIData(objArray[i], indentLevel+2, "");
                }
            } else if (value instanceof ISMemDataImpl) {
                System.out.println("> " + indentPad(indentLevel) + 
                	modKey + " (" + value.getClass().getName() + ")" );
                // The ISMemDataImpl value is copied before printing, so the dump reads the copy.
                printIData((IData)(((ISMemDataImpl) value).copy()), indentLevel+2, "");
            } else if (value instanceof String[]) {
                System.out.println("> " + indentPad(indentLevel) + modKey + ": *** string array ***");
		String[] objStrArray = (String[])value;
	
		// Joins the strings with " | " and then drops the trailing separator: ["a","b"] builds "a
		// | b | " and becomes "a | b". An empty array leaves the buffer empty, so nothing is
		// deleted.
		StringBuffer buf = new StringBuffer();
		for (int i=0; i < objStrArray.length; i++) {
		    buf.append(objStrArray[i]);
		    buf.append(" | ");
		    }
		if (buf.length() > 0) buf.delete(buf.length()-3, buf.length());
                System.out.println("> " + indentPad(indentLevel+2) + buf.toString() );
            } else {
		// Same layout rule as the null branch: "id" gets 18 spaces to reach 20 characters, while a
		// 25-character key is cut to its first 19 characters.
		if (stringlen > 20)
		   modKey = modKey.substring(0,19);
		else
		   modKey += indentPad(20-stringlen);
		   
		// Any key containing "objectData" prints only whether a value is present, not the value
		// itself; all other keys print toString() plus the value's class.
		if (modKey.contains("objectData") )
                   System.out.println("> " + indentPad(indentLevel) + modKey +
                        " has value: " + (value != null));
		else
                   System.out.println("> " + indentPad(indentLevel) + modKey +
                        ": " + value.toString() + " (" + value.getClass().getName() + ")" );
	   }
        }
    }

      /**
       * Prints the column names once, then one line per row in column order, for example
       * "[0]name,[1]count,", with each cell shown as its value and class, as <null>, or as **no
       * values**.
       */
      public static void printTable (Table tableData, int indentLevel, String msg) {

          System.out.println(">>> printTable: " + msg);
  
          if (tableData == null)
              return;
              
	  if ( !(tableData instanceof Table))
		return;

          String[] cols = tableData.getColumnNames();
          Values [] rows = tableData.getValues();

	  System.out.println("> " + indentPad(indentLevel) + " *** table *** " +  
			cols.length + " cols, " + rows.length + " rows");

          // print the column names

          StringBuffer buf = new StringBuffer();
          for (int i=0; i<cols.length; i++)  {
	       buf.append("[");
               buf.append(i); 
               buf.append("]");
	       buf.append(cols[i]);
	       buf.append(",");
          }
          System.out.println("> cols=" + buf);

          // print the rows

          for (int i=0; i<rows.length; i++)  {

              buf = new StringBuffer();
              for (int j=0; j<cols.length; j++)  {
		   // An empty Values row prints "**no values**" once for every column rather than looking
		   // up each cell.
		   if (rows[i].isEmpty()) {
	               buf.append("["); 
		       buf.append(j);
		       buf.append("]**no values**");
		   }
		   else if (rows[i].get(cols[j]) == null) {
	               buf.append("["); 
		       buf.append(j);
		       buf.append("]<null>");
		   }
        	   else {
		
        		Object obj = rows[i].get(cols[j]);
		
        		String type = obj.getClass().getName();
			
	               buf.append("["); 
		       buf.append(j);
		       buf.append("]");
        	       buf.append(obj.toString() );
        	       buf.append(" (");
        	       buf.append(type);
		       buf.append("),");
		   }
      	      } 
      	      System.out.println("> row[" + i + "]=" + buf);

	   }
      }

      /**
       * Returns a string of the given number of spaces.
       */
      private static String indentPad(int length) {
        // The buffer is sized to the requested length; zero or a negative length gives an empty
        // string.
        StringBuffer outStr = new StringBuffer(length);
        for (int i = 0; i < length; i++) {
           outStr.append(' ');
        }
        return outStr.toString();
      }

    /**
     * Splits "key:version" into a two-element array. A missing version is filled from the audit
     * log's latest version, and null or empty input gives ["", ""].
     */
    public static String[] parseIdAsKeyAndVersion(String idField) {
        if ( (idField != null) && (!(idField.equals(""))) ) {
            String processId = idField;
            String processVersion = "";
            // lastIndexOf means only the final colon separates the version: "a:b:2" gives key
            // "a:b" and version "2", and "abc:" gives key "abc" with an empty version, which
            // triggers the lookup below.
            int idx = idField.lastIndexOf(":");
            if (idx > -1) {
                processVersion = processId.substring(idx+1);
                processId = processId.substring(0, idx);
            }
            // Reached for "abc" or "abc:";
            // wm.designer.metadata.AuditLogAccess:getLatestProcessVersion is asked for the newest
            // version of procID "abc", and result[1] is null if the reply has no processVersion.
            if ( (processVersion == null) || (processVersion.equals("")) ) {
                IData in = IDataFactory.create();
                IDataCursor cIn = in.getCursor();
                IDataUtil.put(cIn, "procID", processId);
                cIn.destroy();
                try {
		    IData out = Service.doInvoke("wm.designer.metadata.AuditLogAccess", 
                        "getLatestProcessVersion",
                        in);
                    IDataCursor cOut = out.getCursor();
                    processVersion = IDataUtil.getString(cOut, "processVersion");
                    cOut.destroy();
                } catch(Exception se) {
                    se.printStackTrace();
                }
            }
            String [] result = new String[2];
            result[0] = processId;
            result[1] = processVersion;
            return result;
        }
        String [] result = new String[2];
        result[0] = "";
        result[1] = "";
        return result;
    }

    /**
     * Returns the cached version when present; otherwise asks wm.server.packages:packageInfo and
     * caches only a non-null answer, so failures and missing versions return "0.0" and are retried
     * on the next call.
     */
    public static String getPackageVersion(String packageName) {    
        String version = "0.0";
        String build = "0";
        if (packageVersionHash.containsKey(packageName)) {
            return (String)packageVersionHash.get(packageName);
        }
        IData input = IDataFactory.create();
        IDataCursor inputCursor = input.getCursor();
        inputCursor.insertAfter("package", packageName);
        inputCursor.destroy();
        IData result = null;
        try {
            result = Service.doInvoke("wm.server.packages", "packageInfo", input);
        } catch (Exception e) {
        	System.out.println("wm.server.packages:packageInfo packageName=" +
        		packageName + ", defaulting version to 0.0 :" + e.toString());
            // The invoke failure is not cached, so a package that is not loaded yet can still get
            // its real version later.
            return "0.0";
        }
        IDataCursor resultCur = result.getCursor();
        version = IDataUtil.getString(resultCur, "version");
        build = IDataUtil.getString(resultCur, "build");
        resultCur.destroy();
        if (version != null) {
            packageVersionHash.put(packageName, version);
            return version;
        } else {
            return "0.0";
        }
    } 
    
    /**
     * Lists every package and returns the "enabled" flag of the first entry whose name equals
     * pack, compared case-insensitively with "true"; if no entry matches, the result is false.
     */
    public static boolean isPackageEnabled(String pack) throws Exception {
    	try {
	    IData input = IDataFactory.create();
	    IDataCursor inCurs = input.getCursor();
	    IDataUtil.put(inCurs, "package", pack);
	    inCurs.destroy();
	    IData out = Service.doInvoke("wm.server.packages", "packageList", input);
	    IDataCursor outCurs = out.getCursor();
	    IData packages[] = IDataUtil.getIDataArray(outCurs, "packages");
	    outCurs.destroy();
	    for (int i = 0; i < packages.length; i++) {
	    	IData data = packages[i];
	    	IDataCursor curs = data.getCursor();
	    	String name = IDataUtil.getString(curs, "name");
	    	String enabled = IDataUtil.getString(curs, "enabled");
	    	curs.destroy();
	    	if (name.equals(pack)) {
	    		if (enabled.equalsIgnoreCase("true"))
	    			return true;
	    		return false;
	    	}
	    }
	    return false;
    	} catch (Exception e) {
            logger.error("failed to invoke packageList.\n" + e.toString());
            throw new Exception(e.fillInStackTrace());
    	}
    }
    
    /**
     * toArray fills the presized array in list order; an element that is not an IData makes
     * toArray throw ArrayStoreException.
     */
    public static IData[] listToIDataArray(List list) {
	IData[] iData = new IData[list.size()];
	return (IData[])list.toArray(iData);
    }
    
    /**
     * Builds the key record that addDependency wraps. fullName is always the same string as name,
     * and callers such as addServiceDependency pass the service name as id and the package name as
     * parentId.
     */
    public static IData createDependencyKey(String objectName, String typeName, String objectId, String parentId){
        IData key = IDataFactory.create();
        IDataCursor keyCursor = key.getCursor();
        IDataUtil.put(keyCursor, "name", objectName);
        IDataUtil.put(keyCursor, "type", typeName);
        IDataUtil.put(keyCursor, "id", objectId);
        IDataUtil.put(keyCursor, "parentId", parentId);
        IDataUtil.put(keyCursor, "fullName", objectName);
        keyCursor.destroy();
        return key;
    }
    
    /**
     * Appends one record holding the key under objectKey and the logical server name under
     * serverIdentifier to the caller's list, which is changed in place.
     */
    public static void addDependency(IData key, String logicalServer, ArrayList dependencyList){
        IData dependency = IDataFactory.create();
        IDataCursor dependencyCursor = dependency.getCursor();
        IDataUtil.put(dependencyCursor, "objectKey", key);
        IDataUtil.put(dependencyCursor, "serverIdentifier", logicalServer);
        dependencyCursor.destroy();
        dependencyList.add(dependency);
    }
    /**
     * Get the physical server name and server type for a specified logical
     * server
     *
     * @param logicalServer the name of the logical server
     * @return the name of the physical server and the type of the server
     *
     */
    public static LogicalServer getLogicalServerFromName(String logicalServer) throws IllegalArgumentException{
      // Blank or whitespace-only names throw IllegalArgumentException before any invoke;
      // getServerAliasForLogicalServer handles the same input by returning null instead.
      if((logicalServer != null) && (logicalServer.trim().length() != 0)) {
        IData out = null;
        IData input = IDataFactory.create();
        IDataCursor curs = input.getCursor();
        IDataUtil.put(curs, "serverName", logicalServer);
        curs.destroy();
        // A failed invoke is logged and, like a reply without a logical server, gives null.
        try {
          out = Service.doInvoke(
              "wm.administrator.user", "getLogicalServer", input);
        } catch (Exception e) {
          logger.error("failed to invoke wm.administrator.user:getLogicalServer\n" + e.toString());
          return null;
        }

        IDataCursor outCurs = out.getCursor();

        IData lsIData = IDataUtil.getIData(outCurs, "logicalServer");
        if (lsIData == null) {
        	  outCurs.destroy();
              return null;
        }
        IDataCursor lsCurs = lsIData.getCursor();
        String serverAlias = IDataUtil.getString(lsCurs, "physicalServer");
        String serverType = IDataUtil.getString(lsCurs, "type");
        lsCurs.destroy();
        outCurs.destroy();
        // The returned object carries the requested logical name plus the physicalServer and type
        // fields from the reply, and either of those can be null if the reply omits it.
        return new LogicalServer(logicalServer, serverAlias, serverType);
      } else {
        throw new IllegalArgumentException("Invalid logical server");
      }
    }
    
    /**
     * Get the physical server name for a specified logical server
     *
     * @param logicalServer the name of the logical server
     * @return the name of the physical server if it is of type IS,
     *   otherwise null
     *
     */
    public static String getServerAliasForLogicalServer(String
        logicalServer) throws Exception{
      // Same lookup as getLogicalServerFromName, but a blank name returns null, and invoke
      // failures are rethrown rather than turned into null.
      if((logicalServer != null) && (logicalServer.trim().length() != 0)) {
        IData out = null;
        IData input = IDataFactory.create();
        IDataCursor curs = input.getCursor();
        IDataUtil.put(curs, "serverName", logicalServer);
        curs.destroy();
        try {
          out = Service.doInvoke(
              "wm.administrator.user", "getLogicalServer", input);
        } catch (Exception e) {
          logger.error("failed to invoke wm.administrator.user:getLogicalServer\n" + e.toString());
          // Wrapping keeps the original exception as the cause, so callers see why
          // wm.administrator.user:getLogicalServer failed.
          throw new Exception(e);
        }

        IDataCursor outCurs = out.getCursor();

        IData lsIData = IDataUtil.getIData(outCurs, "logicalServer");
        if (lsIData == null) {
        	  outCurs.destroy();
              return null;
        }
        IDataCursor lsCurs = lsIData.getCursor();
        String serverAlias = IDataUtil.getString(lsCurs, "physicalServer");
        String serverType = IDataUtil.getString(lsCurs, "type");
        lsCurs.destroy();
        outCurs.destroy();
        // Only a logical server of type "IS" yields its physical alias; any other type gives null,
        // the same as an unknown logical server.
        if (serverType.equals("IS"))
        	return serverAlias;
        else
        	return null;
      } else {
        return null;
      }
    }

    /**
    *  Removes every entry from the pipeline.
    **/
    public static void clearPipeline(IData pipeline) {
	// The cursor starts at the first element and each delete removes the current element, so the
	// loop ends only when hasMoreData reports an empty pipeline; writeMessagesToPipeline relies on
	// this to leave only "messages".
	IDataCursor pipelineCursor = pipeline.getCursor();
	pipelineCursor.first();
	while (pipelineCursor.hasMoreData())
	    pipelineCursor.delete();
	pipelineCursor.destroy();
      }

    /**
     * Looks up the Trading Networks id of a document type by its TypeName. It uses the cached
     * export when present, otherwise fetches it locally or remotely, and returns null when no type
     * matches or no data could be obtained.
     */
    public static String getTNDocId(String serverAlias, String docName) {

	String docId = null;

	String serviceName = "exportData";
	String serviceFolder = "wm.tn.admin";
	String service = serviceFolder + ":" + serviceName;

    // get the trading networks data only if we have not done so before.
	if (tnData == null) {
	    try {
		// Only "types" is requested as "true", so the export carries document types and leaves out
		// the other Trading Networks sections.
		Values input = new Values();
		input.put("attribs", "false");
		input.put("types", "true");
		input.put("rules", "false");
		input.put("flddefs", "false");
		input.put("profiles", "false");
		input.put("lookups", "false");
		input.put("tpas", "false");
		input.put("extflds", "false");
		input.put("securityData", "false");
		// When the alias equals this literal the export runs in the local server; any other alias
		// goes through pub.remote:invoke with a session-scoped connection to that alias.
		if (serverAlias.equals("An_Alias_for_Design_Server"))
		    tnData = Service.doInvoke(serviceFolder, serviceName, input);
		else {
		    input.put("$alias", serverAlias);
		    input.put("$service", service);
		    input.put("$scope", "SESSION");	
		    tnData = Service.doInvoke("pub.remote","invoke",input); //remote call
		}
	    } catch (Exception e) {
		logger.error("Error while remote invoking " + service + " on server " + serverAlias);
		e.printStackTrace();
	    }
	}
	
	if (tnData != null) {
	// Extracting the document id from the data obtained. The document types
	// are going to be in the pipeline with 'types' key.
	IData data = IDataFactory.create();
		// The document types sit under data/types in the reply; each entry's key is the document
		// id and its value is an IDataCodable whose IData holds the TypeName.
		IDataCursor cursor = tnData.getCursor();
		data = IDataUtil.getIData(cursor, "data");
		cursor.destroy();
		IDataCursor dataCursor = data.getCursor();
		IData types = IDataUtil.getIData(dataCursor, "types");
		dataCursor.destroy();
		IDataCursor typeCursor = types.getCursor();
		// The scan stops at the first type whose TypeName equals docName exactly, so if two ids
		// carry the same name the first in cursor order wins.
		while(typeCursor.next()) {
		    // Here we iterate over all the document types in the pipeline
		    String key = typeCursor.getKey();
		    IData docType = ((IDataCodable)typeCursor.getValue()).getIData();
		    IDataCursor docTypeCursor = docType.getCursor();
		    String name = IDataUtil.getString(docTypeCursor, "TypeName");
		    docTypeCursor.destroy();
		    if (name.equals(docName)) {
			// We got the document id required and here we store it
			// the document id is the key
			docId = key;
			break;
		    }
		}
		typeCursor.destroy();
		return docId;
	}
	return docId;
    }

    /**
     * Returns the "node_pkg" of the named node, or "" when the invoke produced no output or no node.
     */
    public static String getPackageForNode(String nodeName, String serverAlias) {

	// Uses the same local-or-remote choice as getTNDocId, calling wm.server.ns:getNode for
	// nodeName.
	String pkg = null;
	IData node = null;
        try {
	Values input = new Values();
	input.put("name", nodeName);
	IData output = null;
	if (serverAlias.equals("An_Alias_for_Design_Server"))
	   output = Service.doInvoke("wm.server.ns", "getNode", input);
	else {
	   input.put("$alias", serverAlias);
	   input.put("$service", "wm.server.ns:getNode");
	   input.put("$scope", "SESSION");	
	   output = Service.doInvoke("pub.remote","invoke",input); //remote call
	}
	if (output == null) return "";
           IDataCursor outputCursor = output.getCursor();
           Object obj = IDataUtil.get(outputCursor, "node");
           outputCursor.destroy();
	   // The node can come back as IData or as an NSNode converted with getAsData; any other value
	   // leaves node null, and the method returns "".
	   if ( obj instanceof IData ) node = (IData) obj;
	   else if (obj instanceof NSNode) node = ((NSNode)obj).getAsData();
	} catch (Exception e){
      logger.error("Error while invoking wm.server.ns:getNode");
      e.printStackTrace();
	}
	if (node == null) return "";
	IDataCursor cursor = node.getCursor();
	// A node without "node_pkg" gives null here, which differs from the "" returned for a missing
	// node.
	pkg = IDataUtil.getString(cursor, "node_pkg");
	cursor.destroy();
    return pkg;
    }

    /**
     * Returns the type of node that it is.
     *
     * @param name The name of the element to lookup
     * @param alias Server alias where element resides
     */
    public static String getNodeType(String name, String alias) {
    // Starting with an empty IData means a failed invoke still leaves a readable reply; it has no
    // "node" entry, so the result becomes "Unknown".
    IData output = IDataFactory.create();
        try {
	    Values input = new Values();
	    input.put("name", name);
	    if (alias.equals("An_Alias_for_Design_Server"))
             output = Service.doInvoke("wm.server.ns", "getNode", input);
	    else {
		input.put("$alias", alias);
		input.put("$service", "wm.server.ns:getNode");
		input.put("$scope", "SESSION");
		output = Service.doInvoke("pub.remote","invoke",input); //remote call
	    }
        } catch(Exception e) {
	      String msg = "wm.server.ns:getNode: " + e.toString();
	      logger.error(msg);
        }
        IDataCursor outputCursor = output.getCursor();
        IData node = null;
	Object obj = IDataUtil.get(outputCursor, "node");
        if (obj != null) {
           // BaseService nodes are converted with getAsData and Values are used directly; any
           // other value type leaves node null, and getNodeType(IData) answers "Unknown".
           if ( obj instanceof BaseService) {
              node = ((BaseService)obj).getAsData();
           }
           else if ( obj instanceof Values) {
              node = (IData) obj;
	   }
	}
	outputCursor.destroy();
	return getNodeType(node);
    }

    /**
     * Returns the type of node that it is.
     *
     * @param node The IData of the element
     */
    public static String getNodeType(IData node) {

        // Returns the NODE_TYPE_MAP name for the node, or "Unknown" for a null node or a type the
        // map does not list.
        String nodeType = "Unknown";
	String type;
        if (node == null) return nodeType;
        IDataCursor nodeCursor = node.getCursor();

        type = IDataUtil.getString(nodeCursor, "type");
        // nodes without a "type" get it from "node_type"
        if (type == null) {
	    // For a service, the type is rebuilt as svc_type + "/" + svc_subtype. A missing subtype is
	    // concatenated as the text "null", so an adapter service without one gives
	    // "AdapterService/null", which the map lists.
	    type = IDataUtil.getString(nodeCursor, "node_type");
            if (type.equals("service")) {
		String svcType = IDataUtil.getString(nodeCursor,"svc_type");
                String subtype = IDataUtil.getString(nodeCursor,"svc_subtype");
		type = svcType + "/" + subtype;
            }
        }
        // Map values are never "Unknown", so this string appears only through a null lookup, which
        // covers every type string absent from the map.
        nodeType = ModelerUtils.NODE_TYPE_MAP.get(type);
        if (nodeType == null || nodeType.equals("Unknown")) {
           IDataUtil.getString(nodeCursor, "node_nsName");
           nodeType = "Unknown";
        }
        nodeCursor.destroy();
    return nodeType;
   }

    /**
     * Returns every non-folder node under folderName in packageName, descending into subfolders.
     * Each folder level issues one more getNodeList call, locally or remotely, and the folders
     * themselves are never added.
     */
    public static ArrayList getNodeList(String packageName, String folderName, String alias) {
	ArrayList outputArray = new ArrayList();
	IData output = IDataFactory.create();

	try {
		Values input = new Values();
		input.put("interface", folderName);
		input.put("package", packageName);

		// Unlike the other lookups, a null alias is accepted here and treated as a local call.
		if (alias == null || alias.equals("An_Alias_for_Design_Server"))
			output = Service.doInvoke("wm.server.ns", "getNodeList", input);
		else {
			input.put("$alias", alias);
	        input.put("$service", "wm.server.ns:getNodeList");
	        input.put("$scope", "SESSION");	
	        output = Service.doInvoke("pub.remote","invoke",input); //remote call
		}
	} catch (Exception ex) {
	   logger.error("Error while invoking wm.server.ns:getNodeList: " + ex.toString());
	}
	// After a failed invoke, output is still the empty IData, so nodes is null and the method
	// returns an empty list for this folder.
	IDataCursor outputCursor = output.getCursor();
	IData nodes[] = IDataUtil.getIDataArray(outputCursor, "nodeList");
	if (nodes != null) {
		for (int i = 0; i < nodes.length; i++) {
			IDataCursor nodeCursor = nodes[i].getCursor();
			String nodeName = IDataUtil.getString(nodeCursor, "node_nsName");
			String nodeType = IDataUtil.getString(nodeCursor, "node_type");
			nodeCursor.destroy();
			// A node of type "interface" is a folder: its node_nsName becomes the folder for a
			// recursive call, and that call's leaves are added in place of the folder entry.
			if (nodeType.equals("interface")) {
				outputArray.addAll(getNodeList(packageName, nodeName, alias));
			} else {
				outputArray.add(nodes[i]);
			}
		}
	}
	outputCursor.destroy();
	return outputArray;
    }

    /**
     * Resolves the node's type and package on the given alias and records the dependency even when
     * the type is "Unknown". Null or empty service names add nothing, and failures are logged
     * without rethrowing.
     */
    public static void addServiceDependencyOfUnknownPackage(String service, String logicalServer, String alias, ArrayList dependencyList) {
	try {
	    if (service != null && service.length() > 0) {
		String nodeType = getNodeType(service, alias);
		String packageName = getPackageForNode (service, alias);
		IData key = createDependencyKey (service, nodeType, service, packageName);
		addDependency(key, logicalServer, dependencyList);
	    }
	} catch (Exception e ) {
	    logger.error("failed to add service " + service + " to dependency list: " + e);
	}
    }

    /**
     * The caller supplies the package name, and unlike addServiceDependencyOfUnknownPackage, nodes
     * whose type resolves to "Unknown" are left out of the list.
     */
    public static void addServiceDependency(String service, String packageName, String alias, String logicalServer, ArrayList dependencyList) {
	try {
	    if (service != null && service.length() > 0) {
		String nodeType = getNodeType(service, alias);
		IData key = createDependencyKey (service, nodeType, service, packageName);
		if ( ! nodeType.equals("Unknown") )
		       addDependency(key, logicalServer, dependencyList);
	    }
	} catch (Exception e ) {
	    logger.error("failed to add service " + service + " to dependency list: " + e);
	}
    }

    /**
     * Reads the generation receipt of one process version and returns each distinct physical alias
     * of its logical servers, in the iterator's order; a receipt without domModel gives an empty
     * list, while invoke failures propagate.
     */
    public static List<String> getServerAliasForProcess(String processKey,
        String processVersion) throws Exception {
        List<String> aliasList = new ArrayList<String>();
    	IData input = IDataFactory.create();
        IDataCursor inCursor = input.getCursor();
        IDataUtil.put(inCursor, "procID", processKey);
        IDataUtil.put(inCursor, "processVersion", processVersion);
        inCursor.destroy();
        IData output = Service.doInvoke("wm.designer.metadata.AuditLogAccess",
                "getGenerationReceiptAsDomDocument",
                input);
        IDataCursor outCursor = output.getCursor();
        Object obj = IDataUtil.get(outCursor, "domModel");
        outCursor.destroy();
        if (obj == null) {
            return aliasList;
        }
        org.w3c.dom.Document domDoc = (org.w3c.dom.Document)obj;
        Set<LogicalServer> lservers = GenerationReceiptAPI.getLogicalToPhysicalMap(domDoc.getDocumentElement());
        Iterator<LogicalServer> iter = lservers.iterator();
        while (iter.hasNext()) {
            LogicalServer logicalServer = iter.next();
            String alias = logicalServer.getPhysicalAlias();
            // The contains check drops duplicates: two logical servers mapped to the same physical
            // alias add that alias once.
            if (!aliasList.contains(alias)) {
                aliasList.add(alias);
            }
        }
        return aliasList;
    }

    /**
     * Fetches the same generation receipt as getServerAliasForProcess and returns the package name
     * that GenerationReceiptAPI reads from it, or null when the reply has no domModel.
     */
    public static String getPackageName(String processKey, String processVersion)
        throws Exception {
        String packageName = null;
        IData input = IDataFactory.create();
        IDataCursor inCursor = input.getCursor();
        IDataUtil.put(inCursor, "procID", processKey);
        IDataUtil.put(inCursor, "processVersion", processVersion);
        inCursor.destroy();
        IData output = Service.doInvoke("wm.designer.metadata.AuditLogAccess",
                "getGenerationReceiptAsDomDocument",
                input);
        IDataCursor outCursor = output.getCursor();
        Object obj = IDataUtil.get(outCursor, "domModel");
        outCursor.destroy();
        if (obj == null) return packageName;
        org.w3c.dom.Document domDoc = (org.w3c.dom.Document)obj;
        packageName = GenerationReceiptAPI.getPackageName(domDoc.getDocumentElement());
        return packageName;
    }

    /**
     * Returns false only when no package name can be found, even from the receipt. Otherwise it
     * asks each physical server of the process, then the local server, to run
     * pub.prt.admin:scanPackage, and returns true.
     */
    public static boolean scanPackage(String packageName,
			    	    String processKey, 
				    String processVersion) {
        try {
            // Only a blank packageName triggers the receipt lookup; a given name is used as is,
            // while the alias list below is still read from the receipt on every call.
            if (packageName == null || packageName.equals("")) {
                packageName = getPackageName(processKey, processVersion);
            }
            if (packageName == null || packageName.equals("")) return false;
            List<String> aliasList = getServerAliasForProcess(processKey,
                processVersion);

            /* first scan on each remote server of the process */
            Iterator<String> iter = aliasList.iterator();
            // Each remote scan is a separate session-scoped pub.remote:invoke; its reply is not
            // inspected, so only an exception stops the sequence.
            while (iter.hasNext()) {
                String serverAlias = iter.next();

                IData in = IDataFactory.create();
                IDataCursor cIn = in.getCursor();
                IDataUtil.put(cIn, "Package", packageName);
                IDataUtil.put(cIn, "$alias", serverAlias);
                IDataUtil.put(cIn, "$service", "pub.prt.admin:scanPackage");
                IDataUtil.put(cIn, "$scope", "SESSION");
                IData out = Service.doInvoke("pub.remote","invoke",in);
                cIn.destroy();
            }

            /* second scan design server */
            IData in = IDataFactory.create();
            IDataCursor cIn = in.getCursor();
            IDataUtil.put(cIn, "Package", packageName);
            cIn.destroy();
            IData out = Service.doInvoke("pub.prt.admin", "scanPackage", in);
        } catch (Exception e) {
            logger.error(e);
        }
	return true;
        
    }

    /**
     * Calls scanPackage once for every package installed on this server, so the process receipt is
     * fetched and every alias is scanned again for each package name.
     */
    public static void scanAllPackages(String processKey, String processVersion) {
	com.wm.app.b2b.server.Package[] pkgs = PackageManager.getAllPackages();
	for (int i=0; i<pkgs.length; i++) {
	    String pkg = pkgs[i].getName();
	    scanPackage(pkg, processKey, processVersion);
	}
    }
    
    
    
    
 	/**
 	 * Asks wm.prt.eforms:eformRepositoryManager to set up the repository from the given settings
 	 * with overwrite turned on. It returns "" on success or the exception's message on failure,
 	 * and jcrFilename is used only in the log text.
 	 */
 	public static String eformRepositoryManager(String jcrFilename,
 										String friendlyName, 
 										String host, 
 										String port,
 										String path, 
 										String login, 
 										String password,
 										String listeningPath, 
 										String templatePath) {

 		String retValue = "";
 		IData ret = null;
 		IData pipeline = IDataFactory.create();
 		IDataCursor cursor = pipeline.getCursor();
 		cursor.insertAfter("friendlyName", friendlyName);
 		cursor.insertAfter("host", host);
 		cursor.insertAfter("port", port);
 		cursor.insertAfter("path", path);
 		cursor.insertAfter("login", login);
 		cursor.insertAfter("password", password);
 		cursor.insertAfter("listeningPath", listeningPath);
 		cursor.insertAfter("templatePath", templatePath);
 		// The boolean is boxed by insertAfter into a Boolean pipeline value.
 		cursor.insertAfter("overwrite", true);
 		
 		try {
 			ret = Service.doInvoke("wm.prt.eforms", "eformRepositoryManager", pipeline);
 			 
 		} catch(Exception e) {
 			// getMessage can be null, in which case the caller receives null rather than "".
 			retValue = e.getMessage();
 			logger.error(retValue);
 			logger.error("Could not create JCR file: " + jcrFilename);
 		}
 		
 		return retValue;
 		
 	}
    
    
    
 	/**
 	 * Every log and report helper below follows one pattern: format a bundle message with msg,
 	 * wrap it with getMessageRecord under a type constant, and append it to the caller's list.
 	 * This one uses the same message key as logSuccessfulExtract but records it under MESSAGE
 	 * rather than EXTRACT.
 	 */
 	protected static void logSucessfulDisableModel(List<IData> messages, String objectId) {
 		/* objectId = [model-id:model-version] */
 		String msg = msg(resourceBundle, "8.108", new String[] {objectId});
 		IData msgRec = ModelerUtils.getMessageRecord(ModelerConstants.MESSAGE, msg);
 		messages.add(msgRec);
 	    }
     
 	protected static void logSuccessfulExtract(List<IData> messages, String objectId) {
 		/* objectId = [model-id:model-version] */
 		String msg = msg(resourceBundle, "8.108", new String[] {objectId});
 		IData msgRec = ModelerUtils.getMessageRecord(ModelerConstants.EXTRACT, msg);
 		messages.add(msgRec);
 	    }

    /**
     * Records a MISSING entry rather than an ERROR, so callers can treat an absent model
     * differently from the failure reported by logModelNotFoundError.
     */
    protected static void logModelMissingMessage(List<IData> messages, String objectId) {
	/* objectId = [model-id:model-version] */
	String msg = msg(resourceBundle, "8.1051", new String[] {objectId});
	IData msgRec = ModelerUtils.getMessageRecord(ModelerConstants.MISSING, msg);
	messages.add(msgRec);
    }

    protected static void logModelNotFoundError(List<IData> messages, String objectId) {
	/* objectId = [model-id:model-version] */
	String msg = msg(resourceBundle, "8.105", new String[] {objectId});
	IData msgRec = ModelerUtils.getMessageRecord(ModelerConstants.ERROR, msg);
	messages.add(msgRec);
    }

    protected static void logEncodeFailureError(List<IData> messages, String objectId, String exception) {
	/* objectId = [model-id:model-version], exception=failure-exception message */
	String msg = msg(resourceBundle, "8.102", new String[] {objectId, exception});
	IData msgRec = ModelerUtils.getMessageRecord(ModelerConstants.ERROR, msg);
	messages.add(msgRec);
    }

    protected static void logNoModelError(List<IData> messages) {
	String msg = msg(resourceBundle, "8.126");
	IData msgRec = ModelerUtils.getMessageRecord(ModelerConstants.ERROR, msg);
	messages.add(msgRec);
    }

    protected static void logSuccessfulJCRFileExtract(List<IData> messages, String objectId) {
	/* objectId = [jcr-file-path] */
	String msg = msg(resourceBundle, "8.145", new String[] {objectId});
	IData msgRec = ModelerUtils.getMessageRecord(ModelerConstants.EXTRACT, msg);
	messages.add(msgRec);
    }

    protected static void logMissingJCRFile(List<IData> messages, String objectId) {
	/* objectId = [jcr-path] */
	String msg = msg(resourceBundle, "8.146", new String[] {objectId});
	IData msgRec = ModelerUtils.getMessageRecord(ModelerConstants.MISSING, msg);
	messages.add(msgRec);
    }

    protected static void logJCRFileNotFoundError(List<IData> messages, String objectId) {
	/* objectId = [jcr-path] */
	String msg = msg(resourceBundle, "8.165", new String[] {objectId});
	IData msgRec = ModelerUtils.getMessageRecord(ModelerConstants.ERROR, msg);
	messages.add(msgRec);
    }

    protected static void logJCRFileExtractError(List<IData> messages, String objectId) {
	/* objectId = [jcr-path] */
	String msg = msg(resourceBundle, "8.147", new String[] {objectId});
	IData msgRec = ModelerUtils.getMessageRecord(ModelerConstants.ERROR, msg);
	messages.add(msgRec);
    }

    protected static void logJCRFileGetObjectVarSubError(List<IData> messages) {
	String msg = msg(resourceBundle, "8.158");
	IData msgRec = ModelerUtils.getMessageRecord(ModelerConstants.ERROR, msg);
	messages.add(msgRec);
    }

    protected static void logNullObjectKey(List<IData> messages) {
	String msg = msg(resourceBundle, "8.115");
	IData msgRec = ModelerUtils.getMessageRecord(ModelerConstants.ERROR, msg);
	messages.add(msgRec);
    }

    protected static void logBadObjectId(List<IData> messages, String objectId) {
	String msg = msg(resourceBundle, "8.128", new String[] {objectId});
	IData msgRec = ModelerUtils.getMessageRecord(ModelerConstants.ERROR, msg);
	messages.add(msgRec);
    }

    protected static void logWrongObjectType(List<IData> messages, String objectType) {
	// The first template argument is always the fixed text "ProcessModel or eform", and the second
	// is the type actually found.
	String msg = msg(resourceBundle, "8.109", new String[] {"ProcessModel or eform", objectType});
	IData msgRec = ModelerUtils.getMessageRecord(ModelerConstants.ERROR, msg);
	messages.add(msgRec);
    }

    protected static void logNoModelData(List<IData> messages, String name) {
	String msg = msg(resourceBundle, "8.125", new String[] {name});
	IData msgRec = ModelerUtils.getMessageRecord(ModelerConstants.ERROR, msg);
	messages.add(msgRec);
    }

    protected static void logDecodeOjectFailed(List<IData> messages, String name, IOException exception) {
	String msg = msg(resourceBundle, "8.116", new String[] {name, exception.getLocalizedMessage()});
	IData msgRec = ModelerUtils.getMessageRecord(ModelerConstants.ERROR, msg);
	messages.add(msgRec);
    }

    protected static void logPutMetadatFailed(List<IData> messages, Exception exception) {
	String msg = msg(resourceBundle, "8.119", new String[] {exception.getLocalizedMessage()});
	IData msgRec = ModelerUtils.getMessageRecord(ModelerConstants.ERROR, msg);
	messages.add(msgRec);
    }

    /**
     * The simulate flag picks between two message keys for a dry run or a real run; the record
     * type is ERROR in both cases.
     */
    protected static void logTransactionFailed(List<IData> messages, boolean simulate, Exception exception) {
	String msg = "";
	if (simulate)
	    msg = msg(resourceBundle, "8.129", new String[] {exception.getLocalizedMessage()});
	else
	    msg = msg(resourceBundle, "8.130", new String[] {exception.getLocalizedMessage()});
	IData msgRec = ModelerUtils.getMessageRecord(ModelerConstants.ERROR, msg);
	messages.add(msgRec);
    }

    protected static void logMetaDataError(List<IData> messages, String name, Exception e) {
	String msg = msg(resourceBundle, "8.101", new String[] {name, e.toString()});
	IData msgRec = ModelerUtils.getMessageRecord(ModelerConstants.ERROR, msg);
	messages.add(msgRec);
    }

    protected static void logException(List<IData> messages, Exception exception) {
	String msg = msg(resourceBundle, "8.160", new String[] {exception.getLocalizedMessage()});
	IData msgRec = ModelerUtils.getMessageRecord(ModelerConstants.ERROR, msg);
	messages.add(msgRec);
    }

    protected static void addDeploymentFailureMessage(List<IData> messages, boolean simulate, String name) {

	String msg = "";
	if (simulate)
	    msg = msg(resourceBundle, "8.123", new String[] {name});
	else
	    msg = msg(resourceBundle, "8.124", new String[] {name});
	IData msgRec = ModelerUtils.getMessageRecord(ModelerConstants.ERROR, msg);
	messages.add(msgRec);
    }

    /**
     * A simulated success is recorded as MESSAGE, while a real deployment is recorded as ADD, so
     * the record type tells the two runs apart.
     */
    protected static void reportDeploymentSuccess(List<IData> messages, boolean simulate, String name) {
	String msg = "";
	IData msgRec = null;
	if (simulate) {
	    msg = msg(resourceBundle, "8.121", new String[] {name});
	    msgRec = ModelerUtils.getMessageRecord(ModelerConstants.MESSAGE, msg);
	} else {
	    msg = msg(resourceBundle, "8.122", new String[] {name});
	    msgRec = ModelerUtils.getMessageRecord(ModelerConstants.ADD, msg);
	}
	messages.add(msgRec);
    }

    protected static void reportEFormVarSubSuccess(List<IData> messages, boolean simulate, String type, String name, String oldValue, String newValue) {
	String msg = "";
	IData msgRec = null;
	if (simulate) {
	    // The two keys receive the arguments in different orders, {name, type, ...} here and
	    // {type, name, ...} below, so each array has to stay matched to its own bundle template.
	    msg = msg(resourceBundle, "8.149", new String[] {name, type, oldValue, newValue});
	    msgRec = ModelerUtils.getMessageRecord(ModelerConstants.MESSAGE, msg);
	} else {
	    msg = msg(resourceBundle, "8.148", new String[] {type, name, oldValue, newValue});
	    msgRec = ModelerUtils.getMessageRecord(ModelerConstants.ADD, msg);
	}
	messages.add(msgRec);
    }

    protected static void reportEFormDeploymentSuccess(List<IData> messages, boolean simulate, String filename) {
	String msg = "";
	IData msgRec = null;
	if (simulate) {
	    msg = msg(resourceBundle, "8.152", new String[] {filename});
	    msgRec = ModelerUtils.getMessageRecord(ModelerConstants.MESSAGE, msg);
	} else {
	    msg = msg(resourceBundle, "8.150", new String[] {filename});
	    msgRec = ModelerUtils.getMessageRecord(ModelerConstants.ADD, msg);
	}
	messages.add(msgRec);
    }

    protected static void reportEFormDeploymentFailure(List<IData> messages, boolean simulate, String filename, String status) {
	String msg = "";
	IData msgRec = null;
	if (simulate)
	    msg = msg(resourceBundle, "8.161", new String[] {filename, status});
	else
	    msg = msg(resourceBundle, "8.162", new String[] {filename, status});
	msgRec = ModelerUtils.getMessageRecord(ModelerConstants.ERROR, msg);
	messages.add(msgRec);
    }

    protected static void reportEFormDeploymentRollbackFailure(List<IData> messages,  boolean simulate, String filename, String status) {
	String msg = "";
	IData msgRec = null;
	if (simulate)
	    msg = msg(resourceBundle, "8.164", new String[] {filename, status});
	else
	    msg = msg(resourceBundle, "8.163", new String[] {filename, status});
	msgRec = ModelerUtils.getMessageRecord(ModelerConstants.ERROR, msg);
	messages.add(msgRec);
    }

    /**
     * Unlike the other helpers, the caller chooses the record type, and no simulate flag is
     * involved.
     */
    protected static void reportEFormDeploymentRollbackSuccess(List<IData> messages, String filename, Integer type) {
	String msg = "";
	IData msgRec = null;
	msg = msg(resourceBundle, "8.166", new String[] {filename});
	msgRec = ModelerUtils.getMessageRecord(type, msg);
	messages.add(msgRec);
    }

    protected static void reportEFormDeploymentFailureOnPassword(List<IData> messages, boolean simulate, String filename) {
	String msg = "";
	IData msgRec = null;
	if (simulate) {
	    msg = msg(resourceBundle, "8.153", new String[] {filename});
	} else {
	    msg = msg(resourceBundle, "8.151", new String[] {filename});
	}
	msgRec = ModelerUtils.getMessageRecord(ModelerConstants.ERROR, msg);
	messages.add(msgRec);
    }

    /**
     * Scans key/value records in order and returns the boolean value of the first record whose
     * "key" equals key, or false if none matches; every record must have a non-null "key".
     */
    public static boolean FindValueInIDataArray( IData[] connectionProp, String key ) {

	for ( int i = 0; i < connectionProp.length; i++) {
	    IDataCursor ic = connectionProp[i].getCursor();
	    String arrayKey = (String)IDataUtil.get(ic,"key");
	    boolean value = IDataUtil.getBoolean(ic,"value");
	    ic.destroy();
	    if ( arrayKey.equals(key) ) 
		return value;
	    }

	return false;
    }

    /**
     * Same scan as FindValueInIDataArray but for string values; when no record matches, the result
     * is "UTF-8", while a matching record without a value gives null.
     */
    public static String FindStringValueInIDataArray( IData[] connectionProp, String key ) {

	for ( int i = 0; i < connectionProp.length; i++) {
	    IDataCursor ic = connectionProp[i].getCursor();
	    String arrayKey = (String)IDataUtil.get(ic,"key");
	    String value = IDataUtil.getString(ic,"value");
	    ic.destroy();
	    if ( arrayKey.equals(key) ) 
		return value;
	    }

	return "UTF-8";
    }

    public static void ModelEnableOrDisable (boolean processEnable, String processKey, String processVersion) 	{ 
	    IData pipeline = IDataFactory.create();
	    IDataCursor cursor = pipeline.getCursor();
            // The process key goes in under both "procID" and "ProcessModelID" along with the
            // version; the flag chooses enableProcessForExecution or disableProcessForExecution,
            // and failures are only logged.
            cursor.insertAfter("procID", processKey);
            cursor.insertAfter("ProcessModelID", processKey);
            cursor.insertAfter("ProcessModelVersion", processVersion);
	try {
	    if (processEnable)  {
	        Service.doInvoke("wm.prt.model", "enableProcessForExecution", pipeline);
	    }
	    else {
	        Service.doInvoke("wm.prt.model", "disableProcessForExecution", pipeline);
	    }
	}
	catch(Exception e) 	{
		logger.error(e.getMessage());
	    	logger.error(" Model could not be enabled " + processKey);
	}
    }

    /**
     * Same pipeline as ModelEnableOrDisable, but the flag chooses between enabling and disabling
     * tracking; failures are printed and logged, not rethrown.
     */
    public static void TrackingEnableOrDisable (boolean trackingEnable, String processKey, String processVersion) {

	    IData pipeline = IDataFactory.create();
	    IDataCursor cursor = pipeline.getCursor();
            cursor.insertAfter("procID", processKey);
            cursor.insertAfter("ProcessModelID", processKey);
            cursor.insertAfter("ProcessModelVersion", processVersion);
	try {
	    if (trackingEnable)  {
		Service.doInvoke("wm.prt.model", "enableProcessForTracking", pipeline); }
	    else {
		Service.doInvoke("wm.prt.model", "disableProcessForTracking", pipeline); }
	}
	catch(Exception e) 	{
		e.printStackTrace();
	    	logger.error(" Model could not be enabled for tracking " + processKey + " : " + e.getLocalizedMessage());
	}
    }


    /**
     * Each record holds the given type, the text and the time of this call, so records in one list
     * are ordered by when their helper ran.
     */
    protected static IData getMessageRecord(Integer type, String message) {

	Date now = new Date(System.currentTimeMillis());

	Object[][] associativeArray = { 
	     { "type", type },
	     { "text", message },
	     { "timestamp", now }
	};
	IData msgRec = IDataUtil.create(associativeArray);
	return msgRec;
    }

      /**
       * Returns the message with the given key from the specified
       * ResourceBundle.
       *
       * @param bundle The ResourceBundle containing the messages.
       * @param key The message identifier in the ResourceBundle.
       * @return The requested message.
       */
       protected static String msg (ResourceBundle bundle, String key) {
		// Throws MissingResourceException for an unknown key, or NullPointerException when bundle
		// is null.
		return bundle.getString(key); 
       }


       protected static String msg (ResourceBundle bundle, String key, Object[] args) {

   		if (args == null) return bundle.getString(key); 

		// MessageFormat replaces {0}, {1} and so on with the array elements in order, and it
		// treats single quotes in the template as quoting; a null array returns the raw template
		// without that processing.
		return MessageFormat.format(bundle.getString(key), args);
      }

      /** Retrieves a ResourceBundle using the locale from the current
       * session. */
      protected static ResourceBundle getBundle(String bundleClassName) {
        // Any exception while reading the current session or its locale, or while loading the
        // bundle, is logged and turns into null.
        try 	{
	  	Session session = InvokeState.getCurrentSession();
	  	Locale locale = session.getLocale();
	  	return getBundle(bundleClassName, locale);
	} 
	catch (Exception e) 	{
	  	logger.error(e.getLocalizedMessage());
	  	return null;
	}
      }

	// Retrieves a ResourceBundle for the given locale.
      protected static ResourceBundle getBundle(String bundle,Locale locale)
      {
        try {
  	  // Standard ResourceBundle lookup, which falls back from the requested locale to less
  	  // specific ones and then to the base bundle.
  	  ResourceBundle localeBundle = ResourceBundle.getBundle(bundle, locale);
  	  return localeBundle;
	} catch (Exception e) {
  	  logger.error(e.getLocalizedMessage());
  	  return null;
	}
      }

    protected static void writeMessagesToPipeline(IData pipeline, List messages) {

	// The pipeline is cleared before the put so that "messages" ends up its only entry; clearing
	// afterwards would remove the messages too.
	ModelerUtils.clearPipeline(pipeline);
	IData[] tmpIDataArray = ModelerUtils.listToIDataArray(messages);
	IDataCursor curs = pipeline.getCursor();
	IDataUtil.put(curs, "messages", tmpIDataArray);
	curs.destroy();
    }
 
	public static String resolveHost(String hostname) {

	    int httpStringLength = 0;
	
	    if (hostname.startsWith("http://"))  httpStringLength = 7;
	
	    if (hostname.startsWith("https://"))  httpStringLength = 8;
	
	    /* 
	     * Strip the http[s] prefix; only "localhost" is resolved to the
	     * address of the local host.
	    */
	
	    if (httpStringLength != 0)
	    hostname = hostname.substring(httpStringLength);
	
	    if (hostname.equalsIgnoreCase("localhost")) {
	
	        // search the host entry for localhost
	
	        InetAddress currentHostAddress = null;
	
	        try {
	
	            currentHostAddress = InetAddress.getLocalHost();
	
	            return currentHostAddress.getHostAddress();
	        } catch(Exception e) {
	
	           logger.error("Exception occurred while resolving the MWS hostname ");
	
	            logger.error(e.getLocalizedMessage());
	
	            // When the local address cannot be resolved, the caller gets the name without its
	            // prefix, that is "localhost".
	            return hostname;
	        }
	    }
	    return hostname;
	}
    
    /**
     * Runs three wm.econtent.econtent services in sequence: btManager with the pipeline built
     * here, then createCSPListener and createCSPISServer with the caller's IData. It returns ""
     * when all three succeed or the first exception's message otherwise.
     */
    public static String btManager(String cspObjectId,
    		String friendlyName, 
    		String host, 
    		String port,
    		String login, 
    		String password, IData listenerIData,IData isIData) {

    	String retValue = "";
    	IData ret = null;
    	IData pipeline = IDataFactory.create();
    	IDataCursor cursor = pipeline.getCursor();
    	cursor.insertAfter("friendlyName", friendlyName);
    	cursor.insertAfter("host", host);
    	cursor.insertAfter("port", port);
    	cursor.insertAfter("login", login);
    	cursor.insertAfter("password", password);
    	cursor.insertAfter("overwrite", true);
    	cursor.destroy();
  
   // the pipeline holds the password, so only the name is printed
   System.out.println("BT Manager " + friendlyName);
   
    	// An exception in any call skips the calls after it, so a failing btManager leaves both
    	// the listener and the server uncreated.
    	try {
    		ret = Service.doInvoke("wm.econtent.econtent", "btManager", pipeline);
    		ret = Service.doInvoke("wm.econtent.econtent", "createCSPListener", listenerIData);
        	 ret = Service.doInvoke("wm.econtent.econtent", "createCSPISServer", isIData);
    		
    		
    	} catch(Exception e) {
    		retValue = e.getMessage();
    		logger.error(retValue);
    		logger.error("Could not create CSP file: " + friendlyName);
    	}
    	
    	return retValue;
    	
    }
    
 }
