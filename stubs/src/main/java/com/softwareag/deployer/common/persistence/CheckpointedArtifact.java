// Stand-in for an artifact kept in the deployer's store for a checkpoint: a binary and properties.
package com.softwareag.deployer.common.persistence;

import java.io.InputStream;
import java.util.Properties;

public class CheckpointedArtifact {
    private final InputStream binary;
    private final Properties properties;

    public CheckpointedArtifact(String type, boolean database, InputStream binary, Properties properties) {
        this.binary = binary;
        this.properties = properties;
    }

    public InputStream getArtifactBinary() {
        return binary;
    }

    public Properties getExtendedProperties() {
        return properties;
    }
}
