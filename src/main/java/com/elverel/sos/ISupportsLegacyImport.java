package com.elverel.sos;

import java.util.List;

/**
 * A type that can bring items kept the old way into storage, one reference id at a time. The
 * reconciler imports them with the budget it has left.
 */
public interface ISupportsLegacyImport {
    /** The reference ids still to import; null or empty when there are none. */
    List<Integer> listLegacyReferenceIds() throws Exception;

    void importLegacy(int referenceId) throws Exception;
}
