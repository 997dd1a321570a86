/*
 * Checks SiteIsolationHelper's static rules by example: plain validation needs a non-null context
 * with a non-empty luid, strict validation also needs a site id, and isGlobalType accepts a name
 * such as global.settings but rejects a random name or null.
 */
package com.elverel.sos.interfaces;

import static org.junit.jupiter.api.Assertions.*;

import com.elverel.sos.core.SosSiteContext;

import org.junit.jupiter.api.Test;

class SiteIsolationHelperTest {
    @Test
    void validationAcceptsContextsWithALuid() {
        SiteIsolationHelper.validateSiteContext(SiteIsolationHelper.getDummySiteContext(), "t", "a");
        SiteIsolationHelper.validateSiteContext(SharedConstants.S_GLOBAL_SITECONTEXT, "test1", "a");
        // A null third argument is accepted here.
        SiteIsolationHelper.validateSiteContext(new SosSiteContext("luid"), "t", null);
        SiteIsolationHelper.validateSiteContextStrict(new SosSiteContext(3, "luid"), "t", "a");
    }

    @Test
    void validationRejectsMissingContextLuidOrStrictSiteId() {
        // A null context fails with IllegalArgumentException, not with the site isolation
        // exception that the other two cases throw.
        assertThrows(IllegalArgumentException.class, () -> SiteIsolationHelper.validateSiteContext(null, "t", "a"));
        assertThrows(SiteIsolationViolationException.class,
            () -> SiteIsolationHelper.validateSiteContext(new SosSiteContext(3, ""), "t", "a"));
        // A context built from a luid alone passes plain validation above but fails the strict
        // check, which also needs the site id.
        assertThrows(SiteIsolationViolationException.class,
            () -> SiteIsolationHelper.validateSiteContextStrict(new SosSiteContext("luid"), "t", "a"));
    }

    @Test
    void onlyTypesWithTheGlobalPrefixAreGlobal() {
        assertTrue(SiteIsolationHelper.isGlobalType("global.settings"));
        assertFalse(SiteIsolationHelper.isGlobalType("test" + java.util.UUID.randomUUID()));
        assertFalse(SiteIsolationHelper.isGlobalType(null));
    }
}
