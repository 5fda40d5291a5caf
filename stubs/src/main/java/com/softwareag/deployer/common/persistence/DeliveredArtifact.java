// Stand-in for an artifact delivered to the deployer's store: descriptor and binary.
package com.softwareag.deployer.common.persistence;

import java.io.InputStream;
import java.util.Properties;

public class DeliveredArtifact {
    private final InputStream acdl;
    private final InputStream binary;

    public DeliveredArtifact(InputStream acdl, InputStream binary, Properties properties) {
        this.acdl = acdl;
        this.binary = binary;
    }

    public InputStream getACDL() {
        return acdl;
    }

    public InputStream getArtifactBinary() {
        return binary;
    }
}
