/*
 * Tests how the modeler extracts e-form repository files and content-server listener definitions
 * from the WmPRT config directory, lists their substitutable values and redeploys them. Before
 * each test the two repository files and the content-server file are rewritten. Listener L1 and
 * server IS1 are created, and passwords are set as system properties named after each handle, so
 * every test starts from the same state. Extraction output is then fed back into
 * DeployObjectsWithVarsub for the simulate, substitution, rollback and malformed-data cases.
 */
package wm.designer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static wm.Host.data;
import static wm.Host.get;
import static wm.Host.invoke;
import static wm.Host.string;

import com.sag.eform.repo.EContentRepository;
import com.wm.app.b2b.server.Server;
import com.wm.data.IData;
import com.wm.util.coder.IDataXMLCoder;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Two e-form repositories (Forms.JCR, Orders.JCR) and a content server (Content.CSP, listener L1 calling server IS1). */
class EformTest {
    private static final String MODELER = "wm.designer.Modeler:";
    /**
     * Every e-form and content-server file in these tests lives in this directory.
     */
    private static final File CONFIG = Server.getResources().getPackageConfigDir("WmPRT");

    private static IData jcr(String name, String host) {
        // Repository files differ only in friendly name and host, which lets a test see which file
        // a substitution touched.
        return data("friendlyName", name, "host", host, "port", "8080", "path", "/forms", "login", "user", "listeningPath", "/in", "templatePath", "/tpl");
    }

    private static IData file(String name) throws Exception {
        return new IDataXMLCoder().readFromFile(new File(CONFIG, name));
    }

    @BeforeEach
    void filesListenerAndPasswords() throws Exception {
        new IDataXMLCoder().writeToFile(new File(CONFIG, "Forms.JCR"), jcr("Forms", "formhost"));
        new IDataXMLCoder().writeToFile(new File(CONFIG, "Orders.JCR"), jcr("Orders", "orderhost"));
        new IDataXMLCoder().writeToFile(new File(CONFIG, "Content.CSP"), data("friendlyName", "Content", "host", "cshost", "port", "9090", "login", "csuser"));
        // The listener ties the Content server to IS1 for UPDATE; a csp object id such as
        // "Content.CSP;L1" names the file and this listener together.
        invoke("wm.econtent.econtent:createCSPListener", "cspServerFriendlyName", "Content", "cspListenerFriendlyName", "L1", "isName", "IS1", "crud", "UPDATE");
        invoke("wm.econtent.econtent:createCSPISServer", "isName", "IS1", "host", "127.0.0.1", "port", "5555", "userName", "Administrator", "isPassword", "manage");
        // These values are expected to appear in extracted data and varsub fields as "formpw" and
        // "btpw".
        System.setProperty("password.eFormHandle_Forms", "formpw");
        System.setProperty("password.btHandle_Content", "btpw");
    }

    private static IData[] extract(String... typeAndIds) throws Exception {
        IData[] keys = new IData[typeAndIds.length / 2];
        // Arguments pair up as type, then id; an odd trailing argument is dropped.
        for (int i = 0; i < keys.length; i++) keys[i] = data("type", typeAndIds[2 * i], "id", typeAndIds[2 * i + 1]);
        return (IData[]) get(invoke(MODELER + "GetObjects", "objectKeys", keys), "objects");
    }

    private static List<String> texts(IData out) {
        // Keeps only the message texts, in the order the service returned them.
        return Arrays.stream((IData[]) get(out, "messages")).map(m -> string(m, "text")).collect(Collectors.toList());
    }

    @Test
    void getObjectsExtractsTheFilesWithPasswordsAndListener() throws Exception {
        // The third key names a file that does not exist, to exercise the missing flag.
        IData[] objects = extract("eform", "Forms.JCR", "csp", "Content.CSP;L1", "eform", "Missing.JCR");
        assertTrue(string(objects[0], "objectData").contains("<value name=\"password\">formpw</value>"));
        String csp = string(objects[1], "objectData");
        assertTrue(csp.contains("<record name=\"cspListener\">") && csp.contains("<value name=\"isHost\">127.0.0.1</value>"), csp);
        // Results come back in request order, and only the absent file is flagged.
        assertEquals(List.of(false, false, true), Arrays.stream(objects).map(o -> get(o, "missing")).collect(Collectors.toList()));
    }

    @Test
    void getObjectVarSubListsTheSubstitutableValues() throws Exception {
        IData[] fields = (IData[]) get(invoke(MODELER + "GetObjectVarSub", "objectKey", data("type", "eform", "id", "Forms.JCR")), "varSubFields");
        // For an e-form the substitutable fields are host, port, login and password, in that
        // order, with the password taken from its system property.
        assertEquals("host=formhost port=8080 login=user password=formpw", Arrays.stream(fields)
            .map(f -> string(f, "key") + "=" + string(f, "value")).collect(Collectors.joining(" ")));
        fields = (IData[]) get(invoke(MODELER + "GetObjectVarSub", "objectKey", data("type", "csp", "id", "Content.CSP;L1")), "varSubFields");
        // The csp object yields eight fields; the fourth is the content-server password "btpw" and
        // the eighth the IS1 password "manage".
        assertEquals(8, fields.length);
        assertEquals("btpw manage", string(fields[3], "value") + " " + string(fields[7], "value"));
    }

    @Test
    void deployObjectsWithVarsubSubstitutesOnlyTheNamedFile() throws Exception {
        IData[] objects = extract("eform", "Forms.JCR", "eform", "Orders.JCR", "csp", "Content.CSP;L1");
        IData[] varsubs = {
            data("type", "eform", "name", "Forms.JCR", "dx:varsubs", new IData[] {data("key", "host", "value", "newhost"), data("key", "password", "value", "newpw")}),
            data("type", "csp", "name", "Content.CSP;L1", "dx:varsubs", new IData[] {data("key", "isHost", "value", "127.0.0.2")})};
        byte[] before = Files.readAllBytes(new File(CONFIG, "Forms.JCR").toPath());
        // simulate must report what would happen without writing, checked by comparing the file
        // text before and after.
        IData simulated = invoke(MODELER + "DeployObjectsWithVarsub", "objects", objects, "varsubItems", varsubs, "simulate", "true");
        assertTrue(texts(simulated).contains("The file \"Forms.JCR\" would be deployed."));
        assertEquals(new String(before), new String(Files.readAllBytes(new File(CONFIG, "Forms.JCR").toPath())));

        // Only Forms.JCR and the csp object have varsub entries; Orders.JCR is redeployed as
        // extracted.
        List<String> texts = texts(invoke(MODELER + "DeployObjectsWithVarsub", "objects", objects, "varsubItems", varsubs));
        assertTrue(texts.contains("The \"host\" value in \"Forms.JCR\" has been changed from \"formhost\" to \"newhost\"."), texts.toString());
        assertEquals("newhost newpw", string(file("Forms.JCR"), "host") + " " + string(file("Forms.JCR"), "password"));
        assertEquals("orderhost", string(file("Orders.JCR"), "host"));
        assertEquals("127.0.0.2:5555", string(new EContentRepository("Content", null, null, null, null).getIS("IS1"), "host"));
        assertTrue(texts.contains("The file \"Content.CSP\" has been deployed."));
    }

    @Test
    void rollbackWritesBackOrDeletesAndABadObjectIsReported() throws Exception {
        IData[] objects = extract("eform", "Forms.JCR");
        // Changing the file after extraction lets rollback show that it writes back the extracted
        // content.
        new IDataXMLCoder().writeToFile(new File(CONFIG, "Forms.JCR"), jcr("Forms", "changed"));
        Files.writeString(new File(CONFIG, "Gone.JCR").toPath(), "<IData/>");
        // An object with empty objectData marks a file that had no content at extraction, and
        // rollback is expected to delete it.
        IData[] rollback = {objects[0], data("objectKey", data("type", "eform", "id", "Gone.JCR"), "objectData", "")};
        invoke(MODELER + "DeployObjectsWithVarsub", "objects", rollback, "rollback", "true");
        assertEquals("formhost", string(file("Forms.JCR"), "host"));
        assertFalse(new File(CONFIG, "Gone.JCR").exists());

        // objectData that is not XML must produce a failure message for that file instead of an
        // exception.
        IData[] bad = {data("objectKey", data("type", "eform", "id", "Forms.JCR"), "objectData", "not xml")};
        List<String> texts = texts(invoke(MODELER + "DeployObjectsWithVarsub", "objects", bad,
            "varsubItems", new IData[] {data("type", "eform", "name", "Forms.JCR", "dx:varsubs", new IData[0])}));
        assertTrue(texts.get(0).startsWith("The file \"Forms.JCR\" could not be deployed"), texts.toString());
    }
}
