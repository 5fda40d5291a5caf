// Stand-in for a node of the host server's namespace, with its description as IData.
package com.wm.lang.ns;

import com.wm.data.IData;

public class NSNode {
    private final IData data;

    public NSNode(IData data) {
        this.data = data;
    }

    public IData getAsData() {
        return data;
    }
}
