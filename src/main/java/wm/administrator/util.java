/*
 * Pipeline services for the administration package, each reading its inputs from the pipeline
 * cursor and writing results back into the same pipeline. Several build a scratch pipeline, invoke
 * another server service with Service.doInvoke, then reshape its outputs. Others choose a locale
 * from the pipeline or session, or query the JDBC pool admin, the input validator or the calendar
 * system. Status results either replace an existing "status" entry or are inserted as a new one.
 */
package wm.administrator;

import com.webmethods.sc.calendar.CalendarSystemFactory;
import com.webmethods.sc.calendar.ICalendar;
import com.webmethods.sc.calendar.ICalendarManager;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.JDBCConnectionManager;
import com.wm.app.b2b.server.OutboundPasswordManager;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.Session;
import com.wm.app.b2b.server.util.validator.InputValidator;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.jdbc.IJDBCConnPoolAdmin;
import com.wm.jdbc.IJDBCConnPoolConfig;
import com.wm.jdbc.IJDBCFunctionConfig;
import com.wm.util.security.WmSecureString;

import java.text.Collator;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import wm.designer.ModelerUtils;

public final class util
{
  /**
   * Handle under which the outbound password manager stores the task-client password that
   * getAliasMWSInfo reads.
   */
  static final String OPE_HANDLE = "wm.is.admin.wmtaskclient";
  private static final boolean trace = false;

  static final util _instance = new util();

  static util _newInstance() {
    return new util();
  }

  static util _cast(Object o)
  {
    return (util)o;
  }

  public static final void collateRecordKeys(IData pipeline) throws ServiceException
  {
    IData record = null;

    boolean collateInPlace = false;
    IDataCursor pc = pipeline.getCursor();

    // The locale comes from the pipeline's "locale" entry if present, then from the current
    // session, then from the JVM default; getBundleMessage uses the same order.
    Locale locale = null;
    if (pc.first("locale")) {
      locale = (Locale)pc.getValue();
    }
    else {
      Session s = InvokeState.getCurrentSession();
      if (s != null) {
        locale = s.getLocale();
      }
      else {
        locale = Locale.getDefault();
      }

    }

    if (pc.first("collateInPlace")) {
      // Any value other than "true" (ignoring case) means no in-place sort. In-place mode reorders
      // the caller's record and writes nothing; otherwise a clone is sorted and returned as
      // collatedRecord.
      collateInPlace = ((String)pc.getValue()).equalsIgnoreCase("true");
    }

    if (pc.first("record")) {
      if (collateInPlace) {
        record = (IData)pc.getValue();
      }
      else
      {
        record = IDataUtil.clone((IData)pc.getValue());
      }
    }

    if (record == null) return;

    Collator c = Collator.getInstance(locale);
    // TERTIARY strength makes case and accent differences count. Full decomposition makes
    // Unicode-equivalent forms compare alike.
    c.setStrength(Collator.TERTIARY);
    c.setDecomposition(Collator.FULL_DECOMPOSITION);

    // Two cursors over the same record swap key/value pairs. For each position i, idc2 walks
    // positions 0 to i-1 and swaps whenever the entry at i collates before the one at idc2, which
    // keeps positions 0 to i in order. For keys b, c, a at i=2: a swaps with b to give a, c, b,
    // then b swaps with c to give a, b, c. An empty record skips the loop.
    int i = 0;
    IDataCursor idc1 = record.getCursor();
    IDataCursor idc2 = record.getCursor();
    if (idc1.first()) do {
      int j = 0;
      idc2.first();
      do {
        String key1 = idc1.getKey();
        Object value1 = idc1.getValue();
        String key2 = idc2.getKey();
        Object value2 = idc2.getValue();
        // Keys equal by String.equals are never swapped; otherwise only a strictly smaller key at
        // idc1 causes a swap.
        if (!key1.equals(key2)) {
          if (c.compare(key1, key2) < 0) {
            idc1.setKey(key2);
            idc1.setValue(value2);
            idc2.setKey(key1);
            idc2.setValue(value1);
          }
        }
      }while ((++j < i) && (idc2.next()));

      i++;
    }while (idc1.next());

    idc1.destroy();
    idc2.destroy();

    if (!collateInPlace) {
      pc.insertAfter("collatedRecord", record);
    }
    pc.destroy();
  }

  public static final void getAliasInfo(IData pipeline)
    throws ServiceException
  {
    IDataCursor pc = pipeline.getCursor();

    String alias = "";
    if (pc.first("alias")) alias = (String)pc.getValue();

    IData aliasValues = null;
    IData tmpPipe = IDataFactory.create();
    IDataCursor tmpc = tmpPipe.getCursor(); try
    {
      tmpc.insertAfter("alias", alias);
      // The alias settings come back in the scratch pipeline under aliasValues. If none come back,
      // the service returns without writing aliasInfo.
      Service.doInvoke("wm.server.remote", "getAliasValues", tmpPipe);
    }
    catch (Exception e)
    {
      throw new ServiceException(e.fillInStackTrace());
    }
    if (tmpc.first("aliasValues")) aliasValues = (IData)tmpc.getValue();
    tmpc.destroy();

    if (aliasValues == null) return;

    IData aliasInfo = IDataFactory.create();
    IDataCursor ac = aliasInfo.getCursor();
    tmpc = aliasValues.getCursor();
    while (tmpc.next()) {
      String key = tmpc.getKey();
      Object value = tmpc.getValue();
      if (key.equals("port")) {
        // port arrives as an Integer and timeout as a number, and both become strings. timeout
        // keeps at most one decimal, so 30.0 gives "30" and 1.5 gives "1.5". Other entries are
        // copied unchanged and in order.
        ac.insertAfter(key, ((Integer)value).toString());
      } else if (key.equals("timeout")) {
        ac.insertAfter(key, new DecimalFormat("0.#").format(value));
      }
      else {
        ac.insertAfter(key, value);
      }
    }
    ac.destroy();
    tmpc.destroy();

    pc.insertAfter("aliasInfo", aliasInfo);
    pc.destroy();
  }

  public static final void getAliasMWSInfo(IData pipeline)
    throws ServiceException
  {
    IDataCursor pc = pipeline.getCursor();

    String alias = "";
    if (pc.first("alias")) alias = (String)pc.getValue();
    String aliasURL = null;
    String aliasUser = null;

    IData tmpPipe = IDataFactory.create();
    IDataCursor tmpc = tmpPipe.getCursor();
    try
    {
      tmpc.insertAfter("alias", alias);
      Service.doInvoke("wm.task.taskclient", "getConfig", tmpPipe);
    }
    catch (Exception e)
    {
      throw new ServiceException(e.fillInStackTrace());
    }
    if (tmpc.first("taskclienturl")) aliasURL = (String)IDataUtil.get(tmpc, "taskclienturl");
    if (tmpc.first("taskclientuser")) aliasUser = (String)IDataUtil.get(tmpc, "taskclientuser");

    tmpc.destroy();

    IData aliasInfo = IDataFactory.create();
    IDataCursor ac = aliasInfo.getCursor();
    if (aliasURL != null) {
      String URL = aliasURL.substring(0, aliasURL.lastIndexOf(':'));
      String port = aliasURL.substring(aliasURL.lastIndexOf(':') + 1, aliasURL.length());
      if (port.endsWith("/"))
      {
        port = port.substring(0, port.lastIndexOf('/'));
      }try {
        Integer.parseInt(port);
      }
      catch (NumberFormatException e)
      {
        throw new ServiceException(e);
      }

      URL = ModelerUtils.resolveHost(URL);
      ac.insertAfter("host", URL);
      ac.insertAfter("port", port);
    }
    if (aliasUser != null) ac.insertAfter("user", aliasUser);

    String password = null;
    try
    {
      // The stored task-client password is read via OPE_HANDLE. When none is stored, a fixed
      // literal is written as pass instead.
      WmSecureString cred = OutboundPasswordManager.retrievePassword(OPE_HANDLE);
      if (cred != null)
      {
        password = cred.toString();
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
      throw new ServiceException(e.fillInStackTrace());
    }

    if (password != null)
      ac.insertAfter("pass", password);
    else {
      ac.insertAfter("pass", "manage");
    }

    ac.destroy();

    pc.insertAfter("aliasInfo", aliasInfo);
    pc.destroy();
  }

  public static final void getBundleMessage(IData pipeline)
    throws ServiceException
  {
    IDataCursor pc = pipeline.getCursor();
    String key = "";
    String[] values = null;
    if (pc.first("key"))
    {
      key = (String)pc.getValue();
    }
    if (pc.first("values"))
    {
      values = (String[])pc.getValue();
    }

    Locale locale = null;
    if (pc.first("locale"))
    {
      locale = (Locale)pc.getValue();
    }
    else
    {
      Session session = InvokeState.getCurrentSession();
      if (session != null)
        locale = session.getLocale();
      else {
        locale = Locale.getDefault();
      }

    }

    try
    {
      String bundleName = "wm.administrator.resources.WmAdminBundle";

      // Looks up the key in WmAdminBundle for the chosen locale and fills {0}, {1}, and so on from
      // values; with no values, the placeholders stay as written. Any failure, such as a missing
      // key or bundle, puts the exception message into "message" instead of failing the service.
      ResourceBundle localeBundle = ResourceBundle.getBundle(bundleName, locale);
      String msg = localeBundle.getString(key);
      pc.insertAfter("message", MessageFormat.format(msg, (Object[]) values));
    }
    catch (Exception e) {
      pc.insertAfter("message", e.getMessage());
    }
    pc.destroy();
  }

  public static final void getCurrentUser(IData pipeline)
    throws ServiceException
  {
    IDataCursor ihc = pipeline.getCursor();
    String currentUsername = Service.getUser().getName();
    ihc.insertAfter("currentUsername", currentUsername);
    ihc.destroy();
  }

  public static final void getDbInfo(IData pipeline)
    throws ServiceException
  {
    IDataCursor ic = pipeline.getCursor();
    String functionName = null;
    if (ic.first("functionName")) {
      functionName = (String)ic.getValue();
    }
    boolean status = true;
    try {
      // Resolves the function name to its connection-pool alias, then to that pool's
      // configuration, and copies its URL, driver alias, user id and password into the pipeline.
      IJDBCConnPoolAdmin admin = JDBCConnectionManager.getConnPoolAdmin();

      IJDBCFunctionConfig functionalConfig = admin.getFunctionConfig(functionName);

      String poolName = functionalConfig.getConnPoolAlias();

      IJDBCConnPoolConfig poolConfig = admin.getConnPoolConfig(poolName);
      ic.insertAfter("url", poolConfig.getURL());

      ic.insertAfter("driver", poolConfig.getDriverAlias());
      ic.insertAfter("userName", poolConfig.getUserid());
      ic.insertAfter("password", poolConfig.getPassword());

      // status is stored here as a Boolean, while isLogicalServerNameValid stores the strings
      // "true" or "false".
      if (ic.first("status"))
      {
        ic.setValue(status);
      }
      else ic.insertAfter("status", status);

    }
    catch (Exception e)
    {
      e.printStackTrace();
      status = false;

      // status false is written into the caller's pipeline before the exception is thrown, so a
      // caller that catches it still sees the status.
      if (ic.first("status"))
      {
        ic.setValue(status);
      }
      else ic.insertAfter("status", status);

      throw new ServiceException(e);
    }
  }

  public static final void isLogicalServerNameValid(IData pipeline)
    throws ServiceException
  {
    IDataCursor ic = pipeline.getCursor();
    String serverName = null;
    String status = "true";

    if (ic.first("name")) {
      serverName = (String)ic.getValue();
    }
    // A missing name leaves status "true". Otherwise a null result from validateAscii sets
    // "false", and any other result replaces the name entry.
    if (serverName != null) {
      InputValidator validator = InputValidator.getInstance();
      String asciiString = validator.validateAscii(serverName);
      if (asciiString == null)
        status = "false";
      else {
        ic.first("name");
        ic.setValue(asciiString);
      }

    }

    if (ic.first("status"))
      ic.setValue(status);
    else {
      ic.insertAfter("status", status);
    }
    ic.destroy();
  }

  public static final void getCalendarList(IData pipeline)
    throws ServiceException
  {
    boolean status = true;
    IDataCursor pc = pipeline.getCursor();
    try {
      List<ICalendar> calendars = null;
      ICalendarManager cal = CalendarSystemFactory.getCalendarSystem().getCalendarManager();
      // Each calendar in the corporate folder becomes one record holding only its alias, collected
      // in AliasList; two calendars give two records. An empty list gives an empty array with
      // status true.
      calendars = cal.listCalendars("folder.calendar.corporate");
      if (calendars != null) {
        IData[] calList = new IData[calendars.size()];
        int i = 0;
        for (Iterator iter = calendars.iterator(); iter.hasNext(); ) {
          ICalendar calItem = (ICalendar)iter.next();
          String aliasName = calItem.getAlias();
          IData calIData = IDataFactory.create();
          IDataCursor dc = calIData.getCursor();
          dc.insertAfter("CalendarAlias", aliasName);
          calList[(i++)] = calIData;
          dc.destroy();
        }
        pc.insertAfter("AliasList", calList);
      }
      else {
        // A null list sets status false and writes no AliasList.
        status = false;
      }
      if (pc.first("status"))
      {
        pc.setValue(status);
      } else {
        pc.insertAfter("status", status);
      }
    }
    catch (Exception e) {
      // Failures are printed and reported only through status false; no exception reaches the
      // caller.
      status = false;
      e.printStackTrace();

      if (pc.first("status"))
      {
        pc.setValue(status);
      }
      else {
        pc.insertAfter("status", status);
      }
    }
  }
}
