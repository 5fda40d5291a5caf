// Stand-in for the host server's IData helpers. getString gives a non-String value's toString();
// getInt and getBoolean accept the boxed type or its text.
package com.wm.data;

public class IDataUtil {
    public static Object get(IDataCursor cursor, String key) {
        return cursor.first(key) ? cursor.getValue() : null;
    }

    public static void put(IDataCursor cursor, String key, Object value) {
        if (cursor.first(key)) {
            cursor.setValue(value);
            return;
        }
        while (cursor.next()) {
        }
        cursor.insertAfter(key, value);
    }

    public static void putInt(IDataCursor cursor, String key, int value) {
        put(cursor, key, Integer.valueOf(value));
    }

    public static boolean remove(IDataCursor cursor, String key) {
        return cursor.first(key) && cursor.delete();
    }

    public static String getString(IDataCursor cursor, String key) {
        Object value = get(cursor, key);
        return value == null ? null : value.toString();
    }

    public static String getString(IDataCursor cursor) {
        Object value = cursor.getValue();
        return value == null ? null : value.toString();
    }

    public static int getInt(IDataCursor cursor, String key, int defaultValue) {
        Object value = get(cursor, key);
        if (value instanceof Number) return ((Number) value).intValue();
        try {
            return value == null ? defaultValue : Integer.parseInt(value.toString().trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static boolean getBoolean(IDataCursor cursor, String key) {
        return getBoolean(cursor, key, false);
    }

    public static boolean getBoolean(IDataCursor cursor, String key, boolean defaultValue) {
        Object value = get(cursor, key);
        if (value instanceof Boolean) return (Boolean) value;
        return value == null ? defaultValue : Boolean.parseBoolean(value.toString().trim());
    }

    public static IData getIData(IDataCursor cursor, String key) {
        return (IData) get(cursor, key);
    }

    public static IData[] getIDataArray(IDataCursor cursor, String key) {
        return (IData[]) get(cursor, key);
    }

    public static String[] getStringArray(IDataCursor cursor) {
        return (String[]) cursor.getValue();
    }

    public static IData clone(IData data) {
        return data == null ? null : ((ISMemDataImpl) data).copy();
    }

    public static IData create(Object[][] pairs) {
        IData data = IDataFactory.create();
        IDataCursor cursor = data.getCursor();
        for (Object[] pair : pairs) cursor.insertAfter((String) pair[0], pair[1]);
        cursor.destroy();
        return data;
    }
}
