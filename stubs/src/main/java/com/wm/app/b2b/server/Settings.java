// Stand-in host's settings: one properties file (stubs/host.properties, or the file named by
// -Dhost.settings), each key overridable by a -D system property of the same name.
package com.wm.app.b2b.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public final class Settings {
    private static final Properties FILE = new Properties();

    static {
        try (InputStream in = new FileInputStream(System.getProperty("host.settings", "stubs/host.properties"))) {
            FILE.load(in);
        } catch (IOException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public static String get(String key) {
        return System.getProperty(key, FILE.getProperty(key));
    }

    public static String get(String key, String defaultValue) {
        String value = get(key);
        return value == null ? defaultValue : value;
    }

    /** A comma-separated setting as a list; a missing one is null. */
    public static List<String> list(String key) {
        String value = get(key);
        if (value == null) return null;
        List<String> items = new ArrayList<>();
        for (String item : value.split(",")) if (!item.trim().isEmpty()) items.add(item.trim());
        return items;
    }

    /** The host's home folder, made when missing. */
    public static File home(String... path) {
        File file = new File(get("host.home"), String.join(File.separator, path));
        file.mkdirs();
        return file;
    }
}
