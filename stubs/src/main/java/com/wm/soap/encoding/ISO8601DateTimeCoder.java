// Stand-in for the host server's ISO 8601 date-time coder.
package com.wm.soap.encoding;

import java.util.Date;

public class ISO8601DateTimeCoder {
    public String encode(Date date) {
        return date.toInstant().toString();
    }
}
