// Stand-in for the host server's session: the user a service runs for, and its locale.
package com.wm.app.b2b.server;

import java.util.Locale;

public class Session {
    private final User user;
    private final Locale locale;

    public Session(User user, Locale locale) {
        this.user = user;
        this.locale = locale;
    }

    public User getUser() {
        return user;
    }

    public Locale getLocale() {
        return locale;
    }
}
