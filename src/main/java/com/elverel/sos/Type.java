package com.elverel.sos;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * A data type of the application that uses the library: its name and the ids of its items.
 */
public abstract class Type {
    private final String m_name;

    protected Type(String name) {
        m_name = name;
    }

    public String getName() {
        return m_name;
    }

    /** A fresh unique id for a new item of this type. */
    public String generateId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /** Every id of the type, or null when they cannot be listed. */
    public abstract List<String> list();

    /**
     * The page of type's ids after last, at most pageSize of them (all when pageSize is not
     * positive); null when the type cannot list its ids.
     */
    public static TypeListResult list(Type type, TypeListResult last, int pageSize) {
        List<String> ids = type.list();
        if (ids == null) {
            return null;
        }
        int from = (int) Math.max(0, last.getNextStartId());
        int to = pageSize > 0 ? Math.min(ids.size(), from + pageSize) : ids.size();
        return new TypeListResult(ids.subList(Math.min(from, to), to), to < ids.size() ? to : -1);
    }

    @Override
    public String toString() {
        return "type." + m_name;
    }

    /**
     * One page of a type's ids and where the next page starts: 0 or more while pages remain,
     * negative once the listing is done.
     */
    public static class TypeListResult {
        private final List<String> m_stringIds;
        private final long m_nextStartId;

        /** A listing not started yet. */
        public TypeListResult() {
            this(Collections.emptyList(), 0);
        }

        public TypeListResult(List<String> stringIds, long nextStartId) {
            m_stringIds = stringIds;
            m_nextStartId = nextStartId;
        }

        public List<String> getStringIds() {
            return m_stringIds;
        }

        public long getNextStartId() {
            return m_nextStartId;
        }
    }
}
