// Stand-in for the host server's namespace: the loaded services (see HostServices.node) and their
// invocation through Service.
package com.wm.app.b2b.server.ns;

import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;

public class Namespace {
    private static final Namespace CURRENT = new Namespace();

    public static Namespace current() {
        return CURRENT;
    }

    public static BaseService getService(NSName name) throws Exception {
        IData pipeline = Service.doInvoke("wm.server.ns", "getNode", IDataUtil.create(new Object[][] {{"name", name.toString()}}));
        return (BaseService) IDataUtil.get(pipeline.getCursor(), "node");
    }

    public IData invoke(BaseService service, IData pipeline) throws ServiceException {
        return Service.doInvoke(NSName.create(IDataUtil.getString(service.getAsData().getCursor(), "node_nsName")), pipeline);
    }
}
