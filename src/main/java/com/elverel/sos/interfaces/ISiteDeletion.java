package com.elverel.sos.interfaces;

import com.elverel.sos.core.SiteDeletionStorageResult;

/**
 * Storage that can delete everything it holds for one site.
 */
public interface ISiteDeletion {
    SiteDeletionStorageResult deleteSite(ISosSiteContext siteContext);
}
