// Stand-in for the platform's site isolation library, which can't be had: the query scope of the
// current thread, set by SingleSiteQueryHandler and CrossSiteQueryHandler and checked by the
// site-scoped DAO.
package com.tableau.siteisolation;

import java.util.Optional;

public final class SiteQueryScope {
    static final ThreadLocal<String> s_siteLuid = new ThreadLocal<>();
    static final ThreadLocal<Boolean> s_crossSite = ThreadLocal.withInitial(() -> false);

    private SiteQueryScope() {
    }

    /** The site the current thread's queries are restricted to, if any. */
    public static Optional<String> currentSiteLuid() {
        return Optional.ofNullable(s_siteLuid.get());
    }

    /** Whether the current thread runs a cross-site query. */
    public static boolean isCrossSite() {
        return s_crossSite.get();
    }

    /** Whether a query of the current thread may read or change the rows of siteLuid. */
    public static boolean allows(String siteLuid) {
        return isCrossSite() || siteLuid.equals(s_siteLuid.get());
    }
}
