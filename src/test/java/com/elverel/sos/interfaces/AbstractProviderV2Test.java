/*
 * Tests AbstractProviderV2 through MapProvider, a subclass that keeps item sizes in a map, records
 * each download and upload, and can make init fail once on demand. The public methods wrap each
 * hook: they validate arguments and the site context, run init before storage and again after a
 * failed init, and log scopes to System.err. They return the hook's result or rethrow its
 * exception unchanged. Further tests cover finishing injections, copying selected files of a local
 * copy, and virtual folder construction.
 */
package com.elverel.sos.interfaces;

import static org.junit.jupiter.api.Assertions.*;

import com.elverel.sos.DeleteListResult;
import com.elverel.sos.ListResult;
import com.elverel.sos.core.SosSiteContext;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AbstractProviderV2Test {
    private static final ISosSiteContext SITE = new SosSiteContext(7, "site7");

    @TempDir
    Path m_tmp;

    /** Keeps item sizes in a map and records each storage call. */
    static class MapProvider extends AbstractProviderV2 {
        final Map<String, Long> m_sizes = new HashMap<>();
        final List<String> m_calls = new ArrayList<>();
        /**
         * One instance is thrown for id bad, so a test can check that delete rethrows the very
         * same object.
         */
        final RuntimeException m_failure = new IllegalStateException("boom");
        int m_inits;
        boolean m_failInit;
        File m_local;
        File m_folderLocation;
        Boolean m_builtWithLinks;

        MapProvider() {
            super("test");
        }

        @Override
        protected void onInit() {
            m_inits++;
            if (m_failInit) {
                // The flag resets before throwing, so only the first init fails and the retry
                // succeeds.
                m_failInit = false;
                throw new IllegalStateException("init failed");
            }
        }

        @Override
        protected PathVisitResult onDownload(ISosSiteContext siteContext, String type, String id, File dest) {
            m_calls.add("download " + id);
            Long size = m_sizes.get(id);
            // An unknown id yields null, which download turns into false; a known id reports one
            // file of the stored size.
            return size == null ? null : new PathVisitResult(dest.toPath(), 0, 1, size);
        }

        @Override
        protected PathVisitResult onUpload(ISosSiteContext siteContext, String type, String id, File src) {
            m_calls.add("upload " + id);
            // The source length becomes the size later returned by delete, for example 3 for the
            // three-byte injection file.
            m_sizes.put(id, src.length());
            return new PathVisitResult(src.toPath(), 0, 1, src.length());
        }

        @Override
        protected long onDelete(ISosSiteContext siteContext, String type, String id) {
            if (id.equals("bad")) {
                throw m_failure;
            }
            return m_sizes.remove(id);
        }

        @Override
        protected ListResultV2 onList(String type, ListResultV2 lastResult) {
            return new ListResultV2(null);
        }

        @Override
        protected ListResult onListFilesInFolder(ISosSiteContext siteContext, String type, String id,
            ListResult lastResult) {
            return new ListResult(null);
        }

        @Override
        protected File onGet(ISosSiteContext siteContext, String type, String id) {
            // onGet and the injection location come from fields the tests set, and are null until
            // then.
            return m_local;
        }

        @Override
        protected File onGetVirtualFolderInjectionLocation(ISosSiteContext siteContext, String type, String id) {
            return m_folderLocation;
        }

        @Override
        protected void onBuildVirtualFolder(File location, Map<Path, File> fileList, boolean useLinks) {
            m_builtWithLinks = useLinks;
        }
    }

    @Test
    void deleteListCountsEachItemAndLogsInNestedScopes() {
        MapProvider provider = new MapProvider();
        provider.m_sizes.put("a", 10L);
        provider.m_sizes.put("c", 20L);
        List<SosItemIdentifier> ids = Arrays.asList(new SosItemIdentifier(SITE, "a"),
            new SosItemIdentifier(SITE, "bad"), new SosItemIdentifier(SITE, "c"));

        // The logger writes to System.err, so it is swapped for a buffer and restored in finally
        // even when deleteList throws.
        PrintStream err = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        DeleteListResult result;
        System.setErr(new PrintStream(captured, true));
        try {
            result = provider.deleteList("t", ids);
        } finally {
            System.setErr(err);
        }

        assertEquals(2, result.getNumDeleted());
        // 30 is the sum of a's 10 and c's 20; bad is the one error, and both good entries are
        // removed from the map.
        assertEquals(30, result.getSizeOfDeleted());
        assertEquals(1, result.getNumErrors());
        assertEquals("test", result.getProviderName());
        assertTrue(provider.m_sizes.isEmpty());

        // Each item's delete() logs its own scope, closed before the enclosing deleteList scope.
        List<String> records = new ArrayList<>();
        // Only lines with a sos.provider. scope are kept, trimmed to start at the scope name.
        for (String line : captured.toString().split("\n")) {
            if (line.contains(" sos.provider.")) {
                records.add(line.substring(line.indexOf(" sos.provider.") + 1));
            }
        }
        assertEquals(4, records.size(), records.toString());
        assertTrue(records.get(0).startsWith("sos.provider.delete {") && records.get(0).contains("size=10"));
        assertTrue(records.get(1).contains("id=bad") && records.get(1).contains("failed: java.lang.IllegalStateException"));
        assertTrue(records.get(2).contains("size=20"));
        assertTrue(records.get(3).startsWith("sos.provider.deletelist {"));
        // The enclosing deletelist record carries the total count but not the per-item size
        // fields.
        assertTrue(records.get(3).contains("numDeleted=2") && !records.get(3).contains("size=10"));
    }

    @Test
    void closuresReturnTheBodyResultAndLetItsExceptionOutUnchanged() {
        MapProvider provider = new MapProvider();
        provider.m_sizes.put("a", 10L);
        assertTrue(provider.download(SITE, "t", "a", m_tmp.resolve("a").toFile()));
        assertFalse(provider.download(SITE, "t", "missing", m_tmp.resolve("m").toFile()));
        assertEquals(10L, provider.delete(SITE, "t", "a"));
        // The failure escapes delete as the same exception object, not wrapped.
        assertSame(provider.m_failure, assertThrows(IllegalStateException.class,
            () -> provider.delete(SITE, "t", "bad")));
        assertThrows(UnsupportedOperationException.class, () -> provider.deleteSite(SITE));
    }

    @Test
    void siteContextIsValidatedBeforeTheStorageCall() {
        MapProvider provider = new MapProvider();
        File dest = m_tmp.resolve("d").toFile();
        assertThrows(SiteIsolationViolationException.class,
            () -> provider.download(new SosSiteContext(7, null), "t", "a", dest));
        assertTrue(provider.m_calls.isEmpty());
        // The dummy site context passes and reaches storage; a is unknown, so download returns
        // false.
        assertFalse(provider.download(SiteIsolationHelper.getDummySiteContext(), "t", "a", dest));
        assertEquals(List.of("download a"), provider.m_calls);
    }

    @Test
    void uploadOfMissingSourceFailsBeforeInit() {
        MapProvider provider = new MapProvider();
        assertThrows(IllegalArgumentException.class,
            () -> provider.upload(SITE, "t", "a", m_tmp.resolve("none").toFile()));
        // The missing source is rejected before init, so onInit never ran.
        assertEquals(0, provider.m_inits);
    }

    @Test
    void initRunsOnceAndAgainAfterAFailure() {
        MapProvider provider = new MapProvider();
        provider.m_failInit = true;
        // The first get fails inside init, the second runs init again and succeeds, and the third
        // reuses it, for two init runs.
        assertThrows(IllegalStateException.class, () -> provider.get(SITE, "t", "a"));
        provider.get(SITE, "t", "a");
        provider.get(SITE, "t", "a");
        assertEquals(2, provider.m_inits);
    }

    @Test
    void finishInjectionUploadsOnlyWhenThereIsContent() throws Exception {
        MapProvider provider = new MapProvider();
        File folder = Files.createDirectory(m_tmp.resolve("inj")).toFile();
        // An empty folder returns false without uploading; once it holds a file, it is uploaded
        // under id a.
        assertFalse(provider.finishInjection(SITE, "t", "a", folder));
        assertTrue(provider.m_calls.isEmpty());
        Files.write(folder.toPath().resolve("f"), new byte[3]);
        assertTrue(provider.finishInjection(SITE, "t", "a", folder));
        assertEquals(List.of("upload a"), provider.m_calls);
    }

    @Test
    void getContentCopiesOnlyTheListedFilesOfTheLocalCopy() throws Exception {
        MapProvider provider = new MapProvider();
        Path local = Files.createDirectories(m_tmp.resolve("local/sub"));
        Files.write(local.resolve("b.txt"), new byte[2]);
        Files.write(m_tmp.resolve("local/a.txt"), new byte[1]);
        Files.write(m_tmp.resolve("local/c.txt"), new byte[1]);
        provider.m_local = m_tmp.resolve("local").toFile();
        File dest = Files.createDirectory(m_tmp.resolve("dest")).toFile();

        List<String> wanted = List.of("a.txt", "sub/b.txt");
        // Only the two listed relative paths are copied from the local copy into dest, and c.txt
        // stays behind. The returned list is compared as a set, so its order is not fixed.
        List<String> copied = provider.getContent(SITE, "t", "a", wanted, dest);

        assertEquals(new HashSet<>(wanted), new HashSet<>(copied));
        assertTrue(new File(dest, "sub/b.txt").isFile());
        assertFalse(new File(dest, "c.txt").exists());
        // An empty path list, or a dest that is a file and not a folder, is rejected.
        assertThrows(IllegalArgumentException.class,
            () -> provider.getContent(SITE, "t", "a", Collections.emptyList(), dest));
        assertThrows(IllegalArgumentException.class,
            () -> provider.getContent(SITE, "t", "a", wanted, new File(dest, "sub/b.txt")));
    }

    @Test
    void constructVirtualFolderUsesTheLinkSettingAndSkipsBuildWithoutLocation() {
        MapProvider provider = new MapProvider();
        // With no injection location, the call returns null and the build hook never runs.
        assertNull(provider.constructVirtualFolder(SITE, "t", "a", Collections.emptyMap()));
        assertNull(provider.m_builtWithLinks);

        provider.m_folderLocation = m_tmp.toFile();
        provider.setUseLinkForVirtualFolder(false);
        // Once a location exists it is returned, and the link setting false reaches the build
        // hook.
        assertEquals(m_tmp.toFile(), provider.constructVirtualFolder(SITE, "t", "a", Collections.emptyMap()));
        assertEquals(Boolean.FALSE, provider.m_builtWithLinks);
    }
}
