package com.elverel.sos;

import java.util.Collections;
import java.util.List;

/**
 * One page of ids. Null items mean an empty page; paging stops at a null or empty page.
 */
public class ListResult {
    private final List<String> m_items;
    private final long m_errors;

    public ListResult(List<String> items) {
        this(items, 0);
    }

    public ListResult(List<String> items, long errors) {
        m_items = items == null ? Collections.emptyList() : items;
        m_errors = errors;
    }

    public List<String> getItems() {
        return m_items;
    }

    public boolean isEmpty() {
        return m_items.isEmpty();
    }

    public long getErrors() {
        return m_errors;
    }
}
