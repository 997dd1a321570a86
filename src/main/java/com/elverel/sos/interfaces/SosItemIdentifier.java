/*
 * Pairs an item id with its site context and gives the pair value semantics, so identifiers can
 * serve as keys in hash sets and maps and be compared after a round trip through serialization.
 * Equality and hash code use the site's id and LUID, not the context object, so contexts built
 * separately for the same site match.
 */
package com.elverel.sos.interfaces;

import java.util.Objects;

/**
 * An item's id together with the site it belongs to. Identifiers compare by id, site id and site
 * LUID.
 */
public class SosItemIdentifier {
    private final ISosSiteContext m_siteContext;
    private final String m_id;

    public SosItemIdentifier(ISosSiteContext siteContext, String id) {
        m_siteContext = siteContext;
        m_id = id;
    }

    public String getId() {
        return m_id;
    }

    public ISosSiteContext getSiteContext() {
        return m_siteContext;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof SosItemIdentifier)) {
            return false;
        }
        SosItemIdentifier that = (SosItemIdentifier) other;
        // Compares the site values rather than the contexts, so a context rebuilt from a stored
        // site id and LUID equals the original.
        return Objects.equals(m_id, that.m_id)
            && Objects.equals(siteId(), that.siteId())
            && Objects.equals(siteLuid(), that.siteLuid());
    }

    @Override
    public int hashCode() {
        return Objects.hash(m_id, siteId(), siteLuid());
    }

    private Integer siteId() {
        // A null context and a context with no site id both give null, so such identifiers compare
        // equal on this part.
        return m_siteContext == null ? null : m_siteContext.getSiteId().orElse(null);
    }

    private String siteLuid() {
        return m_siteContext == null ? null : m_siteContext.getSiteLuid().orElse(null);
    }

    @Override
    public String toString() {
        // Prints the context by its own toString, so the output depends on that class.
        return m_id + "@" + m_siteContext;
    }
}
