package wm.designer;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import wm.designer.model.GeneratedFlowInfo;
import wm.designer.model.LogicalServer;

/**
 * API for accessing a generation receipt document.
 *
 */
public class GenerationReceiptAPI implements ModelerConstants
{
    public static String BPD_NS = "http://www.webmethods.com/bpm/2006/";
    public static String BPD = "businessProcessDiagram";
    public static String PROCESS = "process";
    public static String INPUT = "input";
    public static String OUTPUT = "output";
    public static String SUBSCRIBEDOC = "subscribeddoc";
    public static String REFPROCSUBSCRIBEDOC = "refProcessSubscribeddoc";
    public static String REFPROCRETURNDOC = "refProcessReturneddoc";

    public static String STEP = "step";
    public static String FLOW = "flow";
    public static String TRIGGER = "trigger";
    public static String FILTER = "filter";  
    public static String CONDITION = "condition";  
    public static String PRTFRAGMENT = "prtfragment";
    public static String SERVERMAP = "LogicalServermap";
    public static String SERVER = "server";
    public static String FIELD  = "field";

    public static String TASK_TYPE_INPUT_DATAITEMS = "taskTypeInputDataItems";
    public static String TASK_TYPE_OUTPUT_DATAITEMS = "taskTypeOutputDataItems";
    public static String REFERENCED_PROCESS="referencedProcess";
    public static String UID="uid";
    public static String ID="id";
    public static String NAME = "name";
    public static String TYPE = "type";
    public static String VERSION="version";
    public static String PACKAGE = "generatedPackage";
    public static String TASK_ID = "taskId";
    public static String HOST = "host";
    public static String PORT = "port";
    public static String SIGNATURE = "signature";
    public static String INPUT_MAPPING_SERVICE = "inputmappingservice";
    public static String OUTPUT_MAPPING_SERVICE = "outputmappingservice";
    public static String TASK_TYPE_ID = "taskTypeId";
    public static String TASK_TYPE_NAME = "taskTypeName";

    //added for receive step types
    public static String STEP_TYPE = "StepType";
    public static String RECEIVE_STEP_TYPE = "RECEIVE";

    public static String COMPONENT_TO_INVOKE = "componentToInvoke";

    public static String LOGICAL_SERVER = "logicalserver";
    public static String IS_TASK = "isTask";
    public static String SUBSCRIPTION_FILTER = "subscriptionFilter";
    
    public static String PUBLISH_DOCNAME = "PublishDocname";
    
    public static String VOLPTE = "VolPTE";
    
    
    // Java Types that Integration Server considers to be primitives,
        // and therefore should not be considered when calculating the
        // Integration Server packages list.
        public static final String JAVATYPE_BOOLEAN = "java.lang.Boolean";
        public static final String JAVATYPE_BYTE = "java.lang.Byte";
        public static final String JAVATYPE_CHAR = "java.lang.Character";
        public static final String JAVATYPE_DATE = "java.util.Date";
        public static final String JAVATYPE_DOUBLE = "java.lang.Double";
        public static final String JAVATYPE_FLOAT = "java.lang.Float";
        public static final String JAVATYPE_INTEGER = "java.lang.Integer";
        public static final String JAVATYPE_LONG = "java.lang.Long";
        public static final String JAVATYPE_OBJECT = "java.lang.Object";
        public static final String JAVATYPE_SHORT = "java.lang.Short";
        public static final String JAVATYPE_STRING = "java.lang.String";

        /**
         * All of the Java types that map to Integration Server scalars.
         */
        public static String[] SCALAR_FIELDS = new String[] {
            JAVATYPE_BOOLEAN,
            JAVATYPE_BYTE,
            JAVATYPE_CHAR,
            JAVATYPE_DATE,
            JAVATYPE_DOUBLE,
            JAVATYPE_FLOAT,
            JAVATYPE_INTEGER,
            JAVATYPE_LONG,
            JAVATYPE_OBJECT,
            JAVATYPE_SHORT,
            JAVATYPE_STRING
        };
  
    /**
     * The process id comes from the name attribute of the process element, not from an id
     * attribute.
     */
    public static String getProcessId(Element processNode)
    {
        return processNode.getAttribute(NAME);
    }
    public static String getModelVersion(Element processNode)
    {
       return processNode.getAttribute(VERSION);
    }
    public static String getPackageName(Element processNode)
    {
      return processNode.getAttribute(PACKAGE);
    }
    public static Set<LogicalServer> getLogicalToPhysicalMap(Element processNode)
    {
      NodeList serverMapNodeList = processNode.getElementsByTagName(SERVERMAP);
      Element serverMapNode;
      // getElementsByTagName searches all descendants. If there is no LogicalServermap, or more
      // than one, null is returned rather than a guess.
      if (serverMapNodeList == null || serverMapNodeList.getLength() != 1 )
         return null;
      serverMapNode = (Element)serverMapNodeList.item(0);   
      if ( serverMapNode == null )
         return null;
      NodeList serverNodeList = serverMapNode.getElementsByTagName(SERVER);
      // A map with no server entries also gives null, not an empty set, so callers must check for
      // null.
      if ( serverNodeList == null || serverNodeList.getLength() == 0)
         return null;
      Set<LogicalServer> serverSet = new HashSet<LogicalServer>();
      for ( int i = 0; i < serverNodeList.getLength(); i++ )
      {
        Element logicalServerNode = (Element)serverNodeList.item(i);
        // For a missing attribute the DOM returns an empty string, so a server entry without host
        // or port still gets added with "" values.
        String logicalServerName = logicalServerNode.getAttribute(LOGICAL_SERVER);
        String host = logicalServerNode.getAttribute(HOST);
        String port = logicalServerNode.getAttribute(PORT);
        serverSet.add(new LogicalServer(logicalServerName,host,port));
        // Every mapping read is echoed to standard output.
        System.out.println("logical server= " + logicalServerName + "; host:port = " + host + ":" + port);
      }
                 
      return serverSet;
      
    }
    
    /**
     * Returns the names of the prt fragments generated from the process defn, organized by logical server.
     * @param processNode
     * @return the fragment file names, keyed by logical server
     */
    public static Map<String,List<String>> getFragments(Element processNode)
    {
      HashMap<String,List<String>> frags = new HashMap<String,List<String>>();
      String fragmetFileName;
      Element prtFragmentNode;
      String lserver;
      List<String>  fragFiles;
      NodeList prtFragmentList = processNode.getElementsByTagName(PRTFRAGMENT);
      if ( prtFragmentList == null )
          return frags;
      for ( int i = 0; i < prtFragmentList.getLength(); i++ )
      {
         
         prtFragmentNode = (Element)prtFragmentList.item(i);
         fragmetFileName = prtFragmentNode.getAttribute(NAME);
         lserver = prtFragmentNode.getAttribute(LOGICAL_SERVER);
         // Lists are grouped by the logicalserver attribute. Elements without it collect under the
         // "" key, and each list keeps document order.
         fragFiles = frags.get(lserver);
         if (fragFiles==null) 
           fragFiles = new LinkedList<String>();
         fragFiles.add(fragmetFileName);
         frags.put(lserver,fragFiles);
               
      }
      return frags;
    }
    
    
    
    /**
     * Get all of the triggers required by the process model, organized by logical server. 
     * 
     * @param processNode the Element specifying 
     * @return all of the triggers required by the process, organized by logical server.
     * The Map contains invariant Strings as keys and values.
     */
     
    public static Map<String,List<String>> getTriggers(Element processNode)
    {
    	HashMap<String,List<String>> triggers = new HashMap<String,List<String>>();
    	Element triggerNode;
    	String lserver;
    	String triggerName;
    	List<String>  triggerNames;
        
    	// get the set of trigger nodes, if required
    	NodeList triggerList = processNode.getElementsByTagName(TRIGGER);
    	if ( triggerList == null )
    		return triggers;
    	for ( int i = 0; i < triggerList.getLength(); i++ )
    	{
    		// get the ith trigger node
    		triggerNode = (Element)triggerList.item(i);
    		triggerName = triggerNode.getAttribute(NAME);
    		lserver = triggerNode.getAttribute(LOGICAL_SERVER);
    		// add the name of the trigger to the list for this particular server
    		triggerNames = triggers.get(lserver);
    		if (triggerNames==null) 
    			triggerNames = new LinkedList<String>();
    		triggerNames.add(triggerName);
    		triggers.put(lserver, triggerNames);
    	}
    	
    	return triggers;
    }

	public static Map<String,List<String>> getBusinessCalendars(Element processNode) {
		HashMap<String,List<String>> businessCalendars = new HashMap<String,List<String>>();
		Element businessCalendarNode;
		String lserver;
		String businessCalendarName;
		List<String>  businessCalendarNames;
		
		// get the set of businessCalendar nodes, if required
		NodeList businessCalendarList = processNode.getElementsByTagName("BusinessCalendar");
		if ( businessCalendarList == null )
			return businessCalendars;
		for ( int i = 0; i < businessCalendarList.getLength(); i++ )
		{
			// get the ith businessCalendar node
			businessCalendarNode = (Element)businessCalendarList.item(i);
			businessCalendarName = businessCalendarNode.getAttribute("BusinessCalendarAlias");
			lserver = businessCalendarNode.getAttribute(LOGICAL_SERVER);
			// add the name of the businessCalendar to the list for this particular server
			businessCalendarNames = businessCalendars.get(lserver);
			if (businessCalendarNames==null) 
				businessCalendarNames = new LinkedList<String>();
			// Names get the fixed prefix added, so alias "Payroll" is stored as "buscal.Payroll".
			businessCalendarNames.add("buscal." + businessCalendarName);
			businessCalendars.put(lserver, businessCalendarNames);
		}
		
		return businessCalendars;
	}

    /**
     * Get all of the 'ids' and 'versions' of the referenced processes required by the process model.
     * 
     * @param processNode the Element specifying
     * @return all of the 'ids' and 'Versions' of the referenced process nodes
     * The Map contains invariant String to Strings as keys and values
     */
     
    public static Map<String,String> getReferencedProcesses(Element processNode) 
    {
        HashMap<String,String> refProcs = new HashMap<String,String>();
        NodeList refProcList;
        
        String procId;
        String procVer;
        Element refProcNode;
        
        // Get teh set of referenced Process Ids and Version Nos
        refProcList = processNode.getElementsByTagName(REFERENCED_PROCESS);
        if (refProcList == null)
            return refProcs;
        for (int i=0; i< refProcList.getLength(); i++)
        {
            refProcNode = (Element)refProcList.item(i);
            procId = refProcNode.getAttribute(ID);
            procVer = refProcNode.getAttribute(VERSION);
            // An entry without an id is skipped. If the same id appears again, the later version
            // replaces the earlier one.
            if(procId != null && procId.length() > 0)
                refProcs.put(procId,procVer);
        }
        return refProcs;
    }
    
	/**
     * Extract the Generated Flow Information for subscribers  
     *  
     * @param processNode the Element specifying 
     * @return the GeneratedFlowInfo objects of this process, organized by logical server
     */
    public static Map <String, List<GeneratedFlowInfo>> getGeneratedFlows(final Element processNode) 
    {
        HashMap<String, List<GeneratedFlowInfo>> flowInfoMap = new HashMap<String, List<GeneratedFlowInfo>>();
        NodeList flowNodeList = processNode.getElementsByTagName(FLOW);

        if (flowNodeList == null)
            return flowInfoMap;

        final int length = flowNodeList.getLength();
        String lserver;
        List<GeneratedFlowInfo> flowList;
        for (int i = 0; i < length; i++)
        {
            GeneratedFlowInfo flowInfo;
            Element flowNode = (Element) flowNodeList.item(i);
            lserver = flowNode.getAttribute(LOGICAL_SERVER);
            flowInfo = new GeneratedFlowInfo(lserver);
            flowInfo.setGeneratedService(flowNode.getAttribute(NAME));
            flowInfo.setSelectedService(flowNode.getAttribute(COMPONENT_TO_INVOKE));
            flowInfo.setTaskTypeId(flowNode.getAttribute(TASK_TYPE_ID));
            flowInfo.setTaskTypeName(flowNode.getAttribute(TASK_TYPE_NAME));
            flowInfo.setInputMappingService(flowNode.getAttribute(INPUT_MAPPING_SERVICE));
            flowInfo.setOutputMappingService(flowNode.getAttribute(OUTPUT_MAPPING_SERVICE));
            if (flowNode.getAttribute(STEP_TYPE) != null)
            {
                String stepType = flowNode.getAttribute(STEP_TYPE);
                flowInfo.setStepType(stepType);
                
                String jcrFilename;
                if (stepType.equals(RECEIVE_STEP_TYPE))
                    if ((jcrFilename = flowNode.getAttribute("jcrFilename")) != null) flowInfo.setJcrFilename(jcrFilename);
            }
            
            // Documents are added in this order: inputs, outputs, subscribed documents, then the
            // publish document.
            addDocs(flowNode, INPUT, flowInfo);
            addDocs(flowNode, OUTPUT, flowInfo);
            addDocs(flowNode, SUBSCRIBEDOC, flowInfo);
            String publishDocname = flowNode.getAttribute(PUBLISH_DOCNAME);
            // The PublishDocname value is added as read, with no empty-string check like the one
            // addDocs applies.
            flowInfo.addDocument(publishDocname);
            
            flowList = flowInfoMap.get(lserver);
            if (flowList == null)
            {
                flowList = new LinkedList<GeneratedFlowInfo>();
            }
            flowList.add(flowInfo);
            flowInfoMap.put(lserver, flowList);
            
        }          
        return flowInfoMap;
    }
  
    /**
     * Extract Document Types for flow item creation.
     *
     * @param flowNode
     * @param tagName
     * @param flowInfo
     */
    private static void addDocs(final Element flowNode,
        final String tagName,
        final GeneratedFlowInfo flowInfo)
    {
         // This search covers every descendant of the flow element with this tag, including nested
         // ones.
         final NodeList nodeList = flowNode.getElementsByTagName(tagName);
         if (nodeList == null) return;
         final int length = nodeList.getLength();
         for (int i = 0; i < length; i++)
         {
            Element nodeElement;
            String docType;
            nodeElement = (Element)nodeList.item(i);
            docType = nodeElement.getAttribute(TYPE);
            // An element with no type contributes nothing.
            if ((docType == null) || (docType.equals("")))
               continue;  //nothing more to do for this one
            // Scalar Java types are dropped only for input and output. Subscribed-document types
            // are always kept, so java.lang.String as an input is skipped but as a subscribed
            // document is added.
            if (tagName.equals(INPUT) || tagName.equals(OUTPUT))
            {
               // skip these when encountered as input or output
               final List<String> scalars = Arrays.asList(SCALAR_FIELDS);
               if (scalars.contains(docType))
    	         continue; //ignore scalar fields
            }
            flowInfo.addDocument(docType);
         }
         return;
    }
 
}
