// Stand-in for the host server's own services that the package calls, over the settings and the
// files of the host's home folder.
package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.util.Values;
import com.wm.util.coder.IDataXMLCoder;

import java.io.File;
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
        // One-time tasks are held only in memory and are lost when the host stops, unlike the
        // Integration Server scheduler, which stores its tasks in its internal database and keeps
        // them across restarts.
        Service.register("pub.scheduler:addOneTimeTask", pipeline -> {
            IDataCursor c = pipeline.getCursor();
            String service = IDataUtil.getString(c, "service");
            long due = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").parse(IDataUtil.getString(c, "date") + " " + IDataUtil.getString(c, "time")).getTime();
            String taskID = String.valueOf(TASK_IDS.incrementAndGet());
            TASKS.put(taskID, IDataUtil.create(new Object[][] {{"taskID", taskID}, {"service", service}, {"date", IDataUtil.getString(c, "date")}, {"time", IDataUtil.getString(c, "time")}}));
            SCHEDULER.schedule(() -> {
                try {
                    // The service always runs with an empty pipeline, because any inputs or
                    // runAsUser passed to addOneTimeTask are ignored here; the Integration Server
                    // passes those inputs to the service and runs it as that user.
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
        Service.register("wm.server.remote:getAliasValues", pipeline -> {
            IDataCursor c = pipeline.getCursor();
            Values alias = aliasValues(IDataUtil.getString(c, "alias"));
            if (alias != null) IDataUtil.put(c, "aliasValues", alias);
        });
        Service.register("pub.remote:invoke", pipeline -> {
            IDataCursor c = pipeline.getCursor();
            String alias = IDataUtil.getString(c, "$alias");
            if (aliasValues(alias) == null) throw new ServiceException("No remote server alias " + alias);
            // The service runs on this host with the caller's own pipeline, and the alias is only
            // checked to exist; pub.remote:invoke on the Integration Server sends the call to the
            // server that the alias names.
            Service.doInvoke(NSName.create(IDataUtil.getString(c, "$service")), pipeline);
        });
        Service.register("wm.server.packages:packageInfo", pipeline -> {
            IDataCursor c = pipeline.getCursor();
            IDataCursor manifest = Server.manifest().getCursor();
            if (IDataUtil.getString(c, "package").equals(IDataUtil.getString(manifest, "name")))
                IDataUtil.put(c, "version", IDataUtil.getString(manifest, "version"));
        });
        // Every listed package is reported as enabled, whatever its state, whereas a real host
        // reports whether each package is actually enabled.
        Service.register("wm.server.packages:packageList", pipeline -> IDataUtil.put(pipeline.getCursor(), "packages",
            Settings.list("host.packages").stream().map(name -> IDataUtil.create(new Object[][] {{"name", name}, {"enabled", "true"}})).toArray(IData[]::new)));
        Service.register("wm.server.ns:getNode", pipeline -> {
            IDataCursor c = pipeline.getCursor();
            IData node = node(IDataUtil.getString(c, "name"));
            if (node != null) IDataUtil.put(c, "node", new BaseService(node));
        });
        Service.register("wm.server.ns:getNodeList", pipeline -> {
            IDataCursor c = pipeline.getCursor();
            String folder = IDataUtil.getString(c, "interface"), pkg = IDataUtil.getString(c, "package");
            List<IData> nodes = new ArrayList<>();
            for (String entry : nsNodes()) {
                IData node = node(entry.substring(0, entry.indexOf('=')));
                IDataCursor n = node.getCursor();
                if (IDataUtil.getString(n, "node_nsName").startsWith(folder + ":") && IDataUtil.getString(n, "node_pkg").equals(pkg)) nodes.add(node);
            }
            IDataUtil.put(c, "nodeList", nodes.toArray(new IData[0]));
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

    /**
     * The namespace node of a loaded service or document: a host service (package WmRoot), a Java
     * service of this package, or an entry "name=kind@package" of setting ns.nodes (nodes of other
     * packages loaded on the host), where kind is flow or java for a service, else the node type;
     * null when nothing of that name is loaded.
     */
    static IData node(String name) throws Exception {
        String kind = null, pkg = null;
        NSName ns = NSName.create(name);
        if (Service.isHostService(name)) {
            kind = "java";
            pkg = "WmRoot";
        } else {
            try {
                Class.forName(ns.getInterfaceName()).getMethod(ns.getNodeName(), IData.class);
                kind = "java";
                pkg = IDataUtil.getString(Server.manifest().getCursor(), "name");
            } catch (ReflectiveOperationException e) {
                for (String entry : nsNodes())
                    if (entry.startsWith(name + "=")) {
                        kind = entry.substring(name.length() + 1, entry.lastIndexOf('@'));
                        pkg = entry.substring(entry.lastIndexOf('@') + 1);
                    }
            }
        }
        if (kind == null) return null;
        boolean service = kind.equals("flow") || kind.equals("java");
        return IDataUtil.create(new Object[][] {{"node_nsName", name}, {"node_pkg", pkg}, {"node_type", service ? "service" : kind},
            {"svc_type", service ? kind : null}, {"svc_subtype", service ? "default" : null}});
    }

    private static List<String> nsNodes() {
        List<String> entries = Settings.list("ns.nodes");
        return entries == null ? List.of() : entries;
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
        values.put("ssl", Settings.get(prefix + "ssl", "no"));
        values.put("timeout", Double.valueOf(Settings.get(prefix + "timeout", "0")));
        return values;
    }

    private static File storageFile(String storeName) {
        return new File(Settings.home("storage"), (storeName == null ? "" : storeName) + ".xml");
    }

    /** The key/value store of that name, kept in the home folder. */
    private static IData storage(String storeName) throws Exception {
        File file = storageFile(storeName);
        return file.exists() ? new IDataXMLCoder().readFromFile(file) : IDataFactory.create();
    }
}
