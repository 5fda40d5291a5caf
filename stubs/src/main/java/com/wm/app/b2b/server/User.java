// Stand-in for a user of the host server (see UserManager).
package com.wm.app.b2b.server;

public class User {
    private final String name;

    public User(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setPassword(String password) throws Exception {
        UserManager.save("users", name, password);
    }
}
