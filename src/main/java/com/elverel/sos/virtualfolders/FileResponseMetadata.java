package com.elverel.sos.virtualfolders;

import java.nio.file.Path;

/**
 * A file of a stored virtual folder: the item's id and its path relative to the folder.
 */
public class FileResponseMetadata {
    private final String m_id;
    private final Path m_relativePath;

    public FileResponseMetadata(String id, Path relativePath) {
        m_id = id;
        m_relativePath = relativePath;
    }

    public String getId() {
        return m_id;
    }

    public Path getRelativePath() {
        return m_relativePath;
    }
}
