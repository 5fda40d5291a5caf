// Stand-in for the host server's own services that the package calls, over the settings and the
// files of the host's home folder.
package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.Values;
import com.wm.util.coder.IDataXMLCoder;

import com.wm.lang.ns.NSName;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

final class HostServices {
    /** One-time tasks by id, kept while the host is up; each runs when due, then is dropped. */
    private static final Map<String, IData> TASKS = new ConcurrentHashMap<>();
    private static final AtomicInteger TASK_IDS = new AtomicInteger();
    private static final ScheduledExecutorService SCHEDULER = Executors.newSingleThreadScheduledExecutor(task -> {
        Thread thread = new Thread(task, "scheduler");
        thread.setDaemon(true);
        return thread;
    });

    static void register() {
        Service.register("pub.scheduler:addOneTimeTask", pipeline -> {
            IDataCursor c = pipeline.getCursor();
            String service = IDataUtil.getString(c, "service");
            long due = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").parse(IDataUtil.getString(c, "date") + " " + IDataUtil.getString(c, "time")).getTime();
            String taskID = String.valueOf(TASK_IDS.incrementAndGet());
            TASKS.put(taskID, IDataUtil.create(new Object[][] {{"taskID", taskID}, {"service", service}, {"date", IDataUtil.getString(c, "date")}, {"time", IDataUtil.getString(c, "time")}}));
            SCHEDULER.schedule(() -> {
                try {
                    Service.doInvoke(NSName.create(service), IDataFactory.create());
                } catch (ServiceException e) {
                    System.err.println("scheduled task " + taskID + " " + service + " failed: " + e.getCause());
                } finally {
                    TASKS.remove(taskID);
                }
            }, due - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
            IDataUtil.put(c, "taskID", taskID);
        });
        Service.register("pub.scheduler:getTaskIDs", pipeline -> IDataUtil.put(pipeline.getCursor(), "taskIDs", TASKS.keySet().toArray(new String[0])));
        Service.register("pub.scheduler:getTaskInfo", pipeline -> {
            IDataCursor c = pipeline.getCursor();
            IData task = TASKS.get(IDataUtil.getString(c, "taskID"));
            if (task == null) throw new ServiceException("No scheduled task " + IDataUtil.getString(c, "taskID"));
            IDataCursor t = task.getCursor();
            while (t.next()) IDataUtil.put(c, t.getKey(), t.getValue());
        });
        // A plain stand-in of the broker: connected as setting broker.connected says; the names of
        // the documents published through it are appended to broker/published in the home folder.
        Service.register("wm.broker.util:isConnected", pipeline -> IDataUtil.put(pipeline.getCursor(), "isConnected", Settings.get("broker.connected", "false")));
        Service.register("wm.server.ed:submitMany", pipeline -> {
            String[] names = (String[]) IDataUtil.get(pipeline.getCursor(), "nsNames");
            Files.write(new File(Settings.home("broker"), "published").toPath(), List.of(names), StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        });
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
