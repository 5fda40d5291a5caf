/*
 * Holds the Designer message texts as {key, text} pairs, where each key is the facility number and
 * a message code joined by a dot. The 120 prefix matches Debug.DES, the facility that Debug's log
 * methods pass along with a code. Although the class does not extend a resource bundle type, it
 * exposes the same getContents array shape.
 */
package wm.designer;

/**
 * Message texts for the Designer facility (120), keyed by facility and message code.
 */

public class DesignerMessages 
{    
    /**
     * Key "120.20" holds code 20 of facility 120, and its {0} takes the first logged argument.
     * Codes are not contiguous: only 0–2, 10–26, 30–36 and 40 appear, so any other code has no
     * text here.
     */
    static final Object[][] contents = {
               { "120.0", "{0}" },
               { "120.1", "in method {0}" },
               { "120.2", "leaving method {0}" },
               { "120.10", "about to request connection from {0}" },
               { "120.11", "using provided connection" },
               { "120.12", "about to release connection from {0}" },
               { "120.13", "no connection returned from pool [{0}]" },
               { "120.14", "failed to remove connection {0}: {1}" },
               { "120.15", "maximum connection retries exceeded - could not make connection to database" },
               { "120.16", "failed to rollback connection {0}: {1}" },
               { "120.17", "no connection provided" },
               { "120.18", "released connection: {0}" },
               { "120.19", "removing connection: {0}" },
               { "120.20", "SQL statement: {0}" },
               { "120.21", "max rows for query: {0}" },
               { "120.22", "result set: {0}" },
               { "120.23", "input data: {0}" },
               { "120.24", "action: {0}" },
               { "120.25", "prepared statement: {0}" },
               { "120.26", "invalid SQL statement: {0}.  {1} not allowed." },
               { "120.30", "preparing new statement on conn: {0}" },
               { "120.31", "no SQL statement defined" },
               { "120.32", "got connection: {0}" },
               { "120.33", "invalid pool name [{0}]" },
               { "120.34", "encountered errors during connection" },
               { "120.35", "releasing connection back to pool: {0}" },
               { "120.36", "removing connection from pool: {0}" },
               { "120.40", "adding [{0}] to batch" },
    };
    
    
    /**
     * Get the contents of the list
     * @return Object[][]
     */
    public Object[][] getContents() 
    {
        // Returns the shared static array itself, and the method is public, whereas
        // ListResourceBundle's getContents is protected.
        return contents;
    }

}
