/*
 * Drives the deployer SPI services end to end. The tests deliver staged artifacts, then verify,
 * list, activate and delete them, and also deploy straight from Base64 descriptors, read asset
 * references and run the file-based test services. A one-time setup builds two artifacts, Order
 * and Ship, where Ship depends on Order. Tests deliver them under different deployment ids built
 * from the unique PKG prefix so they do not clash, and CheckpointTest reuses SPI, STEPS, request
 * and verify.
 */
package wm.designer.deployer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static wm.Host.data;
import static wm.Host.get;
import static wm.Host.invoke;
import static wm.Host.string;
import static wm.designer.deployer.Artifacts.acdl;
import static wm.designer.deployer.Artifacts.base64;
import static wm.designer.deployer.Artifacts.property;
import static wm.designer.deployer.Artifacts.zip;

import com.wm.app.b2b.server.Server;
import com.wm.data.IData;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import wm.Models;

class SpiImplTest {
    static final String SPI = "wm.designer.deployer.spiImpl:";
    /**
     * Two steps joined by one transition; tests expect two step rows deployed from it.
     */
    static final String STEPS = "<step id=\"S1\" name=\"Start\" start=\"true\"/><step id=\"S2\" name=\"End\" stop=\"true\"/><transition from=\"S1\" to=\"S2\"/>";
    private static final String PKG = Models.unique("F");
    private static final String ORDER = PKG + "/Order", SHIP = PKG + "/Ship";
    /**
     * Filled once by twoModels and shared by every deliver call; each entry pairs a Base64
     * descriptor with a Base64 zip.
     */
    private static IData[] artifacts;

    @BeforeAll
    static void twoModels() throws Exception {
        // Both artifacts get execution and tracking on and logging level 3, which the activation
        // test reads back from the definition row.
        String enabled = property("executionEnabled", "true") + property("trackingEnabled", "true") + property("loggingLevel", "3");
        // Order depends on a business calendar whose name is XML-escaped in the descriptor, and
        // GetAssetReferences is expected to return it unescaped as R&D; Ship depends on Order.
        artifacts = new IData[] {
            data("acdl", base64(acdl(ORDER, "1", enabled, "BusinessCalendar:R&amp;D")), "binary", base64(zip(ORDER, "1", STEPS))),
            data("acdl", base64(acdl(SHIP, "2", enabled, "ProcessModel:" + ORDER)), "binary", base64(zip(SHIP, "2", STEPS)))};
    }

    /**
     * Sends the arguments under the tns:<service> key and unwraps tns:<service>Response, so
     * request("Ping", ...) reads tns:PingResponse.
     */
    static IData request(String service, Object... keysAndValues) throws Exception {
        return (IData) get(invoke(SPI + service, "tns:" + service, data(keysAndValues)), "tns:" + service + "Response");
    }

    /**
     * The exists flag is read back from the same identifier record that was passed in, not from
     * the response, so VerifyAssets is expected to write it there.
     */
    static boolean verify(String type, String id) throws Exception {
        IData identifier = data("type", type, "id", id);
        request("VerifyAssets", "productNamespace", "BPM", "tns:assetIdentifiers", new IData[] {identifier});
        return (Boolean) get(identifier, "exists");
    }

    /**
     * Formats each listed asset as id then status and sorts the lines, so assertions do not depend
     * on the order the service returns.
     */
    static List<String> listed(String id) throws Exception {
        IData[] assets = (IData[]) get(request("ListAssets", "productNamespace", "BPM", "tns:assetIdentifiers", new IData[] {data("id", id)}), "tns:assets");
        return Arrays.stream(assets).map(a -> string(a, "id") + " " + string(a, "status")).sorted().collect(Collectors.toList());
    }

    private static void deliver(String deploymentId) throws Exception {
        invoke(SPI + "DeliverArtifacts", "tns:DeliverArtifacts", data("productNamespace", "BPM", "deploymentId", deploymentId, "artifacts", artifacts));
    }

    @Test
    void pingGivesThePackageVersion() throws Exception {
        IData[] details = (IData[]) get(request("Ping", "type", "BPM"), "productDetails");
        assertEquals("1.0", string(details[0], "version"));
    }

    @Test
    void deliveredArtifactsAreVerifiedUntilDeleted() throws Exception {
        deliver(PKG + "-staged");
        // Verifying type activate checks whether a deployment id has staged artifacts; an unknown
        // id gives false.
        assertTrue(verify("activate", PKG + "-staged"));
        assertEquals(false, verify("activate", "NoSuchDeployment"));
        invoke(SPI + "DeleteDeliveredArtifacts", "tns:DeleteDeliveredArtifacts", data("deploymentId", PKG + "-staged"));
        assertEquals(false, verify("activate", PKG + "-staged"));
    }

    @Test
    void activateDeploymentSimulatesOrDeploysListsAndDeactivates() throws Exception {
        deliver(PKG);
        // Simulation reports success but must not deploy, so Order's last deployment version stays
        // 0.
        IData simulated = request("ActivateDeployment", "deploymentId", PKG, "simulate", "true");
        assertEquals(Boolean.TRUE, get(simulated, "successful"));
        assertEquals(0, Models.lastDeployment(ORDER, "1"));

        List<String> texts = Arrays.stream((IData[]) get(request("ActivateDeployment", "deploymentId", PKG, "simulate", "false"), "messages"))
            .map(m -> string(m, "text")).collect(Collectors.toList());
        // Messages follow artifact order and name each model by its descriptor display name, Proj/
        // plus the text after the first slash.
        assertEquals(List.of("Deployed: Proj/Order", "Deployed: Proj/Ship"), texts);
        IData order = Models.get("getProcessDefTable", ORDER, "1", 1);
        // enabled, tracking and logging level come from the descriptor properties, while the event
        // log level 2 comes from the process file's eventLoggingLevel attribute.
        assertEquals("1 1 3 2", get(order, "enabled") + " " + get(order, "trackingenabled") + " " + get(order, "loggingLevel") + " " + get(order, "eventLogLevel"));
        assertEquals(2, ((IData[]) get(Models.get("getStepDefinitionTable", SHIP, "2", 1), "stepList")).length);
        // Activation is expected to write the process file and the descriptor under the WmDesigner
        // config folder processes/PKG, each named by the part of the id after the slash.
        File processes = new File(Server.getResources().getPackageConfigDir("WmDesigner"), "processes/" + PKG);
        assertTrue(new File(processes, "Order.process").isFile() && new File(processes, "Ship.acdl").isFile());
        // Listing with the prefix PKG/ finds both models as id:version with their status.
        assertEquals(List.of(ORDER + ":1 enabled", SHIP + ":2 enabled"), listed(PKG + "/"));

        // Deleting Ship disables it rather than removing it, so it still lists, now as disabled.
        request("DeleteAssets", "productNamespace", "BPM", "tns:assetIdentifiers", new IData[] {data("id", SHIP)});
        assertEquals(List.of(ORDER + ":1 enabled", SHIP + ":2 disabled"), listed(PKG + "/"));
    }

    @Test
    void deployObjectsWithAcdlDeploysFromBase64() throws Exception {
        String key = Models.unique("G") + "/Direct";
        // Only trackingEnabled is set, so the deployed definition is expected to be tracked but
        // disabled.
        IData artifact = data("acdlFile", base64(acdl(key, "1", property("trackingEnabled", "true"), null)), "assetBinaryFile", base64(zip(key, "1", STEPS)));
        IData response = (IData) get(invoke(SPI + "DeployObjectsWithACDLImpl", "tns:DeployObjectsWithACDLRequest",
            data("dx:assetArtifacts", new IData[] {artifact})), "tns:DeployObjectsWithACDLResponse");
        assertEquals("Deployed: Proj/Direct", string(((IData[]) get(response, "dx:acdlMessages"))[0], "text"));
        IData def = Models.get("getProcessDefTable", key, "1", 1);
        assertEquals("0 1", get(def, "enabled") + " " + get(def, "trackingenabled"));

        // Renaming the processId detail leaves the descriptor without a process id; the deploy
        // must fail with a message and leave the last deployment version at 1.
        artifact = data("acdlFile", base64(acdl(key, "1", "", null).replace("\"processId\"", "\"note\"")), "assetBinaryFile", base64(zip(key, "1", STEPS)));
        response = (IData) get(invoke(SPI + "DeployObjectsWithACDLImpl", "tns:DeployObjectsWithACDLRequest",
            data("dx:assetArtifacts", new IData[] {artifact})), "tns:DeployObjectsWithACDLResponse");
        assertTrue(string(((IData[]) get(response, "dx:acdlMessages"))[0], "text").startsWith("Could not resolve process ID"));
        assertEquals(1, Models.lastDeployment(key, "1"));
    }

    @Test
    void assetReferencesComeFromTheStagedDescriptorOrTheReceipt() throws Exception {
        // For a staged deployment id, references come from the delivered descriptors' dependsOn
        // entries in artifact order: Order's calendar, then the model Ship depends on.
        deliver(PKG + "-refs");
        IData refs = (IData) get(invoke(SPI + "GetAssetReferences", "tns:GetAssetReferences",
            data("assets", new IData[] {data("type", "BPM", "id", PKG + "-refs")})), "tns:GetAssetReferencesResponse");
        List<String> ids = Arrays.stream((IData[]) get(refs, "assetReferences")).map(r -> string(r, "id")).collect(Collectors.toList());
        assertEquals(List.of("R&D", ORDER), ids);

        // For an id of the form key:version with no staged deployment, dependencies are read from
        // the stored model, with an objectKey under config/wmprt named after the key.
        String key = Models.unique("F7_");
        Models.store(key, "1", 1);
        IData deps = (IData) get(invoke(SPI + "GetAssetReferences", "tns:GetAssetReferences",
            data("assets", new IData[] {data("type", "BPM", "id", key + ":1")})), "tns:GetAssetReferencesResponse");
        assertEquals("config/wmprt/" + key + ".frag", string((IData) get(((IData[]) get(deps, "dependencies"))[0], "objectKey"), "id"));
    }

    @Test
    void testServicesRunTheirServices() throws Exception {
        // The test services take file paths rather than Base64 content, so the artifacts are
        // written to temporary files first.
        File acdl = File.createTempFile("order", ".acdl"), binary = File.createTempFile("order", ".zip");
        Files.writeString(acdl.toPath(), acdl(ORDER, "1", "", null));
        Files.write(binary.toPath(), zip(ORDER, "1", STEPS));
        invoke(SPI + "testDeliverArtifacts", "acdlFile", acdl.getPath(), "processFile", binary.getPath(), "deploymentId", PKG + "-test");
        IData out = invoke(SPI + "testVerifyAssets", "id", PKG + "-test");
        assertEquals(Boolean.TRUE, get(((IData[]) get((IData) get(out, "tns:VerifyAssetsResponse"), "tns:assetInfo"))[0], "exists"));
        invoke(SPI + "testDeleteDeliveredArtifacts", "deploymentId", PKG + "-test");
        assertEquals(false, verify("activate", PKG + "-test"));
    }
}
