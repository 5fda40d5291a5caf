/*
 * Server-side services that list, extract, verify, deploy, roll back and report dependencies for
 * Designer process models and for eform and CSP connection files. Each public service reads its
 * inputs from the pipeline IData and works mostly through wm.designer.metadata.AuditLogAccess
 * services and ModelerUtils helpers. It then writes status, message or messages entries back into
 * that same pipeline. A process model travels as an XML-encoded IData: getModelMetaData builds it
 * from the definition tables, and putModelMetaData inserts it back, one table at a time. Eform and
 * CSP files live in the WmPRT package config directory, where getJCRFile reads them, putJCRFile
 * writes them and deleteJCRFile removes them, each resolving the name through resolveConfigFile
 * first. The deploy paths collect per-object results in a list of message IData and copy that list
 * into the pipeline before they return.
 */
package wm.designer;

import com.sag.eform.repo.EContentRepository;
import com.webmethods.sc.WmSecureString;
import com.webmethods.sc.security.passman.PasswordManager;
import com.webmethods.sc.security.passman.PasswordManagerFactory;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.coder.IDataXMLCoder;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.StringTokenizer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import wm.designer.model.GeneratedFlowInfo;
import wm.designer.model.LogicalServer;

/**
 * Deployer services for Designer process models and eform/CSP files.
 */
public final class Modeler implements ModelerConstants {


    /**
     * Bundle of localized texts that GetObjectVarSub, deployCSP, deployJCR and verifyEform look up
     * by key through ModelerUtils.msg. It is loaded once, when the class initializes, and is
     * shared by all the static services.
     */
    private static final ResourceBundle resourceBundle = ModelerUtils.getBundle("wm.designer.ModelerMessages");

    /**
     * Prefixes joined to a connection's friendly name to form a password-manager handle. CSP
     * connections use BT_HANDLE and eform connections use EFORM_HANDLE, so a CSP server named srv
     * is looked up under btHandle_srv.
     */
    private static final String BT_HANDLE = "btHandle_";
    private static final String EFORM_HANDLE = "eFormHandle_";

    /**
     * Tells getPassword which handle prefix to use: jcr for eform files and csp for CSP files.
     */
    private enum EForm {
        jcr,
        csp
    }
    //--------------------------------------------------------------------------
    // Singleton
    //--------------------------------------------------------------------------
    static final Modeler _instance = new Modeler();

    /**
     * Factory and cast helpers for the shared instance; the class holds no instance state, since
     * every service and helper below is static.
     */
    static Modeler _newInstance() { return new Modeler(); }

    static Modeler _cast(Object o) { return (Modeler)o; }

      //-----------------------------------------------------------------------
      // Public Services
      //-----------------------------------------------------------------------

      /**
       * Deploys the process models passed in the objects list.
       * @param pipeline The pipeline
       */
      public static final void DeployObjects(
        IData pipeline
      )
        throws ServiceException
      {
        // --- <<IS-START-IMPORTS>> ---
        // pipeline
        List<IData> messages = new ArrayList<IData>();

        // The simulate flag runs the inserts and then invokes the AuditLogAccess rollback service
        // instead of commit. The rollback flag changes how empty model data and the enable flags
        // are handled further down. The objects entry holds one IData per model, each carrying an
        // objectKey and an objectData string.
        IDataCursor pipelineCursor = pipeline.getCursor();
        boolean simulate = IDataUtil.getBoolean(pipelineCursor, "simulate");
        boolean rollback = IDataUtil.getBoolean(pipelineCursor, "rollback");
        IData objects[] = IDataUtil.getIDataArray(pipelineCursor, "objects");

        //null check
        if (objects == null || objects.length == 0) {
            // An absent or zero-length objects array ends the service with only the no-model
            // message in the pipeline, before any metadata service is invoked.
            ModelerUtils.logNoModelError(messages);
            ModelerUtils.writeMessagesToPipeline(pipeline, messages);

            return;
        }

        // Objects are handled in array order. A missing key, a bad id or empty data skips to the
        // next object, and so does a failed commit. A failure while decoding, inserting metadata,
        // simulating or reading the enable flags ends the whole service after the messages
        // gathered so far have been written.
        for (int i = 0; i < objects.length; i++) {
            String processVersion = null;
            String processKey = null;
            IData processMetaData = null;

            IDataCursor objectsCursor = objects[i].getCursor();

            IData objectKey = IDataUtil.getIData(objectsCursor, "objectKey");

            // A missing objectKey has no id to report, so only a generic null-key message is added
            // before the object is skipped.
            if (objectKey == null) {
                ModelerUtils.logNullObjectKey(messages);
                continue;
            }

            String objectId = IDataUtil.getString(objectKey.getCursor(), "id");

            if (objectId == null) {
                ModelerUtils.logBadObjectId(messages, objectId);
                continue;
            }

            // The id has the form key:version and is split at the last colon. For example, a:b:7
            // gives processKey a:b and processVersion 7. An id without any colon is reported and
            // skipped.
            int colonIndex = objectId.lastIndexOf(":");
            if (colonIndex == -1) {
                ModelerUtils.logBadObjectId(messages, objectId);
                continue;
            }

            processVersion = objectId.substring(colonIndex + 1);
            processKey = objectId.substring(0, colonIndex);

            String objectData = IDataUtil.getString(objectsCursor, "objectData");
            // The cursor is released as soon as objectData has been read, because nothing else is
            // taken from the object entry.
            objectsCursor.destroy();

            // On a rollback an empty objectData means there is nothing to restore, so the no-data
            // message is only added when rollback is false. In both cases the object is skipped
            // without touching the database.
            if (objectData == null || objectData.equals("")) {
                if (!rollback) {
                    ModelerUtils.logNoModelData(messages, processKey);
                }
                continue;
            }

            String encoding = "UTF-8";

            byte[] encodedProcess = null;
            try {
                // The model text is turned into UTF-8 bytes and then decoded by an IDataXMLCoder
                // set to the same encoding, which rebuilds the IData that getModelMetaData encoded
                // on the source side.
                encodedProcess = objectData.getBytes(encoding);
            } catch (UnsupportedEncodingException e1) {
                ModelerUtils.logDecodeOjectFailed(messages, processKey, e1);
                ModelerUtils.addDeploymentFailureMessage(messages, simulate, processKey);
                ModelerUtils.writeMessagesToPipeline(pipeline, messages);

                return;
            }
            InputStream inputStream = new ByteArrayInputStream(encodedProcess);
            IDataXMLCoder coder = new IDataXMLCoder(encoding);
            processMetaData = null;

            // Decode the receipt
            try {
                // A decode failure aborts the whole call, not just this object: the failure
                // message is written to the pipeline and the service returns.
                processMetaData = coder.decode(inputStream);
            } catch (IOException e) {
                ModelerUtils.logDecodeOjectFailed(messages, processKey, e);
                ModelerUtils.addDeploymentFailureMessage(messages, simulate, processKey);
                ModelerUtils.writeMessagesToPipeline(pipeline, messages);

                return;
            }

            try {
                // putModelMetaData inserts the definition rows for this model. The AuditLogAccess
                // rollback or commit service invoked below with this pipeline follows those
                // inserts.
                putModelMetaData(processMetaData);
            } catch (Exception e) {
                e.printStackTrace();
                ModelerUtils.logPutMetadatFailed(messages, e);
                ModelerUtils.addDeploymentFailureMessage(messages, simulate, processKey);
                ModelerUtils.writeMessagesToPipeline(pipeline, messages);

                return;
            }

            // In simulate mode the service returns right after the first object that reaches this
            // point, with a success message for that object only. Any later objects in the array
            // are not processed.
            if (simulate) {
                try {
                    Service.doInvoke("wm.designer.metadata.AuditLogAccess", "rollback", pipeline);
                    ModelerUtils.reportDeploymentSuccess(messages, simulate, processKey);

                    IDataCursor pipelineCursor_1 = pipeline.getCursor();
                    IData[] messagesIDataArray = ModelerUtils.listToIDataArray(messages);
                    IDataUtil.put(pipelineCursor_1, "messages", messagesIDataArray);
                    pipelineCursor_1.destroy();

                    return;
                } catch (Exception e) {
                    ModelerUtils.logTransactionFailed(messages, simulate, e);
                    ModelerUtils.addDeploymentFailureMessage(messages, simulate, processKey);
                    ModelerUtils.writeMessagesToPipeline(pipeline, messages);

                    return;
                }
            }

            try {
                // The commit is invoked with the whole service pipeline as its input. If it fails,
                // its messages are written and the loop moves on to the next object instead of
                // returning.
                Service.doInvoke("wm.designer.metadata.AuditLogAccess", "commit", pipeline);
                ModelerUtils.reportDeploymentSuccess(messages, simulate, processKey);
            } catch (Exception e) {
                ModelerUtils.logTransactionFailed(messages, simulate, e);
                ModelerUtils.addDeploymentFailureMessage(messages, simulate, processKey);
                ModelerUtils.writeMessagesToPipeline(pipeline, messages);

                continue;
            }

            // Both flags default to false, so a model ends up disabled unless one of the branches
            // below finds it enabled.
            boolean processEnable = false;
            boolean trackingEnable = false;

            // On a rollback the flags come from the database state of the process:
            // isProcessEnabled is called with deployment version 0, and only an int value of 1
            // counts as enabled. A missing key or any other value counts as disabled. On a normal
            // deploy they come from executionEnabled and trackingEnabled in
            // pluginProjectProperties.
            if (rollback) {
                ModelerUtils.scanAllPackages(processKey, processVersion);

                IData enableData = null;
                try {
                    enableData = Service.doInvoke("wm.designer.metadata.AuditLogAccess", "isProcessEnabled", getInputIData(processKey, processVersion, 0));
                } catch (Exception e) {
                    ModelerUtils.logTransactionFailed(messages, simulate, e);
                    ModelerUtils.addDeploymentFailureMessage(messages, simulate, processKey);
                    ModelerUtils.writeMessagesToPipeline(pipeline, messages);
                    e.printStackTrace();

                    return;
                }
                IDataCursor pipeCursor = enableData.getCursor();
                int processEnableInt = IDataUtil.getInt(pipeCursor, "enabled", 0);
                int trackingEnableInt = IDataUtil.getInt(pipeCursor, "trackingenabled", 0);
                pipeCursor.destroy();
                if (processEnableInt == 1) {
                    processEnable = true;
                }

                if (trackingEnableInt == 1) {
                    trackingEnable = true;
                }
            } else {
                ModelerUtils.scanPackage(null, processKey, processVersion);
                // The pipeline cursor opened at the start is still live here, because it is only
                // destroyed after the loop. That lets each object reread pluginProjectProperties.
                IData[] connectionProp = IDataUtil.getIDataArray(pipelineCursor, "pluginProjectProperties");
                processEnable = ModelerUtils.FindValueInIDataArray(connectionProp, "executionEnabled");
                trackingEnable = ModelerUtils.FindValueInIDataArray(connectionProp, "trackingEnabled");
            }

            // Execution and tracking are switched separately, so a model can run with tracking off
            // or the reverse.
            ModelerUtils.ModelEnableOrDisable(processEnable, processKey, processVersion);
            ModelerUtils.TrackingEnableOrDisable(trackingEnable, processKey, processVersion);
        }

        pipelineCursor.destroy();

        // The complete list gathered over all objects goes under messages at the end, so the
        // caller sees every object's outcome from a full run.
        IDataCursor pipelineCursor_1 = pipeline.getCursor();
        IData[] messagesIDataArray = ModelerUtils.listToIDataArray(messages);
        IDataUtil.put(pipelineCursor_1, "messages", messagesIDataArray);
        pipelineCursor_1.destroy();

        // --- <<IS-END>> ---
      }

      /**
       * Returns the connection information of the server alias mapped to a
       * logical server.
       * @param pipeline The pipeline
       */
      public static final void GetConnectionInfo(
        IData pipeline
      )
        throws ServiceException
      {
		// ---( internal data )---
		// --- <<IS-START-IMPORTS>> ---
		
        // pipeline
        String statusMessage = "";
        // statusInt starts at SUCCESS and any failing step below sets it to ERROR. The status and
        // message entries are written once at the end, unless the same-server branch returns
        // earlier with its own status.
        Integer statusInt = SUCCESS;
        List<IData> messages = new ArrayList<IData>();
        String host;
        String port;
        String user;
        String pass;

        // pipeline in
        IDataCursor pipelineCursor = pipeline.getCursor();
        // serverIdentifier is read before clearPipeline runs, and reuseConnectionInfo is then set
        // to false as the default answer for every path.
        String serverIdentifier = IDataUtil.getString(pipelineCursor, "serverIdentifier");
        ModelerUtils.clearPipeline(pipeline);
        IDataUtil.put(pipelineCursor, "reuseConnectionInfo", Boolean.FALSE);
        pipelineCursor.destroy();
      
        // pipeline in to local ID
        boolean MWS_APP = false;
        // A trailing :MWS_ID picks the MWS alias lookup and is cut off before the logical-server
        // lookup, so LS1:MWS_ID becomes LS1. GetDependencies appends this same suffix to the
        // server ids of task-type and business-calendar dependencies.
        if (serverIdentifier.endsWith(":MWS_ID")) {
            MWS_APP = true; 
            serverIdentifier = serverIdentifier.substring(0,serverIdentifier.lastIndexOf(":MWS_ID"));
        } 

        try {

            String physicalServer;
            // The logical server name is mapped to a physical server alias. A null or empty result
            // leaves the pipeline without connection fields and with an ERROR status.
            physicalServer = ModelerUtils.getServerAliasForLogicalServer(serverIdentifier);

            if (physicalServer != null && !physicalServer.equals("")) {

                IData input = IDataFactory.create();
                IDataCursor inputCursor = input.getCursor();
                IDataUtil.put(inputCursor, "alias", physicalServer);
                inputCursor.destroy();

                IData output = IDataFactory.create();

                // If the alias service throws, output keeps the empty IData created above, so no
                // aliasInfo is found. The no-alias message then replaces the exception message,
                // while the status stays ERROR.
                try {
                    if (MWS_APP) {
                        output = Service.doInvoke("wm.administrator.util", "getAliasMWSInfo", input);                        
                    } else { 
                        output = Service.doInvoke("wm.administrator.util", "getAliasInfo", input);
                    }


                } catch (Exception e) {
                    statusMessage = "Exception invoking wm.administrator.util:getAliasInfo";
                    statusInt = ERROR;
                    e.printStackTrace();
                    ModelerUtils.logException(messages, e);
                }

                IDataCursor outputCursor = output.getCursor();
                IData aliasInfo = IDataUtil.getIData(outputCursor, "aliasInfo");
                outputCursor.destroy();

                if (aliasInfo != null) {
                    IDataCursor aliasInfoCursor = aliasInfo.getCursor();
                    host = IDataUtil.getString(aliasInfoCursor, "host");

                    // A localhost alias for a non-MWS lookup, compared without regard to case,
                    // means the target is this same server. The caller is told to reuse its
                    // existing connection, with SUCCESS and no host, port or credentials written.
                    if (host.equalsIgnoreCase("localhost") && !MWS_APP) {
                        // we need to reuse the server connection information
                        IDataCursor pipelineCursor_1 = pipeline.getCursor();
                        IDataUtil.put(pipelineCursor_1, "reuseConnectionInfo", Boolean.TRUE);
                        IDataUtil.put(pipelineCursor_1, "message", "this is the same server");
                        IDataUtil.put(pipelineCursor_1, "status", ModelerUtils.SUCCESS);
                        pipelineCursor_1.destroy();
                        return;
                    } else {
                        port = IDataUtil.getString(aliasInfoCursor, "port");
                        user = IDataUtil.getString(aliasInfoCursor, "user");
                        pass = IDataUtil.getString(aliasInfoCursor, "pass");
                        String ssl = IDataUtil.getString(aliasInfoCursor, "ssl");
                        aliasInfoCursor.destroy();

                        // Only an ssl value of yes, in any letter case, gives TRUE; null or any
                        // other text gives FALSE.
                        Boolean sslBool = Boolean.FALSE;
                        if (ssl != null && ssl.equalsIgnoreCase("yes")) {
                            sslBool = Boolean.TRUE;
                        }

                        IDataCursor pipelineCursor_1 = pipeline.getCursor();
                        // The alias's pass value is returned under the key password, next to host,
                        // port, user and useSSL, for the caller to open the remote connection.
                        IDataUtil.put(pipelineCursor_1, "host", host);
                        IDataUtil.put(pipelineCursor_1, "port", port);
                        IDataUtil.put(pipelineCursor_1, "user", user);
                        IDataUtil.put(pipelineCursor_1, "password", pass);
                        IDataUtil.put(pipelineCursor_1, "useSSL", sslBool);
                        pipelineCursor_1.destroy();
                    }

                } else {
                    statusMessage = "No Alias Info for physical server alias " + physicalServer;
                    statusInt = ERROR;
                }

            } else {
                statusMessage = "No physical server alias for logical server " + serverIdentifier;
                statusInt = ERROR;
            }

        } catch (Exception e) {
            // Any other exception's text becomes the message, and the collected exception entries
            // are also written to the pipeline.
            statusMessage = e.toString();
            statusInt = ERROR;
            ModelerUtils.logException(messages, e);
            ModelerUtils.writeMessagesToPipeline(pipeline, messages);
        }

        IDataCursor pipelineCursor_1 = pipeline.getCursor();
        IDataUtil.put(pipelineCursor_1, "message", statusMessage);
        IDataUtil.put(pipelineCursor_1, "status", statusInt);
        pipelineCursor_1.destroy();
		
		
		// --- <<IS-END>> ---

                
      }



      /**
       * This service is used by WmDesigner as the dependency extraction service.
       * @param pipeline The pipeline
       */
      public static final void GetDependencies(
        IData pipeline
      )
        throws ServiceException
      {
		// ---( internal data )---
		// --- <<IS-START-IMPORTS>> ---
        String DOCUMENT_DATA_TYPE = "Document";
        // These type names label document and task dependencies. A Document carries a package:name
        // reference, and a TNDocumentType is a bare name resolved through getTNDocId.
        String TN_DOCUMENT_DATA_TYPE = "TNDocumentType";
	    String TASK_TYPE = "Task";		
        // pipethrough elements and working variables
		String statusMessage = "";
		// statusInt is only set to SUCCESS or WARNING at the end when no step has already set it
		// to ERROR. This lets a partial failure still return the dependencies found before it.
		Integer statusInt = SUCCESS;
        String processId;
        String processVersion;
        String type;
        // input pipeline
        IDataCursor pipelineCursor = pipeline.getCursor();
		IData objectKey, input, output, in, out;
		IDataCursor objectKeyCursor, inCursor, outCursor, cIn, cOut, c;
	    Element rootElement;		
		Set<LogicalServer> allLogicalServers;
		// Output pipeline
		IData[] dependencies;
		// End working variables

      	type = null;
      	processId = null;
      	processVersion = null;
      	objectKey = IDataUtil.getIData(pipelineCursor, "objectKey");
		
		// Without an objectKey no dependency lookup is attempted, and the service ends with the
		// nothing-to-deploy WARNING written at the bottom.
		if (objectKey != null) {
			objectKeyCursor = objectKey.getCursor();
			type = IDataUtil.getString(objectKeyCursor, "type");
            // Objects other than process models get a WARNING and an early return, before the
            // pipeline is cleared, so the caller's inputs stay in place.
            if (type ==null || !type.equals("ProcessModel")) {
                statusMessage = "Object type is not ProcessModel.";
                statusInt = WARNING;
                IDataUtil.put(pipelineCursor, "message", statusMessage);
                IDataUtil.put(pipelineCursor, "status", statusInt);
                pipelineCursor.destroy();
                return; // Not a ProcessModel object
            }
			processId = IDataUtil.getString(objectKeyCursor, "id");
			// The id is split at the last colon into id and version. Without a colon the whole
			// text is the process id and the version stays null, which triggers the latest-version
			// lookup below.
			int colonIndex = processId.lastIndexOf(":");
			if (colonIndex > -1) {
				processVersion = processId.substring(colonIndex + 1);
				processId = processId.substring(0,colonIndex);
			}
			// If processVersion not exist then get the latest version
			if (processVersion == null || processVersion.equals("")) {
				in = IDataFactory.create();
				cIn = in.getCursor();
				IDataUtil.put(cIn, "procID", processId);
				cIn.destroy();
				
				try {
					// An empty or missing version is replaced by the latest stored version of the
					// process. If that lookup fails, the error goes into the pipeline and the
					// service returns without dependencies.
					out = Service.doInvoke("wm.designer.metadata.AuditLogAccess", "getLatestProcessVersion", in);
					cOut = out.getCursor();
					processVersion = IDataUtil.getString(cOut,"processVersion");
					cOut.destroy();
				} catch (Exception se) {
					se.printStackTrace();
					c = pipeline.getCursor();
					IDataUtil.put(c, "message", "Failed to get process version: " + se);
					IDataUtil.put(c, "status",ModelerUtils.ERROR);
					c.destroy();		
					return;
				}
			}
			objectKeyCursor.destroy();
			
			// The pipeline is cleared only after objectKey has been fully read, so the outputs are
			// not mixed with the request fields.
			ModelerUtils.clearPipeline(pipeline);
			
			// pipeline out via local ID
			input = IDataFactory.create();
			inCursor = input.getCursor();
			IDataUtil.put(inCursor, "procID", processId);
			IDataUtil.put(inCursor, "processVersion", processVersion);
			inCursor.destroy();
			
			allLogicalServers = null;
			rootElement = null;
			output = null;
			try {
				// The generation receipt is fetched as a DOM document. If that call fails, an
				// error status is written and a ServiceException is thrown rather than returned as
				// a status.
				output = Service.doInvoke("wm.designer.metadata.AuditLogAccess", "getGenerationReceiptAsDomDocument", input);
			} catch (Exception e) {
				c = pipeline.getCursor();
				IDataUtil.put(c, "message", "Failed to get generation receipt: " + e);
				IDataUtil.put(c, "status", ModelerUtils.ERROR);
				c.destroy();		
				throw new ServiceException(e);
			}
			
			outCursor = output.getCursor();
			Object obj = IDataUtil.get(outCursor, "domModel");
			// A null domModel marks a process that has no generation receipt. It gets a WARNING
			// and no dependencies array.
			if (obj == null) {
				c = pipeline.getCursor();
				IDataUtil.put(c, "message", "BAM type process, no generation receipt available.");
				IDataUtil.put(c, "status", ModelerUtils.WARNING);
				c.destroy();		
				return; // No generation receipt because of BAM type process
			}
			Document domDoc = (Document) obj;
			rootElement = domDoc.getDocumentElement();
			outCursor.destroy();
			
			// Each entry is added through ModelerUtils.addDependency together with a server id.
			// That id is an empty string for server-independent items, the logical server name, or
			// that name plus :MWS_ID.
			ArrayList<IData> dependencyList = new ArrayList<IData>();
			if (rootElement != null) {
				try {	
					String packageName = GenerationReceiptAPI.getPackageName(rootElement);
					
					allLogicalServers = GenerationReceiptAPI.getLogicalToPhysicalMap(rootElement);
					
					// Referenced subprocesses become ProcessModel dependencies with no server. A
					// missing version is resolved to the latest one, so sub with version 4 yields
					// the id sub:4, used as both the name and the id.
					Map<String, String> refProcessesIdandVersion = GenerationReceiptAPI.getReferencedProcesses(rootElement);
					Iterator<Map.Entry<String, String>> refIter = refProcessesIdandVersion.entrySet().iterator();
					while (refIter.hasNext()) {
					Map.Entry<String, String> refProcEntry = refIter.next();
						String subProcId = refProcEntry.getKey();
						String subProcVer = refProcEntry.getValue();
						//if there is no process version then get the latest one
						if (subProcVer == null || subProcVer.equals("")) {
							in = IDataFactory.create();
							c = in.getCursor();
							IDataUtil.put(c, "procID", subProcId);
							c.destroy();
							
							out = Service.doInvoke("wm.designer.metadata.AuditLogAccess", "getLatestProcessVersion", in);
							cOut = out.getCursor();
							subProcVer = IDataUtil.getString(cOut,"processVersion");
							cOut.destroy();
						}
						subProcId = subProcId + ":" + subProcVer;
						IData key = ModelerUtils.createDependencyKey(subProcId, "ProcessModel", subProcId, "");
						ModelerUtils.addDependency(key, "", dependencyList);
					}
					
					// The four receipt maps are keyed by logical server name and are read once for
					// each server in the logical-to-physical set. The fragment and flow lookups
					// expect an entry for every server in that set, while the trigger and calendar
					// lookups accept a missing entry.
					Map<String, List<String>> fragmentsByLServer = GenerationReceiptAPI.getFragments(rootElement);
					Map<String, List<String>> triggersByLServer = GenerationReceiptAPI.getTriggers(rootElement);
					Map<String, List<GeneratedFlowInfo>> flowsByLServer = GenerationReceiptAPI.getGeneratedFlows(rootElement);
					Map<String, List<String>> businessCalendarsByLServer = GenerationReceiptAPI.getBusinessCalendars(rootElement);
					Iterator<LogicalServer> iter = allLogicalServers.iterator();
					while (iter.hasNext()) {
						LogicalServer logicalServer = iter.next();
						String lserver = logicalServer.getName();
						String alias = logicalServer.getPhysicalAlias();
						List<String> fragList = fragmentsByLServer.get(lserver);
						Iterator<String> fragIter = fragList.listIterator();
						while (fragIter.hasNext()) {
							String prtFragFile = fragIter.next();
							if (prtFragFile == null || prtFragFile.equals("")) {
								continue;
							}
							// Fragment files are package files under config/wmprt in the receipt's
							// package, so frag1.xml becomes config/wmprt/frag1.xml. Null or empty
							// names are skipped.
							prtFragFile = "config/wmprt/" + prtFragFile;
							IData key = ModelerUtils.createDependencyKey(prtFragFile, "ISPackageFile", prtFragFile, packageName);
							ModelerUtils.addDependency(key, lserver, dependencyList);
						}
						
						// trigger dependencies of this logical server
						List<String> triggerList = triggersByLServer.get(lserver);
						if (triggerList != null) {
							Iterator<String> triggerIter = triggerList.listIterator();
							while (triggerIter.hasNext()) {
								String triggerName = triggerIter.next();
								// package name is unknown
								ModelerUtils.addServiceDependencyOfUnknownPackage(triggerName, lserver, alias, dependencyList);
							}
						}
					
					
						List<GeneratedFlowInfo> flowList = flowsByLServer.get(lserver);
						// documentList gathers the distinct document names used by all flows of
						// this logical server. Each one then becomes a dependency once, in the
						// loop after the flows.
						List<String> documentList = new LinkedList<String>();
						Iterator<GeneratedFlowInfo> flowIter = flowList.listIterator(); 
						while (flowIter.hasNext()) {
							GeneratedFlowInfo aFlow = flowIter.next();
							// if the flow is generated, record the dependency
							if (!aFlow.getStepType().equalsIgnoreCase("EMPTY")) {
								ModelerUtils.addServiceDependency(aFlow.getGeneratedService(), packageName, alias, lserver, dependencyList);
							}
							// package name is unknown
							ModelerUtils.addServiceDependencyOfUnknownPackage(aFlow.getSelectedService(), lserver, alias, dependencyList);				
							ModelerUtils.addServiceDependency(aFlow.getInputMappingService(), packageName, alias, lserver, dependencyList);
							ModelerUtils.addServiceDependency(aFlow.getOutputMappingService(), packageName, alias, lserver, dependencyList);
							
							// A task-type dependency is named by the task type name when present
							// and by its id otherwise, and its id is always the task type id. It
							// is bound to the MWS form of the server, so for LS1 the server id is
							// LS1:MWS_ID.
							String taskTypeId = aFlow.getTaskTypeId();
							if (taskTypeId != null && !taskTypeId.equals("")) {
								if (taskTypeId != null && !taskTypeId.equals("")) {
									IData taskKey;				
										if (aFlow.getTaskTypeName() != null && !aFlow.getTaskTypeName().equals("")) {
											taskKey = ModelerUtils.createDependencyKey(aFlow.getTaskTypeName(), TASK_TYPE, taskTypeId, packageName);
										} else {
											taskKey = ModelerUtils.createDependencyKey(taskTypeId, TASK_TYPE, taskTypeId, packageName);
										}
								String taskServerId = lserver.concat(":MWS_ID"); 
								ModelerUtils.addDependency(taskKey, taskServerId, dependencyList);
								}
							}
							List<String> docs = aFlow.getDocuments();
							Iterator<String> docIter = docs.listIterator();
							while (docIter.hasNext()) {
								String rec = docIter.next();
								// The contains check keeps the first occurrence of each document
								// name and drops later repeats from other flows on the same
								// server.
								if (!documentList.contains(rec)) {
									documentList.add(rec);
								}
							}
							String jcrFilename = aFlow.getJcrFilename();
							if (jcrFilename != null
									&& jcrFilename.length() > 0) {
								int index = 0;
								// A semicolon after the first character marks a CSP entry, and the
								// listener suffix keeps its semicolon. For example, srv;L1 gives
								// srv.CSP;L1 with type csp, while a plain name form1 gives
								// form1.JCR with type eform. Both are added without a server.
								if ((index = jcrFilename.indexOf(";")) > 0) {
									String listenerName = jcrFilename.substring(index);
									String shortJCRFilename = jcrFilename.substring(0, index) + ".CSP" + listenerName;
									IData jcrFilekey = ModelerUtils.createDependencyKey(shortJCRFilename, "csp", shortJCRFilename, "");
									ModelerUtils.addDependency(jcrFilekey, "", dependencyList);
								} else {
									String shortJCRFilename = jcrFilename + ".JCR";
									IData jcrFilekey = ModelerUtils.createDependencyKey(shortJCRFilename, "eform", shortJCRFilename, "");
									ModelerUtils.addDependency(jcrFilekey, "", dependencyList);
								}
							}
						}
						Iterator<String> dIter = documentList.listIterator();
						while (dIter.hasNext()) {
							String rec = dIter.next();
							if (rec == null || rec.equals("")) {
								continue;
							}
							//The Canonical Document Type Document Type is in a mixed format packageName:docName or
							//docName. The docName does not need to include a nameSpace. If there is one it is part of
							//docName. A logical server may contain a Document Type as well as a Canonical Document
							//Type for the same docName so we need to keep formatting info about how the document type
							//appears on this logical server
							if (rec.indexOf(':') > 0) {
								IData key = ModelerUtils.createDependencyKey(rec, DOCUMENT_DATA_TYPE, rec, 
										ModelerUtils.getPackageForNode(rec, alias));
			                    ModelerUtils.addDependency(key, lserver, dependencyList);
							} else {
								String TNId = ModelerUtils.getTNDocId(alias, rec);
								IData key = ModelerUtils.createDependencyKey(rec, TN_DOCUMENT_DATA_TYPE, TNId, packageName);
								ModelerUtils.addDependency(key, lserver, dependencyList);
							}
						}
						
						// add the business calendar dependency
						List<String> businessCalendarList = businessCalendarsByLServer.get(lserver);
						if (businessCalendarList != null) {
							Iterator<String> businessCalendarIter = businessCalendarList.listIterator();
							while (businessCalendarIter.hasNext()) {
								String businessCalendarAlias = businessCalendarIter.next();
								IData key = ModelerUtils.createDependencyKey(businessCalendarAlias, "BusinessCalendar", businessCalendarAlias, packageName);
						                // Business calendars are bound to the MWS form of the
						                // logical server, like task types, and are attributed to
						                // the receipt's package.
						                String taskServerId = lserver.concat(":MWS_ID"); 						
								ModelerUtils.addDependency(key, taskServerId, dependencyList);
							}
						}
					}
				} catch (Exception ex) {
					// The error is written to the pipeline right away, but the message and status
					// at the end overwrite it with this summary and ERROR. Any dependencies
					// collected before the exception are still returned.
					statusMessage = "Problem getting dependencies for process id: " + processId + " version: " + processVersion + ". See error log for details.";
					statusInt = ERROR;
					ex.printStackTrace();
					c = pipeline.getCursor();
					IDataUtil.put(c, "message", "Failed to get dependency: " + ex);
					IDataUtil.put(c, "status",ModelerUtils.ERROR);
					c.destroy();		
				}
			}
			// A non-empty list gives Success unless an error occurred. An empty list without an
			// error gives a WARNING saying nothing will be deployed.
			if (dependencyList.size() > 0) {
				dependencies = new IData[dependencyList.size()];
				dependencyList.toArray(dependencies);
				IDataCursor pipelineCursor_1 = pipeline.getCursor();
				IDataUtil.put(pipelineCursor_1, "dependencies", dependencies);
				pipelineCursor_1.destroy();
				if (!ERROR.equals(statusInt)) {
					statusMessage = "Success";
					statusInt = SUCCESS;
				}
			} else if (!ERROR.equals(statusInt)) {
				statusMessage = "No dependencies available, nothing to deploy.";
				statusInt = WARNING;
			}
		} else {
			statusMessage = "Null input pipeline, nothing to deploy.";
			statusInt = WARNING;
		}
		IDataCursor pipelineCursor_1 = pipeline.getCursor();
		IDataUtil.put(pipelineCursor_1, "message", statusMessage);
		IDataUtil.put(pipelineCursor_1, "status", statusInt);
		pipelineCursor_1.destroy();
		
		// --- <<IS-END>> ---

                
      }


      /**
       * Returns the variable-substitution fields of an eform or CSP file.
       * @param pipeline The pipeline
       */
      public static final void GetObjectVarSub(
        IData pipeline
      )
        throws ServiceException
      {
        // --- <<IS-START-IMPORTS>> ---
        // pipeline
        IDataCursor pipelineCursor = pipeline.getCursor();
        // A missing objectKey is answered with ERROR and a bundle message, without clearing the
        // pipeline.
        IData objectKey = IDataUtil.getIData(pipelineCursor, "objectKey");
        if (objectKey == null) {
            IDataUtil.put(pipelineCursor, "status", ModelerUtils.ERROR);
            IDataUtil.put(pipelineCursor, "message", ModelerUtils.msg(resourceBundle, "8.158"));
            pipelineCursor.destroy();
            return;
        }

        IDataCursor objectKeysCursor = objectKey.getCursor();

        String objectType = IDataUtil.getString(objectKeysCursor, "type");
		// Only eform and csp keys are accepted. Any other type, or a null type, is rejected with
		// ERROR.
		if (objectType == null || !(objectType.equals("eform") || "csp".equals(objectType))) {
			IDataUtil.put(pipelineCursor, "status", ModelerUtils.ERROR);
            IDataUtil.put(pipelineCursor, "message", ModelerUtils.msg(resourceBundle, "8.109", new String[]{"eform", objectType}));
            pipelineCursor.destroy();
            return;
		}
		String objectID= IDataUtil.getString(objectKeysCursor, "id");
		if (objectID != null && objectID.length() > 0) {
            String jcrFileContents = null;
            boolean cspFile = false;
            String cspName = null;
            String listener = null;
            String cspFriendlyName = null;
            try {
                int index = 0 ;
                // A CSP id carries a listener after its first semicolon. For example, srv.CSP;L1
                // gives file name srv.CSP and listener L1, and the file name is then cut by four
                // characters to srv. The listener makes getJCRFile add the listener and IS
                // sections to the returned text.
                if((index = objectID.indexOf(";")) > 0) {
                    cspName  = objectID.substring(0, index);
                    cspFile  = true;
                    listener = objectID.substring(index+1);
                    jcrFileContents = getJCRFile(cspName, "UTF-8", listener);
                    cspName = cspName.substring(0, index-4);
                } else {
                    jcrFileContents = getJCRFile(objectID, "UTF-8", null);
                }
            } catch (IOException ioe) {
                IDataUtil.put(pipelineCursor, "status", ModelerUtils.ERROR);
                IDataUtil.put(pipelineCursor, "message", ModelerUtils.msg(resourceBundle, "8.147", new String[]{objectID}));
                pipelineCursor.destroy();
                return;
            }

            // An empty file text is reported with the same ERROR message as a failed read.
            if (jcrFileContents != null && jcrFileContents.length() > 0) {

                IData[] varsubFields = null;
                if(cspFile) {
                    // The array size depends on the file kind. Each slot is filled at a fixed
                    // index from ModelerConstants, and the CSP form has four extra slots for the
                    // Integration Server fields filled below.
                    varsubFields = new IData[VAR_SUBBABLE_CSP_FIELD_COUNT];
                } else {
                    varsubFields = new IData[VAR_SUBBABLE_JCR_FIELD_COUNT];
                }
                // host
                varsubFields[HOST_TYPE] = IDataFactory.create();
                IDataCursor hostCursor = varsubFields[HOST_TYPE].getCursor();
                IDataUtil.put(hostCursor, "key", "host");
                // Each value is cut out of the XML text of the encoded IData by searching for its
                // value-name tag, instead of being read from the IData itself. The field names
                // must appear literally in that text.
                String host = getValue("<value name=\"host\">", new StringBuilder(jcrFileContents));
                IDataUtil.put(hostCursor, "value", host);
                hostCursor.destroy();
                // port
                varsubFields[PORT_TYPE] = IDataFactory.create();
                IDataCursor portCursor = varsubFields[PORT_TYPE].getCursor();
                IDataUtil.put(portCursor, "key", "port");
                String port = getValue("<value name=\"port\">", new StringBuilder(jcrFileContents));
                IDataUtil.put(portCursor, "value", port);
                portCursor.destroy();
                // login
                varsubFields[LOGIN_TYPE] = IDataFactory.create();
                IDataCursor loginCursor = varsubFields[LOGIN_TYPE].getCursor();
                IDataUtil.put(loginCursor, "key", "login");
                String login = getValue("<value name=\"login\">", new StringBuilder(jcrFileContents));
                IDataUtil.put(loginCursor, "value", login);
                loginCursor.destroy();
                // password
                varsubFields[PASSWORD_TYPE] = IDataFactory.create();
                IDataCursor passwordCursor = varsubFields[PASSWORD_TYPE].getCursor();
                IDataUtil.put(passwordCursor, "key", "password");
                // The friendly name is read only to build the password-manager handle. The
                // password slot is filled from the stored password, not from the file text.
                String friendlyName = getValue("<value name=\"friendlyName\">", new StringBuilder(jcrFileContents));
                String password;

                if(cspFile) {
                    password = getPassword(friendlyName, EForm.csp);
                    //Integration Server Information
                    //isHost
                    String isHost = getValue("<value name=\"isHost\">", new StringBuilder(jcrFileContents));
                    //isPort
                    String isPort = getValue("<value name=\"isPort\">", new StringBuilder(jcrFileContents));
                    //isLogin
                    String isLogin = getValue("<value name=\"isLogin\">", new StringBuilder(jcrFileContents));
                    //isPassword
                    String isPassword = getValue("<value name=\"isPassword\">", new StringBuilder(jcrFileContents));
                    // The four Integration Server fields of a CSP file go into their own slots.
                    // The IS password is passed through WmSecureString before being stored, like
                    // the main password.
                    putVarSubValue(varsubFields, IS_HOST_TYPE, "isHost", isHost);
                    putVarSubValue(varsubFields, IS_PORT_TYPE, "isPort", isPort);
                    putVarSubValue(varsubFields, IS_LOGIN_TYPE, "isLogin", isLogin);
                    WmSecureString isSc = new WmSecureString(isPassword);
                    putVarSubValue(varsubFields, IS_PASSWORD_TYPE, "isPassword", isSc.toString());
                } else {
                    password = getPassword(friendlyName, EForm.jcr);
                }

                WmSecureString sc = new WmSecureString(password);
                IDataUtil.put(passwordCursor, "value", sc.toString());
                passwordCursor.destroy();
                IDataUtil.put(pipelineCursor, "varSubFields", varsubFields);
                IDataUtil.put(pipelineCursor, "status", ModelerUtils.SUCCESS);

            } else {
                IDataUtil.put(pipelineCursor, "status", ModelerUtils.ERROR);
                IDataUtil.put(pipelineCursor, "message", ModelerUtils.msg(resourceBundle, "8.147", new String[]{objectID}));
            }
            pipelineCursor.destroy();
            return;

        } else {
            // can not get JCR file ID
            IDataUtil.put(pipelineCursor, "status", ModelerUtils.ERROR);
            IDataUtil.put(pipelineCursor, "message", ModelerUtils.msg(resourceBundle, "8.159", new String[]{objectID}));
            pipelineCursor.destroy();
            return;
        }
        // --- <<IS-END>> ---

                
      }

        /**
         * Creates a fresh key/value IData at the given slot, replacing whatever was there.
         */
        private static void putVarSubValue(IData[] varsubFields, int type, String key, Object value) {
            varsubFields[type] = IDataFactory.create();
            IDataCursor cursor = varsubFields[type].getCursor();
            IDataUtil.put(cursor, "key", key);
            IDataUtil.put(cursor, "value", value);
            cursor.destroy();                
        }

        /**
         * Looks up the stored password under the handle built from the prefix for the type plus
         * the friendly name, for example eFormHandle_hr. When nothing is stored, the handle text
         * itself is returned as the password. The empty default is only returned when type is
         * neither value.
         */
        private static String getPassword(String friendlyName, EForm type) {
            String password = "";
            PasswordManager pm = PasswordManagerFactory.getSharedComponentPasswordManager();
            String passHandle = null;

            WmSecureString passString = null;
            if(type == EForm.jcr) {
                passHandle = EFORM_HANDLE + friendlyName;
                passString = pm.retrievePassword(passHandle);
            } else if(type == EForm.csp) {
                passHandle = BT_HANDLE + friendlyName;
                passString = pm.retrievePassword(passHandle);
            }
            if (passString != null) {
                password = passString.toString();
            } else  {
                if(type == EForm.jcr) {
                    password = EFORM_HANDLE + friendlyName;
                } else  if(type == EForm.csp) {
                    password = BT_HANDLE + friendlyName;
                }
            }
            return password;
        }

        /**
         * Returns the text between the end of startString and the next closing value tag. For
         * example, with the marker for port and contents holding that tag followed by 5555 and a
         * closing tag, the result is 5555. The marker and a closing tag after it must both be
         * present.
         */
        private static final String getValue(String startString, StringBuilder jcrFileContents) {
            int startIndex = jcrFileContents.indexOf(startString) + startString.length();
            int endIndex = jcrFileContents.indexOf("</value>", startIndex);
            return jcrFileContents.substring(startIndex, endIndex);
        }


      /**
       * This service is used by WmDesigner service extractAndDeploy to deploy
       * designer artifacts remotely
       * @param pipeline The pipeline
       */
      public static final void DeployObjectsWithVarsub(
        IData pipeline
      )
        throws ServiceException
      {
        // --- <<IS-START-IMPORTS>> ---
        // pipeline
        List<IData> messages = new ArrayList<IData>();

        // The inputs match DeployObjects. deployEform also reads varsubItems from this pipeline,
        // which holds per-object substitution values for eform and CSP files.
        IDataCursor pipelineCursor = pipeline.getCursor();
        boolean simulate = IDataUtil.getBoolean(pipelineCursor, "simulate");
        boolean rollback = IDataUtil.getBoolean(pipelineCursor, "rollback");
        IData objects[] = IDataUtil.getIDataArray(pipelineCursor, "objects");

        //null check
        if (objects == null || objects.length == 0) {
            ModelerUtils.logNoModelError(messages);
            ModelerUtils.writeMessagesToPipeline(pipeline, messages);

            return;
        }

        // Each object is dispatched by type to the process-model or eform path. The return codes
        // from those helpers decide whether to go on to the next object or end the service.
        for (int i = 0; i < objects.length; i++) {
            //create local copies
            IDataCursor objectsCursor = objects[i].getCursor();

            IData objectKey = IDataUtil.getIData(objectsCursor, "objectKey");

            if (objectKey == null) {
                ModelerUtils.logNullObjectKey(messages);
                continue;
            }

            IDataCursor objKeyCursor = objectKey.getCursor();

            String objectType = IDataUtil.getString(objKeyCursor, "type");
            String objectId = IDataUtil.getString(objKeyCursor, "id");

            objKeyCursor.destroy();

            // A null id is reported and skipped before the type check, so a key with a bad type
            // and no id only gets the bad-id message.
            if (objectId == null) {
                ModelerUtils.logBadObjectId(messages, objectId);
                continue;
            }

            // Only ProcessModel, eform and csp objects are deployed; any other type is reported
            // and skipped.
            if (objectType == null || (!objectType.equals("ProcessModel") && !objectType.equals("eform") && !"csp".equals(objectType))) {
                ModelerUtils.logWrongObjectType(messages, objectType);
                continue;
            }

            String objectData = IDataUtil.getString(objectsCursor, "objectData");
            objectsCursor.destroy();


            // A process model without data is only valid on a rollback. There it means the model
            // had no earlier state, so model and tracking are both disabled. For example, p:2
            // disables key p, version 2.
            if (objectType.equals("ProcessModel") && (objectData == null || objectData.equals(""))) {
                if (!rollback) {
                    ModelerUtils.logNoModelData(messages, null);
                    continue;
                }
                // On rollback a model without data to restore is disabled
                int colonIndex = objectId.lastIndexOf(":");
                if (colonIndex == -1) {
                    ModelerUtils.logBadObjectId(messages, objectId);
                    continue;
                }
                String processVersion = objectId.substring(colonIndex + 1);
                String processKey = objectId.substring(0, colonIndex);
                ModelerUtils.ModelEnableOrDisable(false, processKey, processVersion);
                ModelerUtils.TrackingEnableOrDisable(false, processKey, processVersion);
                ModelerUtils.logSucessfulDisableModel(messages, objectId);
                continue;
            } else if(objectType.equals("ProcessModel")) {
                // SIMULATE and EXCEPTION end the service, and the helper has already written its
                // messages to the pipeline. CONTINUE and SUCCESS both move on to the next object.
                int retStatus = deployProcessModel(objectId, messages, objectData, simulate, pipeline, rollback);

                if(retStatus == PROCESS_MODEL_DEPLOY_SIMULATE || retStatus == PROCESS_MODEL_DEPLOY_EXCEPTION) {
                    // simulation finished or deployment failed
                    return;
                } else {
                    continue;
                }
            } else {
                // eform update
                if(EFORM_ROLLBACK_EXCEPTION == deployEform(messages, objectData, simulate, pipeline, objectId, rollback)) {
                    // rollback failed
                    return;
                } else {
                    continue;
                }
            }
        }

        // The cursor opened at the start is still live here and is reused to write the full
        // message list.
        IDataCursor pipelineCursor_1 = pipelineCursor;
        IData[] messagesIDataArray = ModelerUtils.listToIDataArray(messages);
        IDataUtil.put(pipelineCursor_1, "messages", messagesIDataArray);
        pipelineCursor_1.destroy();

        // --- <<IS-END>> ---
      }

    /**
     * Returns a status code in place of the early returns DeployObjects uses. A bad id gives
     * CONTINUE, and encode, decode, insert, simulate or enable-flag failures give EXCEPTION. A
     * finished simulation gives SIMULATE, a failed commit gives CONTINUE, and a completed deploy
     * with flags applied gives SUCCESS.
     */
    private static final int deployProcessModel(String objectId, List<IData> messages, String objectData, boolean simulate, IData pipeline, boolean rollback) {
        String processVersion = null;
        String processKey = null;

        int colonIndex = objectId.lastIndexOf(":");
        if (colonIndex == -1) {
            ModelerUtils.logBadObjectId(messages, objectId);
            return PROCESS_MODEL_DEPLOY_CONTINUE; // continue to next object
        }

        processVersion = objectId.substring(colonIndex + 1);
        processKey = objectId.substring(0, colonIndex);

        String encoding = "UTF-8";

        byte[] encodedProcess = null;
        try {
            encodedProcess = objectData.getBytes(encoding);
        } catch (UnsupportedEncodingException e1) {
            ModelerUtils.logDecodeOjectFailed(messages, processKey, e1);
            ModelerUtils.addDeploymentFailureMessage(messages, simulate, processKey);
            ModelerUtils.writeMessagesToPipeline(pipeline, messages);

            return PROCESS_MODEL_DEPLOY_EXCEPTION; // stop deployment
        }
        InputStream inputStream = new ByteArrayInputStream(encodedProcess);
        IDataXMLCoder coder = new IDataXMLCoder(encoding);
        IData processMetaData = null;

        // Decode the receipt
        try {
            processMetaData = coder.decode(inputStream);
        } catch (IOException e) {

            ModelerUtils.logDecodeOjectFailed(messages, processKey, e);
            ModelerUtils.addDeploymentFailureMessage(messages, simulate, processKey);
            ModelerUtils.writeMessagesToPipeline(pipeline, messages);

            return PROCESS_MODEL_DEPLOY_EXCEPTION; // stop deployment
        }

        try {
            putModelMetaData(processMetaData);
        } catch (Exception e) {
            ModelerUtils.logPutMetadatFailed(messages, e);
            ModelerUtils.addDeploymentFailureMessage(messages, simulate, processKey);
            ModelerUtils.writeMessagesToPipeline(pipeline, messages);

            return PROCESS_MODEL_DEPLOY_EXCEPTION; // stop deployment
        }


        // In simulate mode the inserts are undone through the rollback service and the messages
        // are written at once, so the caller can stop after one object.
        if (simulate) {
            try {
                Service.doInvoke("wm.designer.metadata.AuditLogAccess", "rollback", pipeline);
                ModelerUtils.reportDeploymentSuccess(messages, simulate, processKey);

                IDataCursor pipelineCursor_1 = pipeline.getCursor();
                IData[] messagesIDataArray = ModelerUtils.listToIDataArray(messages);
                IDataUtil.put(pipelineCursor_1, "messages", messagesIDataArray);
                pipelineCursor_1.destroy();

                return PROCESS_MODEL_DEPLOY_SIMULATE; // return as rollback occurred
            } catch (Exception e) {
                ModelerUtils.logTransactionFailed(messages, simulate, e);
                ModelerUtils.addDeploymentFailureMessage(messages, simulate, processKey);
                ModelerUtils.writeMessagesToPipeline(pipeline, messages);

                return PROCESS_MODEL_DEPLOY_EXCEPTION; // stop deployment
            }

        } else {
            try {
                Service.doInvoke("wm.designer.metadata.AuditLogAccess", "commit", pipeline);
                ModelerUtils.reportDeploymentSuccess(messages, simulate, processKey);
            } catch (Exception e) {
                ModelerUtils.logTransactionFailed(messages, simulate, e);
                ModelerUtils.addDeploymentFailureMessage(messages, simulate, processKey);
                ModelerUtils.writeMessagesToPipeline(pipeline, messages);

                // A commit failure only skips this object, so the caller goes on with the rest of
                // the array.
                return PROCESS_MODEL_DEPLOY_CONTINUE; // continue to next object
            }
        }

        boolean processEnable = false;
        boolean trackingEnable = false;


        if (rollback) {
            ModelerUtils.scanAllPackages(processKey, processVersion);

            IData enableData = null;
            try {
                enableData = Service.doInvoke("wm.designer.metadata.AuditLogAccess", "isProcessEnabled", getInputIData(processKey, processVersion, 0));
            } catch (Exception e) {
                ModelerUtils.logTransactionFailed(messages, simulate, e);
                ModelerUtils.addDeploymentFailureMessage(messages, simulate, processKey);
                ModelerUtils.writeMessagesToPipeline(pipeline, messages);

                return PROCESS_MODEL_DEPLOY_EXCEPTION; // stop deployment
            }
            IDataCursor pipeCursor = enableData.getCursor();
            int processEnableInt = IDataUtil.getInt(pipeCursor, "enabled", 0);
            int trackingEnableInt = IDataUtil.getInt(pipeCursor, "trackingenabled", 0);
            pipeCursor.destroy();
            if (processEnableInt == 1) {
                processEnable = true;
            }

            if (trackingEnableInt == 1) {
                trackingEnable = true;
            }
        } else {
            // A new cursor on the service pipeline is opened to read pluginProjectProperties,
            // which holds the execution and tracking flags for a normal deploy.
            IDataCursor pipelineCursor = pipeline.getCursor();
            ModelerUtils.scanPackage(null, processKey, processVersion);
            IData[] connectionProp = IDataUtil.getIDataArray(pipelineCursor, "pluginProjectProperties");
            processEnable = ModelerUtils.FindValueInIDataArray(connectionProp, "executionEnabled");
            trackingEnable = ModelerUtils.FindValueInIDataArray(connectionProp, "trackingEnabled");
        }

        ModelerUtils.ModelEnableOrDisable(processEnable, processKey, processVersion);
        ModelerUtils.TrackingEnableOrDisable(trackingEnable, processKey, processVersion);

        return PROCESS_MODEL_DEPLOY_SUCCESS; // continue execution.
    }

    /**
     * Handles one eform or CSP object. Substitution values take priority: when varsubItems is
     * non-empty the file is deployed with them. Otherwise, on a rollback, the earlier file is
     * restored or deleted. With neither, nothing is changed and success is returned.
     */
    private static final int deployEform(List<IData> messages, String objectData, 
                                            boolean simulate, IData pipeline, String objectId, boolean rollback)
    {

        IDataCursor pipelineCursor = pipeline.getCursor();
        IData[] varsubItems = IDataUtil.getIDataArray(pipelineCursor, "varsubItems");
        // determine if is CSP or EForm
        boolean isCSP = false;
        int index = 0;
        String cspObjectId = null;
        String listener = null;
        IData objectIData = null;

        // A semicolon after the first character marks a CSP object. For example, srv.CSP;L1 gives
        // cspObjectId srv.CSP and listener L1, while a leading semicolon leaves the object treated
        // as an eform.
        if ((index = objectId.indexOf(";")) > 0) {
            cspObjectId  = objectId.substring(0, index);
            listener = objectId.substring(index + 1);
            isCSP = true;
        }
        IDataXMLCoder coder = new IDataXMLCoder();
        try {
            // A decode failure is reported but not returned. objectIData then stays null, so no
            // deployment happens, and a CSP rollback deletes the file instead of rewriting it.
            objectIData = coder.decodeFromBytes(objectData.getBytes("UTF-8"));

        } catch(Exception e) {
            ModelerUtils.reportEFormDeploymentFailure(messages, simulate, isCSP ? cspObjectId : objectId, e.getMessage());
        }
        if( varsubItems != null && varsubItems.length > 0) {
            if(isCSP) {
                if(objectIData != null) {
                    deployCSP(messages, objectIData, simulate, cspObjectId, listener, varsubItems);
                }
            } else if(objectIData != null) {
                deployJCR(messages, objectIData, simulate, objectId, varsubItems);
            }
        } else if(rollback) {
            try {
                if(isCSP) {
                    rollbackCSPFile(cspObjectId, objectIData, "UTF-8", messages);
                } else {
                    // The eform rollback writes the raw objectData string, while the CSP rollback
                    // writes the decoded IData after adjusting it.
                    rollbackJCRFile(objectId, objectData, "UTF-8", messages);
                }
                ModelerUtils.writeMessagesToPipeline(pipeline, messages);
            } catch(IOException ioe) {
                // Only a failed restore produces EFORM_ROLLBACK_EXCEPTION, which makes
                // DeployObjectsWithVarsub stop.
                ModelerUtils.reportEFormDeploymentRollbackFailure(messages, simulate, objectId, ioe.getMessage());
                ModelerUtils.writeMessagesToPipeline(pipeline, messages);
                return EFORM_ROLLBACK_EXCEPTION;
            }
        }
        return EFORM_DEPLOY_SUCCESS;
    }

    /**
     * Restores a CSP file in the WmPRT config directory. Null data deletes the file. Otherwise the
     * cspListener section is removed and the password is stored as WmSecureString bytes before the
     * IData is written back. cspListener is the section getJCRFile adds when extracting. Any
     * failure is rethrown as an IOException so that deployEform's rollback handling catches it.
     */
    private static void rollbackCSPFile(String objectId, IData objectIData, String defautEncoding, List<IData> messages) throws IOException {
        IDataXMLCoder coder = new IDataXMLCoder();
        try {
            if( objectIData == null) {
                deleteJCRFile(objectId);;
                ModelerUtils.reportEFormDeploymentRollbackSuccess(messages, objectId, DELETE);
            } else {
                IDataCursor cursor = objectIData.getCursor();
                IDataUtil.remove(cursor, "cspListener");
                String password = IDataUtil.getString(cursor, "password");
                WmSecureString sc = new WmSecureString(password);
                IDataUtil.put(cursor, "password", sc.toByteArray());
                cursor.destroy();
                File cfg = Server.getResources().getPackageConfigDir("WmPRT");
                File file = resolveConfigFile(cfg, objectId);
                coder.writeToFile(file, objectIData);
                ModelerUtils.reportEFormDeploymentRollbackSuccess(messages, objectId, UPDATE);
            }
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /**
     * Collects substitution values for this CSP connection and falls back to the deployed object's
     * own fields for any left empty. It then builds the listener and IS data and hands everything
     * to ModelerUtils.btManager, unless simulating. An empty status string counts as success.
     */
    private static void deployCSP(List<IData> messages, IData objectData, boolean simulate, String cspObjectId, String listener, IData[] varsubItems) {
        String status = "";
        String friendlyName = null;
        String host =  "";
        String port =  "";
        String login = "";
        String password =  "";

        //Integration Server Information
        String isHost = "";
        String isPort = "";
        String isLogin = "";
        String isPassword = "";

        IDataCursor objectCursor = objectData.getCursor();
        EContentRepository repo = null;
        boolean passwordChanged = true;
        IData listenerIData = null;
        IData isIData = null;

        try {
            for (IData varsubItem: varsubItems) {
                IDataCursor varsubItemCursor = varsubItem.getCursor();
                String type = IDataUtil.getString(varsubItemCursor, "type");
                String name = IDataUtil.getString(varsubItemCursor, "name");

                // A substitution entry applies only when its type is csp and its name equals the
                // file name plus semicolon and listener, for example srv.CSP;L1.
                if ("csp".equals(type) && (cspObjectId + ";" + listener).equals(name)) {
                    IData[] varsubs = IDataUtil.getIDataArray(varsubItemCursor, "dx:varsubs");
                    if (varsubs != null && varsubs.length > 0){
                        int varSubbedType = NONE;
                        //varsub items
                        for (IData varsub: varsubs) {
                            IDataCursor varsubCursor = varsub.getCursor();

                            //key
                            String key = IDataUtil.getString(varsubCursor, "key");
                            //value
                            String value = IDataUtil.getString(varsubCursor, "value");
                            varsubCursor.destroy();


                            // Recognized keys fill the matching local value; entries with any
                            // other key leave all values unchanged.
                            if (key.equals("host")) {
                                varSubbedType = HOST_TYPE;
                                host = value;
                            } else if (key.equals("port")) {
                                varSubbedType = PORT_TYPE;
                                port = value;
                            } else if (key.equals("login")) {
                                varSubbedType = LOGIN_TYPE;
                                login = value;
                            } else if (key.equals("password")) {
                                varSubbedType = PASSWORD_TYPE;
                                password = value;
                                passwordChanged = true;
                            } else if (key.equals("isHost")) {
                                varSubbedType = IS_HOST_TYPE;
                                isHost = value;
                            } else if (key.equals("isPort")) {
                                varSubbedType = IS_PORT_TYPE;
                                isPort = value;
                            } else if (key.equals("isLogin")) {
                                varSubbedType = IS_LOGIN_TYPE;
                                isLogin = value;
                            } else if (key.equals("isPassword")) {
                                varSubbedType = IS_PASSWORD_TYPE;
                                isPassword = value;
                            }

                            //report result
                            if (value != null && value instanceof String && value.length() > 0) {
                                String oldValue = IDataUtil.getString(objectCursor, key);
                                ModelerUtils.reportEFormVarSubSuccess(messages, simulate, (varSubbedType == HOST_TYPE ? ModelerUtils.msg(resourceBundle, "8.154") : 
                                                                            (varSubbedType == PORT_TYPE ? ModelerUtils.msg(resourceBundle, "8.155") : 
                                                                                (varSubbedType == LOGIN_TYPE ? ModelerUtils.msg(resourceBundle, "8.156") : 
                                                                                    (varSubbedType == PASSWORD_TYPE ? ModelerUtils.msg(resourceBundle, "8.157") : "")))), name, oldValue, value);
                            }
                        }

                    }
                }

                varsubItemCursor.destroy();
            }
        } catch (Exception e) {
            ModelerUtils.reportEFormDeploymentFailure(messages, simulate, cspObjectId, e.getMessage());
            return;
        }
        if(passwordChanged) {

            //if host port username or password were not varsubbed then get them from the object being deployed
            if (host.equals(null) || host.length() <= 0) {
                host = IDataUtil.getString(objectCursor, "host");
            }
            if (port.equals(null) || port.length() <= 0) {
                port = IDataUtil.getString(objectCursor, "port");
            }
            if (login.equals(null) || login.length() <= 0) {
                login = IDataUtil.getString(objectCursor, "login");
            }
            if (password.equals(null) || password.length() <= 0) {
                password = IDataUtil.getString(objectCursor, "password");
            }
            friendlyName = IDataUtil.getString(objectCursor, "friendlyName");


            //Get the IS info and listener info from the object
            isIData = IDataUtil.getIData(objectCursor, "cspIS");
            IDataCursor isCursor = isIData.getCursor();

            if (isHost.equals(null) || isHost.length() <= 0) {
                isHost = IDataUtil.getString(isCursor, "isHost");
            }
            if (isPort.equals(null) || isPort.length() <= 0) {
                isPort = IDataUtil.getString(isCursor, "isPort");
            }
            if (isLogin.equals(null) || isLogin.length() <= 0) {
                isLogin = IDataUtil.getString(isCursor, "isLogin");
            }
            if (isPassword.equals(null) || isPassword.length() <= 0) {
                isPassword = IDataUtil.getString(isCursor, "isPassword");
            }
            isCursor.destroy();

            listenerIData = IDataUtil.getIData(objectCursor, "cspListener");

            objectCursor.destroy();
            IDataCursor listenerCursor = listenerIData.getCursor();
            String isName = IDataUtil.getString(listenerCursor, "isName");
            listenerCursor.destroy();

            // The IS values are repacked under the keys btManager is given, with isLogin becoming
            // userName, for example.
            isIData = deployCSPISData(friendlyName, isHost, isPort, isLogin, isPassword, isName);

            if(!simulate) {
                status = ModelerUtils.btManager(cspObjectId, friendlyName, host, port, login, password, listenerIData, isIData);
            }
            // In simulate mode btManager is not called and status stays empty, so success is
            // reported without any change being made.
            if("".equals(status)) {
                ModelerUtils.reportEFormDeploymentSuccess(messages, simulate, cspObjectId);
            } else {
                ModelerUtils.reportEFormDeploymentFailure(messages, simulate, cspObjectId, status);
            }

        }else {
            ModelerUtils.reportEFormDeploymentFailureOnPassword(messages, simulate, cspObjectId);
        }        
    }

    /**
     * Builds the IS IData from the merged values, renaming isHost to host, isPort to port and
     * isLogin to userName. The name, friendly name and password keep their own keys.
     */
    private static IData deployCSPISData(String friendlyName, String isHost, String isPort, String isLogin, String isPassword, String isName) {
        IData isIData = IDataFactory.create();
        IDataCursor isCursor = isIData.getCursor();
        IDataUtil.put(isCursor, "isName", isName);
        IDataUtil.put(isCursor, "cspServerFriendlyName", friendlyName);
        IDataUtil.put(isCursor, "host", isHost);
        IDataUtil.put(isCursor, "port", isPort);
        IDataUtil.put(isCursor, "userName", isLogin);
        IDataUtil.put(isCursor, "isPassword", isPassword);
        isCursor.destroy();
        return isIData;
    }

    /**
     * Eform counterpart of deployCSP. Entries match when their type is eform and their name equals
     * objectId. Only host, port, login and password can be substituted, while path, listeningPath
     * and templatePath always come from the deployed object.
     */
    private static void deployJCR(List<IData> messages, IData objectData, boolean simulate, String objectId, IData[] varsubItems)
    {
        String host = "";
        String port = "";
        String path = "";
        String login = "";
        String password = "";
        String listeningPath = "";
        String templatePath = "";

        IDataCursor objectCursor = objectData.getCursor();
        boolean passwordChanged = true;
        int startIndex = 0;
        int endIndex = 0;
        //Config Items
        for (IData varsubItem: varsubItems) {
                IDataCursor varsubItemCursor = varsubItem.getCursor();
                String type = IDataUtil.getString(varsubItemCursor, "type");
                String name = IDataUtil.getString(varsubItemCursor, "name");

                // An entry with a null type is not expected here, since type is compared through
                // its own equals.
                if (type.equals("eform") && objectId.equals(name)) {
                   IData[] varsubs = IDataUtil.getIDataArray(varsubItemCursor, "dx:varsubs");
                   if (varsubs != null && varsubs.length > 0){
                           int varSubbedType = NONE;
                           //varsub items
                           for (IData varsub: varsubs) {
                           IDataCursor varsubCursor = varsub.getCursor();

                           //key
                           String key = IDataUtil.getString(varsubCursor, "key");
                           //value
                           String value = IDataUtil.getString(varsubCursor, "value");
                           varsubCursor.destroy();


                           if (key.equals("host")) {
                                   varSubbedType = HOST_TYPE;
                                   host = value;
                           } else if (key.equals("port")) {
                                   varSubbedType = PORT_TYPE;
                                   port = value;
                           } else if (key.equals("login")) {
                                   varSubbedType = LOGIN_TYPE;
                                   login = value;
                           } else if (key.equals("password")) {
                                   varSubbedType = PASSWORD_TYPE;
                                   password = value;
                                   passwordChanged = true;
                          }

                          //report result
                          if (value != null && value.length() > 0) {
                              String oldValue = IDataUtil.getString(objectCursor, key);
                              ModelerUtils.reportEFormVarSubSuccess(messages, simulate, (varSubbedType == HOST_TYPE ? ModelerUtils.msg(resourceBundle, "8.154") : 
                                                                                             (varSubbedType == PORT_TYPE ? ModelerUtils.msg(resourceBundle, "8.155") : 
                                                                                                (varSubbedType == LOGIN_TYPE ? ModelerUtils.msg(resourceBundle, "8.156") : 
                                                                                                    (varSubbedType == PASSWORD_TYPE ? ModelerUtils.msg(resourceBundle, "8.157") : "")))), name, oldValue, value);
                          }
                        }

                    }
            }
            varsubItemCursor.destroy();
        }
        if(passwordChanged) {

            //if host port username or password were not varsubbed then get them from the object being deployed
            if (host.equals(null) || host.length() <= 0) {
                host = IDataUtil.getString(objectCursor, "host");
            }
            if (port.equals(null) || port.length() <= 0) {
                port = IDataUtil.getString(objectCursor, "port");
            }
            if (login.equals(null) || login.length() <= 0) {
                login = IDataUtil.getString(objectCursor, "login");
            }
            if (password.equals(null) || password.length() <= 0) {
                password = IDataUtil.getString(objectCursor, "password");
            }

            String friendlyName = IDataUtil.getString(objectCursor, "friendlyName");
            path = IDataUtil.getString(objectCursor, "path");
            listeningPath = IDataUtil.getString(objectCursor, "listeningPath");
            templatePath = IDataUtil.getString(objectCursor, "templatePath");
            objectCursor.destroy();
            String status = "";
            // eformRepositoryManager returns an empty string on success and failure text
            // otherwise. In simulate mode it is skipped and success is reported.
            if(!simulate){                   
                status = ModelerUtils.eformRepositoryManager(objectId, friendlyName, host, port, path, login, password, listeningPath, templatePath);
            }

            if(status.equals("")) {
                ModelerUtils.reportEFormDeploymentSuccess(messages, simulate, objectId);
            } else {
                ModelerUtils.reportEFormDeploymentFailure(messages, simulate, objectId, status);
            }

        }else {
            ModelerUtils.reportEFormDeploymentFailureOnPassword(messages, simulate, objectId);
        }
    }

      /**
       * This service is used by WmDesigner service extractAndDeploy to extract
       * designer artifacts remotely
       * @param pipeline The pipeline
       */
      public static final void GetObjects(
        IData pipeline
      )
        throws ServiceException
      {
        // --- <<IS-START-IMPORTS>> ---
        Boolean missing = Boolean.FALSE;

        // pipeline
        List<IData> messages = new ArrayList<IData>();
        IDataCursor pipelineCursor = pipeline.getCursor();
        // checkpoint arrives as text. Boolean.valueOf gives true for true in any letter case and
        // false for null or any other value.
        boolean checkpointFlag = Boolean.valueOf(IDataUtil.getString(pipelineCursor, "checkpoint"));
        IData objectKeys[] = IDataUtil.getIDataArray(pipelineCursor, "objectKeys");
        String encoding = "UTF-8";

        ModelerUtils.clearPipeline(pipeline);
        pipelineCursor.destroy();

        // One output entry is created per requested key, in the same order, and each carries its
        // key back to the caller.
        IData objects[] = new IData[objectKeys.length];

        for (int i = 0; i < objectKeys.length; i++) {
            missing = Boolean.FALSE;
            objects[i] = IDataFactory.create();
            IDataCursor objectsCursor = objects[i].getCursor();
            IDataUtil.put(objectsCursor, "objectKey", objectKeys[i]);
            IDataCursor objectKeysCursor = objectKeys[i].getCursor();
            String objectType = IDataUtil.getString(objectKeysCursor, "type");

            // A single key of the wrong type aborts the whole extraction: the messages are
            // returned with objects set to null, even if earlier keys were read.
            if (objectType == null || (!objectType.equals("ProcessModel") && !objectType.equals("eform") && !"csp".equals(objectType))) {
                // if the object is not Process Model or eFORM skip it and return error message

                ModelerUtils.logWrongObjectType(messages, objectType);

                // if there was a problem we do not return any objects
                IDataCursor pipelineCursor_1 = pipeline.getCursor();

                IData[] messagesIDataArray = ModelerUtils.listToIDataArray(messages);
                IDataUtil.put(pipelineCursor_1, "messages", messagesIDataArray);
                IDataUtil.put(pipelineCursor_1, "objects", null);

                pipelineCursor_1.destroy();

                return;
            }

            String objectId = IDataUtil.getString(objectKeysCursor,"id");
            objectKeysCursor.destroy();

            String procVer = "";
            String encodedProcess = null;
            String jcrFileContents = null;
            boolean exception = false;
            if(objectType.equals("ProcessModel")) {
                // An empty or null result from getModelMetaData means the model version is
                // missing, which sets the missing flag.
                encodedProcess = getModelMetaData(messages, objectType, objectId, false, encoding);
                if (encodedProcess == null || encodedProcess.equals("")) {

                    missing = Boolean.TRUE;
                    // In checkpoint mode a missing version is replaced by the process's enabled
                    // version when the cursor yields a non-empty processVersion. The id is rebuilt
                    // as key:version and that model is fetched with findPreviousVersion set.
                    // Otherwise the version from the requested id is returned.
                    if (checkpointFlag) {
                        String[] pKeyAndVer = ModelerUtils.parseIdAsKeyAndVersion(objectId);
                        String procKey = pKeyAndVer[0];
                        IData input = IDataFactory.create();
                        IDataCursor c = input.getCursor();
                        IDataUtil.put(c, "procID", procKey);
                        try {
                            input = Service.doInvoke("wm.designer.metadata.AuditLogAccess", "getEnabledProcessVersion", input);
                        } catch (Exception e) {
                            ModelerUtils.logMetaDataError(messages, "getEnabledProcessVersion", e);
                            ModelerUtils.writeMessagesToPipeline(pipeline, messages);
                        }
                        procVer = IDataUtil.getString(c, "processVersion");
                        if (procVer != null && !procVer.equals("")) {
                            objectId = procKey + ":" + procVer;
                            encodedProcess = getModelMetaData(messages, objectType, objectId, true, encoding);
                        } else {
                            procVer = pKeyAndVer[1];
                        }
                        ModelerUtils.logModelMissingMessage(messages, objectId);
                    } else {
                        ModelerUtils.logModelNotFoundError(messages, objectId);
                    }
                }else {
                    ModelerUtils.logSuccessfulExtract(messages, objectId);
                }
            } else { // eform
                try {
                    int index = 0;
                    // Eform and CSP ids are split at the first semicolon after the first
                    // character, as in deployEform, so a listener can be passed to getJCRFile. A
                    // read failure marks the object missing.
                    if((index = objectId.indexOf(";")) > 0) {

                        String listener = objectId.substring(index+1);
                        jcrFileContents = getJCRFile(objectId.substring(0,index), encoding, listener);

                    } else {
                        jcrFileContents = getJCRFile(objectId, encoding, null);
                    }
                }catch (IOException ioe) {
                    exception = true;
                }
                if(exception) {
                    missing = Boolean.TRUE;
                    if (checkpointFlag) {
                        ModelerUtils.logMissingJCRFile(messages, objectId);
                    } else {
                        ModelerUtils.logJCRFileNotFoundError(messages, objectId);
                    }
                } else {

                    if ( jcrFileContents != null && jcrFileContents.length() > 0) {
                        ModelerUtils.logSuccessfulJCRFileExtract(messages, objectId);
                    } else {
                        missing = Boolean.TRUE;
                        if (checkpointFlag) {
                            ModelerUtils.logMissingJCRFile(messages, objectId);
                        } else {
                            ModelerUtils.logJCRFileNotFoundError(messages, objectId);
                        }
                    }
                }
            }

            // objectData holds the encoded model, else the file text, else an empty string. The
            // missing flag tells the caller which case it is.
            IDataUtil.put(objectsCursor,"objectData",(encodedProcess != null ? encodedProcess :
                    (jcrFileContents != null ? jcrFileContents : "")));

            IDataUtil.put(objectsCursor, "missing", missing);
            // version is empty except in the checkpoint fallback above, and sequence is always 0.
            IDataUtil.put(objectsCursor,"version",procVer);
            IDataUtil.put(objectsCursor,"sequence",new Integer(0));
            objectsCursor.destroy();
        }

        IDataCursor pipelineCursor_1 = pipeline.getCursor();
        IData[] messagesIDataArray = ModelerUtils.listToIDataArray(messages);
        IDataUtil.put(pipelineCursor_1, "messages", messagesIDataArray);
        IDataUtil.put(pipelineCursor_1, "objects", objects);

        pipelineCursor_1.destroy();

        // --- <<IS-END>> ---
      }

        /**
         * The success message records UPDATE or DELETE according to the branch taken. I/O failures
         * reach deployEform, which turns them into EFORM_ROLLBACK_EXCEPTION.
         */
        private static void rollbackJCRFile(String objectId, String objectData, String encoding, List<IData> messages) throws IOException, FileNotFoundException {
        // Write the eform (jcr) file to the configuration (PRT) folder,
        // or delete it when there is no data to restore
            if(objectData != null && !objectData.equals("")) {
                putJCRFile(objectId, objectData, encoding);
                ModelerUtils.reportEFormDeploymentRollbackSuccess(messages, objectId, UPDATE);
            } else {
                deleteJCRFile(objectId);
                ModelerUtils.reportEFormDeploymentRollbackSuccess(messages, objectId, DELETE);
            }
    }

    private static void deleteJCRFile(String objectId)
            throws IOException, FileNotFoundException
    {
        File cfg = Server.getResources().getPackageConfigDir("WmPRT");
        File file = resolveConfigFile(cfg, objectId);

        // A file that is already absent counts as deleted, so a repeated rollback does not fail
        // here.
        if(file.exists()) {
            file.delete();
        }
    }

    /**
     * Resolves objectId inside the config directory and refuses any name whose canonical path
     * lands outside it. For example, ../x.JCR throws FileNotFoundException. The trailing separator
     * stops a sibling such as a WmPRT2 directory from passing the prefix test.
     */
    private static File resolveConfigFile(File cfg, String objectId) throws IOException {
        File file = new File(cfg, objectId);
        String base = cfg.getCanonicalPath();
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        if (!file.getCanonicalPath().startsWith(base)) {
            throw new FileNotFoundException(objectId);
        }
        return file;
    }

    /**
     * Reads a config file, adds connection data to it and returns it re-encoded as text in the
     * given encoding. The decoded IData is changed only in memory; the file on disk is not
     * rewritten.
     */
    private static String getJCRFile(String objectId, String encoding, String listener)
            throws IOException, FileNotFoundException
    {
        File cfg = Server.getResources().getPackageConfigDir("WmPRT");
        File jcrFile = resolveConfigFile(cfg, objectId);
        String jcrFilePath = jcrFile.getAbsolutePath();
        // fails with FileNotFoundException when the file is missing
        new FileInputStream(jcrFilePath).close();
        // The coder both reads the file and encodes the result, so the returned text uses the same
        // encoding that GetObjects and the deploy paths decode with.
        IDataXMLCoder coder = new IDataXMLCoder(encoding);
        IData jcrIData = coder.readFromFile(jcrFile);

        // CSP files get their listener and IS sections from the content repository. Eform files
        // only get their stored password.
        if(listener != null) {
            IDataCursor cursor = jcrIData.getCursor();
            IData[] cspIData = getCSPListenerData(cursor, listener);
            IDataUtil.put(cursor, "cspListener", cspIData[0]);
            IDataUtil.put(cursor, "cspIS", cspIData[1]);

            cursor.destroy();
        } else {
            IDataCursor cursor = jcrIData.getCursor();

            // The friendly name is the file name without its last four characters, so hr.JCR gives
            // hr. Names shorter than four characters are not expected.
            String friendlyName = objectId.substring(0, (objectId.length()-4));
            IDataUtil.put(cursor, "password", getPassword(friendlyName, EForm.jcr));
            cursor.destroy();
        }
        // Convert the IData back into bytes.
        
        byte[] jcrFileBytes = coder.encodeToBytes(jcrIData);
        String jcrFileContent = new String(jcrFileBytes, encoding);
        return jcrFileContent;
    }

    private static IData[] getCSPListenerData(IDataCursor cursor, String listener) throws IOException {
            String host = IDataUtil.getString(cursor, "host");
            String port = IDataUtil.getString(cursor, "port");
            String friendlyName = IDataUtil.getString(cursor, "friendlyName");
            String login = IDataUtil.getString(cursor, "login");

            // The stored CSP password is written into the file data and also used below to connect
            // to the repository.
            String password = getPassword(friendlyName, EForm.csp);

            IDataUtil.put(cursor, "password", password);

            IData[] cspIData = new IData[2];
            IData listenerIData = null;
            try {
                WmSecureString passString = new WmSecureString(password);
                // A repository connection is opened with the file's host, port, login and stored
                // password to read the listener and its IS entry.
                EContentRepository repo = new EContentRepository(friendlyName, host, port, login, passString.toString());

                repo.listAllListenersIData(friendlyName);
                IData isIData = null;
                listenerIData =  repo.getListener(friendlyName, listener);
                if(listenerIData != null) {
                    IDataCursor listenerCursor = listenerIData.getCursor();
                    String isName = IDataUtil.getString(listenerCursor, "isName");
                    IDataUtil.put(listenerCursor, "cspServerFriendlyName", friendlyName);
                    IDataUtil.put(listenerCursor, "cspListenerFriendlyName", listener);

                    String hiddenUpdate = IDataUtil.getString(listenerCursor, "hiddenUpdate");
                    String crud = IDataUtil.getString(listenerCursor, "crud");

                    // A hiddenUpdate value of exactly Yes makes the event type CREATE; otherwise
                    // the crud value is used as the event type.
                    if("Yes".equals(hiddenUpdate)) {
                        IDataUtil.put(listenerCursor, "eventType", "CREATE");
                    } else {
                        IDataUtil.put(listenerCursor, "eventType", crud);
                    }
                    // cmpStartNodes and filter are copied under the names nodeIDs and
                    // searchFilter, keeping the originals.
                    IDataUtil.put(listenerCursor, "nodeIDs", IDataUtil.get(listenerCursor, "cmpStartNodes"));
                    IDataUtil.put(listenerCursor, "searchFilter", IDataUtil.get(listenerCursor, "filter"));
                    listenerCursor.destroy();

                    // Slot 0 holds the listener and slot 1 its IS data. If the listener is not
                    // found, both slots stay null.
                    isIData = getCSPISData(repo, isName);
                    cspIData[0] = listenerIData;
                    cspIData[1] = isIData;
                }
            } catch(Exception e) {
                // Every repository failure is rethrown as an IOException, which the callers of
                // getJCRFile report as a missing or unreadable file.
                e.printStackTrace();
                throw new IOException(e);
            }
            return cspIData;
    }

    /**
     * Turns the repository's IS entry into the isHost, isPort, isLogin and isPassword keys,
     * splitting the host value at its first colon. For example, is1:5555 gives host is1 and port
     * 5555. The host must contain a colon. A missing entry returns null.
     */
    private static IData getCSPISData(EContentRepository repo, String isName) {
        IData isIData = repo.getIS(isName);
        if(isIData != null) {
            IDataCursor isCursor = isIData.getCursor();
            String isHostPort = IDataUtil.getString(isCursor, "host");
            int colon = isHostPort.indexOf(":");

            String isHost = isHostPort.substring(0, colon);
            String isPort = isHostPort.substring(colon + 1);
            String isLogin = IDataUtil.getString(isCursor, "login");
            String isPassword = IDataUtil.getString(isCursor, "isPassword");
            isCursor.destroy();

            isIData = IDataFactory.create();
            isCursor = isIData.getCursor();
            IDataUtil.put(isCursor, "isHost", isHost);
            IDataUtil.put(isCursor, "isPort", isPort);
            IDataUtil.put(isCursor, "isLogin", isLogin);
            IDataUtil.put(isCursor, "isPassword", isPassword);
            isCursor.destroy();
        }

        return isIData;
    }

    /**
     * Writes objectData as the whole file content in the given encoding, replacing any existing
     * file. Closing the buffered writer in the finally block also closes the stream beneath it.
     */
    private static void putJCRFile(String objectId, String objectData, String encoding)
            throws IOException, FileNotFoundException
    {
        File cfg = Server.getResources().getPackageConfigDir("WmPRT");
        File jcrFile = resolveConfigFile(cfg, objectId);
        String jcrFilePath = jcrFile.getAbsolutePath();
        FileOutputStream fos = new FileOutputStream(jcrFilePath);
        OutputStreamWriter out = new OutputStreamWriter(fos, encoding);
        Writer output = new BufferedWriter(out);
        try {
            output.write(objectData);
        } finally {
            output.close();
        }
    }

    /**
     * Builds one XML text from every definition table of a process version, for GetObjects to send
     * and putModelMetaData to insert. It returns null when the id has no colon or a lookup or the
     * encoding fails. It returns an empty string when the definition lookup reports ERROR.
     */
    private static String getModelMetaData(List<IData> messages, String objectType, String objectId,
                                    boolean findPreviousVersion, String encoding) 
    {
        byte[] encodedProcess = null;
        String encodedProcessString = null;

        IData input, resultProcessDefinition, resultStepDefinitions, resultProcessImages;
        IData resultStepTransitionDefinitions,resultCustomFieldDefinitions,resultGenerationReceipt, resultStageDefinitions;

        resultProcessDefinition = resultStepDefinitions = resultProcessImages = null;
        resultStepTransitionDefinitions = resultCustomFieldDefinitions = resultGenerationReceipt = resultStageDefinitions = null;

        int colonIndex = objectId.lastIndexOf(":");
        if (colonIndex == -1) {
            ModelerUtils.logBadObjectId(messages, objectId);
            return null;
        }


        String processVersion = objectId.substring(colonIndex + 1);
        String processKey = objectId.substring(0, colonIndex);


        input = null;
        String ProcessType = "";                                // new process type - BamProcess

        try{
            // With findPreviousVersion set, the version in the id is replaced by the process's
            // enabled version before anything else is read.
            if(findPreviousVersion) {
                input = getInputIData(processKey, processVersion, 0);
                resultProcessDefinition = Service.doInvoke("wm.designer.metadata.AuditLogAccess", "getEnabledProcessFromProcessDefTable", input);
                processVersion = IDataUtil.getString(resultProcessDefinition.getCursor(), "processVersion");
            }
            input = null;
            input = getInputIData(processKey, processVersion, 0);
            resultProcessDefinition = Service.doInvoke("wm.designer.metadata.AuditLogAccess", "getProcessDefTable", input);
            // An ERROR status from the definition lookup means the version does not exist. The
            // empty result is read by GetObjects as a missing model.
            int returnStatus = IDataUtil.getInt(resultProcessDefinition.getCursor(), "status", 0);
            if(returnStatus == ModelerUtils.ERROR.intValue()) {
                System.out.println(" Process was not found ");
                return "";
            }
            input = null;
            // The stored deployment version, 0 when absent, selects the rows of all the other
            // tables, so they all match the same deployment.
            Integer deployVer = IDataUtil.getInt(resultProcessDefinition.getCursor(), "deploymentversion", 0);
            input = getInputIData(processKey, processVersion, deployVer);
            resultStepDefinitions = Service.doInvoke("wm.designer.metadata.AuditLogAccess", "getStepDefinitionTable", input);

            input = null;
            input = getInputIData(processKey, processVersion, deployVer);
            resultProcessImages =  Service.doInvoke("wm.designer.metadata.AuditLogAccess", "getProcessImageTable", input);

            resultStepTransitionDefinitions = Service.doInvoke("wm.designer.metadata.AuditLogAccess", "getTransDefTable", input);

            resultStageDefinitions = Service.doInvoke("wm.designer.metadata.AuditLogAccess", "getStageDefTable", input);

            resultCustomFieldDefinitions = Service.doInvoke("wm.designer.metadata.AuditLogAccess", "getCustomDefTable", input);

            resultGenerationReceipt = Service.doInvoke("wm.designer.metadata.AuditLogAccess", "getGenerationReceiptTable", input);
            IDataCursor outCursor = resultGenerationReceipt.getCursor();

            // BAM Type Process has no generation receipt

            Object obj = IDataUtil.get(outCursor, "receipt");
            // A process without a receipt is marked BamProcess, and putModelMetaData then skips
            // the receipt insert.
            if (obj == null) {
                ProcessType =  "BamProcess";
            }

        } catch (Exception e) {
            ModelerUtils.logMetaDataError(messages, processKey, e);
            e.printStackTrace();

            return null;
        }

        // Package the parts together. We just reuse the individual IData objects so once we destroy processMetaData
        // we need to make sure we don't destroy the other structures as well.
        IData processMetaData = IDataFactory.create();
        IDataCursor processMetaDataCursor = processMetaData.getCursor();

        // The definition and receipt results are stored as whole IData, while the other results
        // contribute only their one named array each.
        IDataUtil.put(processMetaDataCursor,"modelDetails",resultProcessDefinition);

        IDataCursor stepdefCursor = resultStepDefinitions.getCursor();
        IDataUtil.put( processMetaDataCursor,"stepList",IDataUtil.getIDataArray( stepdefCursor,"stepList"));
        stepdefCursor.destroy();

        IDataCursor imageCursor = resultProcessImages.getCursor();
        IDataUtil.put( processMetaDataCursor,"imageDetails",IDataUtil.getIDataArray( imageCursor,"imageDetails"));
        imageCursor.destroy();

        IDataCursor transCursor = resultStepTransitionDefinitions.getCursor();
        IDataUtil.put( processMetaDataCursor,"stepTransitionDetails",IDataUtil.getIDataArray( transCursor,"stepTransitionDetails"));
        transCursor.destroy();

        IDataCursor stageCursor = resultStageDefinitions.getCursor();
        IDataUtil.put( processMetaDataCursor,"stageDetails",IDataUtil.getIDataArray( stageCursor,"stageDetails"));
        stageCursor.destroy();

        IDataCursor customCursor = resultCustomFieldDefinitions.getCursor();
        IDataUtil.put( processMetaDataCursor,"customLogFieldDetails",IDataUtil.getIDataArray( customCursor,"customLogFieldDetails"));
        customCursor.destroy();



        IDataUtil.put(processMetaDataCursor,"generationReceipt", resultGenerationReceipt);
        customCursor.destroy();

        // The version stored here is the one actually read, which differs from the requested one
        // when findPreviousVersion was set.
        IDataUtil.put(processMetaDataCursor,"processVersion", processVersion);
        IDataUtil.put(processMetaDataCursor,"processKey", processKey);
        IDataUtil.put(processMetaDataCursor,"processType", ProcessType);        // add new flag to ModelDetails

        processMetaDataCursor.destroy();

        try{
            IDataXMLCoder coder = new IDataXMLCoder(encoding);
            // An encoding failure is logged and leaves the result null, which GetObjects treats as
            // missing.
            encodedProcess = coder.encodeToBytes(processMetaData);
            encodedProcessString = new String(encodedProcess, encoding);
        } catch (IOException e) {
            ModelerUtils.logEncodeFailureError(messages, processKey, e.getLocalizedMessage());
        }

        return encodedProcessString;
    }

    /**
     * Inserts a decoded model in a fixed order. The process definition goes first; if a cluster
     * constraint is found after that insert, the method returns. Otherwise it reads back the last
     * deployment version, stamps that number on the receipt and on every image, custom field,
     * transition, stage and step row, and inserts them. Any failure is rethrown as a plain
     * Exception.
     */
    public static void putModelMetaData(IData pipeline) throws Exception {

        IDataCursor cursor = pipeline.getCursor();
        IData processDetails = IDataUtil.getIData(cursor, "modelDetails");
        IDataCursor processCursor = processDetails.getCursor();
        
        // Zero out any tentative version
        // deployTime
        processCursor.first("deploymentversion");
        // The zeroed version and time go into the definition insert below, and the real deployment
        // version is read back only after that insert.
        processCursor.setValue( new Integer( 0) );

        processCursor.first("deployTime");
        processCursor.setValue( new Long( 0) );
        processCursor.destroy();
        
        try{
                // Insert process definition
            Service.doInvoke("wm.designer.metadata.AuditLogAccess", "insertToProcessDefTable", processDetails);

            // First check for the cluster constraint
            processCursor = processDetails.getCursor(); 
            String clusterConstraint = (String)IDataUtil.get(processCursor,"ClusterConstraint");
            processCursor.destroy();
            // A ClusterConstraint value of exactly true means the model is already deployed, so
            // none of the dependent rows are inserted.
            if(clusterConstraint != null && clusterConstraint.equals( "true")) {
                    System.err.println("WmDesigner(putModelMetadata): Cluster constraint detected, model already deployed");
                    return;
            }        
            
            // Get last deployment version
            IData returnData = Service.doInvoke("wm.designer.metadata.AuditLogAccess", "getLastDeploymentVersion", processDetails);
            int deployVersion = IDataUtil.getInt( returnData.getCursor(), "deploymentversion", 0);

            // The receipt entry and processType are both required here. getModelMetaData always
            // sets processType, to BamProcess or to an empty string.
            IData generationDetails = IDataUtil.getIData(cursor,"generationReceipt");
            String processType = IDataUtil.getString(cursor,"processType");
            // update deployment version field here
            IDataCursor ic = generationDetails.getCursor();
            ic.first("deploymentversion");
            ic.setValue( deployVersion);
            ic.destroy();
            
            // Don't put generation Receipt if it is a BAM Type Process
            if(!processType.equals( "BamProcess")) {
                Service.doInvoke("wm.designer.metadata.AuditLogAccess", "insertToGenerationReceiptTable", generationDetails);
            }
            // Each child array is optional; a null array is skipped, and each present row is
            // inserted after its version is stamped.
            IData[] imageDetails = IDataUtil.getIDataArray(cursor,"imageDetails");
            if (imageDetails != null) {
                for ( int i =0; i < imageDetails.length; i++) {
                    ic = imageDetails[ i].getCursor();
                    ic.first("deploymentversion");
                    ic.setValue( deployVersion  );
                    ic.destroy();
                Service.doInvoke("wm.designer.metadata.AuditLogAccess", "insertToProcessImageTable", imageDetails[i]);
                }
            }
            IData[] logFieldDetails = IDataUtil.getIDataArray(cursor,"customLogFieldDetails");
            if ( logFieldDetails != null) {
                for ( int i =0;  i < logFieldDetails.length; i++) {
                    ic = logFieldDetails[ i].getCursor();
                    ic.first("deploymentversion");
                    ic.setValue( deployVersion  );
                    ic.destroy();
                Service.doInvoke("wm.designer.metadata.AuditLogAccess", "insertToCustomDefTable", logFieldDetails[i]);
                }
            }
            IData[] transDetails= IDataUtil.getIDataArray(cursor,"stepTransitionDetails");
            if (transDetails != null) {
                for ( int i =0;  i < transDetails.length; i++) {
                    ic = transDetails[ i].getCursor();
                    ic.first("deploymentversion");
                    ic.setValue( deployVersion );
                    ic.destroy();
                Service.doInvoke("wm.designer.metadata.AuditLogAccess", "insertToTransDefTable", transDetails[i]);
                }
            }
            IData[] stageDetails= IDataUtil.getIDataArray(cursor,"stageDetails");
            if (stageDetails != null){
                for ( int i =0;  i < stageDetails.length; i++) {
                    ic = stageDetails[ i].getCursor();
                    ic.first("deploymentversion");
                    ic.setValue( deployVersion  );
                    ic.destroy();
                Service.doInvoke("wm.designer.metadata.AuditLogAccess", "insertToStageDefTable", stageDetails[i]);
                }
            }
             
            IData[] stepDetails= IDataUtil.getIDataArray(cursor,"stepList");
            if (stepDetails != null){
                for ( int i =0;  i < stepDetails.length; i++) {
                    ic = stepDetails[ i].getCursor();
                    ic.first("deploymentversion");
                    ic.setValue( deployVersion  );
                    ic.destroy();
                    Service.doInvoke("wm.designer.metadata.AuditLogAccess", "insertToStepDefTable", stepDetails[i]);
                }
            }
        } catch (Exception e) {
            throw new Exception( e.fillInStackTrace());
        }
    }

    /**
     * Builds the lookup input shared by the AuditLogAccess calls: procID, processVersion and
     * deploymentversion stored as an int.
     */
    private static IData getInputIData(String objectId, String processVersion, int depVersion)
    {
        IData input = IDataFactory.create();
        IDataCursor inCursor = input.getCursor();
        IDataUtil.put(inCursor, "procID", objectId);
        IDataUtil.put(inCursor, "processVersion", processVersion);
        IDataUtil.putInt(inCursor, "deploymentversion", depVersion);
        inCursor.destroy();

        return input;
    }




      /**
       * This service is used by WmDesigner service extractAndDeploy to list
       * designer artifacts remotely on a different IS
       * @param pipeline The pipeline
       */
      public static final void ListObjects(
        IData pipeline
      )
        throws ServiceException
      {
        // --- <<IS-START-IMPORTS>> ---
        // input
        IDataCursor pipelineCursor = pipeline.getCursor();
        String typeName = IDataUtil.getString(pipelineCursor,"objectType");
        // Only ProcessModel listings are supported; any other value gets an ERROR status and an
        // early return.
        if (typeName == null || !typeName.equals("ProcessModel")) {
            IDataUtil.put(pipelineCursor, "message", "Failed to listObjects: expecting typeName=ProcessModel, instead found typeName=" + typeName);
            IDataUtil.put(pipelineCursor, "status", ModelerUtils.ERROR);
            return;
        }
        pipelineCursor.destroy();

        // pipeline - alternate approach
        IDataCursor outputPipeline = pipeline.getCursor();

        try{
            // get the last deployed processes
            IData input = IDataFactory.create();
            // Only the last deployed version of each process is listed.
            IData result = Service.doInvoke("wm.designer.metadata.AuditLogAccess", "getLastDeployedProcessList", input);

            IDataCursor resultCur = result.getCursor();

            IData[] processList = (IData[])IDataUtil.get(resultCur,"processList");
            resultCur.destroy();

            // An empty or missing list gets a WARNING and no objectKeys entry.
            if (processList == null || processList.length < 1) {
                IDataUtil.put(outputPipeline, "message", "no processes");
                IDataUtil.put(outputPipeline, "status", ModelerUtils.WARNING);
                return;
            } 
            IDataUtil.put(outputPipeline, "message", "Success");
            IDataUtil.put(outputPipeline, "status", ModelerUtils.SUCCESS);

            IData returnObject;
            IDataCursor cursor;
            String processName, processPath, processVersion, uniqueId, processId;
            StringTokenizer tokens;
            String[] pathArray;
            IData[] objectKeys = new IData[processList.length];

            for (int i=0; i < processList.length; i++) {

                IDataCursor processCursor = processList[i].getCursor();
               
                // Each key repeats the shape GetObjects expects. For process p1, version 3 and
                // label Order, the id is p1:3 and both name and fullName are Order_3.
                returnObject = IDataFactory.create();
                cursor = returnObject.getCursor();

                processName = (String)IDataUtil.get(processCursor,"processLabel");
                cursor.insertAfter("type", "ProcessModel");
                
                processId = (String)IDataUtil.get(processCursor,"processId");
                processVersion = (String)IDataUtil.get(processCursor,"processVersion");
                uniqueId =  processId + ":" + processVersion;
                cursor.insertAfter("id", uniqueId);
                cursor.insertAfter("name", processName + "_" + processVersion);

                processPath = IDataUtil.getString(processCursor,"processPath");

                // Prepare path

                pathArray = null;
                // The path is split on slashes, and StringTokenizer drops empty pieces, so /a//b
                // gives a and b. A null or empty path gives an empty array.
                if (processPath != null && !processPath.equals("")) {
                    tokens = new StringTokenizer(processPath,"/");
                    //                create an array with the correct size

                    pathArray =  new String[tokens.countTokens()];

                    // build the path array

                    int t =0;
                    while (tokens.hasMoreTokens())  {
                        String nextToken = tokens.nextToken();
                        pathArray[t] = nextToken;
                        t++;
                    }
                } else {
                    pathArray = new String[0];
                }

                // insertAfter adds each entry after the one before, so the keys keep this order:
                // type, id, name, path, parentId and fullName.
                cursor.insertAfter("path", pathArray);
                cursor.insertAfter("parentId", null);
                cursor.insertAfter("fullName", processName + "_" + processVersion);

                objectKeys[i] = returnObject;
                cursor.destroy();
                processCursor.destroy();
            }
            IDataUtil.put(outputPipeline, "objectKeys", objectKeys);

        } catch (Exception e) {
            // Any failure while reading or building the list gives an ERROR status with a database
            // hint in place of objectKeys.
            String statusMessage = "Problem getting data from the database. Please make sure your Database is correctly configured on the IS";
            IDataUtil.put(outputPipeline, "message", statusMessage);
            IDataUtil.put(outputPipeline, "status", ModelerUtils.ERROR);
            e.printStackTrace();
            System.out.println(e.toString());
            e.printStackTrace();

        }
        outputPipeline.destroy();
        // --- <<IS-END>> ---
      }



      /**
       * This service is used by WmDesigner service extractAndDeploy to ping
       * the server for a different IS
       * @param pipeline The pipeline
       */
      public static final void Ping(
        IData pipeline
      )
        throws ServiceException
      {
        // --- <<IS-START-IMPORTS>> ---
        // input
        IDataCursor cursor = pipeline.getCursor();
        String type = IDataUtil.getString(cursor,"type");
        cursor.destroy();
        String version = null;

        List<IData> messages = new ArrayList<IData>();

        // Only ProcessModel requests get the WmDesigner package version; any other type, or a
        // failed lookup, returns a null version.
        if( type != null &&  type.equals("ProcessModel")){
        // output
            try {
                version = ModelerUtils.getPackageVersion("WmDesigner");
            } catch (Exception e) {
                ModelerUtils.logException(messages, e);
                ModelerUtils.writeMessagesToPipeline(pipeline, messages);
            }
        } 
        
        IDataCursor pipelineCursor1 = pipeline.getCursor();
        IDataUtil.put( pipelineCursor1, "version", version );
        pipelineCursor1.destroy();

        
        // --- <<IS-END>> ---

        
      }



      /**
       * This service is used by WmDesigner service extractAndDeploy to verify
       * designer artifacts on another IS
       * @param pipeline The pipeline
       */
      public static final void VerifyObject(
        IData pipeline
      )
        throws ServiceException
      {
        // --- <<IS-START-IMPORTS>> ---
        Boolean exists = Boolean.FALSE;
        String objectId = null;

        // pipeline
        List<IData> messages = new ArrayList<IData>();

        String type = "";
        IDataCursor pipelineCursor = pipeline.getCursor();
        IData objectKey = IDataUtil.getIData(pipelineCursor,"objectKey");
        if (objectKey != null) {
            IDataCursor objectKeyCursor = objectKey.getCursor();
            objectId = IDataUtil.getString(objectKeyCursor,"id");
            type = IDataUtil.getString(objectKeyCursor, "type");
            objectKeyCursor.destroy();

            // Process models are checked in the definition table, and eform or csp files through
            // getJCRFile. Any other type gets a WARNING with exists set to false.
            if (type != null && (type.equals("ProcessModel") || type.equals("eform") || "csp".equals(type))) { // allow Modeler Processes and JCR files
                ModelerUtils.clearPipeline(pipeline);
                if (type.equals("ProcessModel")) {
                    KeyVersion keyVersion = new KeyVersion();
                    // A missing version in the id is first resolved to the latest stored one, so
                    // an id without a colon checks that latest version.
                    keyVersion = getKeyVersion(objectId, messages, pipeline);
                    exists = verifyProcessModel(keyVersion, pipeline);
                } else {
                    exists = verifyEform(objectId, messages, pipeline);
                }

                IDataUtil.put(pipelineCursor,"exists",exists);
                pipelineCursor.destroy();
            } else { // take care of wrong object type
                IDataUtil.put(pipelineCursor, "message", type + " is not the expected object type: ProcessModel");
                IDataUtil.put(pipelineCursor, "status", ModelerUtils.WARNING);
                IDataUtil.put(pipelineCursor,"exists",exists);
                pipelineCursor.destroy();
            }
            return;
        } else {
            ModelerUtils.clearPipeline(pipeline);
            IDataUtil.put(pipelineCursor, "message", "Object key is null");
            IDataUtil.put(pipelineCursor, "status", ModelerUtils.WARNING);
            IDataUtil.put(pipelineCursor,"exists",exists);
            pipelineCursor.destroy();
            return;
        }


        // --- <<IS-END>> ---

                
      }

      /**
       * Immutable pair of process key and version that carries getKeyVersion's result to
       * verifyProcessModel.
       */
      private static final class KeyVersion {
          private String key;
          private String version;
          
          public KeyVersion() {
              this.key = "";
              this.version="";
          }
          
          public KeyVersion(String key, String version) {
              this.key = key;
              this.version = version;
          }
          
          public String getKey() {
              return key;
          }
          
          public String getVersion() {
              return version;
          }
      } 
      
      /**
       * Splits the id at its last colon into key and version. A missing or empty version, as in
       * abc or abc:, is replaced by the latest stored version. If that lookup fails, the error is
       * written to the pipeline and the version stays empty.
       */
      private static final KeyVersion getKeyVersion(String objectId, List<IData> messages, IData pipeline) {
          IData in, out;
          IDataCursor cIn, cOut;
          
          int colonIndex = objectId.lastIndexOf(":");
          
          String processKey = objectId;
          String processVersion = "";
          if (colonIndex > -1) {
              processKey = objectId.substring(0,colonIndex);
              processVersion = objectId.substring(colonIndex + 1);
          }
          // If processVersion not exist then get the latest version
          if (processVersion == null || processVersion.equals("")) {
              
              in = IDataFactory.create();
              cIn = in.getCursor();
              IDataUtil.put(cIn, "procID", processKey);
              cIn.destroy();

              try {
                  out = Service.doInvoke("wm.designer.metadata.AuditLogAccess", "getLatestProcessVersion", in);
                  cOut = out.getCursor();
                  processVersion = IDataUtil.getString(cOut,"processVersion");
                  cOut.destroy();
              } catch (Exception se) {
                  ModelerUtils.logException(messages, se);
                  ModelerUtils.writeMessagesToPipeline(pipeline, messages);
                  se.printStackTrace();
                 
              }
          }
 
          return new KeyVersion(processKey, processVersion);
      }
    
      /**
       * The process counts as existing only when the definition lookup returns a non-empty label;
       * the message and status are written either way.
       */
      private static final Boolean verifyProcessModel(KeyVersion keyVersion, IData pipeline) {

          Boolean exists = Boolean.FALSE;
          
          String processKey = keyVersion.getKey();
          String processVersion = keyVersion.getVersion();
          
          IDataCursor pipelineCursor = pipeline.getCursor();
          
          try{
               IData input = IDataFactory.create();
               IDataCursor cin = input.getCursor();
               IDataUtil.put(cin, "procID", processKey);
               IDataUtil.put(cin, "processVersion", processVersion);
               cin.destroy();

               IData result = Service.doInvoke("wm.designer.metadata.AuditLogAccess", "getProcessDefTable", input);

               IDataCursor resultCur = result.getCursor();
               String processLabel = IDataUtil.getString(resultCur,"label");
               resultCur.destroy();
             
               if ( processLabel != null && !processLabel.equals("")) {
                   IDataUtil.put(pipelineCursor, "message", "found process: " + processLabel);
                   IDataUtil.put(pipelineCursor, "status", ModelerUtils.SUCCESS);
                   exists = Boolean.TRUE;
                   
               } else {
                   IDataUtil.put(pipelineCursor, "message", "no processes");
                   IDataUtil.put(pipelineCursor, "status", ModelerUtils.WARNING);
               }
          } catch (Exception e) {
              e.printStackTrace();
              IDataUtil.put(pipelineCursor, "message", "Failed to list all of the modeler processes");
              IDataUtil.put(pipelineCursor, "status", ModelerUtils.ERROR);
          }
          
          pipelineCursor.destroy();  
          
          return exists;
      }
     
    /**
     * Uses the same semicolon rule as GetObjects. A read failure gives ERROR and false, an empty
     * text gives a WARNING, and any content counts as found.
     */
    private static final Boolean verifyEform(String objectId, List<IData> messages, IData pipeline) {
        
        Boolean exists = Boolean.FALSE;
        IDataCursor pipelineCursor = pipeline.getCursor();
        String jcrFileContents = null;
        try {
            int index = 0;
          if ((index = objectId.indexOf(";")) > 0) {
              String listener = objectId.substring(index+1);
              jcrFileContents = getJCRFile(objectId.substring(0,index), "UTF-8", listener);
          } else {
              jcrFileContents = getJCRFile(objectId, "UTF-8", null);
          }
        }catch (IOException ioe) { 
              IDataUtil.put(pipelineCursor, "status", ModelerUtils.ERROR);
              IDataUtil.put(pipelineCursor, "message", ModelerUtils.msg(resourceBundle, "8.147", new String[]{objectId}));
              pipelineCursor.destroy();
              return exists;
          }
        
        if (jcrFileContents != null && jcrFileContents.length() > 0) {
                  exists = Boolean.TRUE;
        }
       
        if (!exists) {
           IDataUtil.put(pipelineCursor, "message", "no JCR file, " + objectId);
           IDataUtil.put(pipelineCursor, "status", ModelerUtils.WARNING);
        } else {
           IDataUtil.put(pipelineCursor, "message", "found JCR file, " + objectId);
           IDataUtil.put(pipelineCursor, "status", ModelerUtils.SUCCESS);
        }
        pipelineCursor.destroy();  
        
        return exists;
    }

      /**
       * Extracts a process model and deploys it again through GetObjects and
       * DeployObjects.
       * @param pipeline The pipeline
       */
      public static final void TestDeployObjects(
        IData pipeline
      )
        throws ServiceException
      {
        // pipeline
        IDataCursor cursor = pipeline.getCursor();
        // The object id is built as procID:processVersion, so both inputs are expected in the
        // pipeline.
        String id = IDataUtil.getString(cursor, "procID") + ":" + IDataUtil.getString(cursor,"processVersion");
        IData[] projectProperties = IDataUtil.getIDataArray(cursor, "pluginProjectProperties");
        cursor.destroy();

        IData objKey = IDataFactory.create();
        IDataCursor oc = objKey.getCursor();
        IDataUtil.put(oc,"type","ProcessModel");
        IDataUtil.put(oc,"id", id);
        oc.destroy();

        IData iDataArray[] = new IData[1];
        iDataArray[0] = objKey;

        IData input = IDataFactory.create();
        IDataCursor c = input.getCursor();
        IDataUtil.put(c, "objectKeys", iDataArray);
        c.destroy();

        // GetObjects and DeployObjects share one IData. GetObjects leaves its objects there, and
        // the plugin properties, or an empty array, are added before the deployment reads them.
        GetObjects(input);
        IDataUtil.put(input.getCursor(), "pluginProjectProperties", projectProperties != null ? projectProperties : new IData[0]);
        DeployObjects(input);
        
      }
    
      // --- <<IS-START-SHARED>> ---
    // --- <<IS-END-SHARED>> ---
}
