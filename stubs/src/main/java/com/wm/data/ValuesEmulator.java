// Stand-in for the host server's ValuesEmulator: key access on an IData without a cursor.
package com.wm.data;

public class ValuesEmulator {
    public static Object get(IData data, String key) {
        return IDataUtil.get(data.getCursor(), key);
    }

    public static String getString(IData data, String key) {
        return IDataUtil.getString(data.getCursor(), key);
    }

    /** The value as an int: 0 when missing, a NumberFormatException when not a number. */
    public static int getInt(IData data, String key) {
        Object value = get(data, key);
        if (value == null) return 0;
        return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString().trim());
    }

    public static void put(IData data, String key, Object value) {
        IDataUtil.put(data.getCursor(), key, value);
    }
}
