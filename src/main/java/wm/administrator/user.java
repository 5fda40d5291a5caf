/*
 * Keeps named logical-server records in the host's storage and reads them back through the
 * pub.storage services. addLogicalServer copies the name and three optional fields from the
 * caller's pipeline into a new record. It stores that record only when findLogicalServer finds
 * nothing under the same key, then writes a localized result message back to the pipeline.
 * getLogicalServer returns a record found by the same lookup. Both methods build the key as
 * LOGICAL_SERVER_PREFIX followed by the server name, so a record stored by one is found by the
 * other.
 */
package wm.administrator;

import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;

/**
 * Logical servers: names that process models use for a physical server alias, kept in the host's
 * storage (store "wm.administrator", key "logicalServer." + name).
 */
public final class user
{
  static final String STORE_NAME = "wm.administrator";
  /**
   * Prefixed to each server name to form its storage key, e.g. name "LS1" gives key
   * "logicalServer.LS1".
   */
  static final String LOGICAL_SERVER_PREFIX = "logicalServer.";

  static final user _instance = new user();

  static user _newInstance() {
    return new user();
  }

  static user _cast(Object o)
  {
    return (user)o;
  }

  /**
   * Reads "name", "description", "type" and "physicalServer" from the pipeline and adds a
   * "message" entry; a record already stored under the name is left unchanged.
   */
  public static final void addLogicalServer(IData pipeline)
    throws ServiceException
  {
    IDataCursor pc = pipeline.getCursor();
    String name = null;
    if (pc.first("name")) name = (String)pc.getValue();

    IData logicalServer = IDataFactory.create();
    IDataCursor lc = logicalServer.getCursor();
    lc.insertAfter("name", name);
    String[] keys = { "description", "type", "physicalServer" };
    for (int i = 0; i < keys.length; i++) {
      // An absent input field is stored as a null value, so each record carries all four keys.
      lc.insertAfter(keys[i], pc.first(keys[i]) ? pc.getValue() : null);
    }
    lc.destroy();

    // Starts as the failure message and switches to the success key only after the put, so the
    // reply matches what happened.
    String messageKey = "LOGICALSERVER_NAMEEXISTS";
    if (findLogicalServer(name) == null) {
      IData tmpPipe = IDataFactory.create();
      IDataCursor tmpc = tmpPipe.getCursor();
      tmpc.insertAfter("storeName", STORE_NAME);
      tmpc.insertAfter("key", LOGICAL_SERVER_PREFIX + name);
      tmpc.insertAfter("value", logicalServer);
      tmpc.destroy();
      Service.doInvoke("pub.storage", "put", tmpPipe);
      messageKey = "LOGICALSERVER_ADDED";
    }

    IData msgPipe = IDataFactory.create();
    IDataCursor mc = msgPipe.getCursor();
    mc.insertAfter("key", messageKey);
    // The name fills the message placeholder, e.g. key "LOGICALSERVER_ADDED" with "Default" reads
    // "Successfully added logical server Default".
    mc.insertAfter("values", new String[] { name });
    Service.doInvoke("wm.administrator.util", "getBundleMessage", msgPipe);
    pc.insertAfter("message", mc.first("message") ? mc.getValue() : null);
    mc.destroy();
    pc.destroy();
  }

  public static final void getLogicalServer(IData pipeline)
    throws ServiceException
  {
    IDataCursor pc = pipeline.getCursor();
    String serverName = null;
    if (pc.first("serverName")) serverName = (String)pc.getValue();

    IData logicalServer = findLogicalServer(serverName);
    // When nothing is stored under the name, no "logicalServer" key is added, so callers see the
    // entry as absent.
    if (logicalServer != null) {
      pc.insertAfter("logicalServer", logicalServer);
    }
    pc.destroy();
  }

  private static IData findLogicalServer(String name)
    throws ServiceException
  {
    IData tmpPipe = IDataFactory.create();
    IDataCursor tmpc = tmpPipe.getCursor();
    tmpc.insertAfter("storeName", STORE_NAME);
    tmpc.insertAfter("key", LOGICAL_SERVER_PREFIX + name);
    Service.doInvoke("pub.storage", "get", tmpPipe);
    // The storage result is read from the same pipeline passed to the invoke; with no stored entry
    // this returns null, which addLogicalServer takes to mean the name is free.
    IData logicalServer = tmpc.first("value") ? (IData)tmpc.getValue() : null;
    tmpc.destroy();
    return logicalServer;
  }
}
