package com.elverel.sos.virtualfolders;

import java.nio.file.Path;
import java.util.Objects;

/**
 * A file of a virtual folder as a caller gives it: the stored item's id and its path relative to
 * the folder. A file to delete carries its path alone.
 */
public class FileRequestMetadata {
    private final String m_id;
    private final Path m_relativePath;

    private FileRequestMetadata(String id, Path relativePath) {
        m_id = id;
        m_relativePath = relativePath;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getId() {
        return m_id;
    }

    public Path getRelativePath() {
        return m_relativePath;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof FileRequestMetadata)) {
            return false;
        }
        FileRequestMetadata that = (FileRequestMetadata) other;
        return Objects.equals(m_id, that.m_id) && Objects.equals(m_relativePath, that.m_relativePath);
    }

    @Override
    public int hashCode() {
        return Objects.hash(m_id, m_relativePath);
    }

    public static class Builder {
        private String m_id;
        private Path m_relativePath;

        public Builder withId(String id) {
            m_id = id;
            return this;
        }

        public Builder withRelativePath(Path relativePath) {
            m_relativePath = relativePath;
            return this;
        }

        public FileRequestMetadata build() {
            return new FileRequestMetadata(m_id, m_relativePath);
        }
    }
}
