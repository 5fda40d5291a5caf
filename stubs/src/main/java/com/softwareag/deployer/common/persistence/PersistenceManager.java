// Stand-in for the deployer's artifact store, kept in files under its folder:
// delivered/<deploymentId>/<n>.acdl and <n>.bin, checkpoints/<checkpointId>/<n>.bin and <n>.properties.
package com.softwareag.deployer.common.persistence;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;

public class PersistenceManager {
    private final File folder;

    public PersistenceManager(String folder) {
        this.folder = new File(folder);
    }

    private File dir(String kind, String id) {
        return new File(new File(folder, kind), id);
    }

    private static void write(File file, InputStream in) throws IOException {
        if (in != null) Files.write(file.toPath(), in.readAllBytes());
    }

    private static InputStream read(File file) throws IOException {
        return file.exists() ? new ByteArrayInputStream(Files.readAllBytes(file.toPath())) : null;
    }

    private static void delete(File dir) throws PersistenceException {
        try {
            if (dir.exists()) Files.walk(dir.toPath()).sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (IOException e) {
            throw new PersistenceException(e);
        }
    }

    private static int count(File dir, String suffix) {
        String[] names = dir.list((d, name) -> name.endsWith(suffix));
        return names == null ? 0 : names.length;
    }

    public void persistDeliveredArtifacts(String deploymentId, List<DeliveredArtifact> artifacts) throws PersistenceException {
        File dir = dir("delivered", deploymentId);
        delete(dir);
        dir.mkdirs();
        try {
            for (int i = 0; i < artifacts.size(); i++) {
                write(new File(dir, i + ".acdl"), artifacts.get(i).getACDL());
                write(new File(dir, i + ".bin"), artifacts.get(i).getArtifactBinary());
            }
        } catch (IOException e) {
            throw new PersistenceException(e);
        }
    }

    public List<DeliveredArtifact> retrieveDeliveredArtifacts(String deploymentId) throws PersistenceException {
        File dir = dir("delivered", deploymentId);
        List<DeliveredArtifact> artifacts = new ArrayList<>();
        try {
            for (int i = 0; i < Math.max(count(dir, ".acdl"), count(dir, ".bin")); i++)
                artifacts.add(new DeliveredArtifact(read(new File(dir, i + ".acdl")), read(new File(dir, i + ".bin")), null));
        } catch (IOException e) {
            throw new PersistenceException(e);
        }
        return artifacts;
    }

    public void deleteDeliveredArtifacts(String deploymentId) throws PersistenceException {
        delete(dir("delivered", deploymentId));
    }

    public void persistCheckpointedArtifacts(String checkpointId, List<CheckpointedArtifact> artifacts) throws PersistenceException {
        File dir = dir("checkpoints", checkpointId);
        delete(dir);
        dir.mkdirs();
        try {
            for (int i = 0; i < artifacts.size(); i++) {
                write(new File(dir, i + ".bin"), artifacts.get(i).getArtifactBinary());
                try (FileOutputStream out = new FileOutputStream(new File(dir, i + ".properties"))) {
                    artifacts.get(i).getExtendedProperties().store(out, null);
                }
            }
        } catch (IOException e) {
            throw new PersistenceException(e);
        }
    }

    public List<CheckpointedArtifact> retrieveCheckpointedArtifacts(String checkpointId) throws PersistenceException {
        File dir = dir("checkpoints", checkpointId);
        List<CheckpointedArtifact> artifacts = new ArrayList<>();
        try {
            for (int i = 0; i < count(dir, ".properties"); i++) {
                Properties properties = new Properties();
                try (InputStream in = new FileInputStream(new File(dir, i + ".properties"))) {
                    properties.load(in);
                }
                artifacts.add(new CheckpointedArtifact("db", true, read(new File(dir, i + ".bin")), properties));
            }
        } catch (IOException e) {
            throw new PersistenceException(e);
        }
        return artifacts;
    }

    public void deleteCheckpointedArtifacts(String checkpointId) throws PersistenceException {
        delete(dir("checkpoints", checkpointId));
    }
}
