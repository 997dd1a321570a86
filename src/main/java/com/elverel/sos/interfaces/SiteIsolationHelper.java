package com.elverel.sos.interfaces;

import com.elverel.sos.core.SosSiteContext;

import com.google.common.base.Strings;

/**
 * Site contexts shared by every part: the dummy context used while site isolation is off, the
 * global site that global types live in, and the checks a context must pass.
 */
public final class SiteIsolationHelper {
    private static final int GLOBAL_SITE_ID = 1;
    private static final String GLOBAL_SITE_LUID = "global";
    private static final ISosSiteContext GLOBAL_SITE_CONTEXT = new SosSiteContext(GLOBAL_SITE_ID, GLOBAL_SITE_LUID);
    private static final ISosSiteContext DUMMY_SITE_CONTEXT = new SosSiteContext("dummy");

    /** Types whose names start with this prefix are global: their items belong to no site. */
    public static final String GLOBAL_TYPE_PREFIX = "global.";

    private SiteIsolationHelper() {
    }

    public static ISosSiteContext getDummySiteContext() {
        return DUMMY_SITE_CONTEXT;
    }

    public static ISosSiteContext getGlobalSiteContext() {
        return GLOBAL_SITE_CONTEXT;
    }

    public static int getGlobalSiteId() {
        return GLOBAL_SITE_ID;
    }

    public static String getGlobalSiteLuid() {
        return GLOBAL_SITE_LUID;
    }

    public static boolean isGlobalType(String type) {
        return type != null && type.startsWith(GLOBAL_TYPE_PREFIX);
    }

    /**
     * A context must be non-null and carry a LUID. The dummy, the global, LUID-only and full
     * contexts pass.
     */
    public static void validateSiteContext(ISosSiteContext siteContext, String type, String id) {
        if (siteContext == null) {
            throw new IllegalArgumentException("site context is null for type " + type + ", id " + id);
        }
        if (Strings.isNullOrEmpty(siteContext.getSiteLuid().orElse(null))) {
            throw new SiteIsolationViolationException("site context " + siteContext + " has no site luid for type "
                + type + ", id " + id);
        }
    }

    /**
     * As validateSiteContext, and the context must also carry a site id.
     */
    public static void validateSiteContextStrict(ISosSiteContext siteContext, String type, String id) {
        validateSiteContext(siteContext, type, id);
        if (!siteContext.getSiteId().isPresent()) {
            throw new SiteIsolationViolationException("site context " + siteContext + " has no site id for type "
                + type + ", id " + id);
        }
    }
}
