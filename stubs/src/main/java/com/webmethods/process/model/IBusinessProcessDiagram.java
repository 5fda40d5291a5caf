// Stand-in for the process model API: a business process diagram.
package com.webmethods.process.model;

import java.io.File;
import java.io.InputStream;

public interface IBusinessProcessDiagram {
    void loadXmlInputStream(InputStream in) throws Exception;

    void loadFromFilePath(String path, Object options) throws Exception;

    void saveToFile(File file) throws Exception;

    String getProcessId();

    void setProcessId(String processId);

    String getProcessName();

    String getProcessVersion();

    String getPackageName();

    void setCurrentProject(String project);
}
