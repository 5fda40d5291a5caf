// Stand-in for the host server's in-memory IData. Cursor rules: a new cursor sits before the
// first entry; next() and first(key) move and return whether they landed; hasMoreData() is true
// while an entry lies at or after the position (after next() or first(key) the position is past
// the entry landed on, after first() or delete() it is on it); getValue() after a failed move is null.
package com.wm.data;

import java.util.ArrayList;
import java.util.List;

public class ISMemDataImpl implements IData {
    final List<Object[]> entries = new ArrayList<>();

    public IDataCursor getCursor() {
        return new Cursor();
    }

    public ISMemDataImpl copy() {
        ISMemDataImpl copy = new ISMemDataImpl();
        for (Object[] e : entries) copy.entries.add(e.clone());
        return copy;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        for (Object[] e : entries) sb.append(sb.length() > 1 ? ", " : "").append(e[0]).append('=').append(e[1]);
        return sb.append('}').toString();
    }

    private class Cursor implements IDataCursor {
        private int current = -1;
        private int position = 0;

        private boolean land(int index, int newPosition) {
            current = index;
            position = newPosition;
            return index >= 0 && index < entries.size();
        }

        public boolean first() {
            return land(entries.isEmpty() ? -1 : 0, 0);
        }

        public boolean first(String key) {
            for (int i = 0; i < entries.size(); i++)
                if (entries.get(i)[0].equals(key)) return land(i, i + 1);
            return land(-1, position);
        }

        public boolean next() {
            int i = Math.min(current + 1, entries.size());
            return land(i, i + 1);
        }

        public boolean hasMoreData() {
            return position < entries.size();
        }

        private Object[] entry() {
            return current >= 0 && current < entries.size() ? entries.get(current) : null;
        }

        public String getKey() {
            Object[] e = entry();
            return e == null ? null : (String) e[0];
        }

        public Object getValue() {
            Object[] e = entry();
            return e == null ? null : e[1];
        }

        public void setKey(String key) {
            entry()[0] = key;
        }

        public void setValue(Object value) {
            entry()[1] = value;
        }

        public void insertAfter(String key, Object value) {
            int i = current < 0 ? 0 : Math.min(current + 1, entries.size());
            entries.add(i, new Object[] {key, value});
            land(i, i + 1);
        }

        public boolean delete() {
            if (entry() == null) return false;
            entries.remove(current);
            position = current;
            return true;
        }

        /**
         * This does nothing here; on the host server, destroy releases the cursor, which must not
         * be used after.
         */
        public void destroy() {
        }
    }
}
