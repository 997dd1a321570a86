/*
 * Carries the fixed totals of one reap from the code that counts them to logResult, which hands
 * each total to the structured logger. Every field is set once in the constructor and read through
 * a getter, and the object has no setters.
 */
package com.elverel.sos.reconciler;

import com.elverel.utils.logging.StructuredLogger;

/**
 * Totals of one reap. numItems counts the ids the type named; the delete totals count the ids sent
 * to the providers (folders replaced by their files), summed over all providers.
 */
public class ReapResult {
    private final int m_numItems;
    private final long m_numDeleted;
    private final long m_sizeOfDeleted;
    private final long m_numErrors;
    /**
     * True when the reap stopped before handling every item, so the other totals may be partial.
     */
    private final boolean m_interrupted;
    private final long m_numVirtualFolders;
    private final long m_numVirtualFoldersDeleted;
    private final long m_numVirtualFolderErrors;

    /** Nothing reaped. */
    public ReapResult() {
        // All eight totals are zero and the reap is not marked interrupted.
        this(0, 0, 0, 0, false, 0, 0, 0);
    }

    /**
     * The eight values are positional and seven of them are numbers, so swapping two arguments of
     * the same type compiles and silently mislabels the totals. Check the order against the field
     * list when adding a total.
     */
    public ReapResult(int numItems, long numDeleted, long sizeOfDeleted, long numErrors, boolean interrupted,
                      long numVirtualFolders, long numVirtualFoldersDeleted, long numVirtualFolderErrors) {
        m_numItems = numItems;
        m_numDeleted = numDeleted;
        m_sizeOfDeleted = sizeOfDeleted;
        m_numErrors = numErrors;
        m_interrupted = interrupted;
        m_numVirtualFolders = numVirtualFolders;
        m_numVirtualFoldersDeleted = numVirtualFoldersDeleted;
        m_numVirtualFolderErrors = numVirtualFolderErrors;
    }

    public int getNumItems() {
        return m_numItems;
    }

    public long getNumDeleted() {
        return m_numDeleted;
    }

    public long getSizeOfDeleted() {
        return m_sizeOfDeleted;
    }

    public long getNumErrors() {
        return m_numErrors;
    }

    public boolean isInterrupted() {
        return m_interrupted;
    }

    public long getNumVirtualFolders() {
        return m_numVirtualFolders;
    }

    public long getNumVirtualFoldersDeleted() {
        return m_numVirtualFoldersDeleted;
    }

    public long getNumVirtualFolderErrors() {
        return m_numVirtualFolderErrors;
    }

    /**
     * Adds the eight totals to the structured logger's current entry and writes nothing by itself.
     * A new total needs its own line here, or it never reaches the log. The key strings are what
     * log searches match, so renaming one breaks existing queries.
     */
    public void logResult() {
        StructuredLogger.addData("numItems", m_numItems);
        StructuredLogger.addData("numDeleted", m_numDeleted);
        StructuredLogger.addData("sizeOfDeleted", m_sizeOfDeleted);
        StructuredLogger.addData("numErrors", m_numErrors);
        StructuredLogger.addData("interrupted", m_interrupted);
        StructuredLogger.addData("numVirtualFolders", m_numVirtualFolders);
        StructuredLogger.addData("numVirtaulFoldersDeleted", m_numVirtualFoldersDeleted);
        StructuredLogger.addData("numVirtaulFolderErrors", m_numVirtualFolderErrors);
    }
}
