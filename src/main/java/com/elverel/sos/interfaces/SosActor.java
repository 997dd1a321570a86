/*
 * Immutable holder that implements IActor by returning, from each getter, the matching value
 * passed to its constructor.
 */
package com.elverel.sos.interfaces;

import com.tableau.microservices.context.v1.IActor;

public class SosActor implements IActor {
    private final int m_userId;
    private final String m_userLuid;
    private final int m_siteId;
    private final String m_siteLuid;
    private final String m_sessionId;
    private final String m_userName;

    /**
     * Arguments are stored as given, with no null or range checks, so any of the four string
     * getters may return null.
     */
    public SosActor(int userId, String userLuid, int siteId, String siteLuid, String sessionId, String userName) {
        m_userId = userId;
        m_userLuid = userLuid;
        m_siteId = siteId;
        m_siteLuid = siteLuid;
        m_sessionId = sessionId;
        m_userName = userName;
    }

    @Override
    public int  getUserId() {
        return m_userId;
    }

    @Override
    public String getUserLuid() {
        return m_userLuid;
    }

    @Override
    public int getSiteId() {
        return m_siteId;
    }

    @Override
    public String getSiteLuid() {
        return m_siteLuid;
    }

    @Override
    public String getSessionId() { return m_sessionId; }

    /**
     * Returns the value of the constructor's userName argument; the interface method spells it
     * with a lowercase n.
     */
    @Override
    public String getUsername() { return m_userName; }

}
