/*
 * Puts each database provider behind an Access, writing a file, a folder and a string through one
 * Access and reading them back through a second one. The second Access has its own empty cache
 * directory, so every read goes back to the database. Both Access objects share the test's thread
 * site-context service and a two-thread executor. The site-isolated V2 test switches the current
 * site on that service to show that a stored string is hidden from another site and visible again
 * on return.
 */
package com.elverel.sos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elverel.sos.core.FileSystemCache;
import com.elverel.sos.interfaces.AbstractProviderV2;
import com.elverel.sos.providers.DbSosBlobProviderV2;
import com.elverel.sos.virtualfolders.FileVirtualFolderManager;
import com.tableau.core.config.PropertiesAppConfig;
import com.tableau.siteisolation.ThreadSiteContextProviderService;

import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each database provider as the provider of an Access. */
class DbProvidersUnderAccessTest {
    /**
     * The configuration only the site-isolation test passes; every other test passes null.
     */
    private static final TypeConfiguration ISOLATED = new TypeConfiguration(null, null, true, false, false);

    @TempDir
    Path m_dir;

    /**
     * Access objects read the current site from this service, so setCurrentSite here changes what
     * they can see.
     */
    private final ThreadSiteContextProviderService m_sites = new ThreadSiteContextProviderService();
    /**
     * JUnit creates a test instance per test method by default, so each test gets its own pool,
     * shut down in tearDown.
     */
    private final ExecutorService m_executor = Executors.newFixedThreadPool(2);

    @AfterEach
    void tearDown() {
        m_executor.shutdownNow();
    }

    @AfterAll
    static void clearAll() {
        DbTestSupport.clearUsed();
    }

    /**
     * Each Access gets a cache directory named by cache under the test folder, so Accesses built
     * with different names share no cached copies; virtual folders always go to "vf".
     */
    private Access access(AbstractProviderV2 provider, String type, TypeConfiguration configuration, String cache) {
        Properties p = new Properties();
        p.setProperty("sos.cache.dir", m_dir.resolve(cache).toString());
        PropertiesAppConfig app = new PropertiesAppConfig(p);
        return new Access(app, new ListedType(type), new FileSystemCache(app), Collections.singletonList(provider),
            new FileVirtualFolderManager(m_dir.resolve("vf")), configuration, m_sites, m_executor);
    }

    /**
     * Stores a file, a folder and a string through one Access and reads them back through another
     * with an empty cache, so every read comes from the database; deletes the file. Returns the
     * reading Access and the string's id.
     */
    private Object[] storeReadAndDelete(AbstractProviderV2 provider, TypeConfiguration configuration) throws Exception {
        String type = DbTestSupport.type(provider, "", "access");
        Access writer = access(provider, type, configuration, "cache1");
        String fileId = writer.putFile(DbTestSupport.file(m_dir, "f.txt", "file").toFile());
        String folderId = writer.putFolder(DbTestSupport.folder(m_dir).toFile());
        String stringId = writer.putString("string");

        // A fresh cache name means nothing read below can come from the writer's cache.
        Access access = access(provider, type, configuration, "cache2");
        assertEquals("file", DbTestSupport.read(access.getFile(fileId).toPath()));
        assertEquals("bb", DbTestSupport.read(new File(access.copyFolder(folderId), "sub/b.txt").toPath()));
        // Sets are compared because the listing order is not asserted; nested "sub/b.txt" is
        // listed as "b.txt".
        assertEquals(new HashSet<>(Arrays.asList("a.txt", "b.txt")), new HashSet<>(access.listFilesInFolder(folderId)));
        assertEquals("string", access.getString(stringId));

        access.delete(fileId);
        // After delete, getFile returns null rather than a stale copy.
        assertNull(access.getFile(fileId));
        return new Object[] {access, stringId};
    }

    private static AbstractProviderV2 bean(Class<? extends AbstractProviderV2> providerClass) {
        return DbTestSupport.context().getBean(providerClass);
    }

    @Test
    void dbProvider() throws Exception {
        storeReadAndDelete(bean(DbProvider.class), null);
    }

    @Test
    void readInsideAReadOfTheSameItemDownloadsApart() throws Exception {
        AbstractProviderV2 provider = bean(DbProvider.class);
        String type = DbTestSupport.type(provider, "", "nested");
        String id = access(provider, type, null, "cache1").putString("string");
        Access access = access(provider, type, null, "cache2");
        // outer.isFile() is checked after the nested read of the same id has finished, so the
        // inner read must neither remove nor replace the outer's file.
        assertTrue(access.operateOnFile(id, outer -> assertTrue(access.operateOnFile(id, inner -> { }) && outer.isFile())));
    }

    @Test
    void dbSosBlobProvider() throws Exception {
        storeReadAndDelete(bean(DbSosBlobProvider.class), null);
    }

    @Test
    void blobStorageProvider() throws Exception {
        storeReadAndDelete(bean(BlobStorageProvider.class), null);
    }

    @Test
    void dbSosBlobProviderV2WithSiteIsolation() throws Exception {
        // Items are stored under site 5; switching to site 6 hides the string, and switching back
        // shows it again. Site ids carry RUN so separate runs never share a site.
        m_sites.setCurrentSite(5, "luid5-" + DbTestSupport.RUN);
        Object[] stored = storeReadAndDelete(bean(DbSosBlobProviderV2.class), ISOLATED);
        Access access = (Access) stored[0];
        m_sites.setCurrentSite(6, "luid6-" + DbTestSupport.RUN);
        assertNull(access.getString((String) stored[1]));
        m_sites.setCurrentSite(5, "luid5-" + DbTestSupport.RUN);
        assertEquals("string", access.getString((String) stored[1]));
    }
}
