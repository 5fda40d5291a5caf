// Stand-in for the host server's base64 coder.
package com.wm.util;

public class Base64 {
    public static Object encode(byte[] data) {
        return java.util.Base64.getEncoder().encode(data);
    }

    public static Object decode(byte[] data) {
        return java.util.Base64.getMimeDecoder().decode(data);
    }
}
