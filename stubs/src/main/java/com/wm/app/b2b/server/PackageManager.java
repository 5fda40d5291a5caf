// Stand-in for the host server's package manager: the packages of setting host.packages.
package com.wm.app.b2b.server;

public class PackageManager {
    public static Package[] getAllPackages() {
        return Settings.list("host.packages").stream().map(Package::new).toArray(Package[]::new);
    }
}
