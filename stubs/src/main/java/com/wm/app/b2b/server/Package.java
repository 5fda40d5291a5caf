// Stand-in for a package loaded by the host server.
package com.wm.app.b2b.server;

public class Package {
    private final String name;

    public Package(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
