/*
 * Drives Reaper against the file-backed storages from Storages, which are rebuilt under a fresh
 * JUnit temp folder before each test. Two local Type subclasses supply the stale items and list
 * nothing as live: ReapingType gives plain ids through ISupportsReaping, and SiteReapingType gives
 * site-tagged identifiers through ISupportsListToDeleteItems. Each test reads the counts from
 * ReapResult and then checks the providers, the cache and the virtual folder records directly. The
 * three cases are a reap across two providers that expands a virtual folder, a reap that matches
 * partial site contexts to its site list, and a reap interrupted mid-delete.
 */
package com.elverel.sos.reconciler;

import static com.elverel.sos.reconciler.Storages.has;
import static com.elverel.sos.reconciler.Storages.item;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tableau.core.config.PropertiesAppConfig;
import com.elverel.sos.DeleteListResult;
import com.elverel.sos.ISupportsReaping;
import com.elverel.sos.RemoteProvider;
import com.elverel.sos.Type;
import com.elverel.sos.core.SosSiteContext;
import com.elverel.sos.interfaces.AbstractProviderV2;
import com.elverel.sos.interfaces.ISosSiteContext;
import com.elverel.sos.interfaces.SiteIsolationHelper;
import com.elverel.sos.interfaces.SosItemIdentifier;
import com.elverel.sos.interfaces.type.ISupportsListToDeleteItems;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ReaperTest {
    /**
     * Context for the primary and secondary providers, which ignore sites; the first and last
     * tests store and look up every item under it.
     */
    private static final ISosSiteContext DUMMY = SiteIsolationHelper.getDummySiteContext();
    /**
     * Site with id 11 and luid site11; the second test writes its items under it and passes it as
     * the only site to reap.
     */
    private static final ISosSiteContext SITE = new SosSiteContext(11, "site11");

    @TempDir
    Path m_dir;

    private Storages m_storages;

    @BeforeEach
    void setUp() {
        m_storages = new Storages(m_dir);
    }

    private static class ReapingType extends Type implements ISupportsReaping {
        private final List<String> m_stale;

        ReapingType(String name, String... stale) {
            super(name);
            // Arrays.asList keeps null entries, so the null that the first test passes reaches the
            // reaper as one of the stale ids.
            m_stale = Arrays.asList(stale);
        }

        @Override
        public List<String> list() {
            return Collections.emptyList();
        }

        @Override
        public List<String> reapItems() {
            return m_stale;
        }
    }

    private static class SiteReapingType extends Type implements ISupportsListToDeleteItems {
        private final Collection<SosItemIdentifier> m_stale;

        SiteReapingType(String name, SosItemIdentifier... stale) {
            super(name);
            m_stale = Arrays.asList(stale);
        }

        @Override
        public List<String> list() {
            return Collections.emptyList();
        }

        @Override
        public Collection<SosItemIdentifier> listToDeleteItems() {
            return m_stale;
        }
    }

    /**
     * x, f1, f2 and keep are on both providers, x is also in the cache, and folder vf holds f1 and
     * f2; the type names vf, x and a null id as stale.
     */
    @Test
    void reapDeletesItemsEverywhereAndExpandsVirtualFolderIntoItsFiles() throws Exception {
        String type = "reaped";
        List<AbstractProviderV2> providers = Arrays.asList(m_storages.m_primary, m_storages.m_secondary);
        for (AbstractProviderV2 provider : providers) {
            for (String id : Arrays.asList("x", "f1", "f2", "keep")) {
                m_storages.put(provider, DUMMY, type, id, id, 0);
            }
        }
        m_storages.m_cache.put(DUMMY, type, "x", m_storages.file("x", "x"));
        // Without a site of its own the folder is found by id among the type's folders.
        m_storages.createFolder(type, "vf", SiteIsolationHelper.getGlobalSiteContext(), "f1", "f2");
        // Builds vf on disk in the cache and in the primary, so the last check can show that
        // reaping vf also removes these built copies.
        File builtInCache = m_storages.m_cache.constructVirtualFolder(DUMMY, type, "vf",
                Collections.singletonMap(Paths.get("f1.txt"), m_storages.m_primary.get(DUMMY, type, "f1")));
        File builtInPrimary = m_storages.m_primary.constructVirtualFolder(DUMMY, type, "vf",
                Collections.singletonMap(Paths.get("f1.txt"), m_storages.m_primary.get(DUMMY, type, "f1")));
        assertTrue(builtInCache.exists() && builtInPrimary.exists());

        ReapResult result = new Reaper(new ReapingType(type, "vf", "x", null), providers, m_storages.m_cache,
                m_storages.m_folders).reap(Collections.emptyList());

        // Two items are counted, vf and x; the null entry is not counted.
        assertEquals(2, result.getNumItems());
        assertEquals(1, result.getNumVirtualFolders());
        assertEquals(1, result.getNumVirtualFoldersDeleted());
        assertEquals(0, result.getNumVirtualFolderErrors());
        // x, f1 and f2 from each of the two providers
        assertEquals(6, result.getNumDeleted());
        assertEquals(0, result.getNumErrors());
        for (AbstractProviderV2 provider : providers) {
            assertFalse(has(provider, DUMMY, type, "x") || has(provider, DUMMY, type, "f1") || has(provider, DUMMY, type, "f2"));
            assertTrue(has(provider, DUMMY, type, "keep"));
        }
        assertEquals(null, m_storages.m_cache.get(DUMMY, type, "x"));
        assertTrue(m_storages.m_folders.listVirtualFolderIds(type).isEmpty());
        assertFalse(builtInCache.exists() || builtInPrimary.exists());
    }

    /**
     * The type names a under a luid-only site11 context, b under id 11 with a null luid, an empty
     * id under SITE, and z under the unlisted site99. Three items are counted and deleted: a and b
     * resolve to SITE, the empty id is skipped, and z still goes. c is never named, so it stays.
     */
    @Test
    void reapCompletesPartialSitesFromTheListGiven() throws Exception {
        String type = "sitereaped";
        ISosSiteContext unknown = new SosSiteContext("site99");
        for (String id : Arrays.asList("a", "b", "c")) {
            m_storages.put(m_storages.m_fsv2, SITE, type, id, id, 0);
        }
        m_storages.put(m_storages.m_fsv2, unknown, type, "z", "z", 0);
        m_storages.m_cache.put(SITE, type, "a", m_storages.file("a", "a"));
        Type reaping = new SiteReapingType(type, item(new SosSiteContext("site11"), "a"),
                item(new SosSiteContext(11, null), "b"), item(SITE, ""), item(unknown, "z"));

        ReapResult result = new Reaper(reaping, Collections.singletonList(m_storages.m_fsv2), m_storages.m_cache,
                m_storages.m_folders).reap(Collections.singletonList(SITE));

        assertEquals(3, result.getNumItems());
        assertEquals(3, result.getNumDeleted());
        assertFalse(has(m_storages.m_fsv2, SITE, type, "a") || has(m_storages.m_fsv2, SITE, type, "b"));
        assertFalse(has(m_storages.m_fsv2, unknown, type, "z"));
        assertTrue(has(m_storages.m_fsv2, SITE, type, "c"));
        assertEquals(null, m_storages.m_cache.get(SITE, type, "a"));
    }

    /**
     * An interrupted reap must report isInterrupted and leave the cache entry of x in place.
     */
    @Test
    void interruptedReapKeepsTheCacheKeysOfTheBlock() throws Exception {
        String type = "interrupted";
        m_storages.m_cache.put(DUMMY, type, "x", m_storages.file("x", "x"));
        // The test thread runs the reap, so it is the thread that the provider interrupts.
        Thread reaping = Thread.currentThread();
        // Interrupts the reap while its delete runs, and waits until the reap cancels it.
        RemoteProvider interrupting = new RemoteProvider("interrupting") {
            @Override
            protected DeleteListResult onDeleteList(String type, List<SosItemIdentifier> ids) {
                reaping.interrupt();
                try {
                    // The sleep should end early, when the reap cancels the delete.
                    Thread.sleep(60_000);
                } catch (InterruptedException e) {
                    // Catching InterruptedException cleared the flag, so it is set again.
                    Thread.currentThread().interrupt();
                }
                return new DeleteListResult(0, 0, 0, getName());
            }
        };
        Properties props = new Properties();
        // RemoteProvider reads its folder from sos.provider.<name>.dir, the same key that Storages
        // sets for its own providers.
        props.setProperty("sos.provider.interrupting.dir", m_dir.resolve("interrupting").toString());
        interrupting.setAppConfig(new PropertiesAppConfig(props));
        try {
            ReapResult result = new Reaper(new ReapingType(type, "x"), Collections.singletonList(interrupting),
                    m_storages.m_cache, m_storages.m_folders).reap(Collections.emptyList());
            assertTrue(result.isInterrupted());
        } finally {
            // Clears the test thread's interrupt flag even when the assertion fails, so the flag
            // cannot leak into later code on this thread.
            Thread.interrupted();
        }
        assertTrue(m_storages.m_cache.get(DUMMY, type, "x") != null);
    }
}
