// Stand-in for the host server's IData cursor (see ISMemDataImpl for the cursor rules).
package com.wm.data;

public interface IDataCursor {
    boolean first();
    boolean first(String key);
    boolean next();
    boolean hasMoreData();
    String getKey();
    Object getValue();
    void setKey(String key);
    void setValue(Object value);
    void insertAfter(String key, Object value);
    boolean delete();
    void destroy();
}
