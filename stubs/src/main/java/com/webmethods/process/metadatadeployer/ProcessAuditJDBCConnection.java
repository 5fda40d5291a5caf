// Stand-in for the process metadata deployer's connection to the process audit store, opened from
// the URL, user and password it is given (the driver class named there does not exist here: the
// URL's own driver, PostgreSQL, serves). Rows are maps keyed as the deployer names them (procID,
// modelversion, deploymentversion, nodeID, ...); checkpoints are rows of WMPROCESSDEPLOY.
package com.webmethods.process.metadatadeployer;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class ProcessAuditJDBCConnection {
    private static final String[][] COMMON = {{"PROCESSKEY", "procID"}, {"MODELVERSION", "modelversion"}, {"DEPLOYMENTVERSION", "deploymentversion"}};
    private static final String[][] PROCESS_DEF = {{"PROCESSLABEL", "label"}, {"PROCESSPATH", "path"}, {"DESCRIPTION", "description"},
        {"CREATEDBY", "creator"}, {"SINGLESTOP", "singleStop"}, {"DEPLOYMENTTIME", "deployTime"}, {"STOPCOUNT", "stopNodeSize"},
        {"TYPE", "processType"}, {"ENABLED", "enabled"}, {"TRACKINGENABLED", "trackingenabled"}, {"TOOLVERSION", "toolVersion"},
        {"LOGGINGLEVEL", "minLogLevel"}, {"VOLATILETRACKING", "volTracking"}, {"VOLATILETRANSITIONS", "volTransitions"},
        {"OPTIMIZELOCALLY", "optimizeLocally"}, {"PROCESSFILE", "processFile"}};
    private static final String[][] STEP_DEF = {{"STEPID", "nodeID"}, {"STEPLABEL", "nodeLabel"}, {"DESCRIPTION", "nodeDesc"},
        {"TYPE", "type"}, {"IS_START", "startNodes"}, {"IS_STOP", "stopNodes"}, {"ICON", "stepIcon"}, {"ICON_X", "stepDimX"},
        {"ICON_Y", "stepDimY"}, {"ICON_WIDTH", "stepDimW"}, {"ICON_HEIGHT", "stepDimH"}, {"SERVER", "serverDesc"},
        {"COMPONENT", "component"}, {"SUBPROCESSKEY", "key"}, {"INLINESTEPID", "parentNodeId"}, {"REFSTEPID", "refStepId"}};
    private static final String[][] TRANS_DEF = {{"SOURCESTEPID", "nodeID"}, {"TARGETSTEPID", "tarNodeID"}, {"SOURCEX", "srcX"},
        {"SOURCEY", "srcY"}, {"TARGETX", "tarX"}, {"TARGETY", "tarY"}, {"VISUALTYPE", "lineStyle"}, {"TYPE", "isDataConn"},
        {"LABEL", "connLabel"}, {"CONDITION", "condString"}, {"LEVELCHANGE", "levelChange"}};
    private static final String[][] IMAGE_DEF = {{"STEPID", "stepID"}, {"PROCESSIMAGE", "image"}, {"TYPE", "imageType"},
        {"WIDTH", "imageWidth"}, {"HEIGHT", "imageHeight"}};
    private static final String[][] CUSTOM_DEF = {{"STEPID", "nodeID"}, {"DOCUMENTTYPE", "docType"}, {"DOCUMENTNAME", "docName"},
        {"FIELDNAME", "fieldName"}, {"FIELDALIAS", "fieldAlias"}, {"FIELDTYPE", "fieldType"}, {"TYPE", "dataItemType"}};

    private static String[] columns(String[][] table) {
        return Arrays.stream(table).map(pair -> pair[0]).toArray(String[]::new);
    }

    private static String[][] withCommon(String[][] table) {
        String[][] all = Arrays.copyOf(COMMON, COMMON.length + table.length);
        System.arraycopy(table, 0, all, COMMON.length, table.length);
        return all;
    }

    public static final String[] PROCESS_DEF_COL = columns(withCommon(PROCESS_DEF));
    public static final String[] STEP_DEF_COL = columns(withCommon(STEP_DEF));
    public static final String[] TRANS_DEF_COL = columns(withCommon(TRANS_DEF));
    public static final String[] PROCESS_IMAGE_COL = columns(withCommon(IMAGE_DEF));
    public static final String[] CUSTOM_DEF_COL = columns(withCommon(CUSTOM_DEF));

    private final Properties properties;
    private Connection connection;

    public ProcessAuditJDBCConnection(Properties properties) {
        this.properties = properties;
        testDBConn();
    }

    /** Opens the connection again when it was lost; a failure is unchecked. */
    public void testDBConn() {
        try {
            if (connection == null || !connection.isValid(5)) {
                connection = DriverManager.getConnection(properties.getProperty("url"), properties.getProperty("user"), properties.getProperty("password"));
                connection.setAutoCommit(false);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Closes the connection, with its statements and result sets; a failure is unchecked. */
    public void close() {
        try {
            connection.close();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public void commit() throws SQLException {
        connection.commit();
    }

    public void rollback() throws SQLException {
        connection.rollback();
    }

    private PreparedStatement prepare(String sql, Object... values) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(sql);
        for (int i = 0; i < values.length; i++)
            statement.setObject(i + 1, values[i] instanceof Boolean ? (((Boolean) values[i]) ? 1 : 0) : values[i]);
        return statement;
    }

    private int update(String sql, Object... values) throws SQLException {
        try (PreparedStatement statement = prepare(sql, values)) {
            return statement.executeUpdate();
        }
    }

    private Object value(String sql, Object... values) throws SQLException {
        try (PreparedStatement statement = prepare(sql, values); ResultSet rs = statement.executeQuery()) {
            return rs.next() ? rs.getObject(1) : null;
        }
    }

    private void insert(String table, String[][] columns, Map<?, ?> row) throws SQLException {
        String[][] all = withCommon(columns);
        update("INSERT INTO " + table + " (" + String.join(", ", columns(all)) + ") VALUES (" + "?, ".repeat(all.length - 1) + "?)",
            Arrays.stream(all).map(pair -> row.get(pair[1])).toArray());
    }

    private ResultSet rows(String table, String processKey, String modelVersion, int deploymentVersion) throws SQLException {
        return prepare("SELECT * FROM " + table + " WHERE PROCESSKEY = ? AND MODELVERSION = ? AND DEPLOYMENTVERSION = ?",
            processKey, modelVersion, deploymentVersion).executeQuery();
    }

    public void insertToProcessDefTable(Map<String, Object> row) throws SQLException {
        insert("WMPROCESSDEFINITION", PROCESS_DEF, row);
    }

    public void insertToStepDefTable(Map<String, Object> row) throws SQLException {
        insert("WMSTEPDEFINITION", STEP_DEF, row);
    }

    public void insertToTransDefTable(Map<String, Object> row) throws SQLException {
        insert("WMSTEPTRANSITIONDEFINITION", TRANS_DEF, row);
    }

    public void insertToProcessImageTable(Map<String, Object> row) throws SQLException {
        insert("WMPROCESSIMAGE", IMAGE_DEF, row);
    }

    public void insertToCustomDefTable(List<Map> rows) throws SQLException {
        for (Map row : rows) insert("WMCUSTOMFIELDDEFINITION", CUSTOM_DEF, row);
    }

    public ResultSet getProcessDefData(String processKey, String modelVersion, int deploymentVersion) throws SQLException {
        return rows("WMPROCESSDEFINITION", processKey, modelVersion, deploymentVersion);
    }

    public ResultSet getProcessStepDefData(String processKey, String modelVersion, int deploymentVersion) throws SQLException {
        return rows("WMSTEPDEFINITION", processKey, modelVersion, deploymentVersion);
    }

    public ResultSet getProcessTransDefData(String processKey, String modelVersion, int deploymentVersion) throws SQLException {
        return rows("WMSTEPTRANSITIONDEFINITION", processKey, modelVersion, deploymentVersion);
    }

    public ResultSet getProcessImageData(String processKey, String modelVersion, int deploymentVersion) throws SQLException {
        return rows("WMPROCESSIMAGE", processKey, modelVersion, deploymentVersion);
    }

    public ResultSet getCustomDefData(String processKey, String modelVersion, int deploymentVersion) throws SQLException {
        return rows("WMCUSTOMFIELDDEFINITION", processKey, modelVersion, deploymentVersion);
    }

    /** The highest deployment version of the process over all its model versions, 0 when none. */
    public int getLastDeploymentVersion(String processKey) throws SQLException {
        Object max = value("SELECT MAX(DEPLOYMENTVERSION) FROM WMPROCESSDEFINITION WHERE PROCESSKEY = ?", processKey);
        return max == null ? 0 : ((Number) max).intValue();
    }

    /** ENABLED of the model version's latest deployment, 0 when none. */
    public int isProcessEnabled(String processKey, String modelVersion) throws SQLException {
        Object enabled = value("SELECT ENABLED FROM WMPROCESSDEFINITION WHERE PROCESSKEY = ? AND MODELVERSION = ? AND DEPLOYMENTVERSION ="
            + " (SELECT MAX(DEPLOYMENTVERSION) FROM WMPROCESSDEFINITION WHERE PROCESSKEY = ? AND MODELVERSION = ?)", processKey, modelVersion, processKey, modelVersion);
        return enabled == null ? 0 : ((Number) enabled).intValue();
    }

    /** The receipt, or null; a failure is unchecked. */
    public byte[] getGenerationReceipt(String processKey, String modelVersion) {
        try {
            return (byte[]) value("SELECT RECEIPT FROM WMGENERATIONRECEIPT WHERE PROCESSKEY = ? AND MODELVERSION = ?", processKey, modelVersion);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Stores the receipt of the row (procID, modelVersion, receipt), replacing one already there. */
    public void addGenerationReceipt(Map<String, Object> row) throws SQLException {
        Object key = row.get("procID"), version = row.get("modelVersion"), receipt = row.get("receipt");
        if (update("UPDATE WMGENERATIONRECEIPT SET RECEIPT = ? WHERE PROCESSKEY = ? AND MODELVERSION = ?", receipt, key, version) == 0)
            update("INSERT INTO WMGENERATIONRECEIPT (PROCESSKEY, MODELVERSION, RECEIPT, GENERATIONTIME) VALUES (?, ?, ?, CURRENT_TIMESTAMP)", key, version, receipt);
    }

    public boolean checkACDLCheckpointSupport() throws SQLException {
        for (String name : new String[] {"wmprocessdeploy", "WMPROCESSDEPLOY"})
            try (ResultSet tables = connection.getMetaData().getTables(null, null, name, null)) {
                if (tables.next()) return true;
            }
        return false;
    }

    /** Records a checkpoint of the row (checkpointID, procID, modelversion): the model version's
     *  current deployment version (0 when it has none) and its receipt. */
    public void insertToProcessDeployTable(Map<String, Object> row) throws SQLException {
        Object key = row.get("procID"), version = row.get("modelversion");
        update("INSERT INTO WMPROCESSDEPLOY (CHECKPOINTID, PROCESSKEY, MODELVERSION, DEPLOYMENTVERSION, RECEIPT) VALUES (?, ?, ?,"
            + " COALESCE((SELECT MAX(DEPLOYMENTVERSION) FROM WMPROCESSDEFINITION WHERE PROCESSKEY = ? AND MODELVERSION = ?), 0),"
            + " (SELECT RECEIPT FROM WMGENERATIONRECEIPT WHERE PROCESSKEY = ? AND MODELVERSION = ?))",
            row.get("checkpointID"), key, version, key, version, key, version);
    }

    /** The checkpoint's receipts by "processKey:modelVersion:deploymentVersion", or null when there is no such checkpoint. */
    public Map<String, Object> getProcessDeployData(String checkpointId) throws SQLException {
        Map<String, Object> data = new HashMap<>();
        try (PreparedStatement statement = prepare("SELECT PROCESSKEY, MODELVERSION, DEPLOYMENTVERSION, RECEIPT FROM WMPROCESSDEPLOY WHERE CHECKPOINTID = ?", checkpointId);
             ResultSet rs = statement.executeQuery()) {
            while (rs.next()) data.put(rs.getString(1) + ":" + rs.getString(2) + ":" + rs.getInt(3), rs.getBytes(4));
        }
        return data.isEmpty() ? null : data;
    }

    /** Removes the checkpoint, and commits. */
    public void deleteFromProcessDeployTable(String checkpointId) throws SQLException {
        update("DELETE FROM WMPROCESSDEPLOY WHERE CHECKPOINTID = ?", checkpointId);
        commit();
    }
}
