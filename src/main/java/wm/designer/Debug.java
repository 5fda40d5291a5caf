package wm.designer;

import com.wm.util.JournalLogger;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Class defining static "logging" methods.
 *
 * Each method passes a message code, a facility and a message level
 * (plus optional arguments) on to the JournalLogger class.
 */
public class Debug {

    // all wM debug levels.
    //
    public static final int CRITICAL =  0;
    /**
     * These levels are passed straight through as the level argument, and a smaller number means a
     * more severe message.
     */
    public static final int ERROR    =  1;
    public static final int WARNING  =  2;
    public static final int DEBUG    =  4;

    // errors from Designer.
    //
    public static final int DES = 120;

    public static final int JJY = 1000;

    /** Log a critical message using the systems software.
     * @param code the message code in the given facility.
     * @param facility the Integration Server error facility.
     */
    public static void logCritical(int code, int facility) {
        // The single-argument form receives a null argument here, so nothing extra is inserted
        // into the message.
        JournalLogger.log(code, facility, CRITICAL, null);       
    }

    /** Log a critical message using the systems software.
     * @param code the message code in the given facility.
     * @param facility the Integration Server error facility.
     */
    public static void logCritical(int code, int facility, Object[] oa)
    {
        // The array overloads call level-specific JournalLogger methods instead of log(code,
        // facility, level, ...). The level is therefore fixed by which method is called, not by
        // the constants above.
        JournalLogger.logCritical(code, facility, oa); 
    }

    /** Log a critical message using the systems software.
     * @param code the message code in the given facility.
     * @param facility the Integration Server error facility.
     * @param arg other arguments (included in the log message)
     */
    public static void logCritical(int code, int facility, Object arg)
    {
        JournalLogger.log(code, facility, CRITICAL, arg);       
    }

    /** Log a critical message using the systems software.
     * @param code the message code in the given facility.
     * @param facility the Integration Server error facility.
     * @param arg other arguments (included in the log message)
     */
    public static void logCritical(int code, int facility, Object arg1, Object arg2)
    {
        JournalLogger.log(code, facility, CRITICAL, arg1, arg2);       
    }

    /** Log an error message using the systems software.
     * @param code the message code in the given facility.
     * @param facility the Integration Server error facility.
     */
    public static void logError(int code, int facility) {
        JournalLogger.log(code, facility, ERROR, null);       
    }

    /** Log an error message using the systems software.
     * @param code the message code in the given facility.
     * @param facility the Integration Server error facility.
     */
    public static void logError(int code, int facility, Object[] oa)
    {
        JournalLogger.logError(code, facility, oa); 
    }

    /** Log an error message using the systems software.
     * @param code the message code in the given facility.
     * @param facility the Integration Server error facility.
     * @param arg other arguments (included in the log message)
     */
    public static void logError(int code, int facility, Object arg)
    {
        JournalLogger.log(code, facility, ERROR, arg);       
    }

    /** Log an error message using the systems software.
     * @param code the message code in the given facility.
     * @param facility the Integration Server error facility.
     * @param arg other arguments (included in the log message)
     */
    public static void logError(int code, int facility, Object arg1, Object arg2)
    {
        JournalLogger.log(code, facility, ERROR, arg1, arg2);       
    }

    /** Log a warning message using the systems software.
     * @param code the message code in the given facility.
     * @param facility the Integration Server error facility.
     */
    public static void logWarning(int code, int facility) {
        JournalLogger.log(code, facility, WARNING, null);       
    }

    /** Log a warning message using the systems software.
     * @param code the message code in the given facility.
     * @param facility the Integration Server error facility.
     */
    public static void logWarning(int code, int facility, Object[] oa)
    {
        JournalLogger.logWarning(code, facility, oa); 
    }

    /** Log a warning message using the systems software.
     * @param code the message code in the given facility.
     * @param facility the Integration Server error facility.
     * @param arg other arguments (included in the log message)
     */
    public static void logWarning(int code, int facility, Object arg)
    {
        JournalLogger.log(code, facility, WARNING, arg);       
    }

    /** Log a warning message using the systems software.
     * @param code the message code in the given facility.
     * @param facility the Integration Server error facility.
     * @param arg other arguments (included in the log message)
     */
    public static void logWarning(int code, int facility, Object arg1, Object arg2)
    {
        JournalLogger.log(code, facility, WARNING, arg1, arg2);       
    }

    /** Log an debug message using the systems software.
     * @param code the message code in the given facility.
     * @param facility the Integration Server error facility.
     */
    public static void logDebug(int code, int facility) {
        JournalLogger.log(code, facility, DEBUG, null);       
    }

    /** Log a debug message using the systems software.
     * @param code the message code in the given facility.
     * @param facility the Integration Server error facility.
     */
    public static void logDebug(int code, int facility, Object[] oa)
    {
        JournalLogger.logDebug(code, facility, oa); 
    }

    /** Log a debug message using the systems software.
     * @param code the message code in the given facility.
     * @param facility the Integration Server error facility.
     * @param arg other arguments (included in the log message)
     */
    public static void logDebug(int code, int facility, Object arg)
    {
        JournalLogger.log(code, facility, DEBUG, arg);       
    }

    /** Log a debug message using the systems software.
     * @param code the message code in the given facility.
     * @param facility the Integration Server error facility.
     * @param arg other arguments (included in the log message)
     */
    public static void logDebug(int code, int facility, Object arg1, Object arg2)
    {
        JournalLogger.log(code, facility, DEBUG, arg1, arg2);       
    }

    /** Log a debug message at a level above DEBUG using the systems software.
     * @param plus the amount added to the DEBUG level
     * @param code the message code in the given facility.
     * @param facility the Integration Server error facility.
     */
    public static void logDebugPlus(int plus, int code, int facility) {
        // The level passed on is DEBUG plus the offset. For example, plus = 2 logs at level 6, and
        // plus = 0 is the same as logDebug.
        JournalLogger.log(code, facility, plus + DEBUG, null);       
    }

    /** Log a debug message at a level above DEBUG using the systems software.
     * @param plus the amount added to the DEBUG level
     * @param code the message code in the given facility.
     * @param facility the Integration Server error facility.
     */
    public static void logDebugPlus(int plus, int code, int facility, Object[] oa)
    {
        // The array form hands the already summed level to JournalLogger.logDebugPlus. Here the
        // offset is not passed through raw.
        JournalLogger.logDebugPlus(plus + DEBUG, code, facility, oa); 
    }

    /** Log a debug message at a level above DEBUG using the systems software.
     * @param plus the amount added to the DEBUG level
     * @param code the message code in the given facility.
     * @param facility the Integration Server error facility.
     * @param arg other arguments (included in the log message)
     */
    public static void logDebugPlus(int plus, int code, int facility, Object arg)
    {
        JournalLogger.log(code, facility, plus + DEBUG, arg);       
    }

    /** Log a debug message at a level above DEBUG using the systems software.
     * @param plus the amount added to the DEBUG level
     * @param code the message code in the given facility.
     * @param facility the Integration Server error facility.
     * @param arg other arguments (included in the log message)
     */
    public static void logDebugPlus(int plus, int code, int facility, Object arg1, Object arg2)
    {
        JournalLogger.log(code, facility, plus + DEBUG, arg1, arg2);       
    }

    /** Convert a thrown exception stack trace into a string
     * @param e the thrown exception
     */
    static public String stackTraceToString(Throwable e) {
        StringWriter sw = new StringWriter();
        // Autoflush is on, so the printed trace reaches the StringWriter before toString reads it.
        PrintWriter pw = new PrintWriter(sw, true);
        // The whole trace, including causes, is printed into the buffer. Nothing goes to standard
        // error.
        e.printStackTrace(pw);
        return sw.toString();
    }
}
