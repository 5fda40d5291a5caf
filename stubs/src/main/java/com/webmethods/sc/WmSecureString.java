// Stand-in for the shared components' secure string.
package com.webmethods.sc;

import java.nio.charset.StandardCharsets;

public class WmSecureString {
    private final String value;

    public WmSecureString(String value) {
        this.value = value;
    }

    public byte[] toByteArray() {
        return value == null ? new byte[0] : value.getBytes(StandardCharsets.UTF_8);
    }

    public String toString() {
        return value;
    }
}
