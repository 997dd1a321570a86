package com.elverel.sos;

import com.elverel.sos.interfaces.ISosSiteContext;

import java.io.File;

/**
 * Content written in place under a new id for one site: the caller writes at the working location,
 * then calls upload() to store it.
 */
public class Injection {
    private final IAccess m_access;
    private final String m_id;
    private final Locations m_locations;
    private final ISosSiteContext m_siteContext;

    public Injection(IAccess access, String id, Locations locations, ISosSiteContext siteContext) {
        m_access = access;
        m_id = id;
        m_locations = locations;
        m_siteContext = siteContext;
    }

    public String getId() {
        return m_id;
    }

    public File getDest() {
        return m_locations.m_dest;
    }

    public File getWorkingDest() {
        return m_locations.m_workingDest;
    }

    public Locations getLocations() {
        return m_locations;
    }

    /** The site the content is stored for. */
    public ISosSiteContext getSiteContext() {
        return m_siteContext;
    }

    /** Stores what was written at the working location under this injection's id. */
    public void upload() {
        m_access.upload(this);
    }

    public static class Locations {
        private final File m_dest;
        private final boolean m_inCache;
        private final File m_workingDest;
        private final boolean m_workingDestInCache;

        public Locations(File dest, boolean inCache, File workingDest, boolean workingDestInCache) {
            m_dest = dest;
            m_inCache = inCache;
            m_workingDest = workingDest;
            m_workingDestInCache = workingDestInCache;
        }

        public boolean isInCache() {
            return m_inCache;
        }

        public boolean isWorkingDestInCache() {
            return m_workingDestInCache;
        }
    }
}
