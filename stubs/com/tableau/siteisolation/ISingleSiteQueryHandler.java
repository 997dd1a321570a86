// Stand-in for the platform's site isolation library, which can't be had: the interface with the
// member this program calls.
package com.tableau.siteisolation;

import java.util.concurrent.Callable;

public interface ISingleSiteQueryHandler {
    /**
     * Runs query with every site-scoped query inside it restricted to siteLuid. Calls nest; the
     * query's exceptions come out unchanged.
     */
    <T> T makeSingleSiteQueryThrowsException(String siteLuid, Callable<T> query) throws Exception;
}
