/*
 * Carries the fixed totals of one reconcile run from the code that counts them to logResult, which
 * hands each total to the structured logger. The fields are set once in the constructor and
 * exposed through getters only. Item and byte totals are long, while the provider failure and
 * virtual folder counts are int.
 */
package com.elverel.sos.reconciler;

import com.elverel.utils.logging.StructuredLogger;

/**
 * Totals of one reconcile run.
 */
public class ReconcileResult {
    /**
     * The number of items the run looked at. It is an int, unlike the long per-outcome totals
     * below.
     */
    private final int m_itemCount;
    private final long m_numReconciled;
    private final long m_numConflicts;
    private final long m_numUploaded;
    private final long m_sizeOfUploaded;
    private final long m_numDeleted;
    private final long m_sizeOfDeleted;
    private final long m_numImported;
    private final long m_numErrors;
    /**
     * True when the run stopped early, so the totals may not cover every item.
     */
    private final boolean m_interrupted;
    /**
     * The count of list failures reported by providers, logged under the key providerListFailure.
     */
    private final int m_numProviderListFailure;
    /**
     * Logged under the key virtualFolderCount, not under this field's name.
     */
    private final int m_numVirtualFolders;
    private final int m_numFilesInVirtualFolder;
    private final int m_numVirtualFoldersDeleted;
    private final int m_numVirtualFolderErrors;

    /**
     * All fifteen values are positional, and many are of the same type, so swapping two of them
     * compiles and silently mislabels totals in the log. Keep this order in step with the field
     * list and with every caller when adding a total.
     */
    public ReconcileResult(int itemCount, long numReconciled, long numConflicts, long numUploaded, long sizeOfUploaded,
                           long numDeleted, long sizeOfDeleted, long numImported, long numErrors, boolean interrupted,
                           int numProviderListFailure, int numVirtualFolders, int numFilesInVirtualFolder,
                           int numVirtualFoldersDeleted, int numVirtualFolderErrors) {
        m_itemCount = itemCount;
        m_numReconciled = numReconciled;
        m_numConflicts = numConflicts;
        m_numUploaded = numUploaded;
        m_sizeOfUploaded = sizeOfUploaded;
        m_numDeleted = numDeleted;
        m_sizeOfDeleted = sizeOfDeleted;
        m_numImported = numImported;
        m_numErrors = numErrors;
        m_interrupted = interrupted;
        m_numProviderListFailure = numProviderListFailure;
        m_numVirtualFolders = numVirtualFolders;
        m_numFilesInVirtualFolder = numFilesInVirtualFolder;
        m_numVirtualFoldersDeleted = numVirtualFoldersDeleted;
        m_numVirtualFolderErrors = numVirtualFolderErrors;
    }

    public int getItemCount() {
        return m_itemCount;
    }

    public long getNumReconciled() {
        return m_numReconciled;
    }

    public long getNumConflicts() {
        return m_numConflicts;
    }

    public long getNumUploaded() {
        return m_numUploaded;
    }

    public long getSizeOfUploaded() {
        return m_sizeOfUploaded;
    }

    public long getNumDeleted() {
        return m_numDeleted;
    }

    public long getSizeOfDeleted() {
        return m_sizeOfDeleted;
    }

    public long getNumImported() {
        return m_numImported;
    }

    public long getNumErrors() {
        return m_numErrors;
    }

    public boolean isInterrupted() {
        return m_interrupted;
    }

    public int getNumProviderListFailure() {
        return m_numProviderListFailure;
    }

    public int getNumVirtualFolders() {
        return m_numVirtualFolders;
    }

    public int getNumFilesInVirtualFolder() {
        return m_numFilesInVirtualFolder;
    }

    public int getNumVirtualFoldersDeleted() {
        return m_numVirtualFoldersDeleted;
    }

    public int getNumVirtualFolderErrors() {
        return m_numVirtualFolderErrors;
    }

    /**
     * Adds all fifteen totals to the structured logger's current entry and writes nothing by
     * itself. Several keys differ from the field names: providerListFailure, virtualFolderCount
     * and the virtual folder deletion key. Log searches must use these strings, so renaming one
     * breaks existing queries. A new field needs its own line here, or it never reaches the log.
     */
    public void logResult() {
        StructuredLogger.addData("itemCount", m_itemCount);
        StructuredLogger.addData("numReconciled", m_numReconciled);
        StructuredLogger.addData("numConflicts", m_numConflicts);
        StructuredLogger.addData("numUploaded", m_numUploaded);
        StructuredLogger.addData("sizeOfUploaded", m_sizeOfUploaded);
        StructuredLogger.addData("numDeleted", m_numDeleted);
        StructuredLogger.addData("sizeOfDeleted", m_sizeOfDeleted);
        StructuredLogger.addData("numImported", m_numImported);
        StructuredLogger.addData("numErrors", m_numErrors);
        StructuredLogger.addData("interrupted", m_interrupted);
        StructuredLogger.addData("providerListFailure", m_numProviderListFailure);
        StructuredLogger.addData("virtualFolderCount", m_numVirtualFolders);
        StructuredLogger.addData("numFilesInVirtualFolder", m_numFilesInVirtualFolder);
        StructuredLogger.addData("numVirtaulFoldersDeleted", m_numVirtualFoldersDeleted);
        StructuredLogger.addData("numVirtualFolderErrors", m_numVirtualFolderErrors);
    }
}
