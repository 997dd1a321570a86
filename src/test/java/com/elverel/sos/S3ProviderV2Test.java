/*
 * Runs the shared S3 provider tests from the base class against S3ProviderV2. It supplies the
 * provider factory, the site, the metadata lookup, shutdown and the Access setup that the base
 * calls. Metadata is read through the provider's own key resolution for SITE, so checks land on
 * the object the provider wrote. Two extra tests cover listing that spans several sites, and site
 * deletion, which removes every type of one site and leaves the other sites alone.
 */
package com.elverel.sos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.amazonaws.services.s3.model.ObjectMetadata;
import com.tableau.core.config.IAppConfig;
import com.tableau.siteisolation.ThreadSiteContextProviderService;
import com.elverel.sos.core.SiteDeletionStorageResult;
import com.elverel.sos.core.SosSiteContext;
import com.elverel.sos.interfaces.ISosSiteContext;

import java.util.List;

import org.junit.jupiter.api.Test;

class S3ProviderV2Test extends S3ProviderTestBase<S3ProviderV2> {
    /**
     * Two sites with distinct ids and luids, so deleteSite can be shown to spare OTHER_SITE's
     * objects.
     */
    private static final ISosSiteContext SITE = new SosSiteContext(7, "site-b");
    private static final ISosSiteContext OTHER_SITE = new SosSiteContext(8, "site-c");

    @Override
    S3ProviderV2 create(IAppConfig app) {
        return new S3ProviderV2(app);
    }

    @Override
    ISosSiteContext site() {
        return SITE;
    }

    @Override
    ObjectMetadata metadata(S3ProviderV2 provider, String type, String id) {
        // Builds the object key from SITE's luid, the type and the id, then fetches that object's
        // metadata.
        return provider.getObjectMetadata(provider.resolve(SITE.getSiteLuid().get(), type, id));
    }

    @Override
    void shutdown(S3ProviderV2 provider) {
        provider.shutdown();
    }

    @Override
    TypeConfiguration accessConfiguration(ThreadSiteContextProviderService sites) {
        // s3v2 is site-aware: Access takes it only with site isolation on
        sites.setCurrentSite(SITE.getSiteId().get(), SITE.getSiteLuid().get());
        return new TypeConfiguration(null, null, true, false, false);
    }

    @Test
    void listsEveryPageAcrossSites() throws Exception {
        final S3ProviderV2 provider = provider(1);
        // site-a holds only a folder, so its last page holds only the prefix t/f/
        provider.upload(new SosSiteContext("site-a"), TYPE, "f", folder("f"));
        // Site-a is given by luid only. The expected list puts its folder first, then site-b's
        // items in a, b, c order, then site-c's d, with folder b listed like the files.
        provider.upload(SITE, TYPE, "a", file("a", 1));
        provider.upload(SITE, TYPE, "b", folder("b"));
        provider.upload(SITE, TYPE, "c", file("c", 1));
        provider.upload(OTHER_SITE, TYPE, "d", file("d", 1));
        assertEquals(List.of("f", "a", "b", "c", "d"), listAll(provider, TYPE));
    }

    @Test
    void deleteSite() throws Exception {
        final S3ProviderV2 provider = provider(100);
        provider.upload(SITE, TYPE, "f", file("f", 10));
        provider.upload(SITE, "u", "d", folder("d"));
        provider.upload(OTHER_SITE, TYPE, "g", file("g", 1));
        // The result spans both types of SITE, f under TYPE and d under u, so the count is 2 and
        // 18 is the total size of those two items.
        final SiteDeletionStorageResult result = provider.deleteSite(SITE);
        assertEquals(2, result.getCount());
        assertEquals(18, result.getSize());
        assertEquals(0, result.getErrors());
        assertTrue(result.getNotDeletedItems().isEmpty());
        // Only OTHER_SITE's g is still listed.
        assertEquals(List.of("g"), listAll(provider, TYPE));
        // A download of the deleted f reports false instead of throwing.
        assertFalse(provider.download(SITE, TYPE, "f", m_dir.resolve("dest").toFile()));
    }
}
