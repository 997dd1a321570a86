/*
 * Tests the shared behaviour of AbstractCacheV2 through MapCache, a minimal subclass whose hooks
 * store files in a map keyed by id alone and count onGet calls. The checks cover argument
 * validation ahead of the hooks, the default deleteList and its result counts, and the default
 * cancelInjection. They also cover deleteSite, which the base does not support.
 */
package com.elverel.sos.interfaces;

import static org.junit.jupiter.api.Assertions.*;

import com.elverel.sos.DeleteListResult;
import com.elverel.sos.core.SosSiteContext;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AbstractCacheV2Test {
    private static final ISosSiteContext SITE = new SosSiteContext(7, "site7");

    @TempDir
    Path m_tmp;

    /** Keeps cached files in a map keyed by id. */
    static class MapCache extends AbstractCacheV2 {
        /**
         * Site and type are ignored, so two sites with the same id would share one entry; the
         * tests use distinct ids.
         */
        final Map<String, File> m_files = new HashMap<>();
        int m_gets;

        MapCache() {
            // The name given here is the provider name reported in DeleteListResult.
            super("main");
        }

        @Override
        protected File onGet(ISosSiteContext siteContext, String type, String id) {
            m_gets++;
            return m_files.get(id);
        }

        @Override
        protected void onPut(ISosSiteContext siteContext, String type, String id, File src) {
            m_files.put(id, src);
        }

        @Override
        protected void onDelete(ISosSiteContext siteContext, String type, String id) {
            m_files.remove(id);
        }

        @Override
        protected File onPrepareInjection(ISosSiteContext siteContext, String type, String id) {
            // Injection and progress hooks are stubs: no location, no mark, and waits that return
            // at once.
            return null;
        }

        @Override
        protected File onCompleteInjection(ISosSiteContext siteContext, String type, String id, File injected) {
            return injected;
        }

        @Override
        protected boolean onMarkInProgress(ISosSiteContext siteContext, String type, String id) {
            return false;
        }

        @Override
        protected void onClearInProgress(ISosSiteContext siteContext, String type, String id) {
        }

        @Override
        protected void onWaitForProgress(ISosSiteContext siteContext, String type, String id) {
        }

        @Override
        protected boolean onWaitForProgress(ISosSiteContext siteContext, String type, String id, long timeout,
            TimeUnit timeUnit) {
            return true;
        }
    }

    @Test
    void getReturnsTheStoredFileOrNullThroughItsClosure() throws Exception {
        MapCache cache = new MapCache();
        File src = Files.write(m_tmp.resolve("src"), new byte[1]).toFile();
        cache.put(SITE, "t", "a", src);
        // The hooks store the File object itself, so get returns the same instance that put
        // received.
        assertSame(src, cache.get(SITE, "t", "a"));
        assertNull(cache.get(SITE, "t", "b"));

        assertThrows(IllegalArgumentException.class, () -> cache.get(SITE, "t", ""));
        assertThrows(IllegalArgumentException.class, () -> cache.get(null, "t", "a"));
        // Only the two valid gets reached onGet; the empty id and the null site were rejected
        // beforehand.
        assertEquals(2, cache.m_gets);
    }

    @Test
    void defaultDeleteListCountsRejectedItemsAsErrors() throws Exception {
        MapCache cache = new MapCache();
        cache.m_files.put("a", m_tmp.toFile());
        cache.m_files.put("b", m_tmp.toFile());
        // Item b carries a site with no luid, and c was never stored.
        DeleteListResult result = cache.deleteList("t", Arrays.asList(new SosItemIdentifier(SITE, "a"),
            new SosItemIdentifier(new SosSiteContext(7, null), "b"), new SosItemIdentifier(SITE, "c")));

        // a and the absent c both count as deleted, b is the single error and stays in the map,
        // and size is 0.
        assertEquals(2, result.getNumDeleted());
        assertEquals(0, result.getSizeOfDeleted());
        assertEquals(1, result.getNumErrors());
        assertEquals("main", result.getProviderName());
        assertEquals(Set.of("b"), cache.m_files.keySet());
    }

    @Test
    void cancelInjectionDeletesTheFolderAndToleratesASecondCall() throws Exception {
        MapCache cache = new MapCache();
        Path injected = Files.createDirectories(m_tmp.resolve("inj/sub"));
        Files.write(injected.resolve("f"), new byte[1]);
        cache.cancelInjection(SITE, "t", "a", m_tmp.resolve("inj").toFile());
        assertFalse(Files.exists(m_tmp.resolve("inj")));
        // A second cancel on the missing folder is tolerated, but completing an injection that no
        // longer exists is rejected.
        cache.cancelInjection(SITE, "t", "a", m_tmp.resolve("inj").toFile());
        assertThrows(IllegalArgumentException.class,
            () -> cache.completeInjection(SITE, "t", "a", m_tmp.resolve("inj").toFile()));
    }

    @Test
    void deleteSiteIsUnsupportedByDefault() {
        assertThrows(UnsupportedOperationException.class, () -> new MapCache().deleteSite(SITE));
    }
}
