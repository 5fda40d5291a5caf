// Stand-in for the host server's users and groups, kept in users.xml in the host's home folder.
// The user Administrator (password "manage") in group Administrators is there from the first start.
package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.coder.IDataXMLCoder;

import java.io.File;
import java.util.Arrays;

public class UserManager {
    private static File file() {
        return new File(Settings.home(), "users.xml");
    }

    /** The stored users (name to password) and groups (name to member names). */
    static synchronized IData load() throws Exception {
        if (file().exists()) return new IDataXMLCoder().readFromFile(file());
        IData data = IDataFactory.create();
        IDataCursor c = data.getCursor();
        IDataUtil.put(c, "users", IDataUtil.create(new Object[][] {{"Administrator", "manage"}}));
        IDataUtil.put(c, "groups", IDataUtil.create(new Object[][] {{"Administrators", new String[] {"Administrator"}}}));
        return data;
    }

    /** Sets one entry of the users or groups, and saves. */
    static synchronized void save(String kind, String name, Object value) throws Exception {
        IData data = load();
        IDataUtil.put(IDataUtil.getIData(data.getCursor(), kind).getCursor(), name, value);
        new IDataXMLCoder().writeToFile(file(), data);
    }

    private static Object find(String kind, String name) {
        try {
            return IDataUtil.get(IDataUtil.getIData(load().getCursor(), kind).getCursor(), name);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static User getUser(String name) {
        return find("users", name) == null ? null : new User(name);
    }

    public static User addUser(String name) throws Exception {
        save("users", name, "");
        return new User(name);
    }

    public static Group getGroup(String name) {
        return find("groups", name) == null ? null : new Group(name);
    }

    public static Group addGroup(String name) throws Exception {
        save("groups", name, new String[0]);
        return new Group(name);
    }

    static String[] members(String group) {
        return (String[]) find("groups", group);
    }

    static void addMember(String group, String user) throws Exception {
        String[] members = members(group);
        if (Arrays.asList(members).contains(user)) return;
        String[] more = Arrays.copyOf(members, members.length + 1);
        more[members.length] = user;
        save("groups", group, more);
    }
}
