package wm;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static wm.Host.data;
import static wm.Host.keys;

import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import wm.designer.ModelerUtils;

/** The cursor and dispatch rules that the package's services rest on. */
class HostRulesTest {
    @Test
    void cursorWalksEveryEntryOnceAndFirstThenDeleteEmpties() {
        IData d = data("a", "1", "b", "2", "a", "3");
        IDataCursor c = d.getCursor();
        List<Object> seen = new ArrayList<>();
        while (c.hasMoreData()) {
            c.next();
            seen.add(c.getValue());
        }
        assertEquals(List.of("1", "2", "3"), seen);
        assertFalse(c.next());
        assertNull(c.getValue());
        assertFalse(c.first("missing"));
        assertNull(c.getValue());

        ModelerUtils.clearPipeline(d);
        assertEquals(0, keys(d).length);
    }

    @Test
    void insertAfterFollowsTheCurrentEntry() {
        IData d = data("a", "1", "c", "3");
        IDataCursor c = d.getCursor();
        c.first("a");
        c.insertAfter("b", "2");
        c.insertAfter("b2", "2");
        assertArrayEquals(new String[] {"a", "b", "b2", "c"}, keys(d));
    }

    @Test
    void dispatchRunsOnTheGivenPipelineAndWrapsFailures() throws Exception {
        IData pipeline = data();
        assertSame(pipeline, Service.doInvoke("wm.administrator.util", "getCurrentUser", pipeline));
        ServiceException e = assertThrows(ServiceException.class, () -> Service.doInvoke("wm.administrator.util", "noSuchService", data()));
        assertTrue(e.getCause() instanceof NoSuchMethodException);
        assertThrows(ServiceException.class, () -> Service.doInvoke("no.such.Folder", "service", data()));
    }
}
