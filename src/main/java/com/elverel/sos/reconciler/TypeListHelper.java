package com.elverel.sos.reconciler;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.elverel.sos.Type;
import com.elverel.sos.interfaces.SosItemIdentifier;
import com.elverel.sos.interfaces.type.ISupportsListAll;
import com.elverel.sos.interfaces.type.ISupportsListPaged;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lists a type's items with their sites, page by page, for the reaper and the reconciler.
 */
public class TypeListHelper {
    private final Logger m_logger;
    private final Type m_type;
    private final int m_listPageSize;

    /**
     * A listPageSize that is not positive asks for all items at once, as Type.list does.
     */
    public TypeListHelper(Type type, int listPageSize) {
        Preconditions.checkArgument(type != null, "type is null");
        m_type = type;
        m_listPageSize = listPageSize;
        m_logger = LoggerFactory.getLogger(getClass().getName() + "." + type.getName());
    }

    /** True when the type lists its items with their sites. */
    public boolean isV2Type() {
        return m_type instanceof ISupportsListPaged || m_type instanceof ISupportsListAll;
    }

    /**
     * One collection per page, each item with its own site context. A paged type is asked for
     * pages of listPageSize until a shorter one comes; a type that lists all at once gives one
     * page. Throws when the type gives no list.
     */
    public Iterator<Collection<SosItemIdentifier>> getV2Iterator() {
        Preconditions.checkState(isV2Type(), "%s lists no items with their sites", m_type);
        if (m_type instanceof ISupportsListAll && (m_listPageSize <= 0 || !(m_type instanceof ISupportsListPaged))) {
            Collection<SosItemIdentifier> items = ((ISupportsListAll) m_type).listAll();
            if (items == null) {
                throw new RuntimeException(m_type + " failed to return a list of items");
            }
            return Collections.singletonList(cleanInvalidIdFromList(items)).iterator();
        }
        return new PageIterator((ISupportsListPaged) m_type);
    }

    /**
     * Drops null identifiers and those with a null or empty id. A collection with none of them is
     * returned unchanged.
     */
    public Collection<SosItemIdentifier> cleanInvalidIdFromList(Collection<SosItemIdentifier> ids) {
        if (ids.stream().noneMatch(x -> x == null || Strings.isNullOrEmpty(x.getId()))) {
            return ids;
        }
        List<SosItemIdentifier> validIds = new ArrayList<>();
        SosItemIdentifier previousItem = null;
        for (SosItemIdentifier item : ids) {
            if (item == null || Strings.isNullOrEmpty(item.getId())) {
                m_logger.warn("ID list contains an unexpected null or empty id. The immediately previous ID in the list was {}.",
                        previousItem == null ? "(no previous item)" : previousItem);
            } else {
                previousItem = item;
                validIds.add(item);
            }
        }
        return validIds;
    }

    private class PageIterator implements Iterator<Collection<SosItemIdentifier>> {
        private final ISupportsListPaged m_pagedType;
        private List<SosItemIdentifier> m_next;
        private int m_offset = 0;
        private boolean m_done = false;

        PageIterator(ISupportsListPaged pagedType) {
            m_pagedType = pagedType;
        }

        @Override
        public boolean hasNext() {
            if (m_next == null && !m_done) {
                List<SosItemIdentifier> page = m_pagedType.listPaged(m_offset, m_listPageSize);
                if (page == null) {
                    throw new RuntimeException(m_type + " failed to return a list of items");
                }
                m_offset += page.size();
                // A page shorter than the page size is the last; so is the one answer to a
                // request for all.
                m_done = m_listPageSize <= 0 || page.size() < m_listPageSize;
                m_next = page.isEmpty() ? null : page;
            }
            return m_next != null;
        }

        @Override
        public Collection<SosItemIdentifier> next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            Collection<SosItemIdentifier> page = cleanInvalidIdFromList(m_next);
            m_next = null;
            return page;
        }
    }
}
