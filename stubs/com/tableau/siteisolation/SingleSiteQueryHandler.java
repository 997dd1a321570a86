// Stand-in for the platform's site isolation library, which can't be had: restricts the queries of
// the current thread to one site (see SiteQueryScope) for the length of the call. A nested call
// runs in its own site's scope and gives the outer scope back when it ends.
package com.tableau.siteisolation;

import java.util.concurrent.Callable;

public class SingleSiteQueryHandler implements ISingleSiteQueryHandler {
    @Override
    public <T> T makeSingleSiteQueryThrowsException(String siteLuid, Callable<T> query) throws Exception {
        String outer = SiteQueryScope.s_siteLuid.get();
        SiteQueryScope.s_siteLuid.set(siteLuid);
        try {
            return query.call();
        } finally {
            SiteQueryScope.s_siteLuid.set(outer);
        }
    }
}
