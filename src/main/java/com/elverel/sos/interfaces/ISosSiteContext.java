package com.elverel.sos.interfaces;

import java.util.Optional;

/**
 * The site an item belongs to: a LUID and, where known, the site's numeric id.
 */
public interface ISosSiteContext {
    Optional<String> getSiteLuid();

    Optional<Integer> getSiteId();
}
