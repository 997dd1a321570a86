/*
 * Holds one type's storage settings as final fields set once in the constructor, read back through
 * getters and printed by toString.
 */
package com.elverel.sos;

import java.util.Collections;
import java.util.List;

/**
 * How one type is stored: its providers by name in order (primary first), its cache, and its
 * switches.
 */
public class TypeConfiguration {
    private final List<String> m_providerNames;
    private final String m_cacheName;
    private final boolean m_siteIsolationEnabled;
    private final boolean m_writeToSecondaries;
    private final boolean m_archiveDisabled;

    public TypeConfiguration(List<String> providerNames, String cacheName, boolean siteIsolationEnabled,
                             boolean writeToSecondaries, boolean archiveDisabled) {
        // A null provider list becomes an empty list, so getProviderNames never returns null; a
        // non-null list is kept as passed, not copied, so later changes to it show through.
        m_providerNames = providerNames == null ? Collections.emptyList() : providerNames;
        // The cache name is stored unchecked and may be null.
        m_cacheName = cacheName;
        m_siteIsolationEnabled = siteIsolationEnabled;
        m_writeToSecondaries = writeToSecondaries;
        m_archiveDisabled = archiveDisabled;
    }

    public List<String> getProviderNames() {
        return m_providerNames;
    }

    public String getCacheName() {
        return m_cacheName;
    }

    public boolean getSiteIsolationEnabled() {
        return m_siteIsolationEnabled;
    }

    public boolean getWriteToSecondaries() {
        return m_writeToSecondaries;
    }

    public boolean isArchiveDisabled() {
        return m_archiveDisabled;
    }

    @Override
    public String toString() {
        // The provider list prints through List.toString; for example, providers a and b with
        // cache c give "TypeConfiguration(providers=[a, b], cache=c, ...)".
        return "TypeConfiguration(providers=" + m_providerNames + ", cache=" + m_cacheName + ", siteIsolation="
            + m_siteIsolationEnabled + ", writeToSecondaries=" + m_writeToSecondaries + ", archiveDisabled="
            + m_archiveDisabled + ")";
    }
}
