// Stand-in for a user of the host server.
package com.wm.app.b2b.server;

public class User {
    private final String name;

    public User(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
