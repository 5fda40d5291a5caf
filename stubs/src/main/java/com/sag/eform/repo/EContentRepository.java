// Stand-in for the content server's repository client.
package com.sag.eform.repo;

import com.wm.data.IData;

public class EContentRepository {
    public EContentRepository(String friendlyName, String host, String port, String login, String password) {
    }

    public IData[] listAllListenersIData(String friendlyName) {
        return new IData[0];
    }

    public IData getListener(String friendlyName, String listenerName) {
        return null;
    }

    public IData getIS(String isName) {
        return null;
    }
}
