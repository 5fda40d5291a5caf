// Stand-in for the host server's journal log: writes "[facility.code] level args" to standard
// error for each message whose level is at most setting journal.level.
package com.wm.util;

import com.wm.app.b2b.server.Settings;

import java.util.Arrays;

public class JournalLogger {
    private static void write(int code, int facility, int level, Object[] args) {
        if (level <= Integer.parseInt(Settings.get("journal.level", "2")))
            System.err.println("[" + facility + "." + code + "] " + level + " " + Arrays.deepToString(args));
    }

    public static void log(int code, int facility, int level, Object arg) {
        write(code, facility, level, new Object[] {arg});
    }

    public static void log(int code, int facility, int level, Object arg1, Object arg2) {
        write(code, facility, level, new Object[] {arg1, arg2});
    }

    public static void logCritical(int code, int facility, Object[] args) {
        write(code, facility, 0, args);
    }

    public static void logError(int code, int facility, Object[] args) {
        write(code, facility, 1, args);
    }

    public static void logWarning(int code, int facility, Object[] args) {
        write(code, facility, 2, args);
    }

    public static void logDebug(int code, int facility, Object[] args) {
        write(code, facility, 4, args);
    }

    public static void logDebugPlus(int level, int code, int facility, Object[] args) {
        write(code, facility, level, args);
    }
}
