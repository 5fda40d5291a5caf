// Stand-in for the host server's Values: an IData with direct get and put by key.
package com.wm.util;

import com.wm.data.IDataUtil;
import com.wm.data.ISMemDataImpl;

public class Values extends ISMemDataImpl {
    public Object get(String key) {
        return IDataUtil.get(getCursor(), key);
    }

    public void put(String key, Object value) {
        IDataUtil.put(getCursor(), key, value);
    }

    public boolean isEmpty() {
        return !getCursor().first();
    }
}
