/*
 * Tests DbSosBlobProviderV2 with explicit site contexts. The parameterized scenarios run twice:
 * once for a global type with the global context and once for a site type with site A. Further
 * tests place items of two run-scoped sites under one type to check cross-site listing, isolation
 * between sites and whole-site deletion. Types come from DbTestSupport.type, so clearAll deletes
 * leftovers, each through the site its listing reports.
 */
package com.elverel.sos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elverel.sos.core.SiteDeletionStorageResult;
import com.elverel.sos.core.SosSiteContext;
import com.elverel.sos.interfaces.ISosSiteContext;
import com.elverel.sos.interfaces.SiteIsolationHelper;
import com.elverel.sos.interfaces.SosItemIdentifier;
import com.elverel.sos.providers.DbSosBlobProviderV2;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class DbSosBlobProviderV2Test {
    /**
     * The site ids include RUN, so deleteSite in one run cannot reach the items of another run.
     */
    private static final ISosSiteContext SITE_A = new SosSiteContext("a-" + DbTestSupport.RUN);
    private static final ISosSiteContext SITE_B = new SosSiteContext("b-" + DbTestSupport.RUN);

    @TempDir
    Path m_dir;

    private static DbSosBlobProviderV2 provider() {
        return DbTestSupport.context().getBean(DbSosBlobProviderV2.class);
    }

    /** A global type with the global context, or a site type with site A. */
    private static String type(boolean global, String job) {
        // Global types get SiteIsolationHelper.GLOBAL_TYPE_PREFIX in front; site types get no
        // prefix.
        return DbTestSupport.type(provider(), global ? SiteIsolationHelper.GLOBAL_TYPE_PREFIX : "", job);
    }

    private static ISosSiteContext site(boolean global) {
        return global ? SiteIsolationHelper.getGlobalSiteContext() : SITE_A;
    }

    @AfterAll
    static void clearAll() {
        DbTestSupport.clearUsed();
    }

    @ParameterizedTest
    @ValueSource(booleans = {true, false})
    void uploadDownloadGetCreatedAtAndDelete(boolean global) throws Exception {
        String type = type(global, "updown");
        ISosSiteContext site = site(global);
        long before = System.currentTimeMillis();
        provider().upload(site, type, "f", DbTestSupport.file(m_dir, "f.txt", "hello").toFile());
        provider().upload(site, type, "d", DbTestSupport.folder(m_dir).toFile());
        // Creation time must be no earlier than the clock read taken just before the upload.
        assertTrue(provider().getCreatedAt(site, type, "f").getTime() >= before);

        assertTrue(provider().download(site, type, "f", m_dir.resolve("out/f").toFile()));
        assertEquals("hello", DbTestSupport.read(m_dir.resolve("out/f")));
        assertTrue(provider().download(site, type, "d", m_dir.resolve("out/d").toFile()));
        assertEquals("bb", DbTestSupport.read(m_dir.resolve("out/d/sub/b.txt")));

        // "hello" is 5 bytes, so the first delete reports 5 and the repeat reports 0.
        assertEquals(5, provider().delete(site, type, "f"));
        assertNull(provider().getCreatedAt(site, type, "f"));
        assertEquals(0, provider().delete(site, type, "f"));
    }

    @ParameterizedTest
    @ValueSource(booleans = {true, false})
    void listFilesInFolderAndFilterForArchive(boolean global) throws Exception {
        String type = type(global, "files");
        ISosSiteContext site = site(global);
        provider().upload(site, type, "d", DbTestSupport.folder(m_dir).toFile());
        // Equal temp-folder entry counts before and after show the listing leaves no temporary
        // files.
        long temps = DbTestSupport.tempEntries();
        assertEquals(new HashSet<>(Arrays.asList("a.txt", "b.txt")),
            new HashSet<>(provider().listFilesInFolder(site, type, "d", null).getItems()));
        assertEquals(temps, DbTestSupport.tempEntries());
        List<SosItemIdentifier> items = Arrays.asList(new SosItemIdentifier(site, "d"), new SosItemIdentifier(site, "new"));
        // Only "new", which was never uploaded, survives the archive filter.
        assertEquals(Collections.singletonList(items.get(1)), provider().filterForArchive(type, items, new ArchiverOptions(null)));
    }

    @Test
    void listPagesAcrossSitesWithEachItemsOwnSite() throws Exception {
        String type = type(false, "list");
        Path src = DbTestSupport.file(m_dir, "f.txt", "x");
        for (int i = 0; i < 5; i++) {
            provider().upload(i < 3 ? SITE_A : SITE_B, type, "i" + i, src.toFile());
        }
        List<SosItemIdentifier> expected = Arrays.asList(new SosItemIdentifier(SITE_A, "i0"), new SosItemIdentifier(SITE_A, "i1"),
            new SosItemIdentifier(SITE_A, "i2"), new SosItemIdentifier(SITE_B, "i3"), new SosItemIdentifier(SITE_B, "i4"));
        assertEquals(expected, DbTestSupport.listAll(provider(), type));
    }

    @Test
    void aSitesItemsAreInvisibleToAnotherSite() throws Exception {
        String type = type(false, "isolation");
        Path src = DbTestSupport.file(m_dir, "f.txt", "x");
        provider().upload(SITE_A, type, "f", src.toFile());
        assertNull(provider().getCreatedAt(SITE_B, type, "f"));
        assertFalse(provider().download(SITE_B, type, "f", m_dir.resolve("out").toFile()));
        assertEquals(0, provider().delete(SITE_B, type, "f"));
        provider().upload(SITE_B, type, "f", src.toFile());
    }

    @Test
    void deleteSiteDeletesEveryItemOfThatSiteOnly() throws Exception {
        String one = type(false, "site1");
        String two = type(false, "site2");
        Path src = DbTestSupport.file(m_dir, "f.txt", "abc");
        provider().upload(SITE_A, one, "f", src.toFile());
        provider().upload(SITE_A, two, "g", src.toFile());
        provider().upload(SITE_B, one, "f", src.toFile());

        SiteDeletionStorageResult result = provider().deleteSite(SITE_A);
        assertEquals(2, result.getCount());
        assertEquals(6, result.getSize());
        assertEquals(0, result.getErrors());
        assertTrue(result.getNotDeletedItems().isEmpty());
        assertNull(provider().getCreatedAt(SITE_A, two, "g"));
        assertEquals(1, DbTestSupport.listAll(provider(), one).size());
    }
}
