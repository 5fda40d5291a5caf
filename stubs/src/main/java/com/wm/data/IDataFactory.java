// Stand-in for the host server's IData factory.
package com.wm.data;

public class IDataFactory {
    public static IData create() {
        return new ISMemDataImpl();
    }
}
