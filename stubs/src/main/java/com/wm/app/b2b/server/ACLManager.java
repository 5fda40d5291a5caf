// Stand-in for the host server's access control lists, kept in acls.xml in the host's home folder.
package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.coder.IDataXMLCoder;

import java.io.File;
import java.util.Arrays;

public class ACLManager {
    private static File file() {
        return new File(Settings.home(), "acls.xml");
    }

    private static IData load() throws Exception {
        return file().exists() ? new IDataXMLCoder().readFromFile(file()) : IDataFactory.create();
    }

    private static String[] names(Group[] groups) {
        return groups == null ? new String[0] : Arrays.stream(groups).map(Group::getName).toArray(String[]::new);
    }

    public static synchronized ACLGroup getGroup(String name) {
        try {
            return IDataUtil.get(load().getCursor(), name) == null ? null : new ACLGroup();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static synchronized ACLGroup addGroup(String name, Group[] allowed, Group[] denied) throws Exception {
        IData acls = load();
        IDataUtil.put(acls.getCursor(), name, IDataUtil.create(new Object[][] {{"allowed", names(allowed)}, {"denied", names(denied)}}));
        new IDataXMLCoder().writeToFile(file(), acls);
        return getGroup(name);
    }
}
