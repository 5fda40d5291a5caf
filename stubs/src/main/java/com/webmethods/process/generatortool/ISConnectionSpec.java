// Stand-in for the process generator's connection to the server of one logical server.
package com.webmethods.process.generatortool;

public class ISConnectionSpec {
    private String logicalServerName;
    String host;
    String port;

    public String getLogicalServerName() {
        return logicalServerName;
    }

    public void setLogicalServerName(String logicalServerName) {
        this.logicalServerName = logicalServerName;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public void setUser(String user) {
    }

    public void setPwd(String pwd) {
    }

    public void setUseSSL(Boolean useSSL) {
    }
}
