// Stand-in for the process generator's description of one process to generate.
package com.webmethods.process.generatortool;

import java.util.Properties;

public class Process {
    String name;
    String project;
    String filePath;
    Properties logicalServers = new Properties();

    public void setProcessName(String name) {
        this.name = name;
    }

    public void setProcessProj(String project) {
        this.project = project;
    }

    public void setProcessFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setLogicalServers(Properties logicalServers) {
        this.logicalServers = logicalServers;
    }
}
