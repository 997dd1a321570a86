/*
 * Immutable ISosSiteContext holding an optional numeric site id and an optional LUID, each exposed
 * as an Optional. Equality compares both values through the interface getters.
 */
package com.elverel.sos.core;

import com.elverel.sos.interfaces.ISosSiteContext;

import java.util.Objects;
import java.util.Optional;

/**
 * Immutable site context. Two contexts are equal when their site ids and LUIDs are equal, so
 * contexts rebuilt from stored data match the caller's own.
 */
public class SosSiteContext implements ISosSiteContext {
    private final Integer m_siteId;
    private final String m_siteLuid;

    public SosSiteContext(String siteLuid) {
        // LUID-only context: the site id stays null, so getSiteId is empty.
        this(null, siteLuid);
    }

    public SosSiteContext(Integer siteId, String siteLuid) {
        m_siteId = siteId;
        m_siteLuid = siteLuid;
    }

    @Override
    public Optional<String> getSiteLuid() {
        return Optional.ofNullable(m_siteLuid);
    }

    @Override
    public Optional<Integer> getSiteId() {
        return Optional.ofNullable(m_siteId);
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof ISosSiteContext)) {
            return false;
        }
        ISosSiteContext context = (ISosSiteContext) other;
        // Optionals are compared, so a missing id matches only a missing id. A context with id 5
        // and LUID a differs from one with LUID a alone. Any ISosSiteContext can be equal, not
        // only this class.
        return getSiteId().equals(context.getSiteId()) && getSiteLuid().equals(context.getSiteLuid());
    }

    @Override
    public int hashCode() {
        return Objects.hash(m_siteId, m_siteLuid);
    }

    @Override
    public String toString() {
        return "site(id=" + m_siteId + ", luid=" + m_siteLuid + ")";
    }
}
