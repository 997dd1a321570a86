/*
 * Immutable totals of one bulk delete: the items deleted, their combined size in bytes, the
 * errors, and the provider or cache name that toString puts first.
 */
package com.elverel.sos;

/**
 * Totals of a deletion of several items by one provider or cache.
 */
public class DeleteListResult {
    private final long m_numDeleted;
    private final long m_sizeOfDeleted;
    private final long m_numErrors;
    private final String m_providerName;

    public DeleteListResult(long numDeleted, long sizeOfDeleted, long numErrors, String providerName) {
        m_numDeleted = numDeleted;
        m_sizeOfDeleted = sizeOfDeleted;
        m_numErrors = numErrors;
        m_providerName = providerName;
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

    public String getProviderName() {
        return m_providerName;
    }

    @Override
    public String toString() {
        // For "fs" with 3 deleted, 1024 bytes and 0 errors, this reads "fs: deleted 3 (1024
        // bytes), 0 errors".
        return m_providerName + ": deleted " + m_numDeleted + " (" + m_sizeOfDeleted + " bytes), " + m_numErrors + " errors";
    }
}
