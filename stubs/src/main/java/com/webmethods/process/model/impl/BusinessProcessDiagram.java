// Stand-in for the process model: a process file is plain XML,
//   <process id="pkg/Name" name="..." version="1" package="Pkg" eventLoggingLevel="0">
//     <step id="S1" name="..." start="true"/> <step id="S2" name="..." stop="true"/>
//     <transition from="S1" to="S2" label="..." condition="..."/>
//   </process>
package com.webmethods.process.model.impl;

import com.webmethods.process.model.IBusinessProcessDiagram;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

public class BusinessProcessDiagram implements IBusinessProcessDiagram {
    private Document document;
    private String currentProject;

    /** The model as loaded (for the metadata deployer). */
    public Document getDocument() {
        return document;
    }

    public void loadXmlInputStream(InputStream in) throws Exception {
        document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
        if (!"process".equals(document.getDocumentElement().getTagName())) throw new Exception("Not a process model");
    }

    public void loadFromFilePath(String path, Object options) throws Exception {
        try (InputStream in = new FileInputStream(path)) {
            loadXmlInputStream(in);
        }
    }

    public void saveToFile(File file) throws Exception {
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(file));
    }

    private String attribute(String name) {
        return document.getDocumentElement().getAttribute(name);
    }

    public String getProcessId() {
        return attribute("id");
    }

    public void setProcessId(String processId) {
        document.getDocumentElement().setAttribute("id", processId);
    }

    public String getProcessName() {
        return attribute("name");
    }

    public String getProcessVersion() {
        return attribute("version");
    }

    public String getPackageName() {
        return attribute("package");
    }

    public void setCurrentProject(String project) {
        currentProject = project;
    }
}
