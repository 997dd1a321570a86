/*
 * Fills in incomplete site contexts from a given collection of sites. The constructor validates
 * each context and indexes it both by site id and by site luid, then always adds the global site
 * context. populateSiteContext looks an item up by site id if present, else by luid, and returns
 * the input unchanged when nothing matches.
 */
package com.elverel.sos.reconciler;

import com.elverel.sos.core.SosSiteContext;
import com.elverel.sos.interfaces.ISosSiteContext;
import com.elverel.sos.interfaces.SiteIsolationHelper;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class  SiteContextMapper {

    private final Logger m_logger = LoggerFactory.getLogger( this.getClass() );
    private final Map<String, ISosSiteContext> m_siteLuidMap;
    private final Map<Integer, ISosSiteContext> m_siteIdMap;

    public SiteContextMapper( Collection<ISosSiteContext> siteContextList, String type )
    {
        m_siteLuidMap = new HashMap<>();
        m_siteIdMap = new HashMap<>();

        for(ISosSiteContext siteContext : siteContextList) {
            SiteIsolationHelper.validateSiteContext( siteContext, type, null );
            // A later context with the same id or luid replaces an earlier one.
            m_siteIdMap.put( siteContext.getSiteId().get(), siteContext );
            m_siteLuidMap.put( siteContext.getSiteLuid().get(), siteContext );
        }

        // Added after the listed contexts, so the global context wins over any listed one with the
        // same id or luid.
        m_siteIdMap.put( SiteIsolationHelper.getGlobalSiteId(), SiteIsolationHelper.getGlobalSiteContext() );
        m_siteLuidMap.put( SiteIsolationHelper.getGlobalSiteLuid(), SiteIsolationHelper.getGlobalSiteContext() );
    }

    /**
     * An unknown site is only warned about; the incomplete context itself is returned, so the
     * caller still gets a value.
     */
    public ISosSiteContext populateSiteContext(ISosSiteContext incompleteSiteContext)
    {
        if( ! existsSiteContext( incompleteSiteContext ) )
        {
            m_logger.warn( "The site does not exist in the site map, site:{}", incompleteSiteContext );
        }

        if (incompleteSiteContext.getSiteId().isPresent()) {
            return m_siteIdMap.getOrDefault(incompleteSiteContext.getSiteId().get(), incompleteSiteContext);
        } else if (incompleteSiteContext.getSiteLuid().isPresent()){
            return m_siteLuidMap.getOrDefault(incompleteSiteContext.getSiteLuid().get(), incompleteSiteContext);
        } else {
            return incompleteSiteContext;
        }
    }

    /**
     * False when the context has neither a site id nor a luid, since nothing can be looked up.
     */
    public boolean existsSiteContext(ISosSiteContext incompleteSiteContext)
    {
        if (incompleteSiteContext.getSiteId().isPresent()) {
            return m_siteIdMap.containsKey( incompleteSiteContext.getSiteId().get() );
        } else if (incompleteSiteContext.getSiteLuid().isPresent()){
            return m_siteLuidMap.containsKey( incompleteSiteContext.getSiteLuid().get() );
        } else {
            return false;
        }
    }

    public ISosSiteContext populateSiteContext(int siteId) {
        // The site id is present, so lookup is by id; the dummy luid is used only when the id is
        // unknown.
        return populateSiteContext( new SosSiteContext( siteId, SiteIsolationHelper.getDummySiteContext().getSiteLuid().get() ) );
    }
}
