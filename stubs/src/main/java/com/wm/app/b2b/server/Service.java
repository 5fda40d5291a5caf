// Stand-in for the host server's service invocation. doInvoke runs first the host's own services
// registered here, else the package's Java service found by reflection (class <folder>, method
// <service>(IData)), on the pipeline it was given, and returns that pipeline; a failure becomes a
// ServiceException.
package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.lang.ns.NSName;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

public class Service {
    interface HostService {
        void invoke(IData pipeline) throws Exception;
    }

    private static final Map<String, HostService> HOST_SERVICES = new HashMap<>();

    static {
        HostServices.register();
        ProductServices.register();
    }

    static void register(String name, HostService service) {
        HOST_SERVICES.put(name, service);
    }

    static boolean isHostService(String name) {
        return HOST_SERVICES.containsKey(name);
    }

    public static IData doInvoke(NSName name, IData pipeline) throws ServiceException {
        return doInvoke(name.getInterfaceName(), name.getNodeName(), pipeline);
    }

    public static IData doInvoke(String folder, String service, IData pipeline) throws ServiceException {
        HostService hostService = HOST_SERVICES.get(folder + ":" + service);
        try {
            if (hostService != null) hostService.invoke(pipeline);
            else Class.forName(folder).getMethod(service, IData.class).invoke(null, pipeline);
        } catch (InvocationTargetException e) {
            throw failure(e.getCause());
        } catch (Exception e) {
            throw failure(e);
        }
        return pipeline;
    }

    /** Runs the service as doInvoke does, to its end, before returning. */
    public static IData doThreadInvoke(NSName name, IData pipeline) throws ServiceException {
        // The host server instead starts the service on another thread and returns a ServiceThread
        // at once.
        return doInvoke(name, pipeline);
    }

    private static ServiceException failure(Throwable e) {
        return e instanceof ServiceException ? (ServiceException) e : new ServiceException(e);
    }

    public static User getUser() {
        return InvokeState.getCurrentSession().getUser();
    }
}
