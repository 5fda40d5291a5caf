// Stand-in for the host server's ValuesEmulator: key access on an IData without a cursor.
package com.wm.data;

public class ValuesEmulator {
    public static Object get(IData data, String key) {
        return IDataUtil.get(data.getCursor(), key);
    }

    public static String getString(IData data, String key) {
        return IDataUtil.getString(data.getCursor(), key);
    }

    public static int getInt(IData data, String key) {
        Object value = get(data, key);
        return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(String.valueOf(value).trim());
    }

    public static void put(IData data, String key, Object value) {
        IDataUtil.put(data.getCursor(), key, value);
    }
}
