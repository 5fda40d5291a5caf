/*
 * Checks the audit-database services that write process-model deployments and read them back table
 * by table. Also covered are version lookups and lists, receipts, cleanup of the latest
 * deployment, copying a deployment, broker pushes and their scheduling, duplicate detection and
 * transaction control. Models.store creates a full deployment and returns its deployment version.
 * Each test uses a unique key so the shared database needs no reset, and inserts made directly
 * through the services are kept by commit and discarded by rollback.
 */
package wm.designer.metadata;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static wm.Host.get;
import static wm.Host.invoke;
import static wm.Host.string;
import static wm.Models.AUDIT;
import static wm.Models.store;
import static wm.Models.unique;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.Settings;
import com.wm.data.IData;

import java.io.File;
import java.nio.file.Files;
import java.sql.ResultSet;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

import wm.Models;

class AuditLogAccessTest {
    /**
     * Reads the named list field from one table's get service for a key, model version and
     * deployment version.
     */
    private static IData[] rows(String service, String list, String key, String version, int dv) throws Exception {
        return (IData[]) get(Models.get(service, key, version, dv), list);
    }

    @Test
    void connectionIsUpAfterStartup() throws Exception {
        assertEquals("true", string(invoke(AUDIT + "isConnectionUp"), "connectionState"));
    }

    @Test
    void aStoredDeploymentReadsBackFromEveryTable() throws Exception {
        String key = unique("C2_");
        // The first deployment of a new key is numbered 1.
        int dv = store(key, "1", 1);
        assertEquals(1, dv);
        IData def = Models.get("getProcessDefTable", key, "1", dv);
        assertEquals(key + " label", string(def, "label"));
        // status 0 marks a found definition; the unknown-process case later expects 1 together
        // with a message.
        assertEquals(0, get(def, "status"));
        assertEquals(2, rows("getStepDefinitionTable", "stepList", key, "1", dv).length);
        IData transition = rows("getTransDefTable", "stepTransitionDetails", key, "1", dv)[0];
        // Values written by Models.store are expected to come back with their types: the
        // data-connection flag as 1, the source x as the double 1.5, and the stage flag as
        // Boolean.
        assertEquals(1, get(transition, "isDataConn"));
        assertEquals(1.5, get(transition, "srcX"));
        assertEquals(Boolean.TRUE, get(rows("getStageDefTable", "stageDetails", key, "1", dv)[0], "stopTrackingOnBreach"));
        assertArrayEquals(new byte[] {1, 2, 3}, (byte[]) get(rows("getProcessImageTable", "imageDetails", key, "1", dv)[0], "image"));
        assertEquals("amount", string(rows("getCustomDefTable", "customLogFieldDetails", key, "1", dv)[0], "fieldName"));
        assertEquals(Models.receipt(key, "1"), new String((byte[]) get(Models.get("getGenerationReceiptTable", key, "1", dv), "receipt")));
    }

    @Test
    void versionsAndListsFollowTheStoredDeployments() throws Exception {
        String key = unique("C3_");
        // Deployment versions are numbered per key across model versions, so storing model version
        // 2 after version 1 gives 2.
        assertEquals(1, store(key, "1", 0));
        assertEquals(2, store(key, "2", 1));
        // The per-version lookup still reports 1 for model version 1, while the per-model lookup
        // just below looks across versions and reports 2.
        IData in = invoke(AUDIT + "getLastDeploymentVersion", "procID", key, "processVersion", "1");
        assertEquals(1, get(in, "deploymentversion"));
        assertEquals(2, get(invoke(AUDIT + "getModelLastDeploymentVersion", "procID", key), "deploymentversion"));
        assertEquals("2", string(invoke(AUDIT + "getLatestProcessVersion", "procID", key), "processVersion"));
        assertEquals("2", string(invoke(AUDIT + "getEnabledProcessVersion", "procID", key), "processVersion"));
        assertEquals("2", string(invoke(AUDIT + "getEnabledProcessFromProcessDefTable", "procID", key), "processVersion"));
        assertEquals(1, get(invoke(AUDIT + "isProcessEnabled", "procID", key), "enabled"));

        // Each model version of the key appears once in the last-deployed list.
        long listed = List.of((IData[]) get(invoke(AUDIT + "getLastDeployedProcessList"), "processList")).stream()
            .filter(p -> key.equals(string(p, "processId"))).count();
        assertEquals(2, listed);
        // getModelNames returns a ResultSet, which is scanned for the key in column PROCESSKEY.
        ResultSet names = (ResultSet) get(invoke(AUDIT + "getModelNames"), "modelNames");
        boolean found = false;
        while (names.next()) found |= key.equals(names.getString("PROCESSKEY"));
        assertTrue(found);

        String other = unique("C3b_"), sameDay = unique("C3a_");
        // evening is 34,200,000 ms, nine and a half hours, after morning, on the same UTC day, so
        // sameDay has two receipts on one date and the later time has to decide.
        long morning = java.time.Instant.parse("2026-03-09T08:00:00Z").toEpochMilli(), evening = morning + 34_200_000L;
        // No definition rows exist for these keys, so getLatestProcessVersion is expected to
        // answer from the receipts alone.
        for (Object[] receipt : new Object[][] {{sameDay, "1", morning}, {other, "7", morning}, {sameDay, "2", evening}})
            invoke(AUDIT + "insertToGenerationReceiptTable", "procID", receipt[0], "processVersion", receipt[1],
                "receipt", new byte[0], "generationTime", new java.sql.Date((Long) receipt[2]));
        assertEquals("7", string(invoke(AUDIT + "getLatestProcessVersion", "procID", other), "processVersion"));
        assertEquals("2", string(invoke(AUDIT + "getLatestProcessVersion", "procID", sameDay), "processVersion"));
        assertEquals(new java.sql.Date(evening), get(Models.get("getGenerationReceiptTable", sameDay, "2", 1), "generationTime"));

        // An unknown process gives a null enabled flag rather than 0, and its definition lookup
        // returns status 1 with a message naming the process.
        assertNull(get(invoke(AUDIT + "isProcessEnabled", "procID", "NoSuchProcess"), "enabled"));
        IData unknown = Models.get("getProcessDefTable", "NoSuchProcess", "1", 1);
        assertEquals(1, get(unknown, "status"));
        assertTrue(string(unknown, "message").contains("NoSuchProcess"));
    }

    @Test
    void receiptComesBackAsADomDocument() throws Exception {
        String key = unique("C4_");
        store(key, "1", 1);
        Document doc = (Document) get(invoke(AUDIT + "getGenerationReceiptAsDomDocument", "procID", key, "processVersion", "1"), "domModel");
        // The stored receipt's root element is expected to carry the key in its name attribute.
        assertEquals(key, doc.getDocumentElement().getAttribute("name"));

        // A receipt row without bytes is committed, so a second insert for the same key and
        // version must throw; the rollback then discards the pending work.
        invoke(AUDIT + "insertToGenerationReceiptTable", "procID", key, "processVersion", "2");
        invoke(AUDIT + "commit");
        assertThrows(ServiceException.class, () -> invoke(AUDIT + "insertToGenerationReceiptTable", "procID", key, "processVersion", "2", "receipt", "<p/>".getBytes()));
        invoke(AUDIT + "rollback");
    }

    @Test
    void cleanupRemovesOnlyTheLatestDeployment() throws Exception {
        String key = unique("C5_");
        store(key, "1", 1);
        store(key, "1", 1);
        // Cleanup targets only the newest deployment, 2, of model version 1; after the commit,
        // version 1 is reported as the last again.
        invoke(AUDIT + "lastDeploymentCleanup", "procID", key, "processVersion", "1");
        invoke(AUDIT + "commit");
        assertEquals(1, get(invoke(AUDIT + "getLastDeploymentVersion", "procID", key, "processVersion", "1"), "deploymentversion"));
        for (String[] table : new String[][] {{"getStepDefinitionTable", "stepList"}, {"getTransDefTable", "stepTransitionDetails"},
                {"getStageDefTable", "stageDetails"}, {"getProcessImageTable", "imageDetails"}, {"getCustomDefTable", "customLogFieldDetails"}}) {
            assertEquals(0, rows(table[0], table[1], key, "1", 2).length, table[0]);
            // Deployment 1 keeps its rows: two steps, and one row in each other table.
            assertEquals(table[0].equals("getStepDefinitionTable") ? 2 : 1, rows(table[0], table[1], key, "1", 1).length, table[0]);
        }
    }

    @Test
    void testGetAndInsertCopiesTheLatestDeployment() throws Exception {
        String key = unique("C6_");
        store(key, "1", 1);
        // The copy is expected to become deployment 2 and carry the label, transition flag, steps
        // and stage of deployment 1.
        IData out = invoke(AUDIT + "testGetAndInsert", "procID", key);
        assertEquals(0, get(out, "status"));
        assertEquals(key + " label", string(Models.get("getProcessDefTable", key, "1", 2), "label"));
        assertEquals(1, get(rows("getTransDefTable", "stepTransitionDetails", key, "1", 2)[0], "isDataConn"));
        assertEquals(2, rows("getStepDefinitionTable", "stepList", key, "1", 2).length);
        assertEquals(1, rows("getStageDefTable", "stageDetails", key, "1", 2).length);
    }

    @Test
    void brokerPushPublishesWhenConnectedAndIsScheduledOnce() throws Exception {
        // Each publish appears as a line in the published file under the broker home; the starting
        // count is read because the file may already hold lines.
        File published = new File(Settings.home("broker"), "published");
        long before = published.exists() ? Files.readAllLines(published.toPath()).size() : 0;
        invoke(AUDIT + "brokerPush");
        assertEquals(before + 1, Files.readAllLines(published.toPath()).size());
        // With broker.connected set to false, a push must not add a line; finally clears the
        // property so later tests see the default.
        System.setProperty("broker.connected", "false");
        try {
            invoke(AUDIT + "brokerPush");
        } finally {
            System.clearProperty("broker.connected");
        }
        assertEquals(before + 1, Files.readAllLines(published.toPath()).size());

        // Scheduling twice must leave exactly one task running brokerPush, found by scanning the
        // service name of every scheduled task.
        invoke(AUDIT + "scheduleBrokerPush");
        invoke(AUDIT + "scheduleBrokerPush");
        long pushes = 0;
        for (String id : (String[]) get(invoke("pub.scheduler:getTaskIDs"), "taskIDs"))
            if ("wm.designer.metadata.AuditLogAccess:brokerPush".equals(string(invoke("pub.scheduler:getTaskInfo", "taskID", id), "service"))) pushes++;
        assertEquals(1, pushes);
    }

    @Test
    void deploymentVersionsCountAcrossModelVersionsAndADuplicateIsReported() throws Exception {
        String key = unique("V_");
        store(key, "1", 1);
        // Model version 7 gets deployment version 2 because numbering is per key, so inserting
        // another definition with deployment 2 is expected to report ClusterConstraint true
        // instead of throwing.
        assertEquals(2, store(key, "7", 1));
        IData dup = invoke(AUDIT + "insertToProcessDefTable", "procID", key, "processVersion", "7", "deploymentversion", 2);
        assertEquals("true", string(dup, "ClusterConstraint"));
    }

    @Test
    void rollbackLeavesNothingAndCommitKeeps() throws Exception {
        String key = unique("R_");
        invoke(AUDIT + "insertToProcessDefTable", "procID", key, "processVersion", "1", "label", "gone");
        invoke(AUDIT + "rollback");
        // After the rollback no row remains, so the last deployment version reads 0.
        assertEquals(0, get(invoke(AUDIT + "getLastDeploymentVersion", "procID", key, "processVersion", "1"), "deploymentversion"));
        invoke(AUDIT + "insertToProcessDefTable", "procID", key, "processVersion", "1", "label", "kept");
        invoke(AUDIT + "commit");
        // A rollback after a commit must not undo the committed row.
        invoke(AUDIT + "rollback");
        assertEquals("kept", string(Models.get("getProcessDefTable", key, "1", 1), "label"));
    }
}
