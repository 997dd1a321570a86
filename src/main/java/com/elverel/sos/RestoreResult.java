package com.elverel.sos;

import java.util.List;

/**
 * What one restore run did over all types: the items already in the store, how many items were
 * restored, and how many were duplicates.
 */
public class RestoreResult {
    private final List<RestoreFailure> m_duplicates;
    private final int m_totalNumRestored;
    private final int m_totalDuplicates;

    public RestoreResult(List<RestoreFailure> duplicates, int totalNumRestored, int totalDuplicates) {
        m_duplicates = duplicates;
        m_totalNumRestored = totalNumRestored;
        m_totalDuplicates = totalDuplicates;
    }

    public List<RestoreFailure> getDuplicates() {
        return m_duplicates;
    }

    public int getTotalNumRestored() {
        return m_totalNumRestored;
    }

    public int getTotalDuplicates() {
        return m_totalDuplicates;
    }

    @Override
    public String toString() {
        return "RestoreResult(restored=" + m_totalNumRestored + ", duplicates=" + m_totalDuplicates + ", items="
            + m_duplicates + ")";
    }
}
