/*
 * Test helpers that call host services by their qualified name on a pipeline built from
 * alternating key and value arguments, and read entries back out. invoke calls Server.startup
 * before each service call, so a test can invoke a service without preparing the host itself.
 */
package wm;

import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

/** Test helpers: start the stand-in host once, and invoke a service on a pipeline of key/value pairs. */
public final class Host {
    public static IData invoke(String service, Object... keysAndValues) throws Exception {
        Server.startup();
        return Service.doInvoke(com.wm.lang.ns.NSName.create(service), data(keysAndValues));
    }

    public static IData data(Object... keysAndValues) {
        // Arguments are taken two at a time; with an odd count the last key has no value and the
        // integer division drops it, e.g. five arguments give two pairs.
        Object[][] pairs = new Object[keysAndValues.length / 2][];
        for (int i = 0; i < pairs.length; i++) pairs[i] = new Object[] {keysAndValues[2 * i], keysAndValues[2 * i + 1]};
        return IDataUtil.create(pairs);
    }

    public static Object get(IData data, String key) {
        IDataCursor c = data.getCursor();
        return IDataUtil.get(c, key);
    }

    public static String string(IData data, String key) {
        return IDataUtil.getString(data.getCursor(), key);
    }

    public static String[] keys(IData data) {
        java.util.List<String> keys = new java.util.ArrayList<>();
        IDataCursor c = data.getCursor();
        while (c.next()) keys.add(c.getKey());
        return keys.toArray(new String[0]);
    }
}
