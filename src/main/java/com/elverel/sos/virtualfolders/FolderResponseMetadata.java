/*
 * Holds a stored virtual folder's file list and last change time exactly as given at construction;
 * the getters return those same references with no copying or null checks.
 */
package com.elverel.sos.virtualfolders;

import java.util.Date;
import java.util.List;

/**
 * A stored virtual folder: its files and when it last changed.
 */
public class FolderResponseMetadata {
    private final List<FileResponseMetadata> m_files;
    private final Date m_lastUpdatedAt;

    public FolderResponseMetadata(List<FileResponseMetadata> files, Date lastUpdatedAt) {
        m_files = files;
        m_lastUpdatedAt = lastUpdatedAt;
    }

    public List<FileResponseMetadata> getFiles() {
        return m_files;
    }

    public Date getLastUpdatedAt() {
        return m_lastUpdatedAt;
    }
}
