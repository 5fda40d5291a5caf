// Stand-in for the host server's invoke state: the current session, set before any service runs,
// for the user of setting host.user (Administrator unless told otherwise) and the default locale.
package com.wm.app.b2b.server;

import java.util.Locale;

public class InvokeState {
    private static Session current = new Session(new User(Settings.get("host.user", "Administrator")), Locale.getDefault());

    public static Session getCurrentSession() {
        return current;
    }

    public static void setCurrentSession(Session session) {
        current = session;
    }
}
