/*
 * Sets up the account, user groups and access-control lists on the Integration Server, then
 * registers a logical server for the local physical server. Each user, group or ACL is created
 * only when its lookup returns null, so a repeat call leaves existing entries and their members
 * unchanged. Groups created earlier become the members of the ACLs, and initialize ends by calling
 * addDefaultLogicalServer with the same pipeline. Any failure while creating an entry is rethrown
 * as a ServiceException.
 */
package wm.administrator;

import com.wm.app.b2b.server.ACLGroup;
import com.wm.app.b2b.server.ACLManager;
import com.wm.app.b2b.server.Group;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.Settings;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.UserManager;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.lang.ns.NSName;
import com.wm.util.Values;

public final class admin
{
  static final admin _instance = new admin();

  static admin _newInstance() {
    return new admin();
  }

  static admin _cast(Object o)
  {
    return (admin)o;
  }

  public static final void initialize(IData pipeline)
    throws ServiceException
  {
    String adminGroup = "CentralAdministrators";
    String userGroup = "CentralUsers";
    String simUserGroup = "SimulationUsers";
    String adminUser = "Central";
    // The password comes from the server setting central.password. It is applied only when the
    // Central user is newly created; an existing user's password is left as it is.
    String defaultPassword = Settings.get("central.password");
    User uAdmin = UserManager.getUser(adminUser);
    if (uAdmin == null) {
      try {
        uAdmin = UserManager.addUser(adminUser);
        uAdmin.setPassword(defaultPassword);
      }
      catch (Exception e) {
        throw new ServiceException(e);
      }
    }
    Group gAdmin = UserManager.getGroup(adminGroup);
    if (gAdmin == null) {
      try {
        gAdmin = UserManager.addGroup(adminGroup);
        // uAdmin is added only when the group is new, so an existing CentralAdministrators group
        // does not get the user added again.
        gAdmin.add(uAdmin);
      }
      catch (Exception e) {
        throw new ServiceException(e);
      }

    }

    Group gUser = UserManager.getGroup(userGroup);
    if (gUser == null) {
      try {
        gUser = UserManager.addGroup(userGroup);
      }
      catch (Exception e) {
        throw new ServiceException(e);
      }

    }

    Group gSimUser = UserManager.getGroup(simUserGroup);
    if (gSimUser == null) {
      try {
        gSimUser = UserManager.addGroup(simUserGroup);
      }
      catch (Exception e) {
        throw new ServiceException(e);
      }

    }

    // The built-in Administrators group and CentralAdministrators are members of all three ACLs
    // created below. CentralUsers and SimulationUsers each add only their own group to their own
    // ACL.
    Group gDefAdmin = UserManager.getGroup("Administrators");
    ACLGroup agAdmin = ACLManager.getGroup(adminGroup);
    if (agAdmin == null) {
      try {
        Group[] members = { gDefAdmin, gAdmin };
        agAdmin = ACLManager.addGroup(adminGroup, members, null);
      }
      catch (Exception e) {
        throw new ServiceException(e);
      }
    }

    ACLGroup agUser = ACLManager.getGroup(userGroup);
    if (agUser == null) {
      try {
        Group[] members = { gDefAdmin, gAdmin, gUser };
        agUser = ACLManager.addGroup(userGroup, members, null);
      }
      catch (Exception e) {
        throw new ServiceException(e);
      }
    }

    ACLGroup simAgUser = ACLManager.getGroup(simUserGroup);
    if (simAgUser == null) {
      try {
        Group[] members = { gDefAdmin, gAdmin, gSimUser };
        simAgUser = ACLManager.addGroup(simUserGroup, members, null);
      }
      catch (Exception e) {
        throw new ServiceException(e);
      }

    }

    addDefaultLogicalServer(pipeline);
  }

  public static final void addDefaultLogicalServer(IData pipeline)
    throws ServiceException
  {
    IDataCursor cDescriptor = null;
    IDataCursor tmpc = null;
    try {
      IData descriptorData = IDataFactory.create();
      cDescriptor = descriptorData.getCursor();
      try {
        // A ServiceException from the server-list call becomes a RuntimeException. The outer catch
        // then wraps that in a ServiceException, so callers still see a ServiceException.
        descriptorData = Service.doInvoke(NSName.create("wm.server.remote:serverList"), descriptorData);
      }
      catch (ServiceException e) {
        e.printStackTrace();
        throw new RuntimeException("Could not get remote servers " + e.getMessage(), e);
      }
      cDescriptor = descriptorData.getCursor();
      while (cDescriptor.hasMoreData()) {
        cDescriptor.next();
        if (cDescriptor.first("servers"))
        {
          Values servers = (Values)cDescriptor.getValue();
          // Registration happens only when a "servers" record holds a "local" entry. It creates a
          // logical server named Default, of type IS, described as localhost and bound to the
          // physical server "local".
          Values local = (Values)servers.get("local");
          if (local != null) {
            IData tmpPipe = IDataFactory.create();
            tmpc = tmpPipe.getCursor();
            tmpc.insertAfter("name", "Default");
            tmpc.insertAfter("description", "localhost");
            tmpc.insertAfter("type", "IS");
            tmpc.insertAfter("physicalServer", "local");
            Service.doInvoke(NSName.create("wm.administrator.user:addLogicalServer"), tmpPipe);
          }
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
      throw new ServiceException(e);
    }
    finally {
      // Destroying the cursors in finally releases them on both success and failure.
      if (cDescriptor != null) cDescriptor.destroy();
      if (tmpc != null) tmpc.destroy();
    }
  }
}
