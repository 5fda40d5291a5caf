package wm.designer.deployer;

import com.softwareag.deployer.common.persistence.CheckpointedArtifact;
import com.softwareag.deployer.common.persistence.DeliveredArtifact;
import com.softwareag.deployer.common.persistence.PersistenceException;
import com.softwareag.deployer.common.persistence.PersistenceManager;
import com.softwareag.deployer.common.persistence.factory.PersistenceManagerFactory;
import com.webmethods.core.xml.XmlFile;
import com.webmethods.deployer.common.acdl.AcdlAsset;
import com.webmethods.deployer.common.acdl.AcdlAssetImplementation;
import com.webmethods.deployer.common.acdl.AcdlAssetImplementationDetail;
import com.webmethods.deployer.common.acdl.AcdlAssetProperty;
import com.webmethods.deployer.common.acdl.AcdlCompositeAsset;
import com.webmethods.deployer.common.acdl.AcdlManager;
import com.webmethods.process.metadatadeployer.MetadataDeployer;
import com.webmethods.process.metadatadeployer.ProcessAuditJDBCConnection;
import com.webmethods.process.model.IBusinessProcessDiagram;
import com.webmethods.process.model.impl.BusinessProcessDiagram;
import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;
import com.wm.lang.ns.NSName;
import com.wm.soap.encoding.ISO8601DateTimeCoder;
import com.wm.util.Base64;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import wm.designer.Debug;
import wm.designer.Modeler;
import wm.designer.ModelerConstants;
import wm.designer.ModelerUtils;

/**
 * All deployer state lives in static fields shared by every call. Entry services reset messages at
 * their start, and helpers append to whichever list is current. The entry services that use this
 * state are synchronized on the class, so such calls run one at a time.
 */
public final class spiImpl implements ModelerConstants {

  // state variables for BPD file
  private static String bpdFileName = null;
  /**
   * Set by getBpdFromComposite from the first implementation detail named "processId".
   * DeployObjectsWithACDLImpl later reads it for the package scan, and testCheckpoint reads it for
   * its asset entry.
   */
  private static String processId = null;
  /**
   * Read by getMessageAsIData as the fallback asset name for messages built without one.
   */
  private static String processAssetName = null;
  /**
   * Set from the first asset of the loaded composite. It labels deploy messages, and the text
   * before its first '/' becomes the diagram's current project.
   */
  private static String processAssetDisplayName = null;
  /**
   * Overwritten with the composite's implementation type on every load. deployMetadata compares it
   * with "bpmprocess", and every message reports it as "assetType".
   */
  private static String implementationType = "bpmprocess"; //default as per acdl
  /**
   * Set per artifact by Checkpoint and only read by the rollback messages, so a rollback reports
   * whatever name Checkpoint set last in this class.
   */
  private static String compositeName = null;

  /**
   * Product namespaces accepted by the entry services. Requests carrying any other namespace or
   * type are skipped.
   */
  private static final String BPM_TYPE = "BPM";
  private static final String PROCESS_TYPE = "ProcessModel";

  /**
   * Replaced with a new list at the start of the message-producing entry services. Helpers such as
   * reportError append to whichever list is current.
   */
  private static List<ResponseMessage> messages = null; // message logging
  /**
   * Created lazily by getPersistenceManager and then kept for the rest of the class's life.
   */
  private static PersistenceManager pm = null;
  /**
   * Directory under which the persistence manager stores files. The checkpoint message reports it.
   */
  private static String deploymentDirName = null;
  
  /**
   * First asset of the most recently loaded composite. DeployObjectsWithACDLImpl reads its
   * properties right after loading.
   */
  private static AcdlAsset processAsset = null;
  
  /**
   * Maps transition-definition column names to the map keys used by insertToTransDefTable.
   * initKeyMap fills it.
   */
  private static Map<String, String> keyMapTransDef = new HashMap<String, String>();
  
  /**
   * Maps step-definition column names to the keys used by insertToStepDefTable.
   */
  private static Map<String, String> keyMapStepDef = new HashMap<String, String>();
  
  /**
   * Maps process-image column names to the keys used by insertToProcessImageTable.
   */
  private static Map<String, String> keyMapImageDef = new HashMap<String, String>();
  
  /**
   * Maps custom-field column names to the keys used by insertToCustomDefTable.
   */
  private static Map<String, String> keyMapCustomDef = new HashMap<String, String>();
  
  /**
   * Maps process-definition column names to the keys used by insertToProcessDefTable.
   */
  private static Map<String, String> keyMapProcessDef = new HashMap<String, String>();

  /**
   * Returns a new instance of this class.
   * 
   * @return spiImpl
   */
  static spiImpl _newInstance() {
    return new spiImpl();
  }

  /**
   * Single instance, created when the class is initialised.
   */
  static final spiImpl _instance = _newInstance();

  static spiImpl _cast(Object o) {
    return (spiImpl) o;
  }

  /**
   * Deploys each base64-encoded ACDL/binary pair in "dx:assetArtifacts". Each pair is loaded into
   * a diagram and its metadata is written to the ProcessAudit database. Unless simulating, the
   * execution and tracking flags and the QoS settings from the asset properties are then applied
   * and the package is scanned. Messages are returned under "dx:acdlMessages".
   */
  public static final synchronized void DeployObjectsWithACDLImpl(
          IData pipeline)
          throws ServiceException {
    // Starts a fresh message list. ActivateDeployment calls this method and relies on this list
    // afterwards.
    messages = new ArrayList<ResponseMessage>();
    IDataCursor pipelineCursor = pipeline.getCursor();
    IData deployObjectsWithACDLRequest = IDataUtil.getIData(pipelineCursor,
            "tns:DeployObjectsWithACDLRequest");
    // The request is removed from the pipeline, so the response built below replaces it.
    IDataUtil.remove(pipelineCursor, "tns:DeployObjectsWithACDLRequest");
    
    // "simulate" is read from the outer pipeline, not from inside the request, which is where
    // ActivateDeployment puts it.
    boolean simulate = IDataUtil.getBoolean(pipelineCursor, "simulate", false);
    
    pipelineCursor.destroy();
    IDataCursor requestCursor = deployObjectsWithACDLRequest.getCursor();
    IData[] assetArtifacts = IDataUtil.getIDataArray(requestCursor,
            "dx:assetArtifacts");
    requestCursor.destroy();
    // deploy
    if (assetArtifacts != null) {
      ProcessAuditJDBCConnection conn = null;
      try {
        // get connection
        conn = getLocalProcessAuditConnection();
        IBusinessProcessDiagram bpd;
        for (IData assetArtifact : assetArtifacts) {
          // convert BinArtStream artifact to IBusinessProcessDiagram
          bpd = getBpdFromAssetArtifact(assetArtifact);
          // deploy metadata
          deployMetadata(bpd, conn, simulate);
          // The ACDL asset properties drive the enablement and QoS settings below.
          List<AcdlAssetProperty> props = processAsset.getProperties();
          // default to 5
          String logLevel  = "5";
          Map<String,String> resubmits = new HashMap<String,String>();
          // if not simulation, turn on QoS enabled
          if (simulate) {
            ResponseMessage m = new ResponseMessage("Simulated: "+processAssetDisplayName);
            messages.add(m);
          } else {
            // Each property is matched by name. "executionEnabled" and "trackingEnabled" switch
            // modes on only when their first value is "true" in any case, and "loggingLevel"
            // replaces the default. Any other name is taken as a step ID with a resubmission flag.
            // For example, "stepA"="true" becomes resubmits {stepA=true}.
            for ( AcdlAssetProperty prop : props ) {
              if (prop.getName().equals("executionEnabled")) {
                // Only the first value counts, and a property with no values is ignored.
                if ((!prop.getValues().isEmpty()) && ((String)prop.getValues().get(0)).equalsIgnoreCase("true")) {
                  setExecutionEnabled(bpd,conn);
                }
              } else if (prop.getName().equals("trackingEnabled")) {
                if ((!prop.getValues().isEmpty()) && ((String)prop.getValues().get(0)).equalsIgnoreCase("true")) {
                  setTrackingEnabled(bpd,conn);
                }
              } else if (prop.getName().equals("loggingLevel")) {
                if (!prop.getValues().isEmpty()) {
                  logLevel = (String)prop.getValues().get(0);
                }
              } else {
                // these will be all of the per step resub levels
                if (!prop.getValues().isEmpty()) {
                  // A later property with the same name overwrites the earlier entry.
                  resubmits.put(prop.getName(),(String)prop.getValues().get(0));
                }
              }
            }
            // QoS is applied after the enablement calls for the same model ID and version.
            setQoS(bpd,logLevel,resubmits,conn);
            ResponseMessage m = new ResponseMessage("Deployed: "+processAssetDisplayName);
            // After this message the package named by the diagram is scanned, using the static
            // processId and the diagram's version.
            messages.add(m);           
            // Scan after successful deploy
            ModelerUtils.scanPackage(bpd.getPackageName(), processId, bpd.getProcessVersion());              
          }

        }
      } catch (Exception e) {
        // Reported under the current display name. That name comes from the last composite whose
        // first asset was read, which is an earlier artifact if decoding failed first.
        reportError(processAssetDisplayName, "DeployObjectsWithACDLImpl", e);
      } finally {
        if (conn != null) conn.close();
      }
    }
    // Messages are converted in the order they were added.
    IData[] idataMessages = new IData[messages.size()];
    int i = 0;
    for (ResponseMessage message : messages) {
      idataMessages[i] = message.getMessageAsIData();
      i++;
    }
    
    IData response = IDataFactory.create();
    IDataCursor responseCursor = response.getCursor();
    // This response has no "successful" flag. Callers such as ActivateDeployment derive one from
    // the shared message list instead.
    IDataUtil.put(responseCursor, "dx:acdlMessages", idataMessages);
    responseCursor.destroy();

    pipelineCursor = pipeline.getCursor();
    IDataUtil.put(pipelineCursor, "tns:DeployObjectsWithACDLResponse", response);
    pipelineCursor.destroy();
    
  }
  
  /**
   * Wraps the caller's pipeline as the ActivateCheckpoint request. The response stays in the
   * wrapper and is not copied back to the caller.
   */
  public static final void testRollback(IData pipeline) {
    
    IData activateCheckpointIData = IDataFactory.create();
    IDataCursor cursor = activateCheckpointIData.getCursor();
    IDataUtil.put(cursor, "tns:ActivateCheckpoint", pipeline);
    cursor.destroy();
    ActivateCheckpoint(activateCheckpointIData);
    
  }
  
  /**
   * Wraps the caller's pipeline, which must hold "checkpointId", as the DeleteCheckpoint request.
   */
  public static final void testDeleteCheckpoint(IData pipeline) 
  throws Exception {

    IData deleteCheckpoint = IDataFactory.create();
    IDataCursor cursor = deleteCheckpoint.getCursor();
    
    IDataUtil.put(cursor, "tns:DeleteCheckpoint", pipeline);
    
    cursor.destroy();
    
    DeleteCheckpoint(deleteCheckpoint);
    
  }
  
  /**
   * Builds a one-identifier VerifyAssets request from the caller's "id" and "type" and copies the
   * response back into the caller's pipeline.
   */
  public static final void testVerifyAssets(IData pipeline) 
  throws Exception {
    
    IData verifyAsset = IDataFactory.create();
    IDataCursor cursor = verifyAsset.getCursor();
    
    IDataUtil.put(cursor, "productNamespace", BPM_TYPE);
    
    IDataCursor pipeCursor = pipeline.getCursor();
    
    String type = IDataUtil.getString(pipeCursor, "type");
    // A missing or empty type becomes "activate", so the delivered artifacts are checked by
    // default.
    if(type == null || (type != null && type.length() == 0)) {
      IDataUtil.put(pipeCursor, "type", "activate");
    }
    else
    {
      IDataUtil.put(pipeCursor, "type", type);
    }
    
    pipeCursor.destroy();
    
    IData[] assets = new IData[1];
    // The clone is taken after the type default is written, so the identifier carries it.
    assets[0] = IDataUtil.clone(pipeline);
    
    IDataUtil.put(cursor, "tns:assetIdentifiers", assets);
    
    cursor.destroy();
    
    IData pipe = IDataFactory.create();
    cursor = pipe.getCursor();
    
    IDataUtil.put(cursor, "tns:VerifyAssets", verifyAsset);
    
    cursor.destroy();
    
    // VerifyAssets writes its response into the wrapper pipe, which is read back below.
    VerifyAssets(pipe);
    
    IDataCursor responseCursor = pipe.getCursor();
    
    IData response = IDataUtil.getIData(responseCursor, "tns:VerifyAssetsResponse");
    
    responseCursor.destroy();
    
    IDataCursor pipelineCursor = pipeline.getCursor();
    IDataUtil.put(pipelineCursor, "tns:VerifyAssetsResponse", response);
    pipelineCursor.destroy();
    
  }
  
  /**
   * Deletes the checkpoint's rows from the process deploy table, then its file-based checkpointed
   * artifacts. Neither step resets messages or writes a response.
   */
  public static final synchronized void DeleteCheckpoint(IData pipeline)
      throws Exception {
    
    IDataCursor pipelineCursor = pipeline.getCursor();
    IData checkPointIData = IDataUtil.getIData(pipelineCursor, 
        "tns:DeleteCheckpoint");
    pipelineCursor.destroy();
    
    IDataCursor checkPointCursor = checkPointIData.getCursor();
    String checkpointID = IDataUtil.getString(checkPointCursor, "checkpointId");
    checkPointCursor.destroy();
    
    
    // A failure here propagates to the caller, and the file cleanup below does not run.
    ProcessAuditJDBCConnection conn = getLocalProcessAuditConnection();
    try {
      conn.deleteFromProcessDeployTable(checkpointID);
    } finally {
      conn.close();
    }
    // The file-based deletion runs only after the database delete finishes. Its failures are
    // logged without being rethrown.
    try {
      PersistenceManager fileManager = getPersistenceManager();
      fileManager.deleteCheckpointedArtifacts(checkpointID);
    }
    catch(Exception e) {
      logError("DeleteCheckpoint", e);
    }
    
    
  }
  
  /**
   * Wraps the caller's pipeline, which holds "deploymentId", as the DeleteDeliveredArtifacts
   * request.
   */
  public static final void testDeleteDeliveredArtifacts(IData pipeline) {
    IData data = IDataFactory.create();
    IDataCursor cursor = data.getCursor();
    IDataUtil.put(cursor, "tns:DeleteDeliveredArtifacts", pipeline);
    cursor.destroy();
    DeleteDeliveredArtifacts(data);
  }
  
  /**
   * Reads an ACDL file and a process file from the paths given, base64-encodes both into one
   * artifact and delivers it under the given deployment ID.
   */
  public static final void testDeliverArtifacts(IData pipeline) {
  
    IDataCursor cursor = pipeline.getCursor();
    String acdlFilename = IDataUtil.getString(cursor, "acdlFile");
    String processFilename = IDataUtil.getString(cursor, "processFile");
    String deploymentId = IDataUtil.getString(cursor, "deploymentId");
    String productNamespace = BPM_TYPE;
    cursor.destroy();
    
    File acdlFile = new File(acdlFilename);
    File processFile = new File(processFilename);
    FileInputStream acdlIn = null;
    FileInputStream processIn = null;
    try {
      acdlIn = new FileInputStream(acdlFile);
      processIn = new FileInputStream(processFile);
      int available = acdlIn.available();
      byte[] acdlBytes = new byte[available];
      acdlIn.read(acdlBytes);
      available = processIn.available();
      byte[] processBytes = new byte[available];
      processIn.read(processBytes);
      
      IData deliverAssetData = IDataFactory.create();
      IData[] artifacts = new IData[1];
      IData artifactsData = IDataFactory.create();
      cursor = artifactsData.getCursor();
      // "acdl" and "binary" are the keys that DeliverArtifacts decodes through getArtifactStream.
      IDataUtil.put(cursor, "acdl", new String(getBase64(acdlBytes)));
      IDataUtil.put(cursor, "binary", new String(getBase64(processBytes)));
      cursor.destroy();
      cursor = deliverAssetData.getCursor();
      artifacts[0] = artifactsData;
      IDataUtil.put(cursor, "artifacts", artifacts);
      IDataUtil.put(cursor, "productNamespace", productNamespace);
      IDataUtil.put(cursor, "deploymentId", deploymentId);
      cursor.destroy();
      IData deliverAssetPipe = IDataFactory.create();
      cursor = deliverAssetPipe.getCursor();
      IDataUtil.put(cursor, "tns:DeliverArtifacts", deliverAssetData);
      cursor.destroy();
      // Nothing from DeliverArtifacts is copied back to the caller's pipeline.
      DeliverArtifacts(deliverAssetPipe);
      
    }  catch (FileNotFoundException e) {
      logError("testDeliverArtifacts", e);
    } catch (IOException e) {
      logError("testDeliverArtifacts", e);
    }
    finally {
      // Close failures are ignored so that the second stream is still closed.
      if (acdlIn != null) {
        try {
          acdlIn.close();
        } catch (IOException e) {
          
        }
      }
      if (processIn != null) {
        try {
          processIn.close();
        } catch (IOException e) {
          
        }
      }
    }
    
  }
  
  /**
   * Builds a Checkpoint request from local files. The composite is loaded from the ACDL path and
   * the process binary, can optionally be deployed first, and its version and process ID are
   * passed as asset entries. The response is copied back into the caller's pipeline.
   */
  public static final synchronized void testCheckpoint(IData pipeline) {
    
    IDataCursor cursor = pipeline.getCursor();
    String acdlFilename = IDataUtil.getString(cursor, "acdlFile");
    String processFilename = IDataUtil.getString(cursor, "processFile");
    String checkpointId = IDataUtil.getString(cursor, "checkpointId");
    // When true, the loaded process is deployed for real before the checkpoint is taken.
    boolean deploy = IDataUtil.getBoolean(cursor, "deploy", false);
    String productNamespace = BPM_TYPE;
    cursor.destroy();
    
    File acdlFile = new File(acdlFilename);
    File processFile = new File(processFilename);
    FileInputStream acdlIn = null;
    FileInputStream processIn = null;
    
    // The Checkpoint request is filled in step by step on tnsCheckpoint's open cursor, which is
    // destroyed once the artifacts have been added.
    IData checkpointPipe = IDataFactory.create();
    IData tnsCheckpoint = IDataFactory.create();
    cursor = tnsCheckpoint.getCursor();
    IDataUtil.put(cursor, "productNamespace", productNamespace);
    IDataUtil.put(cursor, "checkpointId", checkpointId);
    
    try {
      
      IData[] artifacts = new IData[1];
      artifacts[0] = IDataFactory.create();
      
      IDataCursor artifactCursor = artifacts[0].getCursor();
      // Checkpoint parses compositeName for ".(" to find the model version. A plain path such as
      // "/tmp/a.acdl" has none, so Checkpoint reports an error for this artifact unless the path
      // contains ".(".
      IDataUtil.put(artifactCursor, "compositeName", acdlFilename);
      IDataUtil.put(artifactCursor, "productNamespace", productNamespace);
      
      acdlIn = new FileInputStream(acdlFile);
      processIn = new FileInputStream(processFile);
      int available = acdlIn.available();
      byte[] acdlBytes = new byte[available];
      acdlIn.read(acdlBytes);
      IData[] assets = new IData[2];
      assets[0] = IDataFactory.create();
      IDataCursor assetCursor = assets[0].getCursor();
      IBusinessProcessDiagram bpd = null;
      AcdlManager am = new AcdlManager();
      // The composite is loaded straight from the file path, not decoded from base64.
      AcdlCompositeAsset composite = am.loadFromFile(acdlFilename);
      // loadProcess may need to reset this FileInputStream, which throws when the binary is not a
      // zip holding a ".process" entry. The failure is then wrapped and logged below.
      bpd = getBpdFromComposite(composite, processIn);
      // deployMetadata uses the static bpdFileName, which only getBpdFromAssetArtifact sets.
      if (deploy) {
        ProcessAuditJDBCConnection conn = getLocalProcessAuditConnection();
        try {
          deployMetadata(bpd, conn, false);
        } finally {
          conn.close();
        }
      }

      assetCursor = assets[0].getCursor();
      // Each asset entry carries its value under "type": the model version here, and the static
      // processId in the second entry.
      IDataUtil.put(assetCursor, "id", "ModelVer");
      IDataUtil.put(assetCursor, "type", bpd.getProcessVersion());
      assetCursor.destroy();

      assets[1] = IDataFactory.create();
      assetCursor = assets[1].getCursor();
      IDataUtil.put(assetCursor, "id", "processId");
      IDataUtil.put(assetCursor, "type", processId);
      assetCursor.destroy();
      
      IDataUtil.put(artifactCursor, "assets", assets);
      
      artifactCursor.destroy();
      
      IDataUtil.put(cursor, "artifacts", artifacts);
      
      cursor.destroy();
      
      cursor = checkpointPipe.getCursor();
      IDataUtil.put(cursor, "tns:Checkpoint", tnsCheckpoint);
      cursor.destroy();
      // Checkpoint writes "tns:CheckpointResponse" into checkpointPipe, which is read back and
      // copied to the caller's pipeline.
      Checkpoint(checkpointPipe);
      IDataCursor responseCursor = checkpointPipe.getCursor();
      IData response = IDataUtil.getIData(responseCursor, 
          "tns:CheckpointResponse");
      responseCursor.destroy();
      IDataCursor pipelineCursor = pipeline.getCursor();
      IDataUtil.put(pipelineCursor, "tns:CheckpointResponse", response);
      pipelineCursor.destroy();
      
    } catch (Exception e) {
      logError("testCheckpoint", e);
    }
    finally {
      if (acdlIn != null) {
        try {
          acdlIn.close();
        } catch (IOException e) {
          
        }
      }
      if (processIn != null) {
        try {
          processIn.close();
        } catch (IOException e) {
          
        }
      }
    }
    
  }
  
  /**
   * Adds the column-to-key entries shared by all five tables.
   */
  private static final void addSimilarKeys(Map<String, String> keyMap) {
    
    // PROCESSKEY maps to "procID" in every table map.
    keyMap.put("PROCESSKEY", "procID");
    keyMap.put("MODELVERSION", "modelversion");
    keyMap.put("MODELVERSION", "modelversion");
    keyMap.put("DEPLOYMENTVERSION", "deploymentversion");
    
  }
  
  /**
   * Fills the five column-to-key maps. Running it again writes the same pairs, so repeated calls
   * leave the maps unchanged.
   */
  private static final void initKeyMap() {
    
    addSimilarKeys(keyMapTransDef);
    
    // Transition columns map to the keys that insertToTransDefTable reads.
    keyMapTransDef.put("SOURCESTEPID", "nodeID");
    keyMapTransDef.put("TARGETSTEPID","tarNodeID");
    keyMapTransDef.put("SOURCEX", "srcX");
    keyMapTransDef.put("SOURCEY", "srcY");
    keyMapTransDef.put("TARGETX", "tarX");
    keyMapTransDef.put("TARGETY", "tarY");
    keyMapTransDef.put("VISUALTYPE", "lineStyle");
    // The transition TYPE column becomes "isDataConn", and processTransDefData reads it as a
    // boolean.
    keyMapTransDef.put("TYPE", "isDataConn");
    keyMapTransDef.put("LABEL", "connLabel");
    keyMapTransDef.put("CONDITION", "condString");
    keyMapTransDef.put("LEVELCHANGE", "levelChange");
    
    // Step columns map to the keys that insertToStepDefTable reads.
    addSimilarKeys(keyMapStepDef);
    
    keyMapStepDef.put("STEPID", "nodeID");
    keyMapStepDef.put("STEPLABEL", "nodeLabel");
    keyMapStepDef.put("DESCRIPTION", "nodeDesc");
    keyMapStepDef.put("TYPE", "type");
    keyMapStepDef.put("IS_START", "startNodes");
    keyMapStepDef.put("IS_STOP", "stopNodes");
    keyMapStepDef.put("ICON", "stepIcon");
    keyMapStepDef.put("ICON_X", "stepDimX");
    keyMapStepDef.put("ICON_Y", "stepDimY");
    keyMapStepDef.put("ICON_WIDTH", "stepDimW");
    keyMapStepDef.put("ICON_HEIGHT", "stepDimH");
    keyMapStepDef.put("SERVER", "serverDesc");
    keyMapStepDef.put("COMPONENT", "component");
    keyMapStepDef.put("SUBPROCESSKEY", "key");
    keyMapStepDef.put("INLINESTEPID", "parentNodeId");
    keyMapStepDef.put("REFSTEPID", "refStepId");
    
    // Process-definition columns map to the keys that insertToProcessDefTable reads.
    addSimilarKeys(keyMapProcessDef);
    
    keyMapProcessDef.put("PROCESSLABEL", "label");
    keyMapProcessDef.put("PROCESSPATH", "path");
    keyMapProcessDef.put("DESCRIPTION", "description");
    keyMapProcessDef.put("CREATEDBY", "creator");
    keyMapProcessDef.put("SINGLESTOP", "singleStop");
    keyMapProcessDef.put("STOPCOUNT", "stopNodeSize");
    keyMapProcessDef.put("TYPE", "processType");
    keyMapProcessDef.put("TRACKINGENABLED", "trackingenabled");
    keyMapProcessDef.put("LOGGINGLEVEL", "minLogLevel");
    keyMapProcessDef.put("VOLATILETRACKING", "volTracking");
    keyMapProcessDef.put("VOLATILETRANSITIONS", "volTransitions");
    keyMapProcessDef.put("OPTIMIZELOCALLY", "optimizeLocally");
    keyMapProcessDef.put("PROCESSFILE", "processFile");
    
    // Custom-field columns map to the keys that insertToCustomDefTable reads.
    addSimilarKeys(keyMapCustomDef);
    
    keyMapCustomDef.put("STEPID", "nodeID");
    keyMapCustomDef.put("DOCUMENTTYPE", "docType");
    keyMapCustomDef.put("DOCUMENTNAME", "docName");
    keyMapCustomDef.put("FIELDNAME", "fieldName");
    keyMapCustomDef.put("FIELDALIAS", "fieldAlias");
    keyMapCustomDef.put("FIELDTYPE", "fieldType");
    keyMapCustomDef.put("TYPE", "dataItemType");
    keyMapCustomDef.put("INPUTFIELD", "isInput");
    
    // Image columns map to the keys that insertToProcessImageTable reads. Here STEPID becomes
    // "stepID" rather than "nodeID".
    addSimilarKeys(keyMapImageDef);
    
    keyMapImageDef.put("STEPID", "stepID");
    keyMapImageDef.put("PROCESSIMAGE", "image");
    keyMapImageDef.put("TYPE", "imageType");
    keyMapImageDef.put("WIDTH", "imageWidth");
    keyMapImageDef.put("HEIGHT", "imageHeight");
        
    
  }
  
  /**
   * Rolls back to a checkpoint. With checkpoint support in the database, each recorded process
   * version either has its definition rows copied back under a new deployment version or is
   * disabled. Otherwise the checkpointed artifacts on file are replayed. The response reports
   * success unless an ErrorMessage was added.
   */
  public static final synchronized void ActivateCheckpoint(IData pipeline)
  {
    // The message list must be reset before the first message is added below.
    messages = new ArrayList<ResponseMessage>();
    IDataCursor pipelineCursor = pipeline.getCursor();
    IData activateCheckPointIData = IDataUtil.getIData(pipelineCursor,
        "tns:ActivateCheckpoint");
    pipelineCursor.destroy();
    
    IDataCursor checkPointCursor = activateCheckPointIData.getCursor();
    String checkpointID = IDataUtil.getString(checkPointCursor, "checkpointId");
    
    // compositeName is the value last set by Checkpoint, not one taken from this request.
    ResponseMessage m = new ResponseMessage("Rollback: "+compositeName);
    messages.add(m);
    
    ProcessAuditJDBCConnection conn = null, readConn = null;
    try {
      
      conn = getLocalProcessAuditConnection();     
      // The process*Data helpers translate column names through the key maps, so the maps must be
      // filled before any of them runs.
      initKeyMap();
      
      // The deploy-table path is used only when the database reports ACDL checkpoint support.
      // Otherwise, or when no deploy data is recorded, the file-based path runs instead.
      if(conn.checkACDLCheckpointSupport()) {
        
        ResultSet processDefData;
        // Maps "processKey:modelVersion:deploymentVersion" strings to the stored generation
        // receipt bytes, which may be null.
        Map<String,Object> deployMap = conn.getProcessDeployData(checkpointID);
        // Reads of the last deployment version and of the enabled state go through this second
        // connection while conn holds the inserts.
        readConn = getLocalProcessAuditConnection();
        if(deployMap != null) {
          
          Iterator iter = deployMap.keySet().iterator();
          
          while(iter.hasNext()) {
            
            String key = (String)iter.next();
            byte[] receipt = (byte[])deployMap.get(key);
            // For example, the key "orders/Main:3:2" gives process key "orders/Main", model
            // version "3" and deployment version 2.
            String[] keys = key.split(":");
            String processKey = keys[0];
            String modelVer = keys[1];
            int deployVer = Integer.valueOf(keys[2]);
            
            // A recorded deployment version of 0 disables that model version instead of restoring
            // rows.
            if(deployVer == 0) {
              
              IData disableModel = IDataFactory.create();
              IDataCursor cursor = disableModel.getCursor();
              IDataUtil.put(cursor, "ProcessModelID", processKey);
              IDataUtil.put(cursor, "ProcessModelVersion", modelVer);
              cursor.destroy();
              
              NSName DISABLE_PROCESS = NSName.create("wm.prt.model:disableProcessForExecution");
              
              try {
                // A failed disable is logged, and the remaining entries are still processed.
                Service.doThreadInvoke(DISABLE_PROCESS, disableModel);
              } catch (Exception e2) {
                logError("ActivateCheckpoint", e2);
              }
              
            }
            else
            {
              
              // Holds what addGenerationReceipt needs to store the receipt again for this model
              // version.
              Map<String,Object> receiptMap = new HashMap<String,Object>();
              receiptMap.put("procID", processKey);
              receiptMap.put("modelVersion", modelVer);
              receiptMap.put("receipt", receipt);
              
              int deploymentVer;
              
              // Copies the process-definition rows recorded for this deployment version and
              // returns the new version number (last + 1). The other tables are then copied under
              // that same number.
              processDefData = conn.getProcessDefData(processKey, modelVer, deployVer);
              
              deploymentVer = processProcessDefData(processDefData, conn, readConn, false);
              
              // The connection is checked between table copies. A failure throws and ends the
              // whole rollback in the outer catch.
              conn.testDBConn();
              
              ResultSet processImageData; 
              processImageData = conn.getProcessImageData(processKey, 
                  modelVer, 
                  deployVer);
              
              // Images, steps, custom fields and transitions are copied in this order, each
              // stamped with the new deploymentVer.
              processProcessImageData(processImageData, conn, deploymentVer, false);
              
              conn.testDBConn();
              
              ResultSet processStepDefData;
              processStepDefData = conn.getProcessStepDefData(processKey, 
                  modelVer, 
                  deployVer);
              
              processProcessStepDefData(processStepDefData, conn, deploymentVer, false);
              
              conn.testDBConn();
              
              ResultSet customDefData;
              customDefData = conn.getCustomDefData(processKey, 
              modelVer, 
              deployVer);
              
              processCustomDefData(customDefData, conn, deploymentVer, false);
              
              conn.testDBConn();
              
              ResultSet processTransDefData;
              
              processTransDefData = conn.getProcessTransDefData(processKey, 
                  modelVer, 
                  deployVer);
              
              processTransDefData(processTransDefData, conn, deploymentVer, false);
              
              conn.testDBConn();
              
              // The receipt is stored again only when the deploy table held one for this key.
              if(receipt != null) {
                conn.addGenerationReceipt(receiptMap);
              }
              
              // Commits this entry's inserts before the next entry.
              conn.commit();
              
            }
            
          }
          
        }
        else
        {
          // Without any recorded deploy data, the file-based checkpoint is replayed for real.
          activateCheckpointedAssets(checkpointID, false);
        }
        
      }
      else
      {
        // Without checkpoint support in the database, the rollback uses the checkpointed artifacts
        // on file.
        activateCheckpointedAssets(checkpointID, false);
      }
      
    } catch (Exception e) {
      // Errors caught here are only logged, so they do not make "successful" false. Only the
      // ErrorMessages added by helpers do.
      logError("ActivateCheckpoint", e);
    } finally {
      if (conn != null) conn.close();
      if (readConn != null) readConn.close();
    }
    
    // The messages gathered during the rollback become the response's "messages" array.
    IData[] idataMessages = new IData[messages.size()];
    int i = 0;
    boolean success = true;
    for ( ResponseMessage message : messages ) {
      // Any single ErrorMessage makes the whole rollback unsuccessful.
      if (message instanceof ErrorMessage) success = false;
      idataMessages[i] = message.getMessageAsIData();
      i++;
    }
    
    IData response = IDataFactory.create();
    IDataCursor responseCursor = response.getCursor();
    IDataUtil.put(responseCursor, "successful", success);
    IDataUtil.put(responseCursor, "messages", idataMessages);
    responseCursor.destroy();
    
    pipelineCursor = pipeline.getCursor();
    IDataUtil.put(pipelineCursor, 
        "tns:ActivateCheckpointResponse", 
        response);
    pipelineCursor.destroy();
    
  }
  
  /**
   * Copies each transition row into a key map, replaces its deployment version with deployVer and
   * inserts all rows through conn. The X/Y coordinates are read as doubles, VISUALTYPE and
   * LEVELCHANGE as ints, TYPE as a boolean and every other column as a string.
   */
  private static void processTransDefData(ResultSet transDefData, 
      ProcessAuditJDBCConnection conn,
      int deployVer,
      boolean sim) {
  
    // The column list is defined by the connection class, and each name is looked up in
    // keyMapTransDef.
    String[] columns = ProcessAuditJDBCConnection.TRANS_DEF_COL;
    List<Map> processTransDefList = new ArrayList<Map>();
    
    try {
      
      while(transDefData.next()) {
        
        Map<String,Object> transitionDef = new HashMap<String,Object>();
        
        for(int lp=0; lp < columns.length; ++lp)
        {
          String column = columns[lp];
          
          // The recorded deployment version is dropped here and replaced by deployVer after the
          // loop.
          if("DEPLOYMENTVERSION".equals(column)) {
            continue;
          }
          else if("SOURCEX".equals(column)) {
            transitionDef.put(keyMapTransDef.get(column), 
                transDefData.getDouble(column));
          }
          else if("SOURCEY".equals(column)) {
            transitionDef.put(keyMapTransDef.get(column), 
                transDefData.getDouble(column));
          }
          else if("TARGETX".equals(column)) {
            transitionDef.put(keyMapTransDef.get(column), 
                transDefData.getDouble(column));
          }
          else if("TARGETY".equals(column)) {
            transitionDef.put(keyMapTransDef.get(column), 
                transDefData.getDouble(column));
          }
          else if("VISUALTYPE".equals(column)) {
            transitionDef.put(keyMapTransDef.get(column), 
                transDefData.getInt(column));
          }
          else if("TYPE".equals(column)) {
            transitionDef.put(keyMapTransDef.get(column), 
                transDefData.getBoolean(column));
          }
          else if("LEVELCHANGE".equals(column)) {
            transitionDef.put(keyMapTransDef.get(column), 
                transDefData.getInt(column));
          }
          else
          {
            transitionDef.put(keyMapTransDef.get(column), 
                transDefData.getString(column));
          }

        }
        // Every copied row carries the new deployment version, for example 5 when the last one
        // recorded was 4.
        transitionDef.put("deploymentversion", deployVer);
        processTransDefList.add(transitionDef);
      }
      // Commit (unless simulated) and the success message happen only if at least one row was
      // read. An empty result set writes nothing and reports nothing.
      boolean commit = false;
      // Rows are inserted one at a time, after the whole result set has been read.
      for(Map transitionDef : processTransDefList) {
        commit = true;
        conn.insertToTransDefTable(transitionDef);
      }
      
      if(commit) {
        if(!sim) conn.commit();
        ResponseMessage m = new ResponseMessage("Rollback: " + compositeName + 
            "(WMSTEPTRANSITIONDEFINITION) successful");
        messages.add(m); 
      }
      
    } catch (SQLException e) {
      // An SQL failure adds an ErrorMessage, which marks the calling rollback unsuccessful.
      reportError("processTransDefData", e);
    }
    
  }
    
  /**
   * Copies step-definition rows under the new deployment version in the same way as
   * processTransDefData. TYPE is read as an int, the start and stop flags as booleans, ICON as
   * bytes, the icon geometry as doubles and every other column as a string.
   */
  private static void processProcessStepDefData(ResultSet processStepDefData, 
      ProcessAuditJDBCConnection conn,
      int deployVer,
      boolean sim) {
    
    // The column list is defined by the connection class, and each name is looked up in
    // keyMapStepDef.
    String[] columns = ProcessAuditJDBCConnection.STEP_DEF_COL;
    List<Map> processStepDefList = new ArrayList<Map>();
    
    try {
      
      while(processStepDefData.next()) {
        
        Map<String,Object> stepDef = new HashMap<String,Object>();
        
        for(int lp=0; lp < columns.length; ++lp)
        {
          String column = columns[lp];
          
          // The recorded deployment version is dropped here and replaced by deployVer after the
          // loop.
          if("DEPLOYMENTVERSION".equals(column)) {
            continue;
          }
          else if("TYPE".equals(column)) {
            stepDef.put(keyMapStepDef.get(column), 
                processStepDefData.getInt(column));
          }
          else if("IS_START".equals(column)) {
            stepDef.put(keyMapStepDef.get(column), 
                processStepDefData.getBoolean(column));
          }
          else if("IS_STOP".equals(column)) {
            stepDef.put(keyMapStepDef.get(column), 
                processStepDefData.getBoolean(column));
          }
          else if("ICON".equals(column)) {
            // The step icon is copied as raw bytes.
            stepDef.put(keyMapStepDef.get(column), 
                processStepDefData.getBytes(column));
          }
          else if("ICON_X".equals(column)) {
            stepDef.put(keyMapStepDef.get(column), 
                processStepDefData.getDouble(column));
          }
          else if("ICON_Y".equals(column)) {
            stepDef.put(keyMapStepDef.get(column), 
                processStepDefData.getDouble(column));
          }
          else if("ICON_WIDTH".equals(column)) {
            stepDef.put(keyMapStepDef.get(column), 
                processStepDefData.getDouble(column));
          }
          else if("ICON_HEIGHT".equals(column)) {
            stepDef.put(keyMapStepDef.get(column), 
                processStepDefData.getDouble(column));
          }
          else
          {
            stepDef.put(keyMapStepDef.get(column), 
                processStepDefData.getString(column));
          }

        }
        // Every step row is stamped with the new deployment version.
        stepDef.put("deploymentversion", deployVer);
        processStepDefList.add(stepDef);
      }
      
      // Nothing is committed or reported when the result set is empty.
      boolean commit = false;
      for(Map stepDef : processStepDefList) {
        commit = true;
        conn.insertToStepDefTable(stepDef);
      }
      
      // With sim set, the inserts stay uncommitted so the caller can roll them back.
      if(commit) {
        if(!sim) conn.commit();
        ResponseMessage m = new ResponseMessage("Rollback: " + compositeName + 
            "(WMSTEPDEFINITION) successful");
        messages.add(m); 
      }
      
    } catch (SQLException e) {
      // An SQL failure adds an ErrorMessage, which marks the calling rollback unsuccessful.
      reportError("processProcessStepDefData", e);
    }
    
  }
  
  /**
   * Copies process-image rows under the new deployment version. The image is read as bytes, TYPE,
   * WIDTH and HEIGHT as ints, and every other column as a string.
   */
  private static void processProcessImageData(ResultSet processImageData, 
      ProcessAuditJDBCConnection conn,
      int deployVer,
      boolean sim) {
    
    // The column list is defined by the connection class, and each name is looked up in
    // keyMapImageDef.
    String[] columns = ProcessAuditJDBCConnection.PROCESS_IMAGE_COL;
    List<Map> processImageList = new ArrayList<Map>();
    
    try {
      
      while(processImageData.next()) {
        
        Map<String,Object> processImage = new HashMap<String,Object>();
        
        for(int lp=0; lp < columns.length; ++lp)
        {
          String column = columns[lp];
          
          if("DEPLOYMENTVERSION".equals(column)) {
            continue;
          }
          else if("PROCESSIMAGE".equals(column)) {
            // The image is copied as raw bytes.
            processImage.put(keyMapImageDef.get(column), 
                processImageData.getBytes(column));
          }
          else if("TYPE".equals(column)) {
            processImage.put(keyMapImageDef.get(column), 
                processImageData.getInt(column));
          }
          else if("WIDTH".equals(column)) {
            processImage.put(keyMapImageDef.get(column), 
                processImageData.getInt(column));
          }
          else if("HEIGHT".equals(column)) {
            processImage.put(keyMapImageDef.get(column), 
                processImageData.getInt(column));
          }
          else
          {
            processImage.put(keyMapImageDef.get(column), 
                processImageData.getString(column));
          }
          
        }
        // Every image row is stamped with the new deployment version.
        processImage.put("deploymentversion", deployVer);
        processImageList.add(processImage);
      }
      
      boolean commit = false;
      for(Map processImage : processImageList) {
        commit = true;
        conn.insertToProcessImageTable(processImage);
      }
      
      // Nothing is committed or reported when no image rows were read.
      if(commit) {
        if(!sim) conn.commit();
        ResponseMessage m = new ResponseMessage("Rollback: " + compositeName + 
            "(WMPROCESSIMAGE) successful");
        messages.add(m); 
      }
      
    } catch (SQLException e) {
      reportError("processProcessImageData", e);
    }
      
  }
  
  /**
   * Copies process-definition rows and gives each a new deployment version, one more than the last
   * recorded for the process. It returns the version given to the last row, so the other tables
   * can use the same number. It returns 0 if no row was read or an SQL failure came before the
   * first version was computed.
   */
  private static int processProcessDefData(ResultSet processDefData, 
      ProcessAuditJDBCConnection conn,
      ProcessAuditJDBCConnection readConn,
      boolean sim) {
    
    // Stays 0 when the result set is empty.
    int deployVer = 0;
    String[] columns = ProcessAuditJDBCConnection.PROCESS_DEF_COL;
    // procID and modelVersion are read from the current row for the version lookups below.
    String procID = "";
    String modelVersion = "";
    List<Map> processDefList = new ArrayList<Map>();
    
    try {
    
      while(processDefData.next()) {
        
        Map<String,Object> processDef = new HashMap<String,Object>();
        
        for(int lp=0; lp < columns.length; ++lp)
        {
          String column = columns[lp];
          
          // The key columns are read by name once per row, whatever their place in the column
          // list.
          if(lp == 0) {
            modelVersion = processDefData.getString("MODELVERSION");
            procID = processDefData.getString("PROCESSKEY");
          }
          
          // SINGLESTOP, VOLATILETRACKING, VOLATILETRANSITIONS and OPTIMIZELOCALLY are read as
          // booleans. STOPCOUNT, TYPE, TRACKINGENABLED and LOGGINGLEVEL are read as ints.
          if("SINGLESTOP".equals(column)) {
            processDef.put(keyMapProcessDef.get(column), 
                processDefData.getBoolean(column));
          }
          else if("STOPCOUNT".equals(column)) {
            processDef.put(keyMapProcessDef.get(column), 
                processDefData.getInt(column));
          }
          else if("TYPE".equals(column)) {
            processDef.put(keyMapProcessDef.get(column), 
                processDefData.getInt(column));
          }
          else if("TRACKINGENABLED".equals(column)) {
            processDef.put(keyMapProcessDef.get(column), 
                processDefData.getInt(column));
          }
          else if("TOOLVERSION".equals(column)) {
            // TOOLVERSION is not copied.
            continue;
          }
          else if("LOGGINGLEVEL".equals(column)) {
            processDef.put(keyMapProcessDef.get(column), 
                processDefData.getInt(column));
          }
          else if("VOLATILETRACKING".equals(column)) {
            processDef.put(keyMapProcessDef.get(column), 
                processDefData.getBoolean(column));
          }
          else if("VOLATILETRANSITIONS".equals(column)) {
            processDef.put(keyMapProcessDef.get(column), 
                processDefData.getBoolean(column));
          }
          else if("OPTIMIZELOCALLY".equals(column)) {
            processDef.put(keyMapProcessDef.get(column), 
                processDefData.getBoolean(column));
          }
          else if("PROCESSFILE".equals(column)) {
            processDef.put(keyMapProcessDef.get(column), 
                processDefData.getBytes(column));
          }
          else if("DEPLOYMENTVERSION".equals(column)) {
            continue;
          }
          else if("DEPLOYMENTTIME".equals(column)) {
            
            // The restored row gets the current time, not its original deployment time.
            TimeZone tz = TimeZone.getTimeZone("GMT");
            Calendar calendar = Calendar.getInstance(tz);
            processDef.put("deployTime", 
                new Timestamp(calendar.getTimeInMillis()));
            
          }
          else if("ENABLED".equals(column)) {
            // ENABLED is not copied. It is set below from the model version's current state.
            continue;
          }
          else
          {
            processDef.put(keyMapProcessDef.get(column), 
                processDefData.getString(column));
          }
          
        }
        
        try {
          // For example, a last recorded version of 4 gives 5. The lookup goes through readConn,
          // so the rows inserted through conn do not affect it.
          deployVer = readConn.getLastDeploymentVersion(procID) + 1;
          processDef.put("deploymentversion", deployVer);
        }
        catch(SQLException e)
        {
          // If the lookup fails, version 1 is used.
          deployVer = 1;
          processDef.put("deploymentversion", deployVer);
        }
        
        try {
          // The restored definition takes the model version's current enabled state, or 0 if that
          // lookup fails.
          processDef.put("enabled", readConn.isProcessEnabled(procID, 
            modelVersion));
        }
        catch(SQLException e)
        {
          processDef.put("enabled", new Integer(0));
        }
        
        // All rows are gathered first and inserted after the result set is exhausted.
        processDefList.add(processDef);
        
      }
      
      // Nothing is committed or reported when the result set is empty.
      boolean commit = false;
      for(Map processDef : processDefList) {
        commit = true;
        conn.insertToProcessDefTable(processDef);
      }
      
      if(commit) {
        if(!sim) conn.commit();
        ResponseMessage m = new ResponseMessage("Rollback: " + compositeName + 
            "(WMPROCESSDEFINITION) successful");
        messages.add(m); 
      }
      
    } catch (SQLException e) {
      reportError("processProcessDefData", e);
    }
    
    // With several rows, the version computed for the last row is returned.
    return deployVer;
    
  }
  
  /**
   * Copies custom-field rows under the new deployment version. TYPE and INPUTFIELD are read as
   * ints and every other column as a string.
   */
  private static void processCustomDefData(ResultSet customDefData, 
      ProcessAuditJDBCConnection conn,
      int deployVer,
      boolean sim) {
    
    // The list is passed whole to insertToCustomDefTable below.
    List<Map> customFieldsList = new LinkedList<Map>();
    String[] columns = ProcessAuditJDBCConnection.CUSTOM_DEF_COL;
    
    try {
      
      while(customDefData.next()) {
        
        Map<String,Object> customFieldDef = new HashMap<String,Object>();
        
        for(int lp=0; lp < columns.length; ++lp) {
          
          String column = columns[lp];
          
          // The recorded deployment version is dropped here and replaced by deployVer after the
          // loop.
          if("DEPLOYMENTVERSION".equals(column)) {
            continue;
          }
          
          if("TYPE".equals(column)) {
            customFieldDef.put(keyMapCustomDef.get(column), 
                customDefData.getInt(column));
          }
          else if("INPUTFIELD".equals(column)) {
            customFieldDef.put(keyMapCustomDef.get(column), 
                customDefData.getInt(column));
          }
          else
          {
            customFieldDef.put(keyMapCustomDef.get(column), 
                customDefData.getString(column));
          }
          
        }
        
        customFieldDef.put("deploymentversion", deployVer);
        customFieldsList.add(customFieldDef);
        
      }
      
      // Unlike the other tables, the custom-field list is inserted as one batch. It is committed
      // (unless simulated) and reported even when the list is empty.
      conn.insertToCustomDefTable(customFieldsList);
      if(!sim) conn.commit();
      ResponseMessage m = new ResponseMessage("Rollback: " + compositeName + 
          "(WMCUSTOMFIELDDEFINITION) successful");
      messages.add(m);
      
    } catch (SQLException e) {
      // An SQL failure adds an ErrorMessage, which marks the calling rollback unsuccessful.
      reportError("processCustomDefData", e);
    }
    
  }
  
  /**
   * Builds a one-identifier DeleteAssets request from the caller's pipeline and copies the
   * response back.
   */
  public static final void testDeleteAssets(IData pipeline) {
    
    IData assetIData = IDataFactory.create();
    IDataCursor cursor = assetIData.getCursor();
    IDataUtil.put(cursor, "productNamespace", BPM_TYPE);
    IData[] assets = new IData[1];
    // The clone holds whatever the caller passed, normally "id".
    assets[0] = IDataUtil.clone(pipeline);
    IDataUtil.put(cursor, "tns:assetIdentifiers", assets);
    cursor.destroy();
    IData deleteAssetsIData = IDataFactory.create();
    cursor = deleteAssetsIData.getCursor();
    IDataUtil.put(cursor, "tns:DeleteAssets", assetIData);
    cursor.destroy();
    // DeleteAssets writes its response into the wrapper, which is read back below.
    DeleteAssets(deleteAssetsIData);
    IDataCursor responseCursor = deleteAssetsIData.getCursor();
    IData response = IDataUtil.getIData(responseCursor, "tns:DeleteAssetsResponse");
    responseCursor.destroy();
    IDataCursor pipelineCursor = pipeline.getCursor();
    IDataUtil.put(pipelineCursor, "tns:DeleteAssetsResponse", response);
    pipelineCursor.destroy();
    
  }
  
  /**
   * Deactivates matching process model versions. Each identifier is expanded through
   * testListAssets into listed assets, and disableProcessForExecution is invoked for each one. The
   * response reports success only if no ErrorMessage was added. Assets are disabled but not
   * deleted.
   */
  public static final synchronized void DeleteAssets(IData pipeline) {
    
    IDataCursor cursor = pipeline.getCursor();
    // The message list is reset after the pipeline cursor is taken and before any message is
    // added.
    messages = new ArrayList<ResponseMessage>();
    IData deleteAssetsIData = IDataUtil.getIData(cursor, "tns:DeleteAssets");
    cursor.destroy();
    cursor = deleteAssetsIData.getCursor();
    String productNamespace = IDataUtil.getString(cursor, "productNamespace");
    IData[] artifacts = IDataUtil.getIDataArray(cursor, "tns:assetIdentifiers");
    // For any other namespace, no response key is written.
    if(BPM_TYPE.equals(productNamespace) || PROCESS_TYPE.equals(productNamespace)) {
      
      for(IData artifact : artifacts) {
        cursor = artifact.getCursor();
        
        // testListAssets writes "tns:ListAssetsResponse" into this identifier IData, and it is
        // read back two lines down.
        testListAssets(artifact);
        
        String id = IDataUtil.getString(cursor, "id");
        IData response = IDataUtil.getIData(cursor, "tns:ListAssetsResponse");
        cursor.destroy();
        cursor = response.getCursor();
        IData[] assets = IDataUtil.getIDataArray(cursor, "tns:assets");
        cursor.destroy();
        // An identifier that matches no listed process yields an error message for it.
        if(assets != null && assets.length > 0) {
          for(IData asset : assets) {
              
            if(asset != null) {

              IData disableProcess = IDataFactory.create();
              cursor = asset.getCursor();
              String assetID = IDataUtil.getString(cursor, "id");
              String status = IDataUtil.getString(cursor, "status");
              // ListAssets builds ids as "processId:version". For example, "orders/Main:3" gives
              // model ID "orders/Main" and version "3".
              String[] process = assetID.split(":");
              cursor.destroy();
              cursor = disableProcess.getCursor();
              IDataUtil.put(cursor, "ProcessModelID", process[0]);
              IDataUtil.put(cursor, "ProcessModelVersion", process[1]);
              cursor.destroy();
              
              try {
                
                // The disable call runs whatever the listed status is. The status only decides
                // which message is added.
                Service.doInvoke("wm.prt.model", 
                    "disableProcessForExecution", 
                    disableProcess);
                
                // An asset that was already disabled gives a warning, an enabled one gives a plain
                // message, and a missing or other status gives an error.
                if("disabled".equals(status)) {
                  WarningMessage m = new WarningMessage("DeleteAsset: Model already disabled " + id);
                  messages.add(m);
                }
                else if("enabled".equals(status)) {
                  ResponseMessage m = new ResponseMessage("DeleteAsset: Deactivated" + id);
                  messages.add(m);
                }
                else
                {
                  ErrorMessage error = new ErrorMessage("Failed: Deactivation of " + id);
                  messages.add(error);
                }
                
              } catch (Exception e) {
                reportError("DeleteAssets", e);
                // A failed invocation produces two messages: the reported exception and a
                // deactivation failure.
                ErrorMessage error = new ErrorMessage("Failed: Deactivation of " + id);
                messages.add(error);
              }
                  
            }
          }
        }
        else
        {
          ErrorMessage error = new ErrorMessage("Failed: Deactivation of " + id);
          messages.add(error);
        }
      }
      
      // Only for accepted namespaces is the response built from the collected messages.
      IData[] idataMessages = new IData[messages.size()];
      int i = 0;
      boolean success = true;
      for ( ResponseMessage message : messages ) {
        // Any ErrorMessage makes the response unsuccessful.
        if (message instanceof ErrorMessage) success = false;
        idataMessages[i] = message.getMessageAsIData();
        i++;
      }
      
      IData response = IDataFactory.create();
      IDataCursor responseCursor = response.getCursor();
      IDataUtil.put(responseCursor, "successful", success);
      IDataUtil.put(responseCursor, "messages", idataMessages);
      responseCursor.destroy();

      IDataCursor pipelineCursor = pipeline.getCursor();
      IDataUtil.put(pipelineCursor, "tns:DeleteAssetsResponse", response);
      pipelineCursor.destroy();
      
    }

  }
  
  /**
   * Deletes every artifact stored for the given deployment ID through the persistence manager.
   */
  public static final synchronized void DeleteDeliveredArtifacts(IData pipeline) {
    try {
      
      // This may create the persistence manager on first use.
      PersistenceManager fileManager = getPersistenceManager();
      IDataCursor cursor = pipeline.getCursor();
      IData deleteDeliveredArtifactsIData = IDataUtil.getIData(cursor, 
          "tns:DeleteDeliveredArtifacts");
      cursor.destroy();
      cursor = deleteDeliveredArtifactsIData.getCursor();
      String deploymentID = IDataUtil.getString(cursor, "deploymentId");
      cursor.destroy();
      
      fileManager.deleteDeliveredArtifacts(deploymentID);
      
      cursor = pipeline.getCursor();
      // On success an empty response is written. On a persistence failure only an ErrorMessage is
      // added and no response key is written.
      IDataUtil.put(cursor, "tns:DeleteDeliveredArtifactsResponse", 
          IDataFactory.create());
      cursor.destroy();
      
    } catch (PersistenceException e) {
      reportError("DeleteDeliveredArtifacts", e);
    }
    
  }
  
  /**
   * Base64 text is what DeliverArtifacts and getBpdFromAssetArtifact later decode.
   */
  private static final byte[] getBase64(byte[] data) {
    return (byte[])Base64.encode(data);
  }
  
  /**
   * Decodes a base64 string into an in-memory stream. It returns null for null input, and also
   * when decoding fails, after reporting the failure.
   */
  private static final InputStream getArtifactStream(String file) {
    InputStream stream = null;
    try {
      // A null string yields a null stream, which is passed on into the DeliveredArtifact.
      if (file != null)
        stream = new ByteArrayInputStream((byte[]) Base64.decode(file.getBytes()));
    } catch (Exception e) {
      reportError("getArtifactStream", e);
    }
    return stream;
  }

  /**
   * Runs ListAssets for the single asset identifier given in the pipeline
   * (id, name, type) and puts the result into tns:ListAssetsResponse.
   * 
   * @param pipeline (IData)
   */
  public static final void testListAssets(IData pipeline) 
  {
    
    IData assetIData = IDataFactory.create();
    IDataCursor cursor = assetIData.getCursor();
    IDataUtil.put(cursor, "productNamespace", BPM_TYPE);
    IData[] assets;
    assets = new IData[1];
    // The clone holds the caller's identifier keys, such as "id". An empty or missing id lists
    // every process.
    assets[0] = IDataUtil.clone(pipeline);
    IDataUtil.put(cursor, "tns:assetIdentifiers", assets);
    cursor.destroy();
    IData listAssetsIData = IDataFactory.create();
    cursor = listAssetsIData.getCursor();
    IDataUtil.put(cursor, "tns:ListAssets", assetIData);
    cursor.destroy();
    // ListAssets writes into listAssetsIData, and the response is read back from it.
    ListAssets(listAssetsIData);
    IDataCursor responseCursor = listAssetsIData.getCursor();
    IData response = IDataUtil.getIData(responseCursor, "tns:ListAssetsResponse");
    responseCursor.destroy();
    IDataCursor pipelineCursor = pipeline.getCursor();
    IDataUtil.put(pipelineCursor, "tns:ListAssetsResponse", response);
    pipelineCursor.destroy();
    
  }
  
  /**
   * Lists the last deployed process versions as assets. Each gets an id of "processId:version", a
   * name and fullName of "label_version", a path split on '/', and a status when one is known. The
   * list is filtered by the ids in the request identifiers.
   */
  public static final void ListAssets(IData pipeline) 
  {
    // Build list of the last deployed processes
    IDataCursor cursor = pipeline.getCursor();
    try {
      // Any failure in this method, such as a missing request or process list, is only logged, and
      // no response key is written.
      IData listAssetsIData = IDataUtil.getIData(cursor, "tns:ListAssets");
      cursor.destroy();
      
      cursor = listAssetsIData.getCursor();
      String productNamespace = IDataUtil.getString(cursor, "productNamespace");
      IData[] artifacts = IDataUtil.getIDataArray(cursor, "tns:assetIdentifiers");
      cursor.destroy();
      
      // For other namespaces nothing is written.
      if(BPM_TYPE.equals(productNamespace) || PROCESS_TYPE.equals(productNamespace)) {
        
        IData input = IDataFactory.create();
        IData result = 
          Service.doInvoke("wm.designer.metadata.AuditLogAccess", 
                           "getLastDeployedProcessList", 
                           input);
        IDataCursor resultCur = result.getCursor();
        // Each entry supplies processLabel, processId, processVersion and processPath.
        IData[] processList = (IData[])IDataUtil.get(resultCur, "processList");
        resultCur.destroy();
        
        // Matching entries are gathered here, in the order of the process list.
        List<IData> objectKeys = new ArrayList<IData>();
        for(int i = 0; i < processList.length; i++) {
          IDataCursor processCursor = processList[i].getCursor();
          IData returnObject = IDataFactory.create();
          cursor = returnObject.getCursor();
          String processName = (String)IDataUtil.get(processCursor, "processLabel");
          
          // insertAfter appends each key in turn, so the asset's keys follow this order.
          cursor.insertAfter("type", PROCESS_TYPE);
          /*
           * The asset id should maintain orderability between versions.
           * Without versionId: a, b, d, p, r, Process
           * With it: a, Process:1.0, Process:1.1, Process:2.0, b, d, p, r
           */
          String processId = (String)IDataUtil.get(processCursor, "processId");
          String processVersion = (String)IDataUtil.get(processCursor, "processVersion");
          // For example, process "orders/Main" at version "3" gets the id "orders/Main:3" and the
          // name "Order Flow_3" when its label is "Order Flow".
          String uniqueId = processId + ":" + processVersion;

          cursor.insertAfter("id", uniqueId);
          cursor.insertAfter("name", processName+"_"+processVersion);
          
          String path = IDataUtil.getString(processCursor, "processPath");
          String[] pathArray = null;

          // An empty or missing path gives an empty array.
          if (path != null && !path.equals("")) {
            // Empty segments are skipped, so "/Sales//Orders" gives ["Sales", "Orders"].
            StringTokenizer tokens = new StringTokenizer(path, "/");

            pathArray = new String[tokens.countTokens()];

            int t = 0;

            while (tokens.hasMoreTokens()) {
              String nextToken = tokens.nextToken();
              pathArray[t] = nextToken;
              t++;
            }
          } else {
            pathArray = new String[0];
          }
          cursor.insertAfter("path", pathArray);
          // Top-level assets have a null "parentId".
          cursor.insertAfter("parentId", null);
          
          cursor.insertAfter("fullName", processName+"_"+processVersion);

          IData processData = IDataFactory.create();
          IDataCursor processDataCursor = processData.getCursor();
          IDataUtil.put(processDataCursor, "procID", processId);
          processDataCursor.destroy();

          // The enabled state is looked up per process ID only, not per version.
          IData enabledData = 
            Service.doInvoke("wm.designer.metadata.AuditLogAccess", 
                             "isProcessEnabled", 
                             processData);

          IDataCursor enabledCursor = enabledData.getCursor();
          String enabled = IDataUtil.getString(enabledCursor, "enabled");

          // Without an enabled value, the asset has no "status" key. DeleteAssets then reports it
          // as failed.
          if(enabled != null && enabled.length() > 0) {
            
            // "0" means disabled and any other number enabled. A value that is not a number
            // throws, and the whole listing fails.
            String status = Integer.valueOf(enabled) == 0 ? "disabled" : "enabled";
            enabledCursor.destroy();
            cursor.insertAfter("status", status);
          } 

          // Each identifier is checked separately, so a process matching two identifiers is listed
          // twice.
          if(artifacts != null && artifacts.length > 0) {
            for(IData artifact : artifacts) {
              IDataCursor artifactCursor = artifact.getCursor();
              String id = IDataUtil.getString(artifactCursor, "id");
              
              // An identifier with a non-empty id keeps the process only if that id is a substring
              // of the process ID alone. "Order" matches "orders/OrderFlow", but "orders/Main:3"
              // does not match "orders/Main".
              if(id != null && id.length() > 0) {
                
                if(processId != null && processId.contains(id)) {
                  objectKeys.add(returnObject);
                }
                
              }
              else
              {
                // An identifier with an empty or missing id matches every process.
                objectKeys.add(returnObject);
              }
              
              artifactCursor.destroy();
              
            }
          }
          else 
          {
            // Without identifiers every listed process is returned.
            objectKeys.add(returnObject);
          }
          
          cursor.destroy();
          
          processCursor.destroy();
          
        }
        
        // The response is written only when the namespace was accepted.
        IDataCursor outputPipeline = pipeline.getCursor();
        IData assets = IDataFactory.create();
        cursor = assets.getCursor();
        IData[] assetArray = new IData[objectKeys.size()];
        objectKeys.toArray(assetArray);
        
        IDataUtil.put(cursor, "tns:assets", assetArray);
        cursor.destroy();
        
        IDataUtil.put(outputPipeline, "tns:ListAssetsResponse", assets);
        outputPipeline.destroy();
        
      }
      
    } catch (Exception e) {
      // Errors are logged but not added as messages, since this method does not reset or read the
      // message list.
      logError("ListAssets", e);
    }
    
  }
  
  /**
   * No-op.
   * 
   * @param pipeline (IData)
   */
  public static final void Execute (IData pipeline)
  {
    // Do nothing
  }
  
  
  /**
   * Basic connectivity check.<br/>
   * For the BPM and ProcessModel types, returns the WmDesigner package version
   * as productDetails.
   * 
   * @param pipeline (IData)<br/>
   *  * [i] String:None:type Data indicating the type of object to which this
   * service is being executed [o] - String:None:namespace [o] - String:None:version
   */
  public static final void Ping(IData pipeline) 
  {
    // Without a "tns:Ping" entry nothing is written to the pipeline.
    IDataCursor cursor = pipeline.getCursor();
    IData pingIData = IDataUtil.getIData(cursor, "tns:Ping");
    cursor.destroy();
    if(pingIData != null) {
      cursor = pingIData.getCursor();
      String type = IDataUtil.getString(cursor, "type");
      cursor.destroy();
      IData pingResponse = IDataFactory.create();
      // For an accepted type, the response names it and gives the WmDesigner package version. For
      // any other type, the response is empty.
      if(BPM_TYPE.equals(type) || PROCESS_TYPE.equals(type)) {
        IData version = IDataFactory.create();
        cursor = version.getCursor();
        IDataUtil.put(cursor, "namespace", type);
        IDataUtil.put(cursor, "version", ModelerUtils.getPackageVersion("WmDesigner"));
        cursor.destroy();
        IData[] productDetails = new IData[1];
        productDetails[0] = version;
        cursor = pingResponse.getCursor();
        IDataUtil.put(cursor, "productDetails", productDetails);
        cursor.destroy();
      }
      cursor = pipeline.getCursor();
      IDataUtil.put(cursor, "tns:PingResponse", pingResponse);
      cursor.destroy();
    }
    
  }

  /**
   * Marks each asset identifier with "exists" and returns the identifiers as "tns:assetInfo".
   */
  public static final synchronized void VerifyAssets(IData pipeline)
  {
    IDataCursor cursor = pipeline.getCursor();
    try {
      IData verifyAssetsIData = IDataUtil.getIData(cursor, "tns:VerifyAssets");
      cursor.destroy();
      
      cursor = verifyAssetsIData.getCursor();
      String productNamespace = IDataUtil.getString(cursor, "productNamespace");
      // The identifiers are updated in place and also returned in the response.
      IData[] artifacts = IDataUtil.getIDataArray(cursor, "tns:assetIdentifiers");
      // For a namespace that is not accepted, the array stays full of nulls of the same length.
      IData[] assetArray = new IData[artifacts.length];
      
      if(BPM_TYPE.equals(productNamespace) || PROCESS_TYPE.equals(productNamespace)) {
        IBusinessProcessDiagram bpd = null;
        int lp = 0;
        for(IData artifact : artifacts) {
          
          // "exists" is written into this same identifier IData.
          cursor = artifact.getCursor();
          
          String type = IDataUtil.getString(cursor, "type");
          String id = IDataUtil.getString(cursor, "id");
          
          // Remains false unless one of the checks below succeeds.
          boolean exists = false;
          
          // "checkpoint" verifies that deploy rows exist for the id. "activate" verifies that the
          // delivered artifacts for the deployment id hold a process, read as deployment reads it.
          // Any other type reports exists=false.
          if("checkpoint".equals(type)) {
            ProcessAuditJDBCConnection conn = getLocalProcessAuditConnection();
            try {
            // The check queries the deploy table only when checkpoint support is present.
            if(conn.checkACDLCheckpointSupport()) {
              
              Map<String,Object> deployMap = conn.getProcessDeployData(id);
              
              if(deployMap != null && deployMap.size() > 0)
              {
                exists = true;
              }
              
            }
            else
            {
              // Without checkpoint support, the file checkpoint is replayed in simulation mode.
              // Inserts are rolled back, disabled models are enabled again, and "exists" stays
              // false.
              activateCheckpointedAssets(id, true);
            }
            } finally {
              conn.close();
            }
          }
          else if("activate".equals(type)) {
            
            // For "activate", the id is read as a deployment ID.
            PersistenceManager fileManager = getPersistenceManager();
            List<DeliveredArtifact> deliveredArtifacts = 
              fileManager.retrieveDeliveredArtifacts(id);
            
            if(deliveredArtifacts != null && !deliveredArtifacts.isEmpty()) {
              for(DeliveredArtifact deliveredArtifact : deliveredArtifacts) {
                try (InputStream acdl = deliveredArtifact.getACDL();
                     InputStream binary = deliveredArtifact.getArtifactBinary()) {
                // Both streams must be non-empty and the binary must parse: a zip holding the
                // ".process" file, or the process XML itself from older composites. With several
                // artifacts, the last one decides the result.
                if(acdl != null && acdl.available() > 0 && binary != null && binary.available() > 0) {
                  // A new extraction directory is used for each artifact and removed afterwards.
                  String tmpDir = getTmpDir();
                  try {
                    // The diagram is only used to test that the binary parses. It is not deployed.
                    bpd = new BusinessProcessDiagram();
                    loadProcess(bpd, binary, tmpDir);
                    exists = true;
                  }
                  catch(Exception e)
                  {
                    exists = false;
                  }
                  finally {
                    // The directory is removed whether or not the load succeeded.
                    deleteDir(tmpDir);
                  }
                }
                }
              }
            } 
            
          }
          
          IDataUtil.put(cursor, "exists", exists);
          
          cursor.destroy();
          // Identifiers are returned in request order.
          assetArray[lp++] = artifact;
          
        }
      }
      
      IData response = IDataFactory.create();
      cursor = response.getCursor();
      IDataUtil.put(cursor, "tns:assetInfo", assetArray);
      cursor.destroy();
      cursor = pipeline.getCursor();
      IDataUtil.put(cursor, "tns:VerifyAssetsResponse", response);
      cursor.destroy();
      
    } catch (Exception e) {
      logError("VerifyAssets", e);
    }
    
  }
  
  /**
   * Decodes each artifact's base64 "acdl" and "binary" strings into streams and stores them
   * together under the deployment ID.
   */
  public static final synchronized void DeliverArtifacts(IData pipeline)
  {
    IDataCursor cursor = pipeline.getCursor();
    try {
      
      // A missing request or artifacts array throws a runtime exception, which escapes this method
      // because only PersistenceException is caught.
      IData deliverArtifactsIData = IDataUtil.getIData(cursor, "tns:DeliverArtifacts");
      cursor.destroy();
      
      cursor = deliverArtifactsIData.getCursor();
      String productNamespace = IDataUtil.getString(cursor, "productNamespace");
      String deploymentID = IDataUtil.getString(cursor, "deploymentId");
      IData[] artifacts = IDataUtil.getIDataArray(cursor, "artifacts");
      cursor.destroy();
      List<DeliveredArtifact> deliveredArtifactList = 
        new ArrayList<DeliveredArtifact>();
      
      // For other namespaces nothing is stored.
      if(BPM_TYPE.equals(productNamespace) || PROCESS_TYPE.equals(productNamespace)) {
        for(IData artifact : artifacts) {

          cursor = artifact.getCursor();
          // A missing or undecodable string yields a null stream, which is still stored.
          InputStream acdlStream = getArtifactStream(IDataUtil.getString(cursor, 
              "acdl"));
          InputStream artifactBinary = getArtifactStream(IDataUtil.getString(cursor, 
              "binary"));
          
          // The third argument is passed as null for every artifact.
          DeliveredArtifact deliveredArtifact = new 
            DeliveredArtifact(acdlStream, 
                artifactBinary,  
                null);
          deliveredArtifactList.add(deliveredArtifact);
          cursor.destroy();
          
        }
        // All artifacts are stored in one call after the loop.
        PersistenceManager fileManager = getPersistenceManager();
        fileManager.persistDeliveredArtifacts(deploymentID, 
            deliveredArtifactList);
      }
      
    } catch (PersistenceException e) {
      // Persistence failures become ErrorMessages on the current list. No response is written.
      reportError("DeliverArtifacts", e);
    }
    finally {
      if(cursor != null) {
        cursor.destroy();
      }
    }
    
  }
  
  
  
  /**
   * Resolves references for each accepted asset. An id containing ':' is looked up as a process
   * model through Modeler.GetDependencies. Any other id is read as a deployment ID, and its
   * delivered ACDLs are parsed. Each result overwrites "tns:GetAssetReferencesResponse", so the
   * last one written is returned.
   */
  public static final synchronized void GetAssetReferences(IData pipeline)
  {
  
    IDataCursor cursor = pipeline.getCursor();
    // This method reads the request directly and does not touch the message list.
    IData assetRef = IDataUtil.getIData(cursor, "tns:GetAssetReferences");
    cursor.destroy();
    
    cursor = assetRef.getCursor();
    IData[] assets = IDataUtil.getIDataArray(cursor, "assets");
    cursor.destroy();
    // Assets of other types are skipped.
    for(IData asset : assets) {
    
      cursor = asset.getCursor();
      String type = IDataUtil.getString(cursor, "type");
      
      if(BPM_TYPE.equals(type) || PROCESS_TYPE.equals(type)) {
        
        String id = IDataUtil.getString(cursor, "id");
        IDataUtil.getString(cursor, "name");
        
        cursor.destroy();
        
        // An id in the "processId:version" form produced by ListAssets is taken as a process
        // model.
        if (id != null && id.contains(":")) {
          
          try {
            
            // GetDependencies reads "objectKey" from this IData and writes its results into it.
            // The whole IData then becomes the response.
            IData getDependency = IDataFactory.create();
            IData objectKey = IDataFactory.create();
            cursor = objectKey.getCursor();
            IDataUtil.put(cursor, "type", PROCESS_TYPE);
            IDataUtil.put(cursor, "id", id);
            cursor.destroy();
            cursor = getDependency.getCursor();
            IDataUtil.put(cursor, "objectKey", objectKey);
            cursor.destroy();
            // A ServiceException is logged and no response is written for this asset.
            Modeler.GetDependencies(getDependency);
            cursor = pipeline.getCursor();
            IDataUtil.put(cursor, "tns:GetAssetReferencesResponse", getDependency);
            cursor.destroy();
            
          } catch (ServiceException e) {
            logError("GetAssetReferences", e);
          }
          
        }
        else
        {
          
          try {
            
            // A null id or a missing deployment propagates as whatever retrieveDeliveredArtifacts
            // does.
            PersistenceManager fileManager = getPersistenceManager();
            List<DeliveredArtifact> artifacts = 
              fileManager.retrieveDeliveredArtifacts(id);
            // A single parser is shared by all artifacts of this asset.
            BPMParser parser = new BPMParser();
            
            for(DeliveredArtifact artifact : artifacts) {
              
              // Each ACDL stream is closed in the finally block after parsing.
              InputStream stream = artifact.getACDL();
              
              // A new factory is configured for each artifact.
              SAXParserFactory spf = SAXParserFactory.newInstance();
              spf.setNamespaceAware(true);
              // do not resolve external entities from the delivered ACDL
              try {
                spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
              } catch (Exception e) {
                logError("GetAssetReferences", e);
              }
              
              SAXParser saxParser;
              try {
                
                saxParser = spf.newSAXParser();
                XMLReader xmlReader = saxParser.getXMLReader();
                xmlReader.setContentHandler(parser);
                
                InputSource inputSource = new InputSource(stream);        
                // The parser's content handler collects references during this call.
                xmlReader.parse(inputSource);
                
                IData assetReferences = IDataFactory.create();
                cursor = assetReferences.getCursor();
                // The parser collects the references of every delivered ACDL parsed so far.
                IDataUtil.put(cursor, "assetReferences", parser.getAssetReferences());
                cursor.destroy();
                cursor = pipeline.getCursor();
                // Written after every artifact, so the last write holds the references from all
                // ACDLs parsed so far.
                IDataUtil.put(cursor, "tns:GetAssetReferencesResponse", assetReferences);
                cursor.destroy();
                
              } catch (IOException e) {
                logError("GetAssetReferences", e);
              } catch (ParserConfigurationException e) {
                logError("GetAssetReferences", e);
              } catch (SAXException e) {
                logError("GetAssetReferences", e);
              } finally {
                if (stream != null) try { stream.close(); } catch (IOException e) { logError("GetAssetReferences", e); }
              }
              
            }
            
          } catch (PersistenceException e) {
            logError("GetAssetReferences", e);
          }
          
        }
        
      }
      
    }
    
  }
  
  /**
   * Runs GetAssetReferences for the single asset given in the pipeline
   * (typed as BPM) and puts the result into "results".
   * 
   * @param pipeline (IData)<br/>
   *  * [i] - String:None:id * [i] - String:None:name
   */
  public static final void testGetAssetReferences(IData pipeline)
  {
    // Builds a one-asset GetAssetReferences request and stores the whole request pipeline,
    // response included, under "results".
    IData assetRef = IDataFactory.create();
    IData[] asset = new IData[1];
    IDataCursor cursor = pipeline.getCursor();
    // The type is written into the caller's pipeline before the clone, so the cloned asset is
    // typed BPM and passes the type check.
    IDataUtil.put(cursor, "type", BPM_TYPE);
    asset[0] = IDataUtil.clone(pipeline);
    cursor = assetRef.getCursor();
    IDataUtil.put(cursor, "assets", asset);
    IData assetRefIData = IDataFactory.create();
    cursor.destroy();
    cursor = assetRefIData.getCursor();
    IDataUtil.put(cursor, "tns:GetAssetReferences", assetRef);
    cursor.destroy();
    GetAssetReferences(assetRefIData);
    cursor = pipeline.getCursor();
    // The whole wrapper is returned, so the caller finds the response at
    // "results/tns:GetAssetReferencesResponse".
    IDataUtil.put(cursor, "results", assetRefIData);
    cursor.destroy();
  }
  
  
  /**
   * Runs ActivateDeployment with the given pipeline and puts the result into
   * tns:ActivateDeploymentResponse.
   * 
   * @param pipeline (IData)<br/>
   *  * [i] String:None:deploymentId * [i] boolean:None:simulate
   */
  public static final void testActivateDeployment(IData pipeline)
  {
    // Wraps the caller's pipeline as the ActivateDeployment request and copies the response back.
    IDataCursor cursor = pipeline.getCursor();
    IDataUtil.getString(cursor, "deploymentId");
    IDataUtil.getBoolean(cursor, "simulate", false);
    cursor.destroy();
    IData deployIData = IDataFactory.create();
    cursor = deployIData.getCursor();
    IDataUtil.put(cursor, "tns:ActivateDeployment", pipeline);
    cursor.destroy();
    // ActivateDeployment writes its response into deployIData.
    ActivateDeployment(deployIData);
    IDataCursor responseCursor = deployIData.getCursor();
    IData response = IDataUtil.getIData(responseCursor, "tns:ActivateDeploymentResponse");
    responseCursor.destroy();
    IDataCursor pipelineCursor = pipeline.getCursor();
    IDataUtil.put(pipelineCursor, "tns:ActivateDeploymentResponse", response);
    pipelineCursor.destroy();
  }
  
  /** 
   * Activates the artifacts delivered for a deployment by passing them to
   * DeployObjectsWithACDLImpl.
   * 
   * @param pipeline (IData)<br/>
   *  * [i] String:None:deploymentId Unique identifier for a deployment.<br/> * [i]
   * boolean:None:simulate When true, the deployment is only simulated.
   */
  public static final synchronized void ActivateDeployment(IData pipeline)
  {
    
    // Messages added before DeployObjectsWithACDLImpl runs are discarded, because that method
    // starts its own list.
    messages = new ArrayList<ResponseMessage>();
    IDataCursor pipelineCursor = pipeline.getCursor();
    // "simulate" and "deploymentId" are read from the request.
    IData activateDeployment = IDataUtil.getIData(pipelineCursor, "tns:ActivateDeployment");
    pipelineCursor.destroy();
    IDataCursor cursor = activateDeployment.getCursor();
    // Start Deployment with creating the IData Array
    boolean simulate = IDataUtil.getBoolean(cursor, "simulate"); 
    String deploymentID = IDataUtil.getString(cursor, "deploymentId");
    try {
      // This may create the persistence manager on first use.
      PersistenceManager fileManager = getPersistenceManager();
      // A missing deployment throws when the size is read below, and the error is reported.
      List<DeliveredArtifact> artifacts = 
        fileManager.retrieveDeliveredArtifacts(deploymentID);
      // One request entry is built for each delivered artifact, in stored order.
      int size = artifacts.size();
      int lp = 0;
      IData[] artifactsIData = new IData[size];
      InputStream acdlIn = null;
      InputStream processIn = null;
      // Each artifact's streams are closed before the next one is read.
      for(DeliveredArtifact artifact : artifacts) {
        try {
        
          acdlIn = artifact.getACDL();
          processIn = artifact.getArtifactBinary();
          // The ACDL and binary are each read into a byte array sized by available().
          int available = acdlIn.available();
          byte[] acdlBytes = new byte[available];
          acdlIn.read(acdlBytes);
          available = processIn.available();
          byte[] processBytes = new byte[available];
          processIn.read(processBytes);
          IData artifactsData = IDataFactory.create();
          cursor = artifactsData.getCursor();
          // The bytes are re-encoded because getBpdFromAssetArtifact decodes base64 from
          // "acdlFile" and "assetBinaryFile".
          byte[] acdlEncode = getBase64(acdlBytes);
          byte[] processEncode = getBase64(processBytes);
          String acdlString = new String(acdlEncode);
          String processString = new String(processEncode);
          IDataUtil.put(cursor, "acdlFile", acdlString);
          IDataUtil.put(cursor, "assetBinaryFile", processString);
          cursor.destroy();
          artifactsIData[lp++] = artifactsData;
        }
        finally {
          if (acdlIn != null) {
            acdlIn.close();
          }
          if (processIn != null) {
            processIn.close();
          }
        }
      }
      
      IData deliverAssetData = IDataFactory.create();
      cursor = deliverAssetData.getCursor();
      // This IData becomes the "tns:DeployObjectsWithACDLRequest" expected by
      // DeployObjectsWithACDLImpl.
      IDataUtil.put(cursor, "dx:assetArtifacts", artifactsIData);
      IDataUtil.put(cursor, "productNamespace", BPM_TYPE);
      IDataUtil.put(cursor, "deploymentId", deploymentID);
      cursor.destroy();

      // End Deployment with creating the IData Array
      
      IData deploymentPipe = IDataFactory.create();
      cursor = deploymentPipe.getCursor();
      // "simulate" is put beside the request, where DeployObjectsWithACDLImpl reads it.
      IDataUtil.put(cursor, "tns:DeployObjectsWithACDLRequest", deliverAssetData);
      IDataUtil.put(cursor, "simulate", simulate);
      cursor.destroy();
      // Its own response stays in deploymentPipe. This method reports from the shared message list
      // that call filled.
      DeployObjectsWithACDLImpl(deploymentPipe);

    } catch (Exception e) {
      // Errors before or during the deploy call are added to whichever message list is current.
      reportError("ActivateDeployment", e);
    }
    
    // The messages come from the deploy run, plus any error reported after its list was created.
    IData[] idataMessages = new IData[messages.size()];
    int i = 0;
    boolean success = true;
    for ( ResponseMessage message : messages ) {
      if (message instanceof ErrorMessage) success = false;
      idataMessages[i] = message.getMessageAsIData();
      i++;
    }
    
    IData response = IDataFactory.create();
    IDataCursor responseCursor = response.getCursor();
    IDataUtil.put(responseCursor, "successful", success);
    IDataUtil.put(responseCursor, "messages", idataMessages);
    responseCursor.destroy();

    pipelineCursor = pipeline.getCursor();
    IDataUtil.put(pipelineCursor, "tns:ActivateDeploymentResponse", response);
    pipelineCursor.destroy();
  }
  
  
  
  /**
   * Records a checkpoint for each artifact's process model, either in the
   * process deploy table or, without checkpoint support in the database, as
   * checkpointed artifacts.
   * 
   * @param pipeline (IData)<br/>
   *  * [i] - String:None:checkpointId * [i] - String:None:productNamespace
   * * [i] - Object:idata:artifacts * [i] - String:None:compositeName
   */
  public static final synchronized void Checkpoint(IData pipeline)
  {
    // The message list is reset before any artifact is processed.
    messages = new ArrayList<ResponseMessage>();
    IDataCursor pipelineCursor = pipeline.getCursor();
    IData checkPointIData = IDataUtil.getIData(pipelineCursor, 
        "tns:Checkpoint");
    pipelineCursor.destroy();
    
    IDataCursor checkPointCursor = checkPointIData.getCursor();
    String checkpointID = IDataUtil.getString(checkPointCursor, "checkpointId");
    String productNamespace = IDataUtil.getString(checkPointCursor, 
        "productNamespace");
    // Each artifact supplies a "compositeName" from which the process ID and model version are
    // parsed.
    IData[] artifacts = IDataUtil.getIDataArray(checkPointCursor, "artifacts");
    checkPointCursor.destroy();
    
    // Other namespaces, or a null artifacts array, still produce a successful empty response.
    if((BPM_TYPE.equals(productNamespace) || PROCESS_TYPE.equals(productNamespace))) {
      if(artifacts != null) {
        
        ProcessAuditJDBCConnection conn = null;
        try {

          conn = getLocalProcessAuditConnection();
          for(IData artifact : artifacts) {
            
            String procID = "";
            String modelVer = "";
            
            IDataCursor artifactCursor = artifact.getCursor();
            // The static compositeName is also read later by the rollback messages.
            compositeName = IDataUtil.getString(artifactCursor, "compositeName");
            String compositeId = compositeName;
            
            artifactCursor.destroy();
            
            // For example, in "orders_Main.(3)" the last ".(" is at index 11. The model version is
            // "3", the text between ".(" and the final character, and the process ID is
            // "orders/Main".
            int lastDot = compositeId.lastIndexOf(".(");
            if(lastDot < 0) { // Couldn't get the ID right. Probably an old ACDL
              RuntimeException e = new 
              RuntimeException("Could not determine model version. ACDL " +
                  "file may need to be rebuilt. Please " +
                  "rebuild the BPM composites from source " +
                  "using the current Asset Build Environment.");
              reportError(compositeName,"Checkpoint", e);
            }
            else {
              // The final character is dropped on the assumption that it is the closing
              // parenthesis.
              modelVer = compositeId.substring(lastDot+2, 
                  compositeId.length()-1);
              procID = compositeId.substring(0, lastDot);
              // Every underscore in the prefix becomes '/', including any that were part of the
              // original name.
              procID = procID.replaceAll("_", "/");
              
              // The key names are the ones insertToProcessDeployTable reads.
              Map<String, Object> processDeployMap = new HashMap<String, Object>();
              
              processDeployMap.put("modelversion", modelVer);
              processDeployMap.put("procID", procID);
              processDeployMap.put("checkpointID", checkpointID);
              
              boolean found = false;
              
              try {
                
                // A failed connection check skips this artifact through the SQL catch.
                conn.testDBConn();
                // With checkpoint support, only the model version is recorded in the deploy table.
                // Without it, the generation receipt is stored as a file artifact.
                if(conn.checkACDLCheckpointSupport()) {
                  conn.insertToProcessDeployTable(processDeployMap);
                  conn.commit();
                  ResponseMessage m = new ResponseMessage("Checkpointed: "+compositeName);
                  messages.add(m);
                }
                else {
                  // createCheckpointedAssets reports its own persistence failures, and this branch
                  // adds no message of its own.
                  createCheckpointedAssets(checkpointID, procID, modelVer, conn);
                }
                
              }
              catch(SQLException e) {
                // An SQL failure undoes this artifact's uncommitted work and is reported for the
                // artifact. The loop then continues.
                conn.rollback();
                reportError(compositeName,"Checkpoint", e);
                
              }
              finally {
                if(found) {
                  createCheckpointedAssets(checkpointID, procID, modelVer, conn);
                }
                // Runs after each artifact, after the commit when there was one.
                conn.rollback();
              }
              
            }
            
          }
          
        } catch (Exception e) {
          // Other exceptions end the loop, so the remaining artifacts are not checkpointed.
          reportError(compositeName,"Checkpoint", e);
        } finally {
          if (conn != null) conn.close();
        }
        
      }
      
    }
    
    IData[] idataMessages = new IData[messages.size()];
    int i = 0;
    boolean success = true;
    for ( ResponseMessage message : messages ) {
      if (message instanceof ErrorMessage) success = false;
      idataMessages[i] = message.getMessageAsIData();
      i++;
    }
    
    IData response = IDataFactory.create();
    IDataCursor responseCursor = response.getCursor();
    IDataUtil.put(responseCursor, "successful", success);
    IDataUtil.put(responseCursor, "messages", idataMessages);
    responseCursor.destroy();

    pipelineCursor = pipeline.getCursor();
    IDataUtil.put(pipelineCursor, "tns:CheckpointResponse", response);
    pipelineCursor.destroy();
  
  }
  
  /**
   * Replays file-based checkpointed artifacts. When their deployment version is above 0 the
   * recorded definition rows are restored, otherwise the model version is disabled. With sim set,
   * the inserts are rolled back and disabled models are enabled again.
   */
  private static void activateCheckpointedAssets(String checkpointID, boolean sim) {
    
    ProcessAuditJDBCConnection conn = null, readConn = null;
    try {
      PersistenceManager fileManager = getPersistenceManager();
      // The artifacts were written by createCheckpointedAssets.
      List<CheckpointedArtifact> checkpointAssets = fileManager.retrieveCheckpointedArtifacts(checkpointID);
      conn = getLocalProcessAuditConnection();
      // The second connection serves the version and enabled lookups in processProcessDefData.
      readConn = getLocalProcessAuditConnection();
      for(CheckpointedArtifact checkpointAsset : checkpointAssets) {
        
        // The properties carry procID, modelVer and deploymentversion as written by
        // createCheckpointedAssets.
        Properties prop = checkpointAsset.getExtendedProperties();
        InputStream binary = checkpointAsset.getArtifactBinary();
        
        // A null binary leaves a zero-length receipt.
        int size = 0;
        if (binary != null) {
          size = binary.available();
        }
        // The buffer is sized by available() and filled by one read.
        byte[] receipt = new byte[size];
        binary.read(receipt);
        
        // These names match the property keys written by createCheckpointedAssets.
        String processKey = prop.getProperty("procID");
        String modelVer = prop.getProperty("modelVer");
        // A value that is not a number throws, and the whole replay stops in the outer catch.
        int deployVer = Integer.valueOf(prop.getProperty("deploymentversion"));
        
        // A stored version of 0, written when the version lookup failed, takes the disable branch.
        if(deployVer > 0) {
        
          //TODO: Repeat of ActivateCheckpoint() code - revisit for shareability
          Map<String,Object> receiptMap = new HashMap<String,Object>();
          // Holds what addGenerationReceipt needs to store the receipt again.
          receiptMap.put("procID", processKey);
          receiptMap.put("modelVersion", modelVer);
          receiptMap.put("receipt", receipt);
          
          int deploymentVer;
          ResultSet processDefData = conn.getProcessDefData(processKey, 
              modelVer, 
              deployVer);
          // Tables are restored in the same order as in ActivateCheckpoint, all under the returned
          // version.
          deploymentVer = processProcessDefData(processDefData, conn, readConn, sim);
          conn.testDBConn();
          ResultSet processImageData = conn.getProcessImageData(processKey, 
              modelVer, 
              deployVer);
          processProcessImageData(processImageData, conn, deploymentVer, sim);
          conn.testDBConn();
          ResultSet processStepDefData = conn.getProcessStepDefData(processKey, 
              modelVer, 
              deployVer);
          processProcessStepDefData(processStepDefData, conn, deploymentVer, sim);
          conn.testDBConn();
          ResultSet customDefData = conn.getCustomDefData(processKey, 
              modelVer, 
              deployVer);
          processCustomDefData(customDefData, conn, deploymentVer, sim);
          conn.testDBConn();
          ResultSet processTransDefData = conn.getProcessTransDefData(processKey, 
              modelVer, 
              deployVer);
          processTransDefData(processTransDefData, conn, deploymentVer, sim);
          conn.testDBConn();
          // An empty receipt is not stored again.
          if(size > 0 && receipt != null) {
            conn.addGenerationReceipt(receiptMap);
          }
          // In simulation, the helpers did not commit, so this rollback undoes all inserts for the
          // artifact.
          if(!sim) {
            conn.commit();
          }
          else
          {
            conn.rollback();
          }
        }
        else
        {
          // Disable branch: the model version named in the properties is disabled.
          IData disableModel = IDataFactory.create();
          IDataCursor cursor = disableModel.getCursor();
          IDataUtil.put(cursor, "ProcessModelID", processKey);
          IDataUtil.put(cursor, "ProcessModelVersion", modelVer);
          cursor.destroy();
          // Both service names are created for each disabled artifact.
          NSName DISABLE_PROCESS = NSName.create("wm.prt.model:disableProcessForExecution");
          NSName ENABLE_PROCESS = NSName.create("wm.prt.model:enableProcessForExecution");
          try {
            
            Service.doThreadInvoke(DISABLE_PROCESS, disableModel);
            
            // In simulation the model is enabled again right away, whatever its state was before.
            if(sim)
            {
              Service.doThreadInvoke(ENABLE_PROCESS, disableModel);
            }

          } catch (Exception e2) {
            logError("activateCheckpointedAssets", e2);
          }
        }

      }
      
    } catch (Exception e) {
      // Errors are only logged, so they do not mark any response unsuccessful.
      logError("activateCheckpointedAssets", e);
    } finally {
      if (conn != null) conn.close();
      if (readConn != null) readConn.close();
    }
    
  }
  
  /**
   * Helper method that persists the generation receipt of a process model
   * as checkpointed artifacts.
   * 
   * @param checkpointID
   * @param procID
   * @param modelVer
   * @param conn
   */
  private static void createCheckpointedAssets(String checkpointID, 
      String procID, 
      String modelVer, 
      ProcessAuditJDBCConnection conn) {
    // The connection is checked first, and an SQL failure propagates to Checkpoint.
    try {
      
      conn.testDBConn();
      PersistenceManager fileManager = getPersistenceManager();
      // The stored generation receipt for this model version is read. It may be null.
      byte[] receipt = conn.getGenerationReceipt(procID, modelVer);
      
      Properties prop = new Properties();
      prop.put("procID", procID);
      prop.put("modelVer", modelVer);
      // The current last deployment version is stored without adding 1. The replay adds 1 when it
      // restores rows.
      try {
        prop.put("deploymentversion", String.valueOf(conn.getLastDeploymentVersion(procID)));
      }
      catch(SQLException e) {
        logError("createCheckpointedAssets", e);
        // "0" makes a later replay disable the model instead of restoring rows.
        prop.put("deploymentversion", "0");
      }
      
      List<CheckpointedArtifact> artifactList = new ArrayList<CheckpointedArtifact>();
      
      // Without a receipt an empty list is stored, and the success message is still added.
      if (receipt != null) {
        InputStream inputStream = new ByteArrayInputStream(receipt);
        CheckpointedArtifact genReceipt = 
          new CheckpointedArtifact("db", 
                                   true, 
                                   inputStream, 
                                   prop);
        artifactList.add(genReceipt);
      }
      
      // Artifacts are stored under the checkpoint ID, where retrieveCheckpointedArtifacts looks
      // them up.
      fileManager.persistCheckpointedArtifacts(checkpointID, artifactList);
      
      // Reports the storage directory set by getPersistenceManager.
      ResponseMessage m = new ResponseMessage("Checkpoint persisted to: " 
          + deploymentDirName);
      messages.add(m);
      
    } catch (PersistenceException e) {
      logError("createCheckpointedAssets", e);
    }
    
  }
  
  /**
   * Decodes an artifact's base64 "assetBinaryFile" and "acdlFile", loads the composite and
   * diagram, and saves both under the WmDesigner config "processes" directory. It sets
   * bpdFileName, which deployMetadata and setQoS use. A null artifact yields null.
   */
  private static final IBusinessProcessDiagram getBpdFromAssetArtifact(IData assetArtifact) throws Exception {
    
    IBusinessProcessDiagram bpd = null;
    if ( assetArtifact != null ) {
      IDataCursor assetArtifactCursor = assetArtifact.getCursor();
      // These keys are the ones ActivateDeployment fills.
      String assetBinaryFile = IDataUtil.getString(assetArtifactCursor,"assetBinaryFile");
      String acdlFile = IDataUtil.getString(assetArtifactCursor,"acdlFile");
      assetArtifactCursor.destroy();
      InputStream assetBinaryAsStream = null;
      InputStream acdlAsStream = null;
      // A missing string leaves its stream null.
      try {
        if ( assetBinaryFile != null) assetBinaryAsStream = new ByteArrayInputStream( (byte[])Base64.decode(assetBinaryFile.getBytes()));
        if ( acdlFile != null) acdlAsStream = new ByteArrayInputStream( (byte[])Base64.decode(acdlFile.getBytes()));
      } catch (Exception e) {
        // A decoding failure is added as an ErrorMessage and rethrown, after closing any stream
        // already opened.
        ErrorMessage m = new ErrorMessage(e.getMessage());
        messages.add(m);
        try {
          if ( assetBinaryAsStream != null) assetBinaryAsStream.close();
        } catch (IOException ioe) {
          // do nothing
        }
        try {
          if ( acdlAsStream != null) acdlAsStream.close();
        } catch (IOException ioe) {
          // do nothing
        }
        // The caller's catch reports it again.
        throw e;
      }
      try {
        // This load reads the ACDL stream, and getBpdFromComposite reads the binary stream.
        AcdlManager am = new AcdlManager();
        AcdlCompositeAsset composite = am.loadFromInputStream(acdlAsStream);
        bpd = getBpdFromComposite(composite,assetBinaryAsStream);
        // save process file just loaded to designer config
        File desConfigDir = Server.getResources().getPackageConfigDir("WmDesigner");
        // The processes subdirectory of the WmDesigner config directory holds the saved files.
        File desProcessDir = new File(desConfigDir,"processes");
        // Each '/' in the process ID becomes a directory level, so "orders/Main" is saved as
        // orders/Main.process.
        String processIdAsFile = makeProcessIdFileSafe(bpd.getProcessId());
        // The static path is later handed to MetadataDeployer by deployMetadata and setQoS.
        bpdFileName = desProcessDir + File.separator + processIdAsFile + ".process";
        File bpdFile = new File(bpdFileName);
        // The trailing separator keeps a sibling such as "processes2" from passing the prefix
        // test.
        String processDirPath = desProcessDir.getCanonicalPath() + File.separator;
        // A process ID such as "../x" resolves outside the processes directory and is refused
        // before anything is written.
        if (!bpdFile.getCanonicalPath().startsWith(processDirPath)) {
          throw new IOException("Process ID " + bpd.getProcessId()
              + " does not resolve to a location inside " + desProcessDir);
        }
        File parentDir = bpdFile.getParentFile();
        // Creates the nested directories implied by '/' in the process ID.
        parentDir.mkdirs();
        bpdFile.createNewFile();
        // The file was created empty above and is filled here.
        bpd.saveToFile(bpdFile);
        
        // save ACDL as a file 
        String acdlFileName = desProcessDir + File.separator + processIdAsFile + ".acdl";
        // The ACDL is saved next to the process file with the ".acdl" extension.
        am.saveToFile(acdlFileName, composite); 
      } finally {
          try {
            if ( assetBinaryAsStream != null) assetBinaryAsStream.close();
          } catch (IOException ioe) {
            // do nothing
          }
          try {
            if ( acdlAsStream != null) acdlAsStream.close();
          } catch (IOException ioe) {
            // do nothing
          }
      }
    }
    return bpd;
  }
  
  /**
   * Reads the composite's first asset and its process ID, and loads the diagram from the binary
   * stream in a temporary directory. It stores the asset, display name, process ID and
   * implementation type in static fields.
   */
  private static final IBusinessProcessDiagram getBpdFromComposite(AcdlCompositeAsset composite,InputStream binStream) throws XmlFile.XmlFileSerializationException, ParseException {
    // Only the first asset of the composite is used.
    processAsset = (AcdlAsset) composite.getAssets().get(0);
    processAssetDisplayName = processAsset.getDisplayName();
    // The implementation details are searched for the process ID.
    List<AcdlAssetImplementationDetail> details = processAsset.getImplementation().getImplementationDetails();
    // The first implementation detail named "processId" wins.
    processId = null;
    for ( AcdlAssetImplementationDetail detail : details ) {
      if ( detail.getName().equals("processId") ) {
        processId = detail.getValue();
        break;
      }
    }
    // A missing or empty process ID stops the load before any file is extracted.
    if (processId == null || processId.length() == 0) {
    	// did not get the ID OK
    	throw new RuntimeException("Could not resolve process ID. ACDL " +
          "file may need to be rebuilt. Please " +
          "rebuild the BPM composites from source " +
          "using the current Asset Build Environment.");
    }
    AcdlAssetImplementation impl = composite.getImplementation();
    // deployMetadata reads this static value to decide the PRT process type.
    implementationType = impl.getType();
    // Each load uses a new directory named from the current time.
    String tmpDir = getTmpDir();
    IBusinessProcessDiagram bpd = new BusinessProcessDiagram();
    try {
      // Returns false when the binary held no ".process" entry and was read as XML directly.
      if (!loadProcess(bpd, binStream, tmpDir)) {
        // no process file in the archive: it was loaded directly from binStream, so warn user
        String msg = "This composite was built with an older version of the Asset Build Environment. This composite can still"
                    + " be deployed successfully, but it should be rebuilt from source with the current version of the Asset Build"
                    + " Environment for best results."; 
        WarningMessage m = new WarningMessage(processAssetDisplayName,msg);
        messages.add(m);
      }
      // The diagram takes its ID from the ACDL, replacing any read from the process file.
      bpd.setProcessId(processId);
      // assume project id is the same as package id
      bpd.setCurrentProject(processAssetDisplayName.substring(0,processAssetDisplayName.indexOf('/')));
    } catch (Exception e) {
      e.printStackTrace();
      // Any load failure, including a display name without '/', is printed and rethrown as a
      // serialization exception.
      throw new XmlFile.XmlFileSerializationException(e);
    } finally {
      // The temporary extraction directory is removed whether the load succeeded or not.
      deleteDir(tmpDir);
    }
    return bpd;    
  }

  /**
   * Loads the ".process" file of a zipped composite binary, extracted into tmpDir. A binary that
   * is not a zip archive containing a ".process" entry is read directly as process XML instead,
   * and false is returned.
   */
  private static boolean loadProcess(IBusinessProcessDiagram bpd, InputStream binStream, String tmpDir) throws Exception {
    // Every entry is extracted into tmpDir. Input that is not a zip has no entries and yields
    // null.
    String processFile = unzipBinStream(binStream,tmpDir);
    if (processFile == null) {
      // Closing the ZipInputStream also closed binStream, which has no effect on a
      // ByteArrayInputStream. reset() then rewinds to the start. Streams without mark support
      // throw here.
      binStream.reset();
      bpd.loadXmlInputStream(binStream);
      return false;
    }
    // The path is that of the last ".process" entry extracted.
    bpd.loadFromFilePath(processFile, null);
    return true;
  }
  
  private static final String makeProcessIdFileSafe(String id) {
    // On a system whose separator is '\', "orders/Main" becomes "orders\Main". Where it is '/',
    // the ID is unchanged.
    return id.replace("/", File.separator);
  }
  
  private static String getTmpDir() {
    File desConfigDir = Server.getResources().getPackageConfigDir("WmDesigner");
    long now = (new Date()).getTime();
    // For example, a call at 1700000000000 ms gives "tmp1700000000000". Two calls in the same
    // millisecond get the same directory.
    File desTmpDir = new File(desConfigDir,"tmp"+now);
    return desTmpDir.getAbsolutePath();
  }
  
  private static boolean deleteDir(String dirName) {
    File dirFile = new File(dirName);
    if ( dirFile.exists() ) {
      // Only direct children are deleted, so the directory itself is removed only if it holds no
      // subdirectories.
      File[] files = dirFile.listFiles();
      for (File file : files) file.delete();
    }
    // Returns false when the directory does not exist or could not be removed.
    return dirFile.delete();
  }
  
  private static String unzipBinStream(InputStream binStream,String targetDir) throws IOException {
    File destDirFile = new File(targetDir);
    // Only the last path level is created.
    if ( !destDirFile.exists() ) destDirFile.mkdir();
    // The canonical path with a trailing separator is the prefix that every extracted entry must
    // keep.
    String destDirPath = destDirFile.getCanonicalPath() + File.separator;
    String processFileName = null;
    // Closing this stream at the end also closes binStream.
    ZipInputStream zis = new ZipInputStream(binStream);
    ZipEntry entry = zis.getNextEntry();
    while (entry != null) {
      // Entry names are joined to targetDir as given. Nested names need their parent directories
      // to exist already.
      String targetFile = targetDir+File.separator+entry.getName();
      // skip entries that would be written outside the target directory
      if (new File(targetFile).getCanonicalPath().startsWith(destDirPath)) {
        // With several ".process" entries, the last one is returned.
        if (targetFile.endsWith(".process")) processFileName = targetFile;
        extractFile(zis,targetFile);
      }
      zis.closeEntry();
      entry = zis.getNextEntry();
    }
    // No exception is caught here, so a corrupt archive fails the caller's load.
    zis.close();
    return processFileName;
  }
  
  private static void extractFile(ZipInputStream zis,String targetFile) throws IOException {
    try (FileOutputStream fos = new FileOutputStream(targetFile);
         BufferedOutputStream bos = new BufferedOutputStream(fos)) {
      byte[] bytesIn = new byte[1024];
      int read = 0;
      // Copies the current entry in 1024-byte chunks until its end, leaving zis at the entry's end
      // for closeEntry.
      while ( (read = zis.read(bytesIn)) != -1 ) {
        bos.write(bytesIn,0,read);
      }
    }
  }
  
  private static PersistenceManager getPersistenceManager() throws PersistenceException {
    // Created on first use and kept after that.
    if ( pm == null ) {
      // Files live in the "replicate" subdirectory of the WmDesigner package directory.
      File baseDir = new File(Server.getResources().getPackageDir("WmDesigner"),"replicate");
      deploymentDirName = baseDir.getAbsolutePath();
      pm = PersistenceManagerFactory.createFilePersistenceManager(deploymentDirName);
    }
    return pm;
  }

  private static final void deployMetadata(IBusinessProcessDiagram bpd, 
      ProcessAuditJDBCConnection conn,
      boolean simulate) throws Exception {
    try {
      // The model file is named by the static bpdFileName, set by the last getBpdFromAssetArtifact
      // call.
      MetadataDeployer md = new MetadataDeployer(bpd,bpdFileName,conn,null);
      md.setDeployerCall(true);
      md.loadModelFile();
      
      // A "bpmprocess" composite, the default, marks the deploy as a PRT process.
      if ("bpmprocess".equalsIgnoreCase(implementationType)) {
        md.setPRTProcessType();
      }
      // The connection is tested before either a simulated or a real deploy.
      md.testJDBCConnection();
      if (simulate) {
        // A simulation adds a success or failure message but throws nothing either way.
        boolean result = md.localJDBCSimulate();
        if(result) {
          ResponseMessage message = new ResponseMessage("Successfully Simulated: ActivateDeployment"+bpd.getProcessName());
          messages.add(message);
        } else {
          ErrorMessage message = new ErrorMessage("Failed Simulation: ActivateDeployment"+bpd.getProcessName());
          messages.add(message);
        }
      } else {
        md.localJDBCDeploy(); 
      }
    } catch (Exception e){
      // The failure is reported here and rethrown. DeployObjectsWithACDLImpl also reports what it
      // catches, so one failure yields two error messages.
      reportError("deployMetadata",e);
      throw e;
    }
  }
  
  /**
   * Enables the model version for execution.
   */
  private static final void setExecutionEnabled(IBusinessProcessDiagram bpd, 
      ProcessAuditJDBCConnection conn) throws Exception 
  {
    setProcessEnabled(true,bpd,conn);
  }
  
  /**
   * Enables the model version for tracking.
   */
  private static final void setTrackingEnabled(IBusinessProcessDiagram bpd, 
      ProcessAuditJDBCConnection conn) throws Exception 
  {
    setProcessEnabled(false,bpd,conn);
  }
  
  /**
   * Invokes the execution or tracking enable service for the diagram's ID and version. An "ERROR"
   * status is turned into an exception carrying the returned message.
   */
  private static final void setProcessEnabled(boolean execution,
      IBusinessProcessDiagram bpd,
      ProcessAuditJDBCConnection conn) 
  throws Exception 
  {
    IData input = IDataFactory.create();
    IDataCursor c = input.getCursor();
    IDataUtil.put(c, "ProcessModelID", bpd.getProcessId());
    IDataUtil.put(c, "ProcessModelVersion", bpd.getProcessVersion());
    c.destroy();
    IData output;
    // true selects enableProcessForExecution, and false selects enableProcessForTracking.
    if (execution) {
      output = Service.doInvoke("wm.prt.model", "enableProcessForExecution", input);
    } else {
      output = Service.doInvoke("wm.prt.model", "enableProcessForTracking", input);
    }
    c = output.getCursor();
    String status = IDataUtil.getString(c, "status");
    Exception e = null;
    // A missing status counts as success.
    if ("ERROR".equalsIgnoreCase(status)) {
      e = new Exception(IDataUtil.getString(c, "message"));
    }
    c.destroy();
    // The exception is thrown only after the cursor has been destroyed.
    if (e != null) throw e;
  }
  
  /**
   * Sends one QoS change for the diagram's model version. It carries the logging level, transition
   * logging off, the event logging level taken from the model, and the steps whose resubmission
   * flag is "true".
   */
  private static final void setQoS(IBusinessProcessDiagram bpd,String logLevel,Map<String,String> resubmits,ProcessAuditJDBCConnection conn) 
  throws Exception {
    IData input = IDataFactory.create();
    IDataCursor c = input.getCursor();
    IData qos = IDataFactory.create();
    // The QoS settings are filled into this nested IData through a second cursor below.
    IDataUtil.put(c, "wm.prt.model:QoSChange", qos);
    c.destroy();
    IData[] rsub = null;
    // For example, {s1=true, s2=false} yields one entry for s1. With no "true" values,
    // EnableResubmission is left out.
    if (!resubmits.isEmpty()) {
      List<IData> temp = new ArrayList<IData>();
      Set<String> keys = resubmits.keySet();
      for ( String key : keys ) {
        // per step resub settings are just true or false values
        if (resubmits.get(key).equalsIgnoreCase("true")) {
          // Each enabled step becomes an entry with its StepID and EnableResubmissionValue "true".
          IData step = IDataFactory.create();
          c = step.getCursor();
          IDataUtil.put(c, "StepID",key);
          IDataUtil.put(c, "EnableResubmissionValue","true");
          c.destroy();
          temp.add(step);
        }
      }
      // rsub stays null when no step is enabled.
      if (!temp.isEmpty()) rsub = temp.toArray(new IData[temp.size()]);
    }
    c = qos.getCursor();
    IDataUtil.put(c, "ModelID",bpd.getProcessId());
    IDataUtil.put(c,"ModelVersion",bpd.getProcessVersion());
    IDataUtil.put(c,"LoggingLevel", logLevel);
    // Transition logging is always sent as off.
    IDataUtil.put(c, "LogTransitions", "false");
    MetadataDeployer md = new MetadataDeployer(bpd,bpdFileName,conn,null);
    // The event logging level is read from the same model file through a new deployer instance.
    int eventLogLevel = md.getEventLoggingLevel();
    IDataUtil.put(c,"EventLoggingLevel", eventLogLevel);
    if (rsub != null) IDataUtil.put(c,"EnableResubmission", rsub);
    c.destroy();
    // An "ERROR" status becomes an exception after the cursor is destroyed.
    IData output  = Service.doInvoke("wm.prt.monitor", "changeModelQoS", input);
    c = output.getCursor();
    String status = IDataUtil.getString(c, "status");
    Exception e = null;
    if ("ERROR".equalsIgnoreCase(status)) {
      e = new Exception(IDataUtil.getString(c, "message"));
    }
    c.destroy();
    if (e != null) throw e;    
  }
  
 
  /**
   * Builds a ProcessAudit connection from the server's database settings for that function. It
   * returns null when the settings service gives no result or a false status. Failures add an
   * ErrorMessage and are rethrown.
   */
  private static final ProcessAuditJDBCConnection getLocalProcessAuditConnection() throws Exception {
    ProcessAuditJDBCConnection conn = null;
    Namespace ns = Namespace.current();
    IData pipeline = IDataFactory.create();
    // The settings service looks up connection details by function name.
    ValuesEmulator.put(pipeline, "functionName", "ProcessAudit");
    BaseService service = Namespace.getService(NSName.create("wm.administrator.util", "getDbInfo"));
    IDataCursor c = null;
    // get connection properties of the ProcessAudit function
    Properties dbProps = null;
    try {
      String url = "";
      String driver = "";
      String username = "";
      String pword = "";
      pipeline = ns.invoke(service, pipeline);
      // Callers get null and use it as a connection.
      if(pipeline == null) {
          return null;
      }
      else
      {
          boolean status = IDataUtil.getBoolean(pipeline.getCursor(), "status");
          if(!status) {
              return null;
          }
      }
      c = pipeline.getCursor();
      url = IDataUtil.getString(c, "url");
      driver = IDataUtil.getString(c, "driver");
      // The driver label is mapped to a driver class by substring. Any other label leaves driver
      // null, and setProperty below then throws a NullPointerException, which is reported and
      // rethrown.
      if ( driver.contains("JDBC SQL")) {
        driver = "com.wm.dd.jdbc.sqlserver.SQLServerDriver";
      } else if ( driver.contains("JDBC Oracle")) {
        driver = "com.wm.dd.jdbc.oracle.OracleDriver";
      } else if ( driver.contains("JDBC DB2")) {
        driver = "com.wm.dd.jdbc.db2.DB2Driver";
      } else if ( driver.contains("JDBC Sybase")) {
        driver = "com.wm.dd.jdbc.sybase.SybaseDriver";
      } else {
        driver = null;
      }
      username = IDataUtil.getString(c, "userName");
      pword = IDataUtil.getString(c, "password");
      // The connection is built from these four properties.
      dbProps = new Properties();
      dbProps.setProperty("driver",driver);
      dbProps.setProperty("url",url);
      dbProps.setProperty("user", username);
      dbProps.setProperty("password", pword);
      conn = new ProcessAuditJDBCConnection(dbProps);
    } catch (Exception e) {
      // The message goes to whichever list is current.
      ErrorMessage m = new ErrorMessage(e.getMessage());
      messages.add(m);
      throw e;
    } finally {
      if (c != null) c.destroy();
    }
    return conn;
  }
  
  /**
   * Logs without an asset prefix.
   */
  private static final void logError(String methodName, Exception e) {
    logError(null, methodName, e);
  }
  
  /**
   * Writes the method name, the exception and its stack trace to the designer log. Unlike
   * reportError, it adds no message.
   */
  private static final void logError(String assetName,
      String methodName, 
      Exception e) {
    
    String asset = "";
    if(assetName != null)
    {
      // For example, asset "orders/Main" and method "Checkpoint" give the prefix "[orders/Main]
      // Checkpoint: ".
      asset = "[" + assetName + "] ";
    }
    Debug.logError(1, 
        Debug.DES, 
        asset + methodName + ": " + e + "\n" + 
        Debug.stackTraceToString(e));
    
  }
  
  /**
   * Reports without an asset name. The message then falls back to processAssetName.
   */
  private static final void reportError(String methodName,Exception e) {
    reportError(null,methodName,e);
  }
  
  /**
   * Logs the failure and adds an ErrorMessage. That message is what makes the calling entry
   * service's response unsuccessful.
   */
  private static final void reportError(String assetName,String methodName,Exception e) {
    logError(assetName, methodName,e);
    ErrorMessage m = new ErrorMessage(assetName,e.getMessage());
    messages.add(m);
  }
  
  //  ===========================================================================
  //  HELPER OBJECTS
 
  static class ResponseMessage {
    /**
     * A null assetName is replaced by processAssetName when the message is converted.
     */
    String assetName = null;
    String message = null;
    String timestamp = null;
    
    ResponseMessage(String message) {
      this(null,message);
      
    }
    ResponseMessage(String assetName,String message) {
      this.assetName = assetName;
      this.message = message;
      // The timestamp is taken when the message is created, in ISO 8601 form.
      timestamp = new ISO8601DateTimeCoder().encode(new Date());
    }
    
    /**
     * Subclasses override this to tag warnings and errors.
     */
    String getType() {
      return MESSAGE.toString();
    }
    
    /**
     * Converts the message to the IData entry returned in responses, with type, text, timestamp,
     * asset name and asset type.
     */
    IData getMessageAsIData() {
      IData acdlMessage = IDataFactory.create();
      IDataCursor c = acdlMessage.getCursor();
      IDataUtil.put(c,"type",getType());
      IDataUtil.put(c,"text",message);
      IDataUtil.put(c,"timestamp",timestamp);
      // The static fallback is read at conversion time, not when the message is created.
      IDataUtil.put(c,"assetName",(assetName!=null? assetName : processAssetName));
      // The implementation type is also read at conversion time, so it reflects the last loaded
      // composite.
      IDataUtil.put(c,"assetType",implementationType);
      c.destroy();
      return acdlMessage;
    }
  }
  
  /**
   * Adding a warning does not change a response's "successful" flag.
   */
  static class WarningMessage extends ResponseMessage {
    WarningMessage(String assetName,String message) {
      super(assetName,message);
    }
    WarningMessage(String message) {
      super(message);
    }
    
    /**
     * Tags the message as a warning.
     */
    String getType() {
      return WARNING.toString();
    }
  }
  
  /**
   * Entry services check for this class with instanceof to set "successful" to false.
   */
  static class ErrorMessage extends ResponseMessage {
    ErrorMessage(String assetName,String message) {
      super(assetName,message);
    }
    ErrorMessage(String message) {
      super(message);
    }
    
    /**
     * Tags the message as an error.
     */
    String getType() {
      return ERROR.toString();
    }
  }

}
