// Stand-in for the shared components' password manager factory.
package com.webmethods.sc.security.passman;

public class PasswordManagerFactory {
    private static final PasswordManager SHARED = new PasswordManager();

    public static PasswordManager getSharedComponentPasswordManager() {
        return SHARED;
    }
}
