// Stand-in for the host server's IData: an ordered list of key/value entries, duplicate keys allowed.
package com.wm.data;

public interface IData {
    IDataCursor getCursor();
}
