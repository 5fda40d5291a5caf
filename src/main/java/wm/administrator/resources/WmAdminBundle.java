/*
 * Supplies the English administrator message texts as a ListResourceBundle whose lookup table
 * comes from the static contents array. Each public constant's value is the same as its name and
 * serves as a lookup key, so callers pass a constant to getString instead of a literal. The texts
 * use positional placeholders such as {0} and {1}, which the caller fills in, for example with
 * MessageFormat.
 */
package wm.administrator.resources;

import java.util.ListResourceBundle;

/**
 * Resource bundle for wm/administrator messages.
 */
public class WmAdminBundle extends ListResourceBundle {

    /**
     * Each key constant must have a matching row in contents; a lookup for a key with no row makes
     * ResourceBundle.getString throw MissingResourceException.
     */
    public static final String UNKNOWN_USERTYPE = "UNKNOWN_USERTYPE";
    public static final String VIEW_FOLDEREXISTS = "VIEW_FOLDEREXISTS";
    public static final String FOLDER_SERVERADDED = "FOLDER_SERVERADDED";
    public static final String FOLDER_NOTEXISTS = "FOLDER_NOTEXISTS";
    public static final String FOLDER_SERVEREXISTS = "FOLDER_SERVEREXISTS";
    public static final String FOLDER_NAMEEXISTS = "FOLDER_NAMEEXISTS";
    public static final String SERVER_NAMEEXISTS = "SERVER_NAMEEXISTS";
    public static final String SERVER_REGISTERED = "SERVER_REGISTERED";
    public static final String SERVER_BADREGISTER = "SERVER_BADREGISTER";
    public static final String SERVER_RESOURCERETRIEVED = "SERVER_RESOURCERETRIEVED";
    public static final String SERVER_BADRESOURCERETRIEVAL = "SERVER_BADRESOURCERETRIEVAL";
    public static final String LOGICALSERVER_NAMEEXISTS = "LOGICALSERVER_NAMEEXISTS";
    public static final String LOGICALSERVER_ADDED = "LOGICALSERVER_ADDED";
    public static final String LOGICALSERVER_EDITED = "LOGICALSERVER_EDITED";
    public static final String LOGICALSERVER_REMOVED = "LOGICALSERVER_REMOVED";
    public static final String LOGICALSERVER_NONASCII = "LOGICALSERVER_NONASCII";
    public static final String USER_PASSWORDCHANGED = "USER_PASSWORDCHANGED";
    public static final String USER_NOTAUTHORIZED = "USER_NOTAUTHORIZED";
    public static final String USER_NOTEXIST = "USER_NOTEXIST";
    public static final String GROUP_NOTEXIST = "GROUP_NOTEXIST";
    public static final String PASSWORD_NONASCII = "PASSWORD_NONASCII";

    /**
     * The ListResourceBundle base class calls this to build its key-to-text table, which all
     * getString and getObject lookups then use.
     */
    @Override
    protected Object[][] getContents() {
        // Returns the same static array on every call rather than building a new one.
        return contents;
    }

    /**
     * Each row is a {key, text} pair. Row order does not affect lookup, so rows need not follow
     * the order of the constants above. For example, SERVER_BADRESOURCERETRIEVAL formatted with
     * "isA" and "timeout" yields "Failed to retrieve resource information from server isA.  Error:
     * timeout".
     */
    static final Object[][] contents = {
        {UNKNOWN_USERTYPE, "User {0} was not updated.  {1} is an unknown user type."},
        {VIEW_FOLDEREXISTS, "Folder {0} already exists in view."},
        {FOLDER_SERVERADDED, "Successfully added {0} to folder {1}."},
        {FOLDER_SERVEREXISTS, "Server {0} already exists in folder {1}."},
        {FOLDER_NOTEXISTS, "Folder {0} does not exist in view."},
        {FOLDER_NAMEEXISTS, "Rename of folder {0} failed.  A folder already exist with name {1}."},
        {SERVER_NAMEEXISTS, "Rename of server {0} failed.  A server already exists with name {1}."},
        {SERVER_REGISTERED, "Successfully registered server {0}"},
        {SERVER_BADREGISTER, "Failed to register server {0}."},
        {SERVER_RESOURCERETRIEVED, "Successfully retrieved resources from server {0}."},
        {SERVER_BADRESOURCERETRIEVAL, "Failed to retrieve resource information from server {0}.  Error: {1}"},
        {LOGICALSERVER_NAMEEXISTS, "Add logical server failed.  A logical server already exists with name {0}."},
        {LOGICALSERVER_ADDED, "Successfully added logical server {0}"},
        {LOGICALSERVER_EDITED, "Saved changes to logical server {0}"},
        {LOGICALSERVER_REMOVED, "Successfully removed logical server {0}"},
        {LOGICALSERVER_NONASCII, "Logical server name can only contain ascii characters"},
        {USER_PASSWORDCHANGED, "Password successfully updated for user {0}."},
        {USER_NOTAUTHORIZED, "User {0} is not authorized for this operation."},
        {USER_NOTEXIST, "User {0} does not exist."},
        {GROUP_NOTEXIST, "Group {0} does not exist."},
        {PASSWORD_NONASCII, "Password not changed.  Password must contain only ASCII characters."},
    };
}
