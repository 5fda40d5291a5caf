/*
 * Supplies user-visible message texts, keyed by short numeric strings, through Java's resource
 * bundle lookup. Each key constant maps to one row of the contents table, which getContents hands
 * to the bundle machinery. Callers get the bundle from getBundle and look texts up by these
 * constants. Texts carry numbered {n} placeholders for values such as a model or file name, and
 * most deploy messages come in real and simulated ("Would have") pairs.
 */
package wm.designer;

import java.util.ListResourceBundle;
import java.util.ResourceBundle;

/**
 * Extending ListResourceBundle means the table is read from getContents when the bundle is first
 * loaded, not from a properties file.
 */
public class ModelerMessages extends ListResourceBundle 
{

    /**
     * Looks the bundle up by this class's fully qualified name and the default locale. A class in
     * the same package named with a locale suffix such as _fr would be chosen over this one if it
     * exists. ResourceBundle caches loaded bundles, so repeated calls do not rebuild the table.
     */
    public static ResourceBundle getBundle()
    {
        return ResourceBundle.getBundle( ModelerMessages.class.getName() );
    }

    //
    // Static variables
    //
    public static final String newline = System.getProperty("line.separator");
    
    // Message numbers
    public final static String GETOBJECT_FAILED_FIND_METADATA  = "8.101";
    public final static String GETOBJECT_FAILED_ENCODE_METADATA  = "8.102";
    public final static String GETOBJECT_NO_SUCH_MODEL = "8.105";
    /**
     * Keys are strings, not numbers, so 8.1051 is its own key and not a value between 8.105 and
     * 8.108. Keys must stay unique: a repeated key in contents would leave one of its texts
     * unreachable.
     */
    public final static String GETOBJECT_MODEL_MISSING = "8.1051";
    public final static String GETOBJECT_MODEL_SUCCESS = "8.108";
    public final static String GETOBJECT_WRONG_TYPE = "8.109";
    /**
     * Its text has no placeholders, so getString alone gives the full message.
     */
    public final static String DEPLOYOBJECT_OBJECT_KEY_NULL = "8.115";
    public final static String DEPLOYOBJECT_FAILED_DECODE_METADATA = "8.116";
    public final static String DEPLOYOBJECT_FAILED_PUT_METADATA = "8.119";
    /**
     * Each PREDEPLOY key is the simulated counterpart of the DEPLOY key two lines below, phrased
     * with "Would have". Both take the model name as {0}.
     */
    public final static String DEPLOYOBJECT_PREDEPLOY_OK = "8.121";
    public final static String DEPLOYOBJECT_DEPLOY_OK = "8.122";
    public final static String DEPLOYOBJECT_PREDEPLOY_FAIL = "8.123";
    public final static String DEPLOYOBJECT_DEPLOY_FAIL = "8.124";
    public final static String DEPLOYOBJECT_MISSING_MODEL_DATA = "8.125";
    public final static String DEPLOYOBJECT_NO_MODELS =  "8.126";
    public final static String DEPLOYOBJECT_BAD_OBJECTID = "8.128";
    /**
     * The simulated failure text refers to a rollback and the real one to a commit. Both put the
     * error text in {0}.
     */
    public final static String DEPLOYOBJECT_PREDEPLOY_TRANSACTION_FAIL = "8.129";
    public final static String DEPLOYOBJECT_DEPLOY_TRANSACTION_FAIL = "8.130";
    public final static String GETOBJECT_JCRFILE_SUCCESS = "8.145";
    public final static String GETOBJECT_JCRFILE_MISSING = "8.146";
    public final static String GETOBJECT_JCRFILE_FAILURE = "8.147";
    /**
     * Example: a port changed in file a.jcr from 5555 to 5556 gives: The "port" value in "a.jcr"
     * has been changed from "5555" to "5556". The label comes from JCRFILE_PORT.
     */
    public final static String DEPLOYOBJECT_VARSUB_JCRFILE_OK = "8.148";
    /**
     * The arguments that produce the text above must be reordered to (file, field, old, new) for
     * this simulated form.
     */
    public final static String DEPLOYOBJECT_VARSUB_JCRFILE_PREDEPLOY_OK = "8.149";
    public final static String DEPLOYOBJECT_JCRFILE_OK = "8.150";
    /**
     * Both password failure texts, real and simulated, take only the file name, as {0}.
     */
    public final static String DEPLOYOBJECT_JCRFILE_FAIL_ON_PASSWORD = "8.151";
    public final static String DEPLOYOBJECT_JCRFILE_PREDEPLOY_OK = "8.152";
    public final static String DEPLOYOBJECT_JCRFILE_PREDEPLOY_FAIL_ON_PASSWORD = "8.153";
    /**
     * These four entries are plain field labels with no placeholders, for use as the field argument
     * in the substitution messages: {0} in DEPLOYOBJECT_VARSUB_JCRFILE_OK, {1} in the simulated one.
     */
    public final static String JCRFILE_HOST = "8.154";
    /**
     * These label texts are the same strings as ModelerConstants.HOST, PORT, LOGIN and PASSWORD.
     */
    public final static String JCRFILE_PORT = "8.155";
    public final static String JCRFILE_LOGIN = "8.156";
    public final static String JCRFILE_PASSWORD = "8.157";
    public final static String GETOBJECT_VARSUB_JCRFILE_KEY_NULL = "8.158";
    /**
     * Same text as DEPLOYOBJECT_BAD_OBJECTID but under a different key, so either can be reworded
     * without changing the other.
     */
    public final static String GETOBJECT_VARSUB_BAD_OBJECTID = "8.159";
    /**
     * The {0} placeholder sits where the exception's text goes.
     */
    public final static String DEPLOYER_PROCESSMODEL_EXCEPTION = "8.160";
    /**
     * This sits after DEPLOYOBJECT_JCRFILE_FAIL in contents, which is harmless because lookup is
     * by key. The FAIL and PREDEPLOY_FAIL texts name eformRepositoryManager, the same value as
     * EFORM_REPOSITORY_MANAGER in ModelerConstants. The two ROLLBACK_FAIL texts below do not. All
     * four take the file as {0} and a message as {1}.
     */
    public final static String DEPLOYOBJECT_JCRFILE_PREDEPLOY_FAIL = "8.161";
    public final static String DEPLOYOBJECT_JCRFILE_FAIL = "8.162";
    public final static String DEPLOYOBJECT_JCRFILE_ROLLBACK_FAIL = "8.163";
    public final static String DEPLOYOBJECT_JCRFILE_PREDEPLOY_ROLLBACK_FAIL = "8.164";
    public final static String GETOBJECT_NO_SUCH_JCR_FILE = "8.165";
    /**
     * Only a real form exists; no simulated rollback text is defined.
     */
    public final static String DEPLOYOBJECT_JCRFILE_DEPLOY_ROLLBACK_SUCCESS = "8.166";


    // Message text
    static final Object[][] contents = {
        {  GETOBJECT_FAILED_FIND_METADATA, 
           "Failed to find meta data for Process Model: \"{0}\": \"{1}\""},
        {  GETOBJECT_FAILED_ENCODE_METADATA, 
           "Failed to encode meta data for Process Model: \"{0}\": {1}"},
        {  GETOBJECT_NO_SUCH_MODEL, 
           "No such Process Model: \"{0}\"."},
        {  GETOBJECT_MODEL_MISSING,
           " Model \"{0}\" added to missing list."},
        {  GETOBJECT_MODEL_SUCCESS, 
           "Extracted Process Model \"{0}\"."},
        {  GETOBJECT_WRONG_TYPE,
           "Wrong type of data found.  Expected a \"{0}\" type, but found a \"{1}\" type."},
        {  DEPLOYOBJECT_OBJECT_KEY_NULL,
           "Missing objectKey is NULL.  Cannot Deploy."},
        {  DEPLOYOBJECT_FAILED_DECODE_METADATA, 
           "While decoding the meta data for Process Model: \"{0}\": {1}"},
        {  DEPLOYOBJECT_FAILED_PUT_METADATA, 
           "Error writing data to the database: {0}"},
        {  DEPLOYOBJECT_PREDEPLOY_OK, 
           "Would have deployed Process Model: \"{0}\"."},
        {  DEPLOYOBJECT_DEPLOY_OK, 
           "Deployed Process Model: \"{0}\"."},
        {  DEPLOYOBJECT_PREDEPLOY_FAIL, 
           "Would have failed to deploy Process Model: \"{0}\"."},
        {  DEPLOYOBJECT_DEPLOY_FAIL, 
           "Failed to deploy Process Model: \"{0}\"."},
        {  DEPLOYOBJECT_MISSING_MODEL_DATA,
           "Missing data for Process Model: \"{0}\"."},
        {  DEPLOYOBJECT_NO_MODELS,
           "No deployable Process Models."},
        {  DEPLOYOBJECT_BAD_OBJECTID,
           "Bad objectId field: \"{0}\"."},
        {  DEPLOYOBJECT_PREDEPLOY_TRANSACTION_FAIL,
           "Database rollback during simulation failed: \"{0}\"."},
        {  DEPLOYOBJECT_DEPLOY_TRANSACTION_FAIL,
           "Database commit during deployment failed: \"{0}\"."},
        {  GETOBJECT_JCRFILE_SUCCESS, 
           "Extracted JCR file: \"{0}\"."},
        {  GETOBJECT_JCRFILE_MISSING, 
           "JCR file is missing: \"{0}\"."},
        {  GETOBJECT_JCRFILE_FAILURE, 
           "Could not extract JCR file: \"{0}\"."},
        {  DEPLOYOBJECT_VARSUB_JCRFILE_OK, 
           "The \"{0}\" value in \"{1}\" has been changed from \"{2}\" to \"{3}\"."},
        {  DEPLOYOBJECT_VARSUB_JCRFILE_PREDEPLOY_OK, 
           "Would have made a substitution in the file \"{0}\" by changing the value for \"{1}\" from \"{2}\" to \"{3}\"."},
        {  DEPLOYOBJECT_JCRFILE_OK, 
           "The file \"{0}\" has been deployed."},
        {  DEPLOYOBJECT_JCRFILE_FAIL_ON_PASSWORD, 
           "The file \"{0}\" could not be deployed because the password value has not been variable substituted."},
        {  DEPLOYOBJECT_JCRFILE_PREDEPLOY_OK, 
           "The file \"{0}\" would be deployed."},
        {  DEPLOYOBJECT_JCRFILE_PREDEPLOY_FAIL_ON_PASSWORD, 
           "The file \"{0}\" would not be deployed because the password value has not been variable substituted."},
        {  JCRFILE_HOST,
           "host"},
        {  JCRFILE_PORT,
           "port"},
        {  JCRFILE_LOGIN,
           "login"},
        {  JCRFILE_PASSWORD,
           "password"},
        {  GETOBJECT_VARSUB_JCRFILE_KEY_NULL, 
           "The objectKey is NULL, and thus variable substitution information cannot be retrieved."},
        {  GETOBJECT_VARSUB_BAD_OBJECTID,
           "Bad objectId field: \"{0}\"."},
        {  DEPLOYER_PROCESSMODEL_EXCEPTION,
           "Process Model deployment failed due to exception: \"{0}\"."},
        {  DEPLOYOBJECT_JCRFILE_FAIL,
           "The file \"{0}\" could not be deployed because the call to eformRepositoryManager had the following exception message: \"{1}\"."},
        {  DEPLOYOBJECT_JCRFILE_PREDEPLOY_FAIL,
           "The file \"{0}\" would not be deployed because the call to eformRepositoryManager had the following exception message: \"{1}\"."},
        {  DEPLOYOBJECT_JCRFILE_ROLLBACK_FAIL,
           "The file \"{0}\" could not be deployed because of the following exception message: \"{1}\"."},
        {  DEPLOYOBJECT_JCRFILE_PREDEPLOY_ROLLBACK_FAIL,
           "The file \"{0}\" would not be deployed because of the following exception message: \"{1}\"."},
        {  GETOBJECT_NO_SUCH_JCR_FILE,
           "No such JCR file \"{0}\"."},
        {  DEPLOYOBJECT_JCRFILE_DEPLOY_ROLLBACK_SUCCESS, 
                "The file \"{0}\" has been rolled back."},
    };

    /**
     * Each of the 40 key constants above has exactly one row. getString for a key without a row
     * throws MissingResourceException.
     */
    protected Object[][] getContents()
    {
        // clone copies only the outer array. Each two-element row in the result is the same object
        // as in contents, so writing into a row changes the shared table.
        return contents.clone();
    }

}
