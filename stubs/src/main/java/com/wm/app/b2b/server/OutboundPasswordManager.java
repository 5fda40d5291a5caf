// Stand-in for the host server's outbound password store: handle H is setting password.H.
package com.wm.app.b2b.server;

import com.wm.util.security.WmSecureString;

public class OutboundPasswordManager {
    public static WmSecureString retrievePassword(String handle) {
        String password = Settings.get("password." + handle);
        return password == null ? null : new WmSecureString(password);
    }
}
