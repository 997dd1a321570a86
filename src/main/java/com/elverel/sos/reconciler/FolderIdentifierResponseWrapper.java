package com.elverel.sos.reconciler;

import com.elverel.sos.virtualfolders.FolderIdentifierResponse;

import java.util.Date;

/**
 * A virtual folder's identifier as a plain bean, so the reconciler can write it to its bucket files
 * as JSON and read it back.
 */
public class FolderIdentifierResponseWrapper {
    private String m_id;
    private int m_siteId;
    private Date m_lastUpdatedAt;

    public FolderIdentifierResponseWrapper() {
    }

    public FolderIdentifierResponseWrapper(String id, int siteId, Date lastUpdatedAt) {
        m_id = id;
        m_siteId = siteId;
        m_lastUpdatedAt = lastUpdatedAt;
    }

    public FolderIdentifierResponse transformResponse() {
        return new FolderIdentifierResponse(m_id, m_siteId, m_lastUpdatedAt);
    }

    public String getId() {
        return m_id;
    }

    public void setId(String id) {
        m_id = id;
    }

    public int getSiteId() {
        return m_siteId;
    }

    public void setSiteId(int siteId) {
        m_siteId = siteId;
    }

    public Date getLastUpdatedAt() {
        return m_lastUpdatedAt;
    }

    public void setLastUpdatedAt(Date lastUpdatedAt) {
        m_lastUpdatedAt = lastUpdatedAt;
    }
}
