/*
 * Carries what is needed to create one virtual folder, put together through the mutable Builder
 * and copied field by field by the private constructor when build() runs. The files list is taken
 * by reference, so later changes to the list given to withFiles show through getFiles.
 */
package com.elverel.sos.virtualfolders;

import java.util.ArrayList;
import java.util.List;

/**
 * A virtual folder to create: its id, its site and its files.
 */
public class FolderRequestMetadata {
    private final String m_id;
    private final int m_siteId;
    private final String m_siteLuid;
    private final List<FileRequestMetadata> m_files;

    private FolderRequestMetadata(Builder builder) {
        m_id = builder.m_id;
        m_siteId = builder.m_siteId;
        m_siteLuid = builder.m_siteLuid;
        // The built object and the builder share one list, and building twice from the same
        // builder shares it again.
        m_files = builder.m_files;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getId() {
        return m_id;
    }

    public int getSiteId() {
        return m_siteId;
    }

    /** Null for folders created through the deprecated site-id calls. */
    public String getSiteLuid() {
        return m_siteLuid;
    }

    public List<FileRequestMetadata> getFiles() {
        return m_files;
    }

    public static class Builder {
        private String m_id;
        /**
         * Stays 0 when withSiteId is never called.
         */
        private int m_siteId;
        private String m_siteLuid;
        /**
         * Starts empty, so a folder built without withFiles has an empty list rather than null;
         * withFiles(null) replaces it with null.
         */
        private List<FileRequestMetadata> m_files = new ArrayList<>();

        public Builder withId(String id) {
            m_id = id;
            return this;
        }

        public Builder withSiteId(int siteId) {
            m_siteId = siteId;
            return this;
        }

        public Builder withSiteLuid(String siteLuid) {
            m_siteLuid = siteLuid;
            return this;
        }

        public Builder withFiles(List<FileRequestMetadata> files) {
            m_files = files;
            return this;
        }

        public FolderRequestMetadata build() {
            return new FolderRequestMetadata(this);
        }
    }
}
