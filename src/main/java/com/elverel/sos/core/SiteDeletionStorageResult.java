/*
 * Holds the outcome of deleting one site's content from a storage: the bytes freed, how many were
 * deleted, an error count, and the items and virtual folders left behind. Values are set on the
 * Builder, and build copies them into an immutable result. TypeAndId names each leftover by its
 * type and id.
 */
package com.elverel.sos.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * What deleting one site's content from a storage freed and left over.
 */
public class SiteDeletionStorageResult {
    private final long m_size;
    private final int m_count;
    private final int m_errors;
    private final List<TypeAndId> m_notDeletedItems;
    private final List<TypeAndId> m_notDeletedVirtualFolders;

    private SiteDeletionStorageResult(Builder builder) {
        m_size = builder.m_size;
        m_count = builder.m_count;
        m_errors = builder.m_errors;
        // The builder's list is copied and wrapped read-only, so later changes to the list handed
        // to the builder do not reach the result. A null list throws NullPointerException here.
        m_notDeletedItems = Collections.unmodifiableList(new ArrayList<>(builder.m_notDeletedItems));
        m_notDeletedVirtualFolders = Collections.unmodifiableList(new ArrayList<>(builder.m_notDeletedVirtualFolders));
    }

    public static Builder builder() {
        return new Builder();
    }

    /** Bytes freed. */
    public long getSize() {
        return m_size;
    }

    /** Items and virtual folders deleted. */
    public int getCount() {
        return m_count;
    }

    /**
     * Set independently of the count and the not-deleted lists.
     */
    public int getErrors() {
        return m_errors;
    }

    public List<TypeAndId> getNotDeletedItems() {
        return m_notDeletedItems;
    }

    public List<TypeAndId> getNotDeletedVirtualFolders() {
        return m_notDeletedVirtualFolders;
    }

    @Override
    public String toString() {
        // Example: count 3, size 2048, no errors and one item left of type t with id 7 give
        // "deleted 3 (2048 bytes), 0 errors, not deleted items [t/7], not deleted virtual folders
        // []".
        return "deleted " + m_count + " (" + m_size + " bytes), " + m_errors + " errors, not deleted items "
            + m_notDeletedItems + ", not deleted virtual folders " + m_notDeletedVirtualFolders;
    }

    /**
     * Each setter returns the builder, and the last call to a setter wins. Fields left unset stay
     * zero or an empty list. The caller's lists are stored as given until build copies them.
     */
    public static class Builder {
        private long m_size;
        private int m_count;
        private int m_errors;
        private List<TypeAndId> m_notDeletedItems = Collections.emptyList();
        private List<TypeAndId> m_notDeletedVirtualFolders = Collections.emptyList();

        public Builder withSize(long size) {
            m_size = size;
            return this;
        }

        public Builder withCount(int count) {
            m_count = count;
            return this;
        }

        public Builder withErrors(int errors) {
            m_errors = errors;
            return this;
        }

        public Builder withNotDeletedItems(List<TypeAndId> items) {
            m_notDeletedItems = items;
            return this;
        }

        public Builder withNotDeletedVirtualFolders(List<TypeAndId> folders) {
            m_notDeletedVirtualFolders = folders;
            return this;
        }

        public SiteDeletionStorageResult build() {
            return new SiteDeletionStorageResult(this);
        }
    }

    public static class TypeAndId {
        private final String m_type;
        private final String m_id;

        public TypeAndId(String type, String id) {
            m_type = type;
            m_id = id;
        }

        public String getType() {
            return m_type;
        }

        public String getId() {
            return m_id;
        }

        @Override
        public String toString() {
            return m_type + "/" + m_id;
        }
    }
}
