// Stand-in for the platform's site isolation library, which can't be had: the interface with the
// member this program calls.
package com.tableau.siteisolation;

import java.util.function.Supplier;

public interface ICrossSiteQueryHandler {
    /** Runs query across all sites, with the restriction to one site lifted. */
    <T> T makeCrossSiteQuery(String description, Supplier<T> query);
}
