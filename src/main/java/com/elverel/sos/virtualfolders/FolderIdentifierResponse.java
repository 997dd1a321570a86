package com.elverel.sos.virtualfolders;

import java.util.Date;

/**
 * A virtual folder's id, site id and last update time, as listings give them.
 */
public class FolderIdentifierResponse {
    private final String m_id;
    private final int m_siteId;
    private final Date m_lastUpdatedAt;

    public FolderIdentifierResponse(String id, int siteId, Date lastUpdatedAt) {
        m_id = id;
        m_siteId = siteId;
        m_lastUpdatedAt = lastUpdatedAt;
    }

    public String getId() {
        return m_id;
    }

    public int getSiteId() {
        return m_siteId;
    }

    public Date getLastUpdatedAt() {
        return m_lastUpdatedAt;
    }

    @Override
    public String toString() {
        return m_id + "@" + m_siteId;
    }
}
