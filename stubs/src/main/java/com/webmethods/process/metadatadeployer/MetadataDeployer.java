// Stand-in for the process metadata deployer: writes a process model's definition (the process,
// its steps and transitions) into the process audit store through the connection it is given, as
// the model's next deployment version, the way AuditLogAccess stores one; a simulation writes the
// same and rolls it back.
package com.webmethods.process.metadatadeployer;

import com.webmethods.process.model.IBusinessProcessDiagram;
import com.webmethods.process.model.impl.BusinessProcessDiagram;

import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MetadataDeployer {
    private final IBusinessProcessDiagram bpd;
    private final ProcessAuditJDBCConnection conn;
    private Document model;
    private int processType;

    public MetadataDeployer(IBusinessProcessDiagram bpd, String bpdFileName, ProcessAuditJDBCConnection conn, Object options) {
        this.bpd = bpd;
        this.conn = conn;
        this.model = ((BusinessProcessDiagram) bpd).getDocument();
    }

    public void setDeployerCall(boolean deployerCall) {
    }

    public void loadModelFile() throws Exception {
        if (model == null) throw new Exception("No process model loaded");
    }

    public void setPRTProcessType() {
        processType = 1;
    }

    public void testJDBCConnection() throws Exception {
        conn.testDBConn();
    }

    public int getEventLoggingLevel() {
        String level = model.getDocumentElement().getAttribute("eventLoggingLevel");
        return level.isEmpty() ? 0 : Integer.parseInt(level);
    }

    public boolean localJDBCSimulate() {
        try {
            write();
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            try {
                conn.rollback();
            } catch (Exception ignored) {
            }
        }
    }

    public void localJDBCDeploy() throws Exception {
        try {
            write();
            conn.commit();
        } catch (Exception e) {
            conn.rollback();
            throw e;
        }
    }

    private Map<String, Object> row(int deploymentVersion) {
        Map<String, Object> row = new HashMap<>();
        row.put("procID", bpd.getProcessId());
        row.put("modelversion", bpd.getProcessVersion());
        row.put("deploymentversion", deploymentVersion);
        return row;
    }

    private void write() throws Exception {
        int deploymentVersion = conn.getLastDeploymentVersion(bpd.getProcessId()) + 1;
        NodeList steps = model.getElementsByTagName("step"), transitions = model.getElementsByTagName("transition");
        int stops = 0;
        for (int i = 0; i < steps.getLength(); i++) {
            Element step = (Element) steps.item(i);
            Map<String, Object> row = row(deploymentVersion);
            row.put("nodeID", step.getAttribute("id"));
            row.put("nodeLabel", step.getAttribute("name"));
            row.put("startNodes", Boolean.valueOf(step.getAttribute("start")));
            row.put("stopNodes", Boolean.valueOf(step.getAttribute("stop")));
            if (Boolean.parseBoolean(step.getAttribute("stop"))) stops++;
            conn.insertToStepDefTable(row);
        }
        for (int i = 0; i < transitions.getLength(); i++) {
            Element transition = (Element) transitions.item(i);
            Map<String, Object> row = row(deploymentVersion);
            row.put("nodeID", transition.getAttribute("from"));
            row.put("tarNodeID", transition.getAttribute("to"));
            row.put("connLabel", transition.getAttribute("label"));
            row.put("condString", transition.getAttribute("condition"));
            row.put("isDataConn", Boolean.FALSE);
            conn.insertToTransDefTable(row);
        }
        StringWriter file = new StringWriter();
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(model), new StreamResult(file));
        Map<String, Object> process = row(deploymentVersion);
        process.put("label", bpd.getProcessName());
        process.put("path", bpd.getProcessId());
        process.put("processType", processType);
        process.put("singleStop", stops == 1);
        process.put("stopNodeSize", stops);
        process.put("enabled", 0);
        process.put("trackingenabled", 0);
        process.put("processFile", file.toString().getBytes(StandardCharsets.UTF_8));
        process.put("deployTime", new Timestamp(System.currentTimeMillis()));
        conn.insertToProcessDefTable(process);
    }
}
