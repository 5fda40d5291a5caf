/*
 * Builds in-memory deployment inputs for the deployer tests. These are an asset descriptor as an
 * XML string, a zip holding one process XML entry, and the Base64 text of either. Callers pass
 * them to the deployer services inline, or write them to temporary files first.
 */
package wm.designer.deployer;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Test helper: an asset descriptor and the zipped process file of a process model. */
final class Artifacts {
    static String acdl(String processId, String version, String properties, String dependsOn) {
        // The composite name replaces slashes with underscores and appends the version in
        // parentheses, so processId "F1/Order" with version "1" gives "F1_Order.(1)".
        String composite = processId.replace('/', '_') + ".(" + version + ")";
        // The display name keeps only the text after the first slash, prefixed with Proj/; with no
        // slash, indexOf gives -1 and the whole id is kept. Values are concatenated unescaped, so
        // callers pass already escaped text such as R&amp;D, and dependsOn is left out when null.
        return "<composite name=\"" + composite + "\"><implementation type=\"bpmprocess\"/><asset name=\"" + composite
            + "\" displayName=\"Proj/" + processId.substring(processId.indexOf('/') + 1) + "\"><implementation type=\"bpmprocess\">"
            + "<detail name=\"processId\">" + processId + "</detail></implementation>" + properties
            + (dependsOn == null ? "" : "<dependsOn>" + dependsOn + "</dependsOn>") + "</asset></composite>";
    }

    static String property(String name, String value) {
        return "<property name=\"" + name + "\"><value>" + value + "</value></property>";
    }

    static byte[] zip(String processId, String version, String steps) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Try-with-resources closes the zip stream before toByteArray runs, and closing is what
        // finishes the archive, so the returned bytes form a complete zip.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("model.process"));
            zip.write(("<process id=\"" + processId + "\" name=\"" + processId + "\" version=\"" + version + "\" package=\"Pkg\" eventLoggingLevel=\"2\">"
                + steps + "</process>").getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    static String base64(String text) {
        return base64(text.getBytes(StandardCharsets.UTF_8));
    }

    static String base64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }
}
