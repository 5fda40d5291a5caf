package wm.designer;

/**
 * The set of constants required to access the services and information
 * provided by the Integration Server.
 *
 */
public interface ISConstants {
	
	/**
	 * The IS node types.
	 */
	public static final String DOCUMENT = "Document";
	public static final String FLOW_SERVICE = "FlowService";
	public static final String JAVA_SERVICE = "JavaService";
	public static final String C_SERVICE = "CService";
	public static final String FLAT_FILE_SCHEMA = "FlatFileSchema";
	public static final String FLAT_FILE_DICTIONARY = "FlatFileDictionary";
	public static final String TRIGGER = "Trigger";
	public static final String SPECIFICATION = "Specification";
	public static final String SCHEMA = "Schema";
	public static final String ADAPTER_CONNECTION = "AdapterConnection";
	public static final String ADAPTER_SERVICE = "AdapterService";
	public static final String ADAPTER_NOTIFICATION = "AdapterNotification";	
	public static final String ADAPTER_LISTENER = "AdapterListener";	
	public static final String WEB_SERVICE = "WebService";	
	public static final String MAINFRAME_TRANSACTION_SERVICE = "MainframeTransactionService";
	public static final String MAINFRAME_TRANSACTION_GROUP_SERVICE = "MainframeTransactionGroupService";
	public static final String MAINFRAME_HOSTPOOL = "MainframeHostPool";
	public static final String MAINFRAME_3270 = "Mainframe3270Pool";
	public static final String UNKNOWN = "Unknown";
	/**
	 * This is a file name, not a node type, even though it is listed among the node type strings.
	 */
	public static final String MANIFEST = "manifest.v3";
	public static final String PACKAGE_FILE = "ISPackageFile";
	public static final String COMPONENT = "ISComponent";
	public static final String EXTENDED_SETTING = "ExtendedSetting";

    public static final String RULE_SERVICE = "BlazeRuleService";

	
	/**
	 * Polling/Listener trigger types
	 */	
	public static final int NO_TYPE=0;	
	/**
	 * NO_TYPE, POLLING_TYPE and LISTENER_TYPE are distinct int codes, and 0 means neither kind.
	 */
	public static final int POLLING_TYPE=1;
	public static final int LISTENER_TYPE=2;
	
	/**
	 * Trigger synch types.
	 */	
	public static final String SYNC_NEW_DOCS = "new";
	/**
	 * Synch types are the lower-case words "new", "all" and "none".
	 */
	public static final String SYNC_ALL_DOCS = "all";
	public static final String SYNC_NO_DOCS = "none";
		
	/**
	 * The Folder that contains any document type or a sub folder.
	 */
	public static final String GROUP = "Group";	

    public static final String IS_FILE = "File";

	/**
	 * The Folder that contains a list of IS Packages
	 */	
	public static final String PACKAGE = "Package";
	
	/**
	 * The Folder that contains  a list of IS Server Ports.
	 */
	public static final String PORT = "Port";	

	/**
	 * The Schedule Service type.
	 */
	public static final String SCHEDULED_SERVICE = "ScheduledService";	
	
	/**
	 * An Access Control List.
	 */
	public static final String ACL = "ACL";
	
	/**
	 * An IS Defined User.
	 */
	public static final String USER = "User";	
	
	/**
	 * These two fragments are meant to be joined around names, as in "Error while invoking " +
	 * service + " on server " + host. The surrounding spaces are part of the text.
	 */
	public static final String ERROR_WHILE_INVOKING  = "Error while invoking ";
	public static final String ON_SERVER = " on server ";
	/**
	 * This attribute name is the same "name" value used by the receipt parser for process and flow
	 * names.
	 */
	public static final String NAME = "name";
	
	/**
	 * The attribute used to identify the process model version.
	 */
	public static final String MODEL_VERSION = "ProcessModelVersion";
	
	/**
	 * The attribute used to identify the process model ID.
	 */
	public static final String MODEL_ID = "ProcessModelID";

    /**
     * Message types.
     */
    public static final String MESSAGE_TYPE_ERROR = "0";
    /**
     * Message types are the digit strings "0" to "8", so they must be compared as strings, not as
     * ints.
     */
    public static final String MESSAGE_TYPE_WARNING = "1";
    public static final String MESSAGE_TYPE_MESSAGE = "2";
    public static final String MESSAGE_TYPE_ADD = "3";
    public static final String MESSAGE_TYPE_UPDATE = "4";
    public static final String MESSAGE_TYPE_IMPORT = "5";
    public static final String MESSAGE_TYPE_EXTRACT = "6";
    public static final String MESSAGE_TYPE_MISSING = "7";
    public static final String MESSAGE_TYPE_DELETE = "8";

	   
}
