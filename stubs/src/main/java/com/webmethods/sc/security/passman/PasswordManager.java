// Stand-in for the shared components' password manager, over the host's password store
// (handle H is setting password.H).
package com.webmethods.sc.security.passman;

import com.webmethods.sc.WmSecureString;
import com.wm.app.b2b.server.Settings;

public class PasswordManager {
    public WmSecureString retrievePassword(String handle) {
        String password = Settings.get("password." + handle);
        return password == null ? null : new WmSecureString(password);
    }
}
