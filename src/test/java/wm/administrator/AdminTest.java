/*
 * Checks the administrator services against the files and storage they leave behind. One test runs
 * initialize twice and compares users.xml and acls.xml byte for byte, so the second run must not
 * rewrite them. The other test adds logical servers and repeats a name. It then reads the records
 * back through getLogicalServer, the modeler's alias lookup and the repository key listing.
 */
package wm.administrator;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static wm.Host.get;
import static wm.Host.invoke;
import static wm.Host.string;

import com.wm.app.b2b.server.Settings;
import com.wm.app.b2b.server.UserManager;
import com.wm.data.IData;
import com.wm.util.coder.IDataXMLCoder;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import wm.designer.ModelerUtils;

class AdminTest {
    private static IData file(String name) throws Exception {
        // Files are read from the server home directory, where initialize writes them.
        return new IDataXMLCoder().readFromFile(new File(Settings.home(), name));
    }

    @Test
    void initializeCreatesCentralUsersGroupsAclsAndDefaultServerOnce() throws Exception {
        invoke("wm.administrator.admin:initialize");
        // Raw bytes are taken before the second initialize, so even a reordered or rewritten file
        // would fail the later comparison.
        byte[] users = Files.readAllBytes(new File(Settings.home(), "users.xml").toPath());
        byte[] acls = Files.readAllBytes(new File(Settings.home(), "acls.xml").toPath());

        assertNotNull(UserManager.getUser("Central"));
        IData groups = (IData) get(file("users.xml"), "groups");
        assertArrayEquals(new String[] {"Central"}, (String[]) get(groups, "CentralAdministrators"));
        assertNotNull(get(groups, "SimulationUsers"));
        IData acl = (IData) get(file("acls.xml"), "CentralUsers");
        // The CentralUsers ACL must allow exactly these three groups, in this order.
        assertArrayEquals(new String[] {"Administrators", "CentralAdministrators", "CentralUsers"}, (String[]) get(acl, "allowed"));
        IData server = (IData) get(invoke("wm.administrator.user:getLogicalServer", "serverName", "Default"), "logicalServer");
        assertEquals("local", string(server, "physicalServer"));
        assertEquals("IS", string(server, "type"));

        invoke("wm.administrator.admin:initialize");
        assertArrayEquals(users, Files.readAllBytes(new File(Settings.home(), "users.xml").toPath()));
        assertArrayEquals(acls, Files.readAllBytes(new File(Settings.home(), "acls.xml").toPath()));
    }

    @Test
    void logicalServersAreAddedOnceFoundAndListed() throws Exception {
        invoke("wm.administrator.user:addLogicalServer", "name", "AdminTestA", "description", "a", "type", "IS", "physicalServer", "local");
        invoke("wm.administrator.user:addLogicalServer", "name", "AdminTestB", "description", "b", "type", "BROKER", "physicalServer", "qa");
        // The repeat differs in description and physical server, so an overwrite would show in the
        // description check below.
        IData again = invoke("wm.administrator.user:addLogicalServer", "name", "AdminTestA", "description", "other", "type", "IS", "physicalServer", "qa");
        // The two spaces after "failed." are part of the expected bundle text.
        assertEquals("Add logical server failed.  A logical server already exists with name AdminTestA.", string(again, "message"));

        IData a = (IData) get(invoke("wm.administrator.user:getLogicalServer", "serverName", "AdminTestA"), "logicalServer");
        assertEquals("a", string(a, "description"));
        assertEquals("local", ModelerUtils.getServerAliasForLogicalServer("AdminTestA"));
        // AdminTestB maps to physical server "qa", and the alias lookup is expected to give null
        // for it.
        assertNull(ModelerUtils.getServerAliasForLogicalServer("AdminTestB"));
        assertNull(get(invoke("wm.administrator.user:getLogicalServer", "serverName", "NoSuchServer"), "logicalServer"));

        // type works as a key prefix here: "logicalServer.AdminTest" is expected to match just the
        // two servers added above, in this order.
        String[] keys = (String[]) get(invoke("wm.administrator.repo:getKeys", "storeName", "wm.administrator", "type", "logicalServer.AdminTest"), "keys");
        assertEquals(Arrays.asList("logicalServer.AdminTestA", "logicalServer.AdminTestB"), Arrays.asList(keys));
    }
}
