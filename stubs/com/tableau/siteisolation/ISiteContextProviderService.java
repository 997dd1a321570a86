// Stand-in for the platform's site-isolation library, which can't be had: the service that tells
// the site of the current request.
package com.tableau.siteisolation;

import java.util.Optional;

public interface ISiteContextProviderService {
    Optional<String> getCurrentSiteLuid();

    Optional<Integer> getCurrentSiteId();
}
