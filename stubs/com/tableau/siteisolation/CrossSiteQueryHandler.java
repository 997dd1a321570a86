// Stand-in for the platform's site isolation library, which can't be had: lifts the restriction to
// one site (see SiteQueryScope) from the queries of the current thread for the length of the call.
package com.tableau.siteisolation;

import java.util.function.Supplier;

public class CrossSiteQueryHandler implements ICrossSiteQueryHandler {
    @Override
    public <T> T makeCrossSiteQuery(String description, Supplier<T> query) {
        boolean outer = SiteQueryScope.s_crossSite.get();
        SiteQueryScope.s_crossSite.set(true);
        try {
            return query.get();
        } finally {
            SiteQueryScope.s_crossSite.set(outer);
        }
    }
}
