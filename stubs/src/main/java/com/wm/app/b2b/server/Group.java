// Stand-in for a group of users of the host server (see UserManager).
package com.wm.app.b2b.server;

public class Group {
    private final String name;

    public Group(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void add(User user) throws Exception {
        UserManager.addMember(name, user.getName());
    }
}
