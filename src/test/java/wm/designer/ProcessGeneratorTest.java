/*
 * Runs the process generator on configurations built in a temporary directory and checks the log
 * it writes. config writes a small .process file for each process, except names starting with
 * "Missing", and gives every process the same two servers, LS1 and LS2. generateProcess is called
 * with the configuration directly, and generateProcessFromFile with the configuration written to
 * an XML file.
 */
package wm.designer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static wm.Host.data;
import static wm.Host.invoke;
import static wm.Host.string;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.util.coder.IDataXMLCoder;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProcessGeneratorTest {
    @TempDir
    Path dir;

    private IData config(Path logDir, String... processNames) throws Exception {
        IData[] processes = new IData[processNames.length];
        for (int i = 0; i < processNames.length; i++) {
            File file = dir.resolve(processNames[i] + ".process").toFile();
            // Names starting with "Missing" get no file, so their ProcessFile path points at
            // nothing and generation must fail.
            if (!processNames[i].startsWith("Missing")) Files.writeString(file.toPath(), "<process/>");
            processes[i] = data("ProcessName", processNames[i], "ProcessProject", "Proj", "ProcessFile", file.getPath(),
                "IntegrationServer", new IData[] {data("Name", "LS1", "Host", "localhost", "Port", "5555", "UseSSL", "false"),
                    data("Name", "LS2", "Host", "127.0.0.1", "Port", "5556", "UseSSL", "true")});
        }
        // Processes sit as an array under "Processes" then "Process", and logs go to logDir.
        return data("logDir", logDir.toString(), "Processes", data("Process", processes));
    }

    private static void assertLogged(Path logDir, String... processNames) throws Exception {
        // Each run is expected to write generation.log in logDir, naming every generated process
        // and both servers as host:port.
        String log = Files.readString(logDir.resolve("generation.log"));
        for (String name : processNames) assertTrue(log.contains("Generated process " + name), log);
        assertTrue(log.contains("logical server LS1 at localhost:5555") && log.contains("logical server LS2 at 127.0.0.1:5556"), log);
    }

    @Test
    void generateProcessGeneratesEachProcessForEachServer() throws Exception {
        Path logs = dir.resolve("logs");
        assertEquals("Success", string(invoke("wm.designer.ProcessGenerator:generateProcess", "ProcessConfig", config(logs, "Order", "Ship")), "message"));
        assertLogged(logs, "Order", "Ship");
        // One process whose file is absent makes the whole call throw a ServiceException.
        assertThrows(ServiceException.class, () -> invoke("wm.designer.ProcessGenerator:generateProcess", "ProcessConfig", config(logs, "MissingOne")));
    }

    @Test
    void generateProcessFromFileReadsTheConfiguration() throws Exception {
        Path logs = dir.resolve("fileLogs");
        File configFile = dir.resolve("config.xml").toFile();
        // The configuration is wrapped under "ProcessConfig", the same key generateProcess takes.
        new IDataXMLCoder().writeToFile(configFile, data("ProcessConfig", config(logs, "Order", "Ship")));
        invoke("wm.designer.ProcessGenerator:generateProcessFromFile", "configFile", configFile.getPath());
        assertLogged(logs, "Order", "Ship");
    }
}
