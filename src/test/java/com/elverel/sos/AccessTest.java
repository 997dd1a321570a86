/*
 * Drives Access end to end over real file-system storage below a per-test temporary directory,
 * with a shared FileSystemCache, providers from RemoteProvider or FileSystemProviderV2, and a
 * FileVirtualFolderManager. Every helper reads the same Properties, so a test sets keys before
 * calling config(), remote() or access(), and the helpers fill in only the directory keys left
 * unset. The current site comes from a ThreadSiteContextProviderService that tests switch between
 * calls to check isolation. Cases cover plain items, cache fill and hits, in-progress marks and
 * retries, provider fan-out, folder contents, virtual folders, import and export, and site
 * isolation.
 */
package com.elverel.sos;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elverel.sos.core.FileSystemCache;
import com.elverel.sos.core.SosSiteContext;
import com.elverel.sos.interfaces.AbstractProviderV2;
import com.elverel.sos.interfaces.ISosSiteContext;
import com.elverel.sos.interfaces.SiteIsolationHelper;
import com.elverel.sos.interfaces.SiteIsolationViolationException;
import com.elverel.sos.providers.FileSystemProviderV2;
import com.elverel.sos.virtualfolders.FileVirtualFolderManager;
import com.tableau.core.config.PropertiesAppConfig;
import com.tableau.siteisolation.ThreadSiteContextProviderService;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each job of Access over the file-system cache, the file-system providers and the file virtual
 * folder manager.
 */
class AccessTest {
    /**
     * Site context under which the tests look up items that non-isolated accesses stored, as in
     * the direct cache and provider checks.
     */
    private static final ISosSiteContext DUMMY = SiteIsolationHelper.getDummySiteContext();
    private static final ISosSiteContext SITE_5 = new SosSiteContext(5, "luid5");
    /**
     * Only the third flag differs between these two configurations; tests use ISOLATED where items
     * are kept per site and TO_SECONDARIES where writes reach every provider.
     */
    private static final TypeConfiguration ISOLATED = new TypeConfiguration(null, null, true, false, false);
    private static final TypeConfiguration TO_SECONDARIES = new TypeConfiguration(null, null, false, true, false);

    @TempDir
    Path m_tmp;

    /**
     * Shared by every config() call in a test; keys a test sets earlier survive, because config()
     * only adds missing ones.
     */
    private final Properties m_properties = new Properties();
    private final ThreadSiteContextProviderService m_sites = new ThreadSiteContextProviderService();
    /**
     * Two worker threads handed to each Access, shut down after each test so they do not outlive
     * it.
     */
    private final ExecutorService m_executor = Executors.newFixedThreadPool(2);
    /**
     * Built on the first access() call and reused after that, so every Access in a test shares one
     * cache; a test may assign it first to substitute its own cache.
     */
    private FileSystemCache m_cache;

    @AfterEach
    void tearDown() {
        m_executor.shutdownNow();
    }

    private PropertiesAppConfig config() {
        // Each directory key defaults to a folder named after the key itself, for example
        // m_tmp/sos.cache.dir; failedFolderUpdateDeletesTheAddedFiles walks the fsv2 one by that
        // name.
        for (String key : new String[] {"sos.cache.dir", "sos.provider.r1.dir", "sos.provider.r2.dir", "sos.provider.fsv2.dir"}) {
            m_properties.putIfAbsent(key, m_tmp.resolve(key).toString());
        }
        return new PropertiesAppConfig(m_properties);
    }

    private RemoteProvider remote(String name) {
        // Only r1, r2 and fsv2 get default directories, so any other provider name needs its
        // sos.provider.<name>.dir key set first, as the far provider does.
        RemoteProvider provider = new RemoteProvider(name);
        provider.setAppConfig(config());
        return provider;
    }

    private Access access(String type, TypeConfiguration configuration, AbstractProviderV2... providers) {
        if (m_cache == null) {
            m_cache = new FileSystemCache(config());
        }
        return new Access(config(), new ListedType(type), m_cache, Arrays.asList(providers),
            new FileVirtualFolderManager(m_tmp.resolve("vf")), configuration, m_sites, m_executor);
    }

    private Access access(TypeConfiguration configuration, AbstractProviderV2... providers) {
        return access("t", configuration, providers);
    }

    private File file(String name, String content) throws Exception {
        Path path = m_tmp.resolve("src").resolve(name);
        Files.createDirectories(path.getParent());
        return Files.write(path, content.getBytes(UTF_8)).toFile();
    }

    /** A folder holding a.txt and d/b.txt. */
    private File folder(String name) throws Exception {
        // Gives each folder one top-level file and one nested file, so tests can check that
        // relative paths survive.
        file(name + "/a.txt", "a");
        file(name + "/d/b.txt", "b");
        return m_tmp.resolve("src").resolve(name).toFile();
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), UTF_8);
    }

    @Test
    void putsAndReads() throws Exception {
        Access access = access(null, remote("r1"));
        String fileId = access.putFile(file("f.txt", "file"));
        String bytesId = access.putBytes("bytes".getBytes(UTF_8));
        String stringId = access.putString("string");
        String folderId = access.putFolder(folder("src1"));
        // Each put returns a new id; four distinct ids in the set means no two collided.
        assertEquals(4, new HashSet<>(Arrays.asList(fileId, bytesId, stringId, folderId)).size());

        File view = access.getFile(fileId);
        // getFile hands out a read-only view of the stored file, while copyFile below gives a
        // separate copy at another path.
        assertTrue(view instanceof ReadOnlyFile);
        assertEquals("file", read(view));
        assertThrows(UnsupportedOperationException.class, view::delete);
        File copy = access.copyFile(fileId);
        assertNotEquals(view.getPath(), copy.getPath());
        assertEquals("file", read(copy));
        // The out directory does not exist yet, so copying to dest is expected to create its
        // parents; an item put as bytes reads back as a file here.
        File dest = m_tmp.resolve("out/f.txt").toFile();
        assertTrue(access.copyFile(bytesId, dest));
        assertEquals("bytes", read(dest));
        assertArrayEquals("bytes".getBytes(UTF_8), access.getBytes(bytesId));
        assertEquals("string", access.getString(stringId));

        assertEquals("b", read(new File(access.getFolder(folderId), "d/b.txt")));
        assertEquals("a", read(new File(access.copyFolder(folderId), "a.txt")));
        File folderDest = m_tmp.resolve("out/folder").toFile();
        assertTrue(access.copyFolder(folderId, folderDest));
        assertEquals("b", read(new File(folderDest, "d/b.txt")));

        // An item of the other kind, or no item, reads as not found.
        assertNull(access.getFile(folderId));
        assertNull(access.getFolder(fileId));
        assertNull(access.getString("missing"));
        assertFalse(access.copyFolder("missing", folderDest));
        // A folder with no files cannot be stored, and putFolder reports it with
        // IllegalArgumentException.
        Files.createDirectories(m_tmp.resolve("empty"));
        assertThrows(IllegalArgumentException.class, () -> access.putFolder(m_tmp.resolve("empty").toFile()));

        // Location strings point at a regular file for a file item and at a directory for a folder
        // item.
        assertTrue(new File(access.resolveFileLocation(fileId)).isFile());
        assertTrue(new File(access.resolveFolderLocation(folderId)).isDirectory());
    }

    @Test
    void cacheFillsFromProviderThenServesHits() {
        // A store that offers no local copy, so reads download into the cache.
        RemoteProvider far = new RemoteProvider("far") {
            @Override
            public File get(ISosSiteContext siteContext, String type, String id) {
                return null;
            }
        };
        m_properties.setProperty("sos.provider.far.dir", m_tmp.resolve("far").toString());
        far.setAppConfig(config());
        Access access = access(null, far);
        String id = access.putString("cached");
        // Putting the string also fills the cache, so an entry exists before any read.
        assertNotNull(m_cache.get(DUMMY, "t", id));

        // With the cache entry gone, the read must fetch from far and refill the cache.
        m_cache.delete(DUMMY, "t", id);
        assertEquals("cached", access.getString(id));
        assertNotNull(m_cache.get(DUMMY, "t", id));
        // Once far has lost the item the read still succeeds, so a cache hit is served without
        // asking the provider.
        far.delete(DUMMY, "t", id);
        assertEquals("cached", access.getString(id));

        // Deleting through Access clears both the cache and the provider, leaving nothing to read.
        access.delete(id);
        assertNull(m_cache.get(DUMMY, "t", id));
        assertNull(access.getString(id));
    }

    @Test
    void progressTimeoutAndRetrySettings() {
        m_properties.setProperty("sos.access.t.progressRetryTimeout", "100");
        Access access = access(null, remote("r1"));
        String id = access.putString("x");
        // Marking the item in progress directly in the cache keeps the read from claiming it, so
        // it fails with the exclusive-access message once the short wait runs out; clearing the
        // mark lets the same read succeed.
        assertTrue(m_cache.markInProgress(DUMMY, "t", id));
        RuntimeException e = assertThrows(RuntimeException.class, () -> access.getString(id));
        assertTrue(e.getMessage().startsWith("unable to gain exclusive access"));
        m_cache.clearInProgress(DUMMY, "t", id);
        assertEquals("x", access.getString(id));

        // The type's key wins over the shared one, and must be positive.
        m_properties.setProperty("sos.access.retryAttempts", "3");
        m_properties.setProperty("sos.access.t.retryAttempts", "0");
        // The Access is built inside the lambda as well, so the zero value may be rejected while
        // building or while reading.
        assertThrows(IllegalArgumentException.class, () -> access(null, remote("r1")).getString(id));
    }

    @Test
    void retryBudgetOfFailedMarks() {
        // Sets the shared retry budget, which this test checks by counting mark attempts.
        m_properties.setProperty("sos.access.retryAttempts", "2");
        AtomicInteger marks = new AtomicInteger();
        // Every mark is held elsewhere, yet no wait blocks: the loop runs on the retry budget alone.
        m_cache = new FileSystemCache(config()) {
            @Override
            protected boolean onMarkInProgress(ISosSiteContext siteContext, String type, String id) {
                marks.incrementAndGet();
                return false;
            }
        };
        Access access = access(null, remote("r1"));
        RuntimeException e = assertThrows(RuntimeException.class, () -> access.getString("missing"));
        assertTrue(e.getMessage().startsWith("unable to gain exclusive access"));
        // One first attempt plus the two retries gives three calls to onMarkInProgress before
        // giving up.
        assertEquals(3, marks.get());
    }

    @Test
    void primaryOnlyOrEveryProvider() throws Exception {
        RemoteProvider r1 = remote("r1");
        RemoteProvider r2 = remote("r2");
        // With no configuration an item is written only to the first provider listed, here r1.
        String id = access(null, r1, r2).putString("primary");
        assertNotNull(r1.get(DUMMY, "t", id));
        assertNull(r2.get(DUMMY, "t", id));
        // An injection hands out a working destination to fill, and upload stores it under the
        // injection's id.
        Injection injection = access(null, r1, r2).injectFolder();
        // For a folder injection the working destination is itself the directory to create and
        // fill.
        Files.createDirectories(injection.getWorkingDest().toPath());
        Files.write(injection.getWorkingDest().toPath().resolve("i.txt"), "in".getBytes(UTF_8));
        injection.upload();
        assertNull(r2.get(DUMMY, "t", injection.getId()));
        assertEquals("in", read(new File(access(null, r1).getFolder(injection.getId()), "i.txt")));

        // TO_SECONDARIES sends puts and injections to every provider, which the loop checks on
        // both r1 and r2.
        Access both = access(TO_SECONDARIES, r1, r2);
        String everywhere = both.putString("all");
        injection = both.injectFile();
        // For a file injection the working destination is the file, so only its parent is created.
        Files.createDirectories(injection.getWorkingDest().toPath().getParent());
        Files.write(injection.getWorkingDest().toPath(), "injected".getBytes(UTF_8));
        injection.upload();
        for (RemoteProvider provider : Arrays.asList(r1, r2)) {
            assertEquals("all", read(provider.get(DUMMY, "t", everywhere)));
            assertEquals("injected", read(provider.get(DUMMY, "t", injection.getId())));
        }

        // Deleting under this configuration removes the item from both providers.
        both.delete(everywhere);
        assertNull(r1.get(DUMMY, "t", everywhere));
        assertNull(r2.get(DUMMY, "t", everywhere));
    }

    @Test
    void folderContents() throws Exception {
        Access access = access(null, remote("r1"));
        file("flat/a.txt", "a");
        file("flat/b.txt", "b");
        String folderId = access.putFolder(m_tmp.resolve("src/flat").toFile());
        String fileId = access.putString("f");
        // Listing order is not fixed, so the names are compared as sets; a flat folder lists bare
        // names.
        assertEquals(new HashSet<>(Arrays.asList("a.txt", "b.txt")), new HashSet<>(access.listFilesInFolder(folderId)));
        // An unknown folder lists as empty rather than null.
        assertEquals(Collections.emptyList(), access.listFilesInFolder("missing"));

        File dest = Files.createDirectories(m_tmp.resolve("out")).toFile();
        // Only the requested names are copied, and the returned list names what was copied.
        assertEquals(Collections.singletonList("a.txt"), access.copyFilesFromFolder(folderId, Collections.singletonList("a.txt"), dest));
        assertEquals("a", read(new File(dest, "a.txt")));

        // Cloning with a name list makes a new folder id holding just those files.
        CloneResult clone = access.cloneFolder(folderId, Collections.singletonList("b.txt"));
        File cloned = access.getFolder(clone.getId());
        assertEquals("b", read(new File(cloned, "b.txt")));
        assertFalse(new File(cloned, "a.txt").exists());
        RuntimeException e = assertThrows(RuntimeException.class,
            () -> access.cloneFolder("missing", Collections.singletonList("a.txt")));
        // Cloning an unknown folder throws rather than returning null.
        assertTrue(e.getMessage().startsWith("there is file missing"));

        StringBuilder seen = new StringBuilder();
        // The callback receives the stored file, whose length is 1 because the string f is one
        // byte.
        assertTrue(access.operateOnFile(fileId, f -> seen.append(f.length())));
        assertEquals("1", seen.toString());
        assertFalse(access.operateOnFile("missing", f -> seen.append("!")));
    }

    @Test
    void virtualFoldersUnderTheCurrentSite() throws Exception {
        m_sites.setCurrentSite(5, "luid5");
        Access access = access(ISOLATED, new FileSystemProviderV2(config()));
        String id = access.putVirtualFolder(folder("vf"));
        assertEquals("b", read(new File(access.getVirtualFolder(id), "d/b.txt")));

        File dest = m_tmp.resolve("copy").toFile();
        // With no earlier time the copy always happens, and it returns the folder's last update
        // time.
        Date copiedAt = access.copyVirtualFolder(id, dest, null);
        Files.write(dest.toPath().resolve("a.txt"), "local".getBytes(UTF_8));
        // Passing that same time back skips the copy, so the local edit to a.txt survives and the
        // same time is returned.
        assertEquals(copiedAt, access.copyVirtualFolder(id, dest, copiedAt));
        assertEquals("local", read(new File(dest, "a.txt")));

        // Removes a.txt and adds c.txt at the relative path c.txt, taken from a source file
        // elsewhere.
        assertTrue(access.updateVirtualFolder(id, Collections.singletonList(Paths.get("a.txt")),
            Collections.singletonMap(Paths.get("c.txt"), file("c.txt", "c"))));
        // The update moved the folder's time forward, so this copy runs and drops a.txt from dest
        // to match the folder.
        assertTrue(access.copyVirtualFolder(id, dest, copiedAt).after(copiedAt));
        assertFalse(new File(dest, "a.txt").exists());
        // The overload without a time reports success as a boolean, and the one-argument overload
        // returns a new directory.
        assertTrue(access.copyVirtualFolder(id, dest));
        assertEquals("c", read(new File(access.copyVirtualFolder(id), "c.txt")));

        // Another site does not see the folder.
        m_sites.setCurrentSite(6, "luid6");
        assertNull(access.getVirtualFolder(id));
        m_sites.setCurrentSite(5, "luid5");
        // Back on site 5 the first delete succeeds and a second reports false, since the folder is
        // gone.
        assertTrue(access.deleteVirtualFolder(id));
        assertFalse(access.deleteVirtualFolder(id));
        assertNull(access.getVirtualFolder(id));
        assertNull(access.copyVirtualFolder(id, dest, null));
    }

    @Test
    void virtualFoldersBySiteId() throws Exception {
        Access access = access(null, remote("r1"));
        // These overloads take the site id as an argument, so no current site or isolated
        // configuration is needed.
        String id = access.putVirtualFolder(7, folder("vf"));
        assertEquals("a", read(new File(access.getVirtualFolder(7, id), "a.txt")));
        assertNull(access.getVirtualFolder(8, id));
        // A null delete list is accepted, and the added path e/c.txt puts the file in a new
        // subfolder.
        assertTrue(access.updateVirtualFolder(7, id, null, Collections.singletonMap(Paths.get("e/c.txt"), file("c.txt", "c"))));
        File dest = m_tmp.resolve("copy").toFile();
        assertTrue(access.copyVirtualFolder(7, id, dest));
        assertEquals("c", read(new File(dest, "e/c.txt")));
        assertEquals("b", read(new File(access.copyVirtualFolder(7, id), "d/b.txt")));
        assertTrue(access.deleteVirtualFolder(7, id));
        assertFalse(access.deleteVirtualFolder(7, id));
    }

    @Test
    void failedFolderUpdateDeletesTheAddedFiles() throws Exception {
        m_sites.setCurrentSite(5, "luid5");
        Access access = access(ISOLATED, new FileSystemProviderV2(config()));
        String id = access.putVirtualFolder(folder("vf"));
        // The record can no longer be rewritten.
        Files.createDirectories(m_tmp.resolve("vf/t/5/" + id + ".json.tmp"));
        assertThrows(RuntimeException.class, () -> access.updateVirtualFolder(id, null,
            Collections.singletonMap(Paths.get("c.txt"), file("c.txt", "rolled back"))));
        try (Stream<Path> stored = Files.walk(m_tmp.resolve("sos.provider.fsv2.dir"))) {
            // Only a.txt and d/b.txt should remain stored; c.txt, uploaded for the failed update,
            // must have been removed again.
            assertEquals(2, stored.filter(Files::isRegularFile).count());
        }
    }

    @Test
    void exportAndImport() throws Exception {
        m_sites.setCurrentSite(5, "luid5");
        Access access = access(ISOLATED, new FileSystemProviderV2(config()));
        // Each item kind goes in and comes out under an explicit site context, SITE_5 for both
        // calls.
        String fileId = access.importItemWithSiteContext(SITE_5, file("f.txt", "f"), ItemType.FILE);
        assertEquals("f", read(access.exportItemWithSiteContext(SITE_5, fileId, ItemType.FILE)));
        String folderId = access.importItemWithSiteContext(SITE_5, folder("src1"), ItemType.FOLDER);
        assertEquals("a", read(new File(access.exportItemWithSiteContext(SITE_5, folderId, ItemType.FOLDER), "a.txt")));
        String vfId = access.importItemWithSiteContext(SITE_5, folder("vf"), ItemType.VIRTUAL_FOLDER);
        assertEquals("b", read(new File(access.exportItemWithSiteContext(SITE_5, vfId, ItemType.VIRTUAL_FOLDER), "d/b.txt")));
        assertNull(access.exportItemWithSiteContext(SITE_5, "missing", ItemType.FILE));

        Access bySiteId = access(null, remote("r1"));
        // The site-id overloads also work under the non-isolated configuration, here for site 7.
        String id = bySiteId.importItem(7, folder("vf2"), ItemType.VIRTUAL_FOLDER);
        assertEquals("a", read(new File(bySiteId.exportItem(7, id, ItemType.VIRTUAL_FOLDER), "a.txt")));
        id = bySiteId.importItem(7, file("g.txt", "g"), ItemType.FILE);
        assertEquals("g", read(bySiteId.exportItem(7, id, ItemType.FILE)));
    }

    @Test
    void siteIsolation() throws Exception {
        // The Access is created before any site is set; switching the site between calls changes
        // what each call can see.
        Access access = access(ISOLATED, new FileSystemProviderV2(config()));
        m_sites.setCurrentSite(5, "luid5");
        String id = access.putString("mine");
        assertEquals("mine", access.getString(id));

        m_sites.setCurrentSite(6, "luid6");
        assertNull(access.getString(id));
        // An explicit context with both id and luid reads across sites, but one missing its luid
        // is refused.
        assertEquals("mine", access.getString(SITE_5, id));
        assertThrows(SiteIsolationViolationException.class, () -> access.getString(new SosSiteContext(5, null), id));
        // An injection keeps the site it was made for.
        Injection injection = access.injectFile(SITE_5);
        Files.createDirectories(injection.getWorkingDest().toPath().getParent());
        Files.write(injection.getWorkingDest().toPath(), "injected".getBytes(UTF_8));
        injection.upload();
        assertEquals("injected", access.getString(SITE_5, injection.getId()));
        // The injected item belongs to site 5, so reading it with site 6 current finds nothing.
        assertNull(access.getString(injection.getId()));

        m_sites.setCurrentSite(null, null);
        // With no current site an isolated type refuses the call outright instead of returning
        // null.
        assertThrows(IllegalArgumentException.class, () -> access.getString(id));
        // A global type needs no current site.
        Access global = access("global.t", ISOLATED, new FileSystemProviderV2(config()));
        assertEquals("g", global.getString(global.putString("g")));
    }
}
