// Stand-in for the host server's secure string, as handed out by its outbound password store.
package com.wm.util.security;

public class WmSecureString {
    private final String value;

    public WmSecureString(String value) {
        this.value = value;
    }

    public String toString() {
        return value;
    }
}
