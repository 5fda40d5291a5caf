/*
 * Builds model deployments in the audit store by calling AuditLogAccess services in a fixed order.
 * The process definition goes first, and the deployment version it returns then tags the step,
 * transition, stage, image and custom-field rows. The generation receipt follows, and a commit
 * comes last. The read helpers turn a model key and version into the latest deployment version and
 * fetch a table for it. unique and the day counter keep rows from one test run apart from rows
 * already in the store.
 */
package wm;

import static wm.Host.invoke;

import com.wm.data.IData;
import com.wm.data.IDataUtil;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicLong;

/** Test helper: stores deployments of process models through AuditLogAccess, as a deployer does. */
public final class Models {
    /**
     * Callers append the service name after the colon, e.g. AUDIT + "commit".
     */
    public static final String AUDIT = "wm.designer.metadata.AuditLogAccess:";
    /** Receipts get distinct generation days, so that the newest one of a model is never shared. */
    private static final AtomicLong DAY = new AtomicLong(System.nanoTime() / 1000 % 1_000_000);

    public static String unique(String prefix) {
        // Appends the nanosecond clock to the prefix, e.g. "D_" becomes something like
        // "D_123456789".
        return prefix + System.nanoTime();
    }

    public static String receipt(String key, String version) {
        // The receipt names LS1 as the logical server of a fragment, of a flow service key +
        // "Pkg:S1" that invokes "pkg:svcS1" with a "pkg:Order" input, and of a trigger; these are
        // the names the dependency test expects back.
        return "<process name=\"" + key + "\" version=\"" + version + "\" generatedPackage=\"" + key + "Pkg\">"
            + "<LogicalServermap><server logicalserver=\"LS1\" host=\"localhost\" port=\"5555\"/></LogicalServermap>"
            + "<prtfragment name=\"" + key + ".frag\" logicalserver=\"LS1\"/>"
            + "<flow name=\"" + key + "Pkg:S1\" logicalserver=\"LS1\" componentToInvoke=\"pkg:svcS1\"><input type=\"pkg:Order\"/></flow>"
            + "<trigger name=\"" + key + "Pkg:trigger\" logicalserver=\"LS1\"/></process>";
    }

    /** Stores one committed deployment (definition, two steps, a transition, a stage, an image, a
     *  custom field, the receipt) and returns its deployment version. */
    public static int store(String key, String version, int enabled) throws Exception {
        IData def = invoke(AUDIT + "insertToProcessDefTable", "procID", key, "processVersion", version, "processType", "1",
            "label", key + " label", "enabled", enabled, "trackingenabled", 1, "loggingLevel", 2,
            "processFile", ("<process id=\"" + key + "\"/>").getBytes(StandardCharsets.UTF_8));
        // The later rows must carry the version the definition insert assigned; 0 is used if the
        // reply lacks it.
        int dv = IDataUtil.getInt(def.getCursor(), "deploymentversion", 0);
        // Two steps, S1 and S2, on logical server LS1; the transition below links them.
        for (String step : new String[] {"S1", "S2"})
            invoke(AUDIT + "insertToStepDefTable", "procId", key, "processVersion", version, "deploymentversion", dv,
                "nodeId", step, "nodeLabel", step + " label", "type", 1, "serverDesc", "LS1", "component", "pkg:svc" + step);
        invoke(AUDIT + "insertToTransDefTable", "procID", key, "processVersion", version, "deploymentversion", dv,
            "nodeID", "S1", "tarNodeID", "S2", "srcX", 1.5, "srcY", 2.5, "tarX", 3.5, "tarY", 4.5, "isDataConn", "true", "condString", "x > 1");
        invoke(AUDIT + "insertToStageDefTable", "procID", key, "processVersion", version, "deploymentversion", dv,
            "stageID", "ST1", "stageName", "Stage one", "stageType", 1, "stopTrackingOnBreach", "true");
        invoke(AUDIT + "insertToProcessImageTable", "procID", key, "processVersion", version, "deploymentversion", dv,
            "stepID", "S1", "image", new byte[] {1, 2, 3}, "imageWidth", 100);
        invoke(AUDIT + "insertToCustomDefTable", "procID", key, "processVersion", version, "deploymentversion", dv,
            "nodeID", "S1", "docType", "pkg:Order", "fieldName", "amount", "dataItemType", 1);
        // Each receipt takes the next day from DAY: a counter at 500000 yields 500001, stored as
        // 500001 × 86,400,000 ms after the epoch.
        invoke(AUDIT + "insertToGenerationReceiptTable", "procID", key, "processVersion", version,
            "receipt", receipt(key, version).getBytes(StandardCharsets.UTF_8),
            "generationTime", new java.sql.Date(DAY.incrementAndGet() * 86_400_000L));
        // Runs only after every row of this deployment has been inserted.
        invoke(AUDIT + "commit");
        return dv;
    }

    public static int lastDeployment(String key, String version) throws Exception {
        // The reply value is unboxed from Integer, so a reply without "deploymentversion" fails
        // with a NullPointerException.
        return (Integer) Host.get(invoke(AUDIT + "getLastDeploymentVersion", "procID", key, "processVersion", version), "deploymentversion");
    }

    /** The process definition of the model version's latest deployment. */
    public static IData latest(String key, String version) throws Exception {
        // Two service calls: one finds the newest deployment version, the other reads the
        // definition at that version.
        return get("getProcessDefTable", key, version, lastDeployment(key, version));
    }

    public static IData get(String service, String key, String version, int deploymentVersion) throws Exception {
        // Every table read takes the same three keys, so the service name alone picks the table.
        return invoke(AUDIT + service, "procID", key, "processVersion", version, "deploymentversion", deploymentVersion);
    }
}
