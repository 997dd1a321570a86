package com.elverel.sos.interfaces;

import java.util.Collections;
import java.util.List;

/**
 * One page of item identifiers, each with its own site. Null items mean an empty page; paging
 * stops at an empty page.
 */
public class ListResultV2 {
    private final List<SosItemIdentifier> m_items;
    private final long m_errors;

    public ListResultV2(List<SosItemIdentifier> items) {
        this(items, 0);
    }

    public ListResultV2(List<SosItemIdentifier> items, long errors) {
        m_items = items == null ? Collections.emptyList() : items;
        m_errors = errors;
    }

    public List<SosItemIdentifier> getItems() {
        return m_items;
    }

    public boolean isEmpty() {
        return m_items.isEmpty();
    }

    public long getErrors() {
        return m_errors;
    }
}
