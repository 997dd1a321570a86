/*
 * Exposes the global site context as a constant for shared use.
 */
package com.elverel.sos.interfaces;

public final class SharedConstants {
    public static final ISosSiteContext S_GLOBAL_SITECONTEXT = SiteIsolationHelper.getGlobalSiteContext();

    private SharedConstants() {
    }
}
