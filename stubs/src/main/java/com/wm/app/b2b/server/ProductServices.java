// Plain stand-ins of the products behind services that the package calls: the broker, the process
// engine, the trading-partner server, the e-form server and the content server. Each accepts the call, keeps what it was given where the
// package or a test can see it, and answers in the form the caller reads.
package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.Values;
import com.wm.util.coder.IDataCodable;
import com.wm.util.coder.IDataXMLCoder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.List;

final class ProductServices {
    static void register() {
        // The broker: connected as setting broker.connected says; the names of the documents
        // published through it are appended to broker/published in the home folder.
        Service.register("wm.broker.util:isConnected", pipeline -> IDataUtil.put(pipeline.getCursor(), "isConnected", Settings.get("broker.connected", "false")));
        Service.register("wm.server.ed:submitMany", pipeline -> keep("broker", "published", (String[]) IDataUtil.get(pipeline.getCursor(), "nsNames")));

        // The process engine: enabling and disabling set ENABLED or TRACKINGENABLED, and a change
        // of quality of service sets the logging levels and resubmission, on the model version's
        // latest deployment in the process audit store; scanned packages are appended to
        // prt/scanned in the home folder.
        String[][] switches = {{"enableProcessForExecution", "ENABLED", "1"}, {"disableProcessForExecution", "ENABLED", "0"},
            {"enableProcessForTracking", "TRACKINGENABLED", "1"}, {"disableProcessForTracking", "TRACKINGENABLED", "0"}};
        for (String[] change : switches) Service.register("wm.prt.model:" + change[0], pipeline -> setFlag(pipeline, change[1], Integer.parseInt(change[2])));
        Service.register("wm.prt.monitor:changeModelQoS", pipeline -> {
            IDataCursor q = IDataUtil.getIData(pipeline.getCursor(), "wm.prt.model:QoSChange").getCursor();
            String key = IDataUtil.getString(q, "ModelID"), version = IDataUtil.getString(q, "ModelVersion");
            int rows = updateLatest("LOGGINGLEVEL = ?, LOGTRANSITIONS = ?, EVENTLOGGINGLEVEL = ?, ENABLERESUBMISSION = ?", key, version,
                IDataUtil.getInt(q, "LoggingLevel", 0), IDataUtil.getBoolean(q, "LogTransitions") ? 1 : 0,
                IDataUtil.getInt(q, "EventLoggingLevel", 0), String.valueOf(IDataUtil.get(q, "EnableResubmission") != null));
            answer(pipeline, rows, key, version, "quality of service changed");
        });
        Service.register("pub.prt.admin:scanPackage", pipeline -> keep("prt", "scanned", IDataUtil.getString(pipeline.getCursor(), "Package")));

        // The trading-partner server: its document types are setting tn.doctypes, "id=TypeName,...".
        Service.register("wm.tn.admin:exportData", pipeline -> {
            Values types = new Values();
            List<String> docTypes = Settings.list("tn.doctypes");
            for (String entry : docTypes == null ? List.<String>of() : docTypes) {
                IData type = IDataUtil.create(new Object[][] {{"TypeName", entry.substring(entry.indexOf('=') + 1)}});
                types.put(entry.substring(0, entry.indexOf('=')), (IDataCodable) () -> type);
            }
            IDataUtil.put(pipeline.getCursor(), "data", IDataUtil.create(new Object[][] {{"types", types}}));
        });

        // The e-form server: a repository is kept as <friendlyName>.JCR, and a content server as
        // <friendlyName>.CSP, in package WmPRT's config folder, holding what the call gave.
        Service.register("wm.prt.eforms:eformRepositoryManager", pipeline -> keepConfigFile(pipeline, ".JCR"));
        Service.register("wm.econtent.econtent:btManager", pipeline -> keepConfigFile(pipeline, ".CSP"));
        // The content server: its listeners and the servers they call are kept in
        // econtent/repository.xml in the home folder, where EContentRepository reads them.
        Service.register("wm.econtent.econtent:createCSPListener", pipeline -> {
            IDataCursor c = pipeline.getCursor();
            register("listeners", IDataUtil.getString(c, "cspServerFriendlyName") + "/" + IDataUtil.getString(c, "cspListenerFriendlyName"), IDataUtil.clone(pipeline));
        });
        Service.register("wm.econtent.econtent:createCSPISServer", pipeline -> {
            IDataCursor c = pipeline.getCursor();
            register("servers", IDataUtil.getString(c, "isName"), IDataUtil.create(new Object[][] {
                {"host", IDataUtil.getString(c, "host") + ":" + IDataUtil.getString(c, "port")},
                {"login", IDataUtil.getString(c, "userName")}, {"isPassword", IDataUtil.getString(c, "isPassword")}}));
        });
    }

    private static void keepConfigFile(IData pipeline, String extension) throws Exception {
        IDataCursor c = pipeline.getCursor();
        File file = new File(Server.getResources().getPackageConfigDir("WmPRT"), IDataUtil.getString(c, "friendlyName") + extension);
        if (file.exists() && !IDataUtil.getBoolean(c, "overwrite")) throw new ServiceException(file.getName() + " exists");
        IData kept = IDataUtil.clone(pipeline);
        IDataUtil.remove(kept.getCursor(), "overwrite");
        new IDataXMLCoder().writeToFile(file, kept);
    }

    private static synchronized void register(String kind, String name, IData entry) throws Exception {
        File file = new File(Settings.home("econtent"), "repository.xml");
        IData repository = file.exists() ? new IDataXMLCoder().readFromFile(file) : IDataFactory.create();
        IDataCursor c = repository.getCursor();
        IData entries = IDataUtil.getIData(c, kind);
        if (entries == null) IDataUtil.put(c, kind, entries = IDataFactory.create());
        IDataUtil.put(entries.getCursor(), name, entry);
        new IDataXMLCoder().writeToFile(file, repository);
    }

    /** Appends lines to a file of the home folder. */
    static void keep(String folder, String file, String... lines) throws Exception {
        Files.write(new File(Settings.home(folder), file).toPath(), List.of(lines), StandardCharsets.UTF_8,
            StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    private static void setFlag(IData pipeline, String column, int value) throws Exception {
        IDataCursor c = pipeline.getCursor();
        String key = IDataUtil.getString(c, "ProcessModelID"), version = IDataUtil.getString(c, "ProcessModelVersion");
        answer(pipeline, updateLatest(column + " = ?", key, version, value), key, version, column + " set to " + value);
    }

    /** Sets columns on the latest deployment of a model version; the number of rows changed. */
    private static int updateLatest(String assignments, String key, String version, Object... values) throws Exception {
        try (Connection connection = JDBCConnectionManager.getConnection("ProcessAudit");
             PreparedStatement update = connection.prepareStatement("UPDATE WMPROCESSDEFINITION SET " + assignments
                 + " WHERE PROCESSKEY = ? AND MODELVERSION = ? AND DEPLOYMENTVERSION ="
                 + " (SELECT MAX(DEPLOYMENTVERSION) FROM WMPROCESSDEFINITION WHERE PROCESSKEY = ? AND MODELVERSION = ?)")) {
            int i = 0;
            for (Object value : values) update.setObject(++i, value);
            for (String parameter : new String[] {key, version, key, version}) update.setString(++i, parameter);
            return update.executeUpdate();
        }
    }

    private static void answer(IData pipeline, int rows, String key, String version, String change) {
        IDataCursor c = pipeline.getCursor();
        IDataUtil.put(c, "status", rows > 0 ? "SUCCESS" : "ERROR");
        IDataUtil.put(c, "message", rows > 0 ? "Process " + key + " version " + version + ": " + change : "No deployed process " + key + " version " + version);
    }
}
