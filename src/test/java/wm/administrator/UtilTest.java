/*
 * Exercises the util and repo services, mostly one per test, by invoking each service and checking
 * the output pipeline. The collation test covers four cases: sorting a copy, sorting in place, a
 * Swedish locale decoded from XML and an empty record. The database test calls the service
 * directly on a pipeline it keeps, so it can read the status the service left there before
 * throwing.
 */
package wm.administrator;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static wm.Host.data;
import static wm.Host.get;
import static wm.Host.invoke;
import static wm.Host.keys;
import static wm.Host.string;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.util.coder.IDataXMLCoder;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.junit.jupiter.api.Test;

class UtilTest {
    @Test
    void collateRecordKeysSortsACopyOrInPlace() throws Exception {
        // The keys make plain string order ("Beta" before "alpha") differ from English collation
        // ("alpha", "Beta", "zeta").
        IData record = data("zeta", "1", "Beta", "2", "alpha", "3");
        IData out = invoke("wm.administrator.util:collateRecordKeys", "record", record, "locale", Locale.ENGLISH);
        assertArrayEquals(new String[] {"alpha", "Beta", "zeta"}, keys((IData) get(out, "collatedRecord")));
        // Without collateInPlace the input record keeps its original order, so the sorted output
        // is a separate record.
        assertArrayEquals(new String[] {"zeta", "Beta", "alpha"}, keys(record));
        // Values travel with their keys: "alpha" still maps to "3" after sorting.
        assertEquals("3", string((IData) get(out, "collatedRecord"), "alpha"));

        // The output is ignored here; only the new order of the input record is checked.
        invoke("wm.administrator.util:collateRecordKeys", "record", record, "collateInPlace", "true");
        assertArrayEquals(new String[] {"alpha", "Beta", "zeta"}, keys(record));

        IData input = new IDataXMLCoder().decodeFromBytes(("<IData><record name=\"record\"><value name=\"zeta\">1</value><value name=\"Äpple\">2</value></record>"
            + "<object name=\"locale\" type=\"java.util.Locale\">sv-SE</object></IData>").getBytes(StandardCharsets.UTF_8));
        out = invoke("wm.administrator.util:collateRecordKeys", "record", get(input, "record"), "locale", get(input, "locale"));
        // Under Swedish collation "Ä" sorts after "z", so "zeta" comes first, the reverse of what
        // English collation gives for these two keys.
        assertArrayEquals(new String[] {"zeta", "Äpple"}, keys((IData) get(out, "collatedRecord")));
        // An empty record yields an empty collated record rather than a missing one, since keys()
        // would fail on null.
        assertArrayEquals(new String[0], keys((IData) get(invoke("wm.administrator.util:collateRecordKeys", "record", data()), "collatedRecord")));
    }

    @Test
    void getBundleMessageFormatsOrReportsTheLookupError() throws Exception {
        IData out = invoke("wm.administrator.util:getBundleMessage", "key", "LOGICALSERVER_ADDED", "values", new String[] {"Default"});
        // The single value fills the placeholder at the end of the added-server message.
        assertEquals("Successfully added logical server Default", string(out, "message"));
        out = invoke("wm.administrator.util:getBundleMessage", "key", "NO_SUCH_KEY", "values", new String[0]);
        // For an unknown key the service is expected to return a message naming the key rather
        // than throw.
        assertTrue(string(out, "message").contains("NO_SUCH_KEY"));
    }

    @Test
    void getCurrentUserNamesTheSessionUser() throws Exception {
        assertEquals("Administrator", string(invoke("wm.administrator.util:getCurrentUser"), "currentUsername"));
    }

    @Test
    void isLogicalServerNameValidAcceptsOnlyAscii() throws Exception {
        assertEquals("true", string(invoke("wm.administrator.util:isLogicalServerNameValid", "name", "Server1"), "status"));
        // "é" is outside ASCII, so the name is rejected even though it is a letter.
        assertEquals("false", string(invoke("wm.administrator.util:isLogicalServerNameValid", "name", "Sérver"), "status"));
    }

    @Test
    void getAliasInfoGivesTheAliasSettingsAsText() throws Exception {
        IData info = (IData) get(invoke("wm.administrator.util:getAliasInfo", "alias", "qa"), "aliasInfo");
        assertEquals("127.0.0.1", get(info, "host"));
        assertEquals("5556", get(info, "port"));
        // Every alias setting comes back as a string, the timeout "45.5" included.
        assertEquals("45.5", get(info, "timeout"));
        assertEquals("Deployer", get(info, "user"));
    }

    @Test
    void getAliasMWSInfoParsesTheTaskClientUrl() throws Exception {
        IData info = (IData) get(invoke("wm.administrator.util:getAliasMWSInfo"), "aliasInfo");
        assertEquals("8585", get(info, "port"));
        assertEquals("Administrator", get(info, "user"));
        assertEquals("manage", get(info, "pass"));
    }

    @Test
    void getDbInfoGivesThePoolOfAFunction() throws Exception {
        IData out = invoke("wm.administrator.util:getDbInfo", "functionName", "ProcessAudit");
        assertTrue(string(out, "url").startsWith("jdbc:postgresql://127.0.0.1"));
        assertEquals(Boolean.TRUE, get(out, "status"));

        IData unknown = data("functionName", "NoSuchFunction");
        // The pipeline goes straight to Service.doInvoke instead of through Host.invoke, so the
        // test still holds it after the ServiceException and can read status.
        assertThrows(ServiceException.class, () -> com.wm.app.b2b.server.Service.doInvoke("wm.administrator.util", "getDbInfo", unknown));
        // The service is expected to set status to FALSE in the caller's pipeline before it
        // throws.
        assertEquals(Boolean.FALSE, get(unknown, "status"));
    }

    @Test
    void getCalendarListListsTheCorporateCalendars() throws Exception {
        IData[] list = (IData[]) get(invoke("wm.administrator.util:getCalendarList"), "AliasList");
        // Two calendars are expected, with "Payroll" second.
        assertEquals(2, list.length);
        assertEquals("Payroll", string(list[1], "CalendarAlias"));
    }

    @Test
    void getKeysListsTheStoredKeysWithThePrefix() throws Exception {
        // Two keys share the "ls." prefix and one does not, so the filter has something to
        // exclude.
        for (String key : new String[] {"ls.one", "ls.two", "other"})
            invoke("pub.storage:put", "storeName", "UtilTest", "key", key, "value", "x");
        String[] found = (String[]) get(invoke("wm.administrator.repo:getKeys", "storeName", "UtilTest", "type", "ls."), "keys");
        // The order is part of the assertion: "ls.one" comes before "ls.two".
        assertArrayEquals(new String[] {"ls.one", "ls.two"}, found);
    }
}
