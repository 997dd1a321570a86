package com.elverel.sos;

import java.util.List;
import java.util.Set;

/**
 * What one archive run did over all types: the items not written, how many were written, the
 * number of errors (one per item not written and one per type whose filter failed), and the types
 * whose filter failed.
 */
public class ArchiveResult {
    private final List<TypeArchiveFailure> m_failures;
    private final int m_totalArchived;
    private final int m_totalErrors;
    private final Set<String> m_failedFilterForTypes;

    public ArchiveResult(List<TypeArchiveFailure> failures, int totalArchived, int totalErrors,
                         Set<String> failedFilterForTypes) {
        m_failures = failures;
        m_totalArchived = totalArchived;
        m_totalErrors = totalErrors;
        m_failedFilterForTypes = failedFilterForTypes;
    }

    public List<TypeArchiveFailure> getFailures() {
        return m_failures;
    }

    public int getTotalArchived() {
        return m_totalArchived;
    }

    public int getTotalErrors() {
        return m_totalErrors;
    }

    public Set<String> getFailedFilterForTypes() {
        return m_failedFilterForTypes;
    }

    @Override
    public String toString() {
        return "ArchiveResult(archived=" + m_totalArchived + ", errors=" + m_totalErrors + ", failures=" + m_failures
            + ", failedFilterForTypes=" + m_failedFilterForTypes + ")";
    }
}
