// Stand-in for a service node of the host server's namespace.
package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.lang.ns.NSNode;

public class BaseService extends NSNode {
    public BaseService(IData data) {
        super(data);
    }
}
