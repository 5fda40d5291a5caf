/*
 * Exercises the checkpoint services. The tests take a checkpoint of named composites, change the
 * stored process-model deployments, activate the checkpoint to restore them, then delete it; the
 * file-driven test services are covered too. Requests go through SpiImplTest.request and existence
 * checks through SpiImplTest.verify, while model rows are created and read through Models. Each
 * test uses a unique folder name so the shared audit database needs no reset.
 */
package wm.designer.deployer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static wm.Host.data;
import static wm.Host.get;
import static wm.Host.invoke;
import static wm.Host.string;
import static wm.designer.deployer.SpiImplTest.SPI;
import static wm.designer.deployer.SpiImplTest.request;
import static wm.designer.deployer.SpiImplTest.verify;

import com.wm.app.b2b.server.Settings;
import com.wm.data.IData;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;

import wm.Models;

class CheckpointTest {
    /**
     * Wraps each composite name in its own artifact record and sends a BPM Checkpoint request,
     * returning the response record that carries successful.
     */
    private static IData checkpoint(String checkpointId, String... compositeNames) throws Exception {
        IData[] artifacts = new IData[compositeNames.length];
        for (int i = 0; i < artifacts.length; i++) artifacts[i] = data("compositeName", compositeNames[i]);
        return request("Checkpoint", "checkpointId", checkpointId, "productNamespace", "BPM", "artifacts", artifacts);
    }

    /**
     * Counts the server sessions on the audit pool's database, used to check that checkpoint calls
     * release the connections they open.
     */
    private static int openConnections() throws Exception {
        try (Connection c = DriverManager.getConnection(Settings.get("jdbc.pool.ProcessAuditPool.url"), "postgres", "");
             ResultSet rs = c.createStatement().executeQuery("SELECT count(*) FROM pg_stat_activity WHERE datname = current_database()")) {
            rs.next();
            return rs.getInt(1);
        }
    }

    @Test
    void activateCheckpointRestoresTheCheckpointedDeploymentAndDisablesLaterModels() throws Exception {
        String folder = Models.unique("Ckpt"), key = folder + "/Model", fresh = folder + "/Fresh", id = folder + "-cp";
        Models.store(key, "1", 1);
        // Storing the same model version twice gives two deployments before the checkpoint is
        // taken.
        Models.store(key, "1", 1);
        // Fresh has no stored deployment yet when checkpointed; it is stored only later, and
        // activation is then expected to leave it disabled.
        IData taken = checkpoint(id, folder + "_Model.(1)", folder + "_Fresh.(1)");
        assertEquals(Boolean.TRUE, get(taken, "successful"));
        assertTrue(verify("checkpoint", id));
        // The baseline is taken after one verify, so the repeated verify and the unknown-id
        // activation below must not raise the session count.
        int open = openConnections();
        verify("checkpoint", id);
        // An activation with an id that names no checkpoint; only its effect on open connections
        // is checked.
        request("ActivateCheckpoint", "checkpointId", "none");
        // Polls at most 40 times at 50 ms, about two seconds, before the exact comparison below.
        for (int wait = 0; wait < 40 && openConnections() > open; wait++) Thread.sleep(50); // closed backends leave pg_stat_activity soon after
        assertEquals(open, openConnections());

        // Changes the model after the checkpoint, with a definition row labelled changed and a
        // different receipt, both committed, so the restore must bring back the checkpointed label
        // and receipt.
        invoke(Models.AUDIT + "insertToProcessDefTable", "procID", key, "processVersion", "1", "label", "changed");
        invoke(Models.AUDIT + "insertToGenerationReceiptTable", "procID", key, "processVersion", "1", "receipt", "<changed/>".getBytes());
        invoke(Models.AUDIT + "commit");
        Models.store(fresh, "1", 1);

        assertEquals(Boolean.TRUE, get(request("ActivateCheckpoint", "checkpointId", id), "successful"));
        IData restored = Models.latest(key, "1");
        // Deployment 4 follows the two stores, the changed definition insert, and then the
        // restored copy written by the activation.
        assertEquals(4, get(restored, "deploymentversion"));
        assertEquals(key + " label", string(restored, "label"));
        // Expected row counts per table for the restored deployment: two steps, and one row each
        // of transitions, images and custom fields.
        for (String[] table : new String[][] {{"getStepDefinitionTable", "stepList", "2"}, {"getTransDefTable", "stepTransitionDetails", "1"},
                {"getProcessImageTable", "imageDetails", "1"}, {"getCustomDefTable", "customLogFieldDetails", "1"}})
            assertEquals(Integer.parseInt(table[2]), ((IData[]) get(Models.get(table[0], key, "1", 4), table[1])).length, table[0]);
        assertEquals(Models.receipt(key, "1"), new String((byte[]) get(Models.get("getGenerationReceiptTable", key, "1", 4), "receipt")));
        // A model first stored after the checkpoint is disabled when the checkpoint is activated.
        assertEquals(0, get(Models.latest(fresh, "1"), "enabled"));

        invoke(SPI + "DeleteCheckpoint", "tns:DeleteCheckpoint", data("checkpointId", id));
        assertFalse(verify("checkpoint", id));
    }

    @Test
    void aCompositeNameWithoutAModelVersionIsReported() throws Exception {
        // The composite name has no .(version) suffix, so the checkpoint is expected to report
        // failure.
        IData response = checkpoint(Models.unique("bad"), "NoVersion");
        assertEquals(Boolean.FALSE, get(response, "successful"));
    }

    @Test
    void testServicesCheckpointRollBackAndDelete() throws Exception {
        // The folder doubles as a relative file path, so the descriptor is written as
        // folder_M.(1), the composite name Artifacts.acdl derives for folder/M at version 1.
        String folder = Models.unique("target/CkptT"), key = folder + "/M", id = Models.unique("cpt");
        File acdl = new File(folder + "_M.(1)"), binary = File.createTempFile("model", ".zip");
        Files.writeString(acdl.toPath(), Artifacts.acdl(key, "1", "", null));
        Files.write(binary.toPath(), Artifacts.zip(key, "1", SpiImplTest.STEPS));
        Models.store(key, "1", 1);
        IData out = invoke(SPI + "testCheckpoint", "acdlFile", acdl.getPath(), "processFile", binary.getPath(), "checkpointId", id);
        assertEquals("Checkpointed: " + acdl.getPath(), string(((IData[]) get((IData) get(out, "tns:CheckpointResponse"), "messages"))[0], "text"));
        // A second deployment after the checkpoint; rolling back is then expected to add a third
        // deployment rather than delete the second.
        Models.store(key, "1", 1);
        invoke(SPI + "testRollback", "checkpointId", id);
        assertEquals(3, Models.lastDeployment(key, "1"));
        invoke(SPI + "testDeleteCheckpoint", "checkpointId", id);
        assertFalse(verify("checkpoint", id));
    }
}
