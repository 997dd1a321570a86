package com.elverel.sos.reconciler;

import com.elverel.sos.core.SosSiteContext;
import com.elverel.sos.interfaces.ISosSiteContext;
import com.elverel.sos.interfaces.SosItemIdentifier;

/**
 * An item identifier as a plain bean, so the reconciler can write it to its bucket files as JSON
 * and read it back.
 */
public class SosItemIdentifierWrapper {
    private Integer m_siteId;
    private String m_siteLuid;
    private String m_id;

    public SosItemIdentifierWrapper() {
    }

    public SosItemIdentifierWrapper(ISosSiteContext siteContext, String id) {
        m_siteId = siteContext.getSiteId().orElse(null);
        m_siteLuid = siteContext.getSiteLuid().orElse(null);
        m_id = id;
    }

    public SosItemIdentifierWrapper(SosItemIdentifier identifier) {
        this(identifier.getSiteContext(), identifier.getId());
    }

    /** The identifier again, with a site context of the same site id and LUID. */
    public SosItemIdentifier transformIdentifier() {
        return new SosItemIdentifier(new SosSiteContext(m_siteId, m_siteLuid), m_id);
    }

    public Integer getSiteId() {
        return m_siteId;
    }

    public void setSiteId(Integer siteId) {
        m_siteId = siteId;
    }

    public String getSiteLuid() {
        return m_siteLuid;
    }

    public void setSiteLuid(String siteLuid) {
        m_siteLuid = siteLuid;
    }

    public String getId() {
        return m_id;
    }

    public void setId(String id) {
        m_id = id;
    }
}
