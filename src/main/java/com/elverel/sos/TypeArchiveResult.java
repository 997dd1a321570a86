package com.elverel.sos;

import java.util.List;
import java.util.stream.Collectors;

/**
 * What archiving one type did: the items it could not write, how many it wrote, and whether a
 * provider's filter failed, in which case nothing of the type was written.
 */
public class TypeArchiveResult {
    private final List<TypeArchiveFailure> m_failedIdsWithType;
    private final int m_numObjectsArchived;
    private final boolean m_filterFailed;

    /** failedIds are "type/id" strings. */
    public TypeArchiveResult(List<String> failedIds, int numObjectsArchived, boolean filterFailed) {
        m_failedIdsWithType = failedIds.stream().map(TypeArchiveFailure::fromTypeAndId).collect(Collectors.toList());
        m_numObjectsArchived = numObjectsArchived;
        m_filterFailed = filterFailed;
    }

    public List<TypeArchiveFailure> getFailedIdsWithType() {
        return m_failedIdsWithType;
    }

    public int getNumObjectsArchived() {
        return m_numObjectsArchived;
    }

    public boolean didFilterFail() {
        return m_filterFailed;
    }
}
