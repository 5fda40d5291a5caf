/*
 * Holds shared constants: map and pipeline key names, folder and service names, fixed text markers
 * for finding values inside XML, and integer codes for status, field types and deploy results.
 * Fields of an interface are implicitly public, static and final, so the modifiers written here
 * add nothing. Several names share one string value, so they address the same key.
 */
package wm.designer;

import java.io.File;

public interface ModelerConstants 
{
    /**
     * Because this is a compile-time constant, its value is copied into each class that reads it.
     * Changing it takes effect only after those classes are recompiled as well.
     */
    public final static boolean trace = false;

    public final static String PROCESS_KEY  = "processKey";
    public final static String PROCESS_TYPE = "processType";
    public final static String PROCESS_ID   = "procID";
    public final static String PROCESS_MODEL = "ProcessModel";
    public final static String BAM_PROCESS = "BamProcess";
    
    public final static String WM_DESIGNER  = "WmDesigner";
    public final static String ADMIN_UTIL = "wm.administrator.util";
    public final static String GET_ALIAS_INFO_SVC = "getAliasInfo";
    public final static String GET_ALIAS_INFO_MWS_SVC = "getAliasMWSInfo";
    public final static String AUDIT_LOG_ACCESS = "wm.designer.metadata.AuditLogAccess";
    
    public final static String SERVER_PACKAGES = "wm.server.packages";
    public final static String PACKAGE_INFO_SVC = "packageInfo";
    public final static String PACKAGE_LIST_SVC = "packageList";
    
    public final static String ADMIN_USER = "wm.administrator.user";
    public final static String GET_LOGICAL_SERVER_SVC = "getLogicalServer";
    /**
     * These status and action codes are boxed Integer values, not int, so unlike trace they are
     * not compile-time constants. They can be stored directly as map values. The values 0 to 9 are
     * distinct, so each code names one outcome. Compare them with equals or after unboxing, not
     * with ==.
     */
    public final static Integer SUCCESS = 0;
    public final static Integer ERROR   = 1;
    public final static Integer WARNING = 2;  
    public final static Integer MESSAGE = 3;  
    public final static Integer ADD     = 4;
    public final static Integer UPDATE  = 5;
    public final static Integer IMPORT  = 6;
    public final static Integer EXTRACT = 7;
    public final static Integer MISSING  = 8;
    public final static Integer DELETE  = 9;
    public final static String DESIGN_SERVER_ALIAS = "An_Alias_for_Design_Server";
    public final static String INTERFACE = "interface";
    public final static String NODE_NSNAME = "node_nsName";
    public final static String NODE_TYPE = "node_type";
    public final static String PACKAGE = "package";
    public final static String PACKAGES = "packages";
    public final static String LOGICAL_SERVER = "logicalServer";
    public final static String PHYSICAL_SERVER = "physicalServer";
    public final static String IS_SERVER_TYPE = "IS";
    public final static String ENABLED = "enabled";
    public final static String SERVER_NAME = "serverName";
    public final static String UNKNOWN = "Unknown";
    /**
     * These match what Boolean.toString returns, so String.valueOf(true) equals TRUE.
     */
    public final static String TRUE = "true";
    public final static String FALSE = "false";
    public final static String MISSING_FLAG = "missing";
   
    public final static String SEQUENCE   = "sequence";
    public final static String OBJECTDATA = "objectData";
    public final static String MESSAGES   = "messages";
    public final static String OBJECTS    = "objects";
    public final static String STATUS_KEY = "status";
    public final static String MESSAGE_KEY = "message";
    /**
     * TYPE_KEY and MESSAGE_TYPE both hold "type", as do OBJECT_TYPE and TYPE_NAME_KEY below. All
     * four name the same key, so one map cannot keep separate values under them.
     */
    public final static String TYPE_KEY = "type";
    public final static String MESSAGE_TEXT = "text";
    public final static String MESSAGE_TIMESTAMP = "timestamp";
    public final static String MESSAGE_TYPE = "type";
    public final static String VERSION_KEY = "version";
    public final static String BUILD_KEY = "build";
    public final static String SERVER_KEY = "serverIdentifier";
    public final static String ALIAS_KEY = "alias";
    public final static String ALIAS_INFO_KEY = "aliasInfo";
    public final static String ALIAS_INFO_HOST_KEY = "host";
    public final static String ALIAS_INFO_PORT_KEY = "port";
    public final static String ALIAS_INFO_USER_KEY = "user";
    /**
     * The alias-info and connection-info key sets agree on host, port and user. They differ for
     * the password ("pass" vs "password") and for SSL ("ssl" vs "useSSL"), so copying entries from
     * one kind of map to the other needs those two keys translated.
     */
    public final static String ALIAS_INFO_PASSWORD_KEY = "pass";
    public final static String ALIAS_INFO_SSL_KEY = "ssl";
    public final static String CONN_INFO_HOST_KEY = "host";
    public final static String CONN_INFO_PORT_KEY = "port";
    public final static String CONN_INFO_USER_KEY = "user";
    public final static String CONN_INFO_PASSWORD_KEY = "password";
    public final static String CONN_INFO_SSL_KEY = "useSSL";

    public final static String OBJECT_KEY = "objectKey";
    public final static String OBJECT_TYPE = "type";
    public final static String ID_KEY = "id";
    public final static String NAME_KEY = "name";
    public final static String TYPE_NAME_KEY = "type";
    public final static String PARENT_ID_KEY = "parentId";
    public final static String FULL_NAME_KEY = "fullName";

    public final static String TASK_TYPE = "Task";
    public final static String MWS_ID = ":MWS_ID";

    public final static String IS_DOCUMENT_TYPE = "Document";
    public final static String TN_DOCUMENT_TYPE = "TNDocumentType";
    public final static String FRAG_FILE_TYPE = "ISPackageFile";
    public final static String BUSINESS_CALENDAR_TYPE = "BusinessCalendar";
    public final static String BUSINESS_CALENDAR_NAME = "BusinessCalendarAlias";
    /**
     * Ends with a dot, so a name appended directly forms a dotted key: "buscal." + "x" gives
     * "buscal.x".
     */
    public final static String BUSINESS_CALENDAR_PREFIX = "buscal.";
    /**
     * Uses literal forward slashes, unlike JCR_FILE_REL_PATH, which is built from File.separator.
     */
    public final static String FRAG_FILE_REL_PATH = "config/wmprt/";
    public final static String COLON = ":";
    public final static String PROCESS_PATH_DELIMITER = "/";
    public final static String JCR_FILENAME = "jcrFilename";

    public final static String WM_HOME = "WM_HOME";
    /**
     * Built from File.separator when the interface is initialised, so it starts and ends with the
     * platform separator and is not a compile-time constant. A file name can follow it with no
     * added separator. Appending it to a directory path that already ends in a separator gives a
     * doubled separator.
     */
    public final static String JCR_FILE_REL_PATH = 
            File.separator + "IntegrationServer" + 
            File.separator + "packages" + 
            File.separator + "WmPRT" + 
            File.separator + "config" + 
            File.separator;
    /**
     * The extensions are upper case, and String.endsWith is case-sensitive, so a name ending in
     * ".jcr" does not match.
     */
    public final static String JCR_FILE_EXT = ".JCR";
    public final static String CSP_FILE_EXT = ".CSP";

    public final static String EFORM_TYPE = "eform";
    public final static String CSP_TYPE = "csp";

    public final static String EMPTY_STRING = "";
    public final static String VARSUB_ITEMS = "varsubItems";
    public final static String VARSUBS = "dx:varsubs";
    public final static String FRIENDLY_NAME = "friendlyName";
    /**
     * Each key from FRIENDLY_NAME to IS_PASSWORD, plus LISTENING_PATH and TEMPLATE_PATH, has a
     * matching <value name="..."> marker below with the same name, for example HOST and
     * HOST_VALUE_START. CSP_LISTENER and OVERWRITE have none.
     */
    public final static String HOST = "host";
    public final static String PORT = "port";
    public final static String PATH = "path";
    public final static String LOGIN = "login";
    public final static String PASSWORD = "password";
    public final static String IS_HOST = "isHost";
    public final static String IS_PORT = "isPort";
    public final static String IS_LOGIN = "isLogin";
    public final static String IS_PASSWORD = "isPassword";
    public final static String CSP_LISTENER = "cspListener";
    public final static String LISTENING_PATH = "listeningPath";
    public final static String TEMPLATE_PATH = "templatePath";
    public final static String OVERWRITE = "overwrite";
    
    /**
     * The text of a field lies between its marker and END_VALUE. For <value
     * name="port">8080</value>, the value starts at indexOf(PORT_VALUE_START) plus the marker's
     * length and ends at the next indexOf(END_VALUE), giving 8080. The markers must match the text
     * exactly, so single quotes or extra spaces in the XML will not match.
     */
    public final static String FRIENDLY_NAME_VALUE_START = "<value name=\"friendlyName\">";
    public final static String HOST_VALUE_START = "<value name=\"host\">";
    public final static String PORT_VALUE_START = "<value name=\"port\">";
    public final static String PATH_VALUE_START = "<value name=\"path\">";
    public final static String LOGIN_VALUE_START = "<value name=\"login\">";
    public final static String PASSWORD_VALUE_START = "<value name=\"password\">";
    public final static String LISTENING_PATH_START = "<value name=\"listeningPath\">";
    public final static String TEMPLATE_PATH_START = "<value name=\"templatePath\">";
    public final static String IS_HOST_START = "<value name=\"isHost\">";
    public final static String IS_PORT_START = "<value name=\"isPort\">";
    public final static String IS_LOGIN_START = "<value name=\"isLogin\">";
    public final static String IS_PASSWORD_START = "<value name=\"isPassword\">";
    public final static String END_VALUE = "</value>";
    
    /**
     * The field type codes run from 0 to 8 without gaps, so they can index a nine-slot array. NONE
     * is -1, outside that range, so it is never a valid index.
     */
    public final static int NONE = -1;
    public final static int HOST_TYPE = 0;
    public final static int PORT_TYPE = 1;
    public final static int LOGIN_TYPE = 2;
    public final static int PASSWORD_TYPE = 3;
    public final static int IS_HOST_TYPE = 4;
    public final static int IS_PORT_TYPE = 5;
    public final static int IS_LOGIN_TYPE = 6;
    public final static int IS_PASSWORD_TYPE = 7;
    public final static int CSP_LISTENER_TYPE = 8;
    
    /**
     * The exception code is the only negative one, and the others rise from 0 to 2, so result < 0
     * singles out the exception case.
     */
    public final static int PROCESS_MODEL_DEPLOY_EXCEPTION = -1;
    public final static int PROCESS_MODEL_DEPLOY_CONTINUE = 0;
    public final static int PROCESS_MODEL_DEPLOY_SIMULATE = 1;
    public final static int PROCESS_MODEL_DEPLOY_SUCCESS = 2;

    /**
     * These share values with the process-model codes (-1 and 2), so an int alone does not show
     * which kind of deployment produced it.
     */
    public final static int EFORM_ROLLBACK_EXCEPTION = -1;
    public final static int EFORM_DEPLOY_SUCCESS = 2;

    /**
     * 4 equals the number of field types from HOST_TYPE to PASSWORD_TYPE (0 to 3). 8 equals the
     * count from HOST_TYPE to IS_PASSWORD_TYPE (0 to 7), which adds the four IS_ types.
     */
    public final static int VAR_SUBBABLE_JCR_FIELD_COUNT = 4;  
    public final static int VAR_SUBBABLE_CSP_FIELD_COUNT = 8;  
    public final static String VARSUB_FIELDS = "varSubFields";

    public final static String WM_PRT_EFORMS = "wm.prt.eforms";
    public final static String WM_ECONTENT = "wm.econtent.econtent";
    public final static String EFORM_REPOSITORY_MANAGER = "eformRepositoryManager";
    public final static String BT_REPOSITORY_MANAGER = "btManager";
    public final static String BT_CREATE_LISTENER = "createCSPListener";
    public final static String BT_CREATE_CSP_IS_SERVER = "createCSPISServer";
    
    public final static String CONNECTION_PROPERTIES = "connectionProperties";
    public final static String PROJECT_PROPERTIES = "pluginProjectProperties";
    public final static String EXECUTION_ENABLED = "executionEnabled"; 
    public final static String TRACKING_ENABLED = "trackingEnabled"; 
    public final static String LOGGING_LEVEL = "loggingLevel"; 
    public final static String ENCODING = "encoding"; 
    /**
     * UTF-8 is a charset every Java platform must support, so Charset.forName or
     * String.getBytes(String) with this value will not fail for lack of support.
     */
    public final static String DEFAUT_ENCODING = "UTF-8"; 
    
    public final static String PROP_KEY = "key";
    public final static String PROP_VALUE = "value";
}
