package com.elverel.sos;

import java.util.List;
import java.util.stream.Collectors;

/**
 * What restoring one type did: the items already in the store, and how many it restored.
 */
public class TypeRestoreResult {
    private final List<RestoreFailure> m_duplicatesWithType;
    private final int m_numRestoredObjects;

    /** duplicates are "type/id" strings. */
    public TypeRestoreResult(List<String> duplicates, int numRestoredObjects) {
        m_duplicatesWithType = duplicates.stream().map(RestoreFailure::fromTypeAndId).collect(Collectors.toList());
        m_numRestoredObjects = numRestoredObjects;
    }

    public List<RestoreFailure> getDuplicatesWithType() {
        return m_duplicatesWithType;
    }

    public int getNumRestoredObjects() {
        return m_numRestoredObjects;
    }
}
