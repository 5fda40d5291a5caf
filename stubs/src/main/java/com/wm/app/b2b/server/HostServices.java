// Stand-in for the host server's own services that the package calls, over the settings and the
// files of the host's home folder.
package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.Values;
import com.wm.util.coder.IDataXMLCoder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

final class HostServices {
    static void register() {
        Service.register("wm.server.remote:getAliasValues", pipeline -> {
            IDataCursor c = pipeline.getCursor();
            Values alias = aliasValues(IDataUtil.getString(c, "alias"));
            if (alias != null) IDataUtil.put(c, "aliasValues", alias);
        });
        Service.register("wm.server.remote:serverList", pipeline -> {
            Values servers = new Values();
            for (String alias : Settings.list("remote.aliases")) servers.put(alias, aliasValues(alias));
            IDataUtil.put(pipeline.getCursor(), "servers", servers);
        });
        Service.register("wm.task.taskclient:getConfig", pipeline -> {
            IDataCursor c = pipeline.getCursor();
            IDataUtil.put(c, "taskclienturl", Settings.get("taskclient.url"));
            IDataUtil.put(c, "taskclientuser", Settings.get("taskclient.user"));
        });
        Service.register("pub.storage:keys", pipeline -> {
            IDataCursor c = pipeline.getCursor();
            List<String> keys = new ArrayList<>();
            IDataCursor store = storage(IDataUtil.getString(c, "storeName")).getCursor();
            while (store.next()) keys.add(store.getKey());
            IDataUtil.put(c, "keys", keys.toArray(new String[0]));
        });
        Service.register("pub.storage:put", pipeline -> {
            IDataCursor c = pipeline.getCursor();
            String storeName = IDataUtil.getString(c, "storeName");
            IData store = storage(storeName);
            IDataUtil.put(store.getCursor(), IDataUtil.getString(c, "key"), IDataUtil.get(c, "value"));
            new IDataXMLCoder().writeToFile(storageFile(storeName), store);
        });
        Service.register("pub.storage:get", pipeline -> {
            IDataCursor c = pipeline.getCursor();
            Object value = IDataUtil.get(storage(IDataUtil.getString(c, "storeName")).getCursor(), IDataUtil.getString(c, "key"));
            if (value != null) IDataUtil.put(c, "value", value);
        });
    }

    /** The settings of remote server alias A (remote.A.host, .port, .user, .pass, .ssl, .timeout), or null. */
    static Values aliasValues(String alias) {
        String prefix = "remote." + alias + ".";
        if (Settings.get(prefix + "host") == null) return null;
        Values values = new Values();
        values.put("host", Settings.get(prefix + "host"));
        values.put("port", Integer.valueOf(Settings.get(prefix + "port", "5555")));
        values.put("user", Settings.get(prefix + "user"));
        values.put("pass", Settings.get(prefix + "pass"));
        values.put("ssl", Settings.get(prefix + "ssl", "false"));
        values.put("timeout", Double.valueOf(Settings.get(prefix + "timeout", "0")));
        return values;
    }

    private static File storageFile(String storeName) {
        return new File(Settings.home("storage"), (storeName == null ? "" : storeName) + ".xml");
    }

    /** The key/value store of that name, kept in the home folder. */
    static IData storage(String storeName) throws Exception {
        File file = storageFile(storeName);
        return file.exists() ? new IDataXMLCoder().readFromFile(file) : IDataFactory.create();
    }
}
