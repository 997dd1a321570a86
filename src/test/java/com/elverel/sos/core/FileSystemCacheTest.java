/*
 * Exercises FileSystemCache rooted at a cache folder inside a JUnit temp directory, built anew
 * before every test. Entries are keyed by site, type and id: put copies a file or folder in, get
 * returns the cached copy or null, and delete drops it. Injections hand out a new location, then
 * either move it into the entry or remove it. In-progress marks block waiters until cleared,
 * virtual folders are assembled from linked or copied files, and deleteSite removes one site's
 * folder with its entries and reports count and bytes.
 */
package com.elverel.sos.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tableau.core.config.PropertiesAppConfig;
import com.elverel.sos.DeleteListResult;
import com.elverel.sos.interfaces.ISosSiteContext;
import com.elverel.sos.interfaces.SiteIsolationHelper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileSystemCacheTest {
    private static final ISosSiteContext DUMMY = SiteIsolationHelper.getDummySiteContext();
    /**
     * Its luid names the site's folder under the cache root, which the deleteSite test checks for
     * removal.
     */
    private static final ISosSiteContext SITE = new SosSiteContext(7, "site7");

    @TempDir
    Path m_dir;

    private FileSystemCache m_cache;

    @BeforeEach
    void setUp() {
        Properties props = new Properties();
        props.setProperty("sos.cache.dir", m_dir.resolve("cache").toString());
        // Only sos.cache.dir is set.
        m_cache = new FileSystemCache(new PropertiesAppConfig(props));
    }

    private File file(String name, String content) throws Exception {
        Path p = m_dir.resolve(name);
        // Creating parents lets names such as folder/x/y.txt build nested trees for the folder
        // cases.
        Files.createDirectories(p.getParent());
        Files.write(p, content.getBytes(StandardCharsets.UTF_8));
        return p.toFile();
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    void putThenGetKeepsACopyPerSiteAndReplacesOnPut() throws Exception {
        assertNull(m_cache.get(SITE, "wb", "a"));
        File src = file("src.txt", "one");
        m_cache.put(SITE, "wb", "a", src);
        File cached = m_cache.get(SITE, "wb", "a");
        // The cache holds its own copy: the returned file differs from the source, which is left
        // in place.
        assertNotEquals(src, cached);
        assertEquals("one", read(cached));
        assertTrue(src.exists());
        // Another site, or the dummy context, does not see the entry.
        assertNull(m_cache.get(DUMMY, "wb", "a"));

        // A second put for the same key replaces the content, so get now reads two.
        m_cache.put(SITE, "wb", "a", file("src2.txt", "two"));
        assertEquals("two", read(m_cache.get(SITE, "wb", "a")));

        // Two getParentFile calls turn folder/x/y.txt into the folder directory itself, so a whole
        // tree is cached and read back at x/y.txt inside the entry.
        File folder = file("folder/x/y.txt", "y").getParentFile().getParentFile();
        m_cache.put(DUMMY, "wb", "f", folder);
        assertEquals("y", read(new File(m_cache.get(DUMMY, "wb", "f"), "x/y.txt")));
    }

    @Test
    void deleteRemovesTheEntryOnlyAndIgnoresAMissingOne() throws Exception {
        m_cache.put(SITE, "wb", "a", file("a.txt", "a"));
        m_cache.put(SITE, "wb", "b", file("b.txt", "b"));
        m_cache.delete(SITE, "wb", "a");
        assertNull(m_cache.get(SITE, "wb", "a"));
        assertNotNull(m_cache.get(SITE, "wb", "b"));
        // Deleting the already removed a must return without error.
        m_cache.delete(SITE, "wb", "a");
    }

    @Test
    void injectionsGetSeparateLocationsAndCompleteOrCancel() throws Exception {
        File first = m_cache.prepareInjection(SITE, "wb", "a");
        // Each prepare for the same key gives a distinct location. The file itself is not created,
        // only its parent folder.
        File second = m_cache.prepareInjection(SITE, "wb", "a");
        assertNotEquals(first, second);
        assertFalse(first.exists());
        assertTrue(first.getParentFile().isDirectory());

        Files.write(first.toPath(), "injected".getBytes(StandardCharsets.UTF_8));
        // Completing moves the injected file into the entry: the returned file is what get now
        // gives, and the injection location is gone.
        File done = m_cache.completeInjection(SITE, "wb", "a", first);
        assertEquals(m_cache.get(SITE, "wb", "a"), done);
        assertEquals("injected", read(done));
        assertFalse(first.exists());

        // A directory with a subfolder checks that cancel removes a whole tree, while the entry
        // completed earlier stays intact.
        Files.createDirectories(second.toPath().resolve("sub"));
        m_cache.cancelInjection(SITE, "wb", "a", second);
        assertFalse(second.exists());
        assertEquals("injected", read(m_cache.get(SITE, "wb", "a")));
    }

    @Test
    void markIsHeldUntilClearedAndWaitersEndThen() throws Exception {
        assertTrue(m_cache.markInProgress(SITE, "wb", "a"));
        // A second mark of the same key fails until the key is cleared.
        assertFalse(m_cache.markInProgress(SITE, "wb", "a"));
        // The same id of another site is a separate mark.
        assertTrue(m_cache.markInProgress(DUMMY, "wb", "a"));
        // An unmarked key returns true at once even with a zero timeout, while the marked a times
        // out after 50 ms and returns false.
        assertTrue(m_cache.waitForProgress(SITE, "wb", "b", 0, TimeUnit.MILLISECONDS));
        assertFalse(m_cache.waitForProgress(SITE, "wb", "a", 50, TimeUnit.MILLISECONDS));

        ExecutorService executor = Executors.newFixedThreadPool(2);
        try {
            Future<?> waiting = executor.submit(() -> {
                m_cache.waitForProgress(SITE, "wb", "a");
                return null;
            });
            Future<Boolean> timed = executor.submit(() -> m_cache.waitForProgress(SITE, "wb", "a", 10, TimeUnit.SECONDS));
            // The pause gives both waiters time to block, so they are still running when checked.
            Thread.sleep(100);
            assertFalse(waiting.isDone());
            assertFalse(timed.isDone());
            // Clearing the mark releases both the untimed waiter and the timed one, which reports
            // true well within its 10 second limit.
            m_cache.clearInProgress(SITE, "wb", "a");
            waiting.get(5, TimeUnit.SECONDS);
            assertTrue(timed.get(5, TimeUnit.SECONDS));
            // Once cleared, another thread obtains the mark.
            assertTrue(executor.submit(() -> m_cache.markInProgress(SITE, "wb", "a")).get());
            // The mark taken by the pool thread is not cleared, so the main thread is refused.
            assertFalse(m_cache.markInProgress(SITE, "wb", "a"));
        } finally {
            executor.shutdownNow();
        }
    }

    @Test
    void virtualFolderIsBuiltWithLinksOrCopiesAndDeleted() throws Exception {
        File one = file("vf/one.txt", "1");
        File two = file("vf/two.txt", "2");
        Map<Path, File> files = new HashMap<>();
        // Map keys are paths inside the virtual folder, so d/two.txt lands in a subfolder d.
        files.put(Paths.get("one.txt"), one);
        files.put(Paths.get("d/two.txt"), two);

        // The four-argument form links files into the folder, and the false flag copies them. Each
        // call for the same id gets a new folder.
        File linked = m_cache.constructVirtualFolder(SITE, "wb", "v", files);
        File copied = m_cache.constructVirtualFolder(SITE, "wb", "v", files, false);
        assertNotEquals(linked, copied);
        assertEquals("2", read(new File(linked, "d/two.txt")));
        assertTrue(Files.isSameFile(one.toPath(), linked.toPath().resolve("one.txt")));
        assertFalse(Files.isSameFile(one.toPath(), copied.toPath().resolve("one.txt")));
        assertEquals("1", read(new File(copied, "one.txt")));

        // Both folders built for v are removed, giving 2 deletions, while the source files they
        // came from survive.
        DeleteListResult result = m_cache.deleteVirtualFolder(SITE, "wb", "v");
        assertEquals(2, result.getNumDeleted());
        assertEquals(0, result.getNumErrors());
        assertFalse(linked.exists());
        assertFalse(copied.exists());
        assertTrue(one.exists());
    }

    @Test
    void deleteSiteDropsThatSiteOnly() throws Exception {
        m_cache.put(SITE, "wb", "a", file("a.txt", "aaa"));
        m_cache.put(SITE, "ds", "b", file("b.txt", "bb"));
        m_cache.put(DUMMY, "wb", "a", file("c.txt", "c"));
        Map<Path, File> files = new HashMap<>();
        files.put(Paths.get("one.txt"), file("one.txt", "1"));
        m_cache.constructVirtualFolder(SITE, "wb", "v", files, false);

        SiteDeletionStorageResult result = m_cache.deleteSite(SITE);
        // Count 3 and size 6 match the three SITE items across both types: a with aaa, b with bb,
        // and the virtual folder's single file with 1.
        assertEquals(3, result.getCount());
        assertEquals(6, result.getSize());
        assertEquals(0, result.getErrors());
        assertTrue(result.getNotDeletedItems().isEmpty());
        assertNull(m_cache.get(SITE, "wb", "a"));
        assertNull(m_cache.get(SITE, "ds", "b"));
        assertFalse(m_dir.resolve("cache").resolve("site7").toFile().exists());
        // The dummy context's entry for the same type and id is untouched.
        assertEquals("c", read(m_cache.get(DUMMY, "wb", "a")));
    }

    @Test
    void argumentChecks() throws Exception {
        File missing = m_dir.resolve("missing").toFile();
        assertThrows(IllegalArgumentException.class, () -> m_cache.get(null, "wb", "a"));
        // A site with an id but no luid is rejected, as is a null site.
        assertThrows(IllegalArgumentException.class, () -> m_cache.get(new SosSiteContext(3, null), "wb", "a"));
        // Each remaining call fails fast on one bad argument: a missing file, an empty or null
        // type or id, or a null list or map.
        assertThrows(IllegalArgumentException.class, () -> m_cache.put(SITE, "wb", "a", missing));
        assertThrows(IllegalArgumentException.class, () -> m_cache.delete(SITE, "", "a"));
        assertThrows(IllegalArgumentException.class, () -> m_cache.deleteList("wb", null));
        assertThrows(IllegalArgumentException.class, () -> m_cache.prepareInjection(SITE, "wb", null));
        assertThrows(IllegalArgumentException.class, () -> m_cache.completeInjection(SITE, "wb", "a", missing));
        assertThrows(IllegalArgumentException.class, () -> m_cache.cancelInjection(SITE, "wb", "a", null));
        assertThrows(IllegalArgumentException.class, () -> m_cache.retainInjection(SITE, "wb", "a", missing));
        assertThrows(IllegalArgumentException.class, () -> m_cache.markInProgress(SITE, "wb", ""));
        assertThrows(IllegalArgumentException.class, () -> m_cache.clearInProgress(SITE, null, "a"));
        assertThrows(IllegalArgumentException.class, () -> m_cache.waitForProgress(SITE, "wb", null));
        assertThrows(IllegalArgumentException.class, () -> m_cache.constructVirtualFolder(SITE, "wb", "v", null));
        assertThrows(IllegalArgumentException.class, () -> m_cache.deleteSite(null));
    }

    @Test
    void initNeedsTheCacheDir() {
        // Construction succeeds without sos.cache.dir; the missing setting only surfaces as
        // IllegalArgumentException on first use.
        FileSystemCache cache = new FileSystemCache(new PropertiesAppConfig(new Properties()));
        assertThrows(IllegalArgumentException.class, () -> cache.get(SITE, "wb", "a"));
    }
}
