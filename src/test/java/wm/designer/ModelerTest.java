/*
 * Tests the process-model side of the Modeler services against models stored through Models and
 * logical servers added through the administrator service. Setup stores two versions of one model,
 * version 1 disabled and version 2 enabled, plus an enabled version 1 of a second model. It also
 * maps LS1 to the local server and LS2 to alias qa. The tests then list, verify, extract, deploy,
 * roll back, trace dependencies and resolve connections. The unique key keeps these models apart
 * from rows that earlier runs left in the audit store.
 */
package wm.designer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static wm.Host.data;
import static wm.Host.get;
import static wm.Host.invoke;
import static wm.Host.string;
import static wm.Models.latest;
import static wm.Models.store;
import static wm.Models.unique;

import com.wm.data.IData;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ModelerTest {
    private static final String MODELER = "wm.designer.Modeler:";
    /**
     * The key carries the nanosecond clock, so ListObjects can only be checked with containsAll.
     */
    private static final String KEY = unique("D_");

    @BeforeAll
    static void twoModelsAndTwoLogicalServers() throws Exception {
        // Re-adding LS1 or LS2 in a later run only yields the "already exists" message, so this
        // setup can run again on the same storage.
        invoke("wm.administrator.user:addLogicalServer", "name", "LS1", "type", "IS", "physicalServer", "local");
        invoke("wm.administrator.user:addLogicalServer", "name", "LS2", "type", "IS", "physicalServer", "qa");
        // The third argument is the enabled flag: version 1 is disabled, while version 2 and model
        // B are enabled.
        store(KEY, "1", 0);
        store(KEY, "2", 1);
        store(KEY + "B", "1", 1);
    }

    private static IData key(String id) {
        // Model ids have the form key:version, e.g. "D_123:2".
        return data("type", "ProcessModel", "id", id);
    }

    private static IData[] extract(String checkpoint, String... ids) throws Exception {
        return (IData[]) get(invoke(MODELER + "GetObjects", "checkpoint", checkpoint,
            "objectKeys", Arrays.stream(ids).map(ModelerTest::key).toArray(IData[]::new)), "objects");
    }

    private static IData[] properties(String execution, String tracking) {
        // These properties set the execution and tracking flags of a deployment, as the deploy
        // test below checks against the stored ones.
        return new IData[] {data("key", "executionEnabled", "value", execution), data("key", "trackingEnabled", "value", tracking)};
    }

    @Test
    void pingGivesThePackageVersion() throws Exception {
        assertEquals("1.0", string(invoke(MODELER + "Ping", "type", "ProcessModel"), "version"));
    }

    @Test
    void listObjectsListsTheDeployedModelVersions() throws Exception {
        List<String> ids = Arrays.stream((IData[]) get(invoke(MODELER + "ListObjects", "objectType", "ProcessModel"), "objectKeys"))
            .map(k -> string(k, "id")).collect(Collectors.toList());
        // Other models may already be stored, so only inclusion is checked.
        assertTrue(ids.containsAll(List.of(KEY + ":1", KEY + ":2", KEY + "B:1")));
    }

    @Test
    void verifyObjectFindsOnlyStoredModels() throws Exception {
        assertEquals(Boolean.TRUE, get(invoke(MODELER + "VerifyObject", "objectKey", key(KEY + ":1")), "exists"));
        assertEquals(Boolean.FALSE, get(invoke(MODELER + "VerifyObject", "objectKey", key("NoSuchModel:1")), "exists"));
    }

    @Test
    void getObjectsExtractsEachModelAndReportsTheMissingOnes() throws Exception {
        IData[] objects = extract("false", KEY + ":1", "NoSuchModel:1", KEY + "B:1");
        assertEquals(List.of(false, true, false), Arrays.stream(objects).map(o -> get(o, "missing")).collect(Collectors.toList()));
        assertTrue(string(objects[2], "objectData").contains(KEY + "B label"));

        // Version 9 was never stored; with checkpoint "true" the extraction is expected to fall
        // back to version 2, the latest stored version of KEY.
        IData fallback = extract("true", KEY + ":9")[0];
        assertEquals("2", get(fallback, "version"));
        assertTrue(string(fallback, "objectData").contains("<value name=\"processVersion\">2</value>"));
    }

    @Test
    void deployObjectsStoresANewDeploymentOrSimulatesOrKeepsTheStoredFlags() throws Exception {
        IData[] objects = extract("false", KEY + "B:1");
        invoke(MODELER + "DeployObjects", "objects", objects, "simulate", "true", "pluginProjectProperties", properties("true", "true"));
        // After a simulated deploy the latest deployment is still the one store created.
        assertEquals(1, get(latest(KEY + "B", "1"), "deploymentversion"));

        IData out = invoke(MODELER + "DeployObjects", "objects", objects, "pluginProjectProperties", properties("false", "true"));
        // The first message of a real deploy is expected to have type 4.
        assertEquals(4, get(((IData[]) get(out, "messages"))[0], "type"));
        IData deployed = latest(KEY + "B", "1");
        assertEquals(2, get(deployed, "deploymentversion"));
        // enabled follows executionEnabled "false" from the properties, not the 1 that model B was
        // stored with.
        assertEquals(0, get(deployed, "enabled"));
        assertEquals(1, get(deployed, "trackingenabled"));
        // Both steps are expected in deployment 2.
        assertEquals(2, ((IData[]) get(wm.Models.get("getStepDefinitionTable", KEY + "B", "1", 2), "stepList")).length);

        invoke(MODELER + "DeployObjects", "objects", objects, "rollback", "true");
        // Rollback is expected to restore enabled 1, the value model B was stored with.
        assertEquals(1, get(latest(KEY + "B", "1"), "enabled"));
    }

    @Test
    void testDeployObjectsRoundTripsAModel() throws Exception {
        String key = unique("D6_");
        store(key, "1", 1);
        // Only the model key and version are passed; the service extracts and redeploys the stored
        // model itself, so the latest deployment moves from 1 to 2.
        invoke(MODELER + "TestDeployObjects", "procID", key, "processVersion", "1", "pluginProjectProperties", properties("true", "false"));
        IData deployed = latest(key, "1");
        assertEquals(2, get(deployed, "deploymentversion"));
        // executionEnabled "true" keeps enabled at 1, and the label passes through unchanged.
        assertEquals(1, get(deployed, "enabled"));
        assertEquals(key + " label", string(deployed, "label"));
    }

    @Test
    void getDependenciesListsWhatTheReceiptNames() throws Exception {
        // The property maps each namespace name to type@package, comma separated; pkg:svcS1 is
        // left out, so it resolves as Unknown.
        System.setProperty("ns.nodes", KEY + "Pkg:S1=flow@" + KEY + "Pkg," + KEY + "Pkg:trigger=webMethods/trigger@" + KEY + "Pkg,pkg:Order=record@Docs");
        IData out;
        try {
            out = invoke(MODELER + "GetDependencies", "objectKey", key(KEY + ":2"));
        } finally {
            // Cleared in finally, so later tests never see the mapping even when the invoke
            // throws.
            System.clearProperty("ns.nodes");
        }
        List<String> found = Arrays.stream((IData[]) get(out, "dependencies"))
            .map(d -> string((IData) get(d, "objectKey"), "type") + " " + string((IData) get(d, "objectKey"), "id") + " " + string(d, "serverIdentifier"))
            .collect(Collectors.toList());
        // Dependencies come in this order, each on LS1 as the receipt says: the fragment as a
        // package file under config/wmprt, then the trigger, the flow, its component and its input
        // document.
        assertEquals(List.of("ISPackageFile config/wmprt/" + KEY + ".frag LS1", "Trigger " + KEY + "Pkg:trigger LS1",
            "FlowService " + KEY + "Pkg:S1 LS1", "Unknown pkg:svcS1 LS1", "Document pkg:Order LS1"), found);
        assertEquals(0, get(out, "status"));

        String broken = unique("D7_");
        // This receipt only references KEY version 1 and names no logical server; GetDependencies
        // is expected to report status 1 for it.
        invoke(wm.Models.AUDIT + "insertToGenerationReceiptTable", "procID", broken, "processVersion", "1", "generationTime", new java.sql.Date(0),
            "receipt", ("<process name=\"" + broken + "\"><referencedProcess id=\"" + KEY + "\" version=\"1\"/></process>").getBytes());
        invoke(wm.Models.AUDIT + "commit");
        assertEquals(1, get(invoke(MODELER + "GetDependencies", "objectKey", key(broken + ":1")), "status"));
    }

    @Test
    void getConnectionInfoGivesThePhysicalServerOfALogicalServer() throws Exception {
        // LS1 maps to physical server "local", for which the same-server message is expected.
        assertEquals("this is the same server", string(invoke(MODELER + "GetConnectionInfo", "serverIdentifier", "LS1"), "message"));
        IData qa = invoke(MODELER + "GetConnectionInfo", "serverIdentifier", "LS2");
        // LS2 maps to alias "qa", whose host, port, user, password and SSL flag come back here.
        assertEquals("127.0.0.1 5556 Deployer deploy true", string(qa, "host") + " " + string(qa, "port") + " " + string(qa, "user")
            + " " + string(qa, "password") + " " + get(qa, "useSSL"));
        IData unknown = invoke(MODELER + "GetConnectionInfo", "serverIdentifier", "NoSuchServer");
        // An unknown server gives status 1 with a message rather than an exception.
        assertEquals(1, get(unknown, "status"));
        assertFalse(string(unknown, "message").isEmpty());
    }
}
