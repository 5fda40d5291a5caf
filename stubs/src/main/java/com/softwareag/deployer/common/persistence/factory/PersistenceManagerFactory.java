// Stand-in for the deployer's store factory.
package com.softwareag.deployer.common.persistence.factory;

import com.softwareag.deployer.common.persistence.PersistenceManager;

public class PersistenceManagerFactory {
    public static PersistenceManager createFilePersistenceManager(String folder) {
        return new PersistenceManager(folder);
    }
}
