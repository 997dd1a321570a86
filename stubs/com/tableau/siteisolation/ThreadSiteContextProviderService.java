// Stand-in for the platform's site-isolation library, which can't be had: reports the site that
// the current thread is working for, as set by the caller.
package com.tableau.siteisolation;

import java.util.Optional;

public class ThreadSiteContextProviderService implements ISiteContextProviderService {
    private final ThreadLocal<Integer> m_siteId = new ThreadLocal<>();
    private final ThreadLocal<String> m_siteLuid = new ThreadLocal<>();

    /** Makes the current thread work for the given site; a null LUID clears it. */
    public void setCurrentSite(Integer siteId, String siteLuid) {
        m_siteId.set(siteId);
        m_siteLuid.set(siteLuid);
    }

    @Override
    public Optional<String> getCurrentSiteLuid() {
        return Optional.ofNullable(m_siteLuid.get());
    }

    @Override
    public Optional<Integer> getCurrentSiteId() {
        return Optional.ofNullable(m_siteId.get());
    }
}
