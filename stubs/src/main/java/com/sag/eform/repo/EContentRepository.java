// Stand-in for the content server's repository client. The content server is not rebuilt: its
// listeners and the servers they call are the ones registered through the host services
// wm.econtent.econtent:createCSPListener and createCSPISServer, kept in econtent/repository.xml in
// the host's home folder ("listeners" by "<content server>/<listener>", "servers" by name).
package com.sag.eform.repo;

import com.wm.app.b2b.server.Settings;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.coder.IDataXMLCoder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class EContentRepository {
    public EContentRepository(String friendlyName, String host, String port, String login, String password) {
    }

    private static IData registered(String kind) throws Exception {
        File file = new File(Settings.home("econtent"), "repository.xml");
        IData repository = file.exists() ? new IDataXMLCoder().readFromFile(file) : IDataFactory.create();
        IData entries = IDataUtil.getIData(repository.getCursor(), kind);
        return entries == null ? IDataFactory.create() : entries;
    }

    public IData[] listAllListenersIData(String friendlyName) throws Exception {
        List<IData> listeners = new ArrayList<>();
        IDataCursor c = registered("listeners").getCursor();
        while (c.next()) if (c.getKey().startsWith(friendlyName + "/")) listeners.add((IData) c.getValue());
        return listeners.toArray(new IData[0]);
    }

    public IData getListener(String friendlyName, String listenerName) throws Exception {
        return IDataUtil.getIData(registered("listeners").getCursor(), friendlyName + "/" + listenerName);
    }

    public IData getIS(String isName) {
        try {
            return IDataUtil.getIData(registered("servers").getCursor(), isName);
        } catch (Exception e) {
            return null;
        }
    }
}
