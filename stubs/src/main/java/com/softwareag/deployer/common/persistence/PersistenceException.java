// Stand-in for the deployer's persistence failure.
package com.softwareag.deployer.common.persistence;

public class PersistenceException extends Exception {
    public PersistenceException(Throwable cause) {
        super(cause);
    }
}
