// Stand-in for the host server's IDataCodable: an object that gives its IData form.
package com.wm.util.coder;

import com.wm.data.IData;

public interface IDataCodable {
    IData getIData();
}
