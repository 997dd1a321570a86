/*
 * Wraps a stored item's path in a File whose delete, deleteOnExit, renameTo, setLastModified and
 * both setWritable overloads throw UnsupportedOperationException naming the path, rather than
 * returning false; reads go to File unchanged.
 */
package com.elverel.sos;

import java.io.File;

/**
 * A view of a stored file or folder that the caller must not change: the methods that would
 * change it refuse.
 */
public class ReadOnlyFile extends File {
    private final boolean m_isFile;

    public ReadOnlyFile(File file, boolean isFile) {
        // Only the path is taken from file, so each later read looks at the disk afresh.
        super(file.getPath());
        m_isFile = isFile;
    }

    @Override
    public boolean isFile() {
        // True needs both the flag and a regular file on disk, so an instance built with isFile
        // false reports false even for a file.
        return m_isFile && super.isFile();
    }

    @Override
    public boolean delete() {
        throw new UnsupportedOperationException("read-only file " + getPath());
    }

    @Override
    public void deleteOnExit() {
        throw new UnsupportedOperationException("read-only file " + getPath());
    }

    @Override
    public boolean renameTo(File dest) {
        throw new UnsupportedOperationException("read-only file " + getPath());
    }

    @Override
    public boolean setLastModified(long time) {
        throw new UnsupportedOperationException("read-only file " + getPath());
    }

    @Override
    public boolean setWritable(boolean writable, boolean ownerOnly) {
        throw new UnsupportedOperationException("read-only file " + getPath());
    }

    @Override
    public boolean setWritable(boolean writable) {
        throw new UnsupportedOperationException("read-only file " + getPath());
    }
}
