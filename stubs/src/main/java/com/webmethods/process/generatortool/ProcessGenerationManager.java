// Stand-in for the process generator, which is not rebuilt here: for each process it checks that
// the process file exists and logs a line for the process and one for each of its logical servers.
// From the command line (-configFile F) it reads F, an IData XML file holding a ProcessConfig
// (logDir, Processes/Process[] with ProcessName, ProcessProject, ProcessFile, IntegrationServer[]).
package com.webmethods.process.generatortool;

import com.webmethods.process.generatortool.console.GenerationConsoleUtil;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.util.coder.IDataXMLCoder;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.List;

public class ProcessGenerationManager {
    public void generateProcess(Process process) throws Exception {
        if (!new File(process.filePath).isFile()) throw new FileNotFoundException("Process file not found: " + process.filePath);
        GenerationConsoleUtil.log("Generated process " + process.name + " of project " + process.project + " from " + process.filePath);
        for (Object server : process.logicalServers.values()) {
            ISConnectionSpec spec = (ISConnectionSpec) server;
            GenerationConsoleUtil.log("  for logical server " + spec.getLogicalServerName() + " at " + spec.host + ":" + spec.port);
        }
    }

    public void generateProcessFromFile(String[] args) throws Exception {
        List<String> options = Arrays.asList(args);
        int at = options.indexOf("-configFile");
        if (at < 0 || at + 1 >= args.length || args[at + 1] == null) throw new IllegalArgumentException("Usage: -configFile <file>");
        IDataCursor config = IDataUtil.getIData(new IDataXMLCoder().readFromFile(new File(args[at + 1])).getCursor(), "ProcessConfig").getCursor();
        GenerationConsoleUtil.setLogDir(IDataUtil.getString(config, "logDir"));
        GenerationConsoleUtil.initializeLogs();
        for (IData entry : IDataUtil.getIDataArray(IDataUtil.getIData(config, "Processes").getCursor(), "Process")) {
            IDataCursor c = entry.getCursor();
            Process process = new Process();
            process.setProcessName(IDataUtil.getString(c, "ProcessName"));
            process.setProcessProj(IDataUtil.getString(c, "ProcessProject"));
            process.setProcessFilePath(IDataUtil.getString(c, "ProcessFile"));
            for (IData server : IDataUtil.getIDataArray(c, "IntegrationServer")) {
                IDataCursor s = server.getCursor();
                ISConnectionSpec spec = new ISConnectionSpec();
                spec.setLogicalServerName(IDataUtil.getString(s, "Name"));
                spec.setHost(IDataUtil.getString(s, "Host"));
                spec.setPort(IDataUtil.getString(s, "Port"));
                process.logicalServers.put(spec.getLogicalServerName(), spec);
            }
            generateProcess(process);
        }
    }
}
