/*
 * Lists the keys of a pub.storage store that start with a given prefix. getKeys reads type and
 * storeName from the pipeline, invokes pub.storage:keys in a separate pipeline, filters the result
 * and writes it back under keys.
 */
package wm.administrator;

import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;

import java.util.Vector;

public final class repo
{
  static final repo _instance = new repo();

  static repo _newInstance() {
    return new repo();
  }

  static repo _cast(Object o)
  {
    return (repo)o;
  }

  public static final void getKeys(IData pipeline)
    throws ServiceException
  {
    String type = "";
    String storeName = "";

    IDataCursor pc = pipeline.getCursor();
    if (pc.first("type")) type = (String)pc.getValue();
    if (pc.first("storeName")) storeName = (String)pc.getValue();
    try
    {
      IData tmpPipe = IDataFactory.create();
      IDataCursor tmpc = tmpPipe.getCursor();
      tmpc.insertAfter("storeName", storeName);
      tmpc.destroy();
      Service.doInvoke("pub.storage", "keys", tmpPipe);

      Vector outKeys = new Vector();

      tmpc = tmpPipe.getCursor();
      if (tmpc.first("keys")) {
        String[] keys = (String[])tmpc.getValue();
        if (keys != null) {
          for (int i = 0; i < keys.length; i++) {
            // A missing type stays "", and every key starts with "", so all keys pass. For
            // example, type "cfg" keeps "cfg.a" but drops "x.cfg".
            if (keys[i].startsWith(type)) {
              outKeys.addElement(keys[i]);
            }
          }
        }

      }
      tmpc.destroy();

      // When the store returns no keys or nothing matches, the output is an empty array rather
      // than null.
      String[] keyArray = new String[outKeys.size()];
      outKeys.copyInto(keyArray);
      pc.insertAfter("keys", keyArray);
      pc.destroy();
    } catch (Exception e) {
      throw new ServiceException();
    }
  }
}
