/*
 * Runs the storage jobs shared by the S3 providers against one S3TestServer started for the whole
 * class. Subclasses supply the provider, its site, its object metadata, its shutdown and the type
 * configuration Access uses. Each test takes a provider with its own random root folder in the
 * bucket, so tests share the server without seeing each other's keys. Providers are recorded as
 * they are made and shut down after every test, and input data is random yet fixed by its size.
 */
package com.elverel.sos;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.amazonaws.services.s3.model.ObjectMetadata;
import com.tableau.core.config.IAppConfig;
import com.tableau.core.config.PropertiesAppConfig;
import com.tableau.siteisolation.ThreadSiteContextProviderService;
import com.elverel.sos.core.FileSystemCache;
import com.elverel.sos.interfaces.AbstractProviderV2;
import com.elverel.sos.interfaces.ISosSiteContext;
import com.elverel.sos.interfaces.ListResultV2;
import com.elverel.sos.interfaces.SosItemIdentifier;
import com.elverel.sos.virtualfolders.FileVirtualFolderManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The jobs both S3 providers share, run against s3proxy. */
abstract class S3ProviderTestBase<P extends AbstractProviderV2> {
    /**
     * Item type; the resolved locations below show it as a path segment after the provider's root.
     */
    static final String TYPE = "t";
    /**
     * Static because the server outlives single tests; it is started before all tests and closed
     * after all of them.
     */
    static S3TestServer s_server;

    @TempDir
    Path m_dir;
    /**
     * Every provider made by provider(), so the after-each hook can shut them all down.
     */
    final List<P> m_providers = new ArrayList<>();

    /** Creates the provider under test over the given settings. */
    abstract P create(IAppConfig app);

    /** The site context items are stored under. */
    abstract ISosSiteContext site();

    /** The S3 metadata of the item's own object. */
    abstract ObjectMetadata metadata(P provider, String type, String id);

    /** Shuts the provider down, so no transfer thread keeps the JVM alive. */
    abstract void shutdown(P provider);

    /** The type configuration Access takes this provider with; sites gets the current site. */
    abstract TypeConfiguration accessConfiguration(ThreadSiteContextProviderService sites);

    @BeforeAll
    static void startServer() throws Exception {
        s_server = new S3TestServer();
    }

    @AfterAll
    static void stopServer() throws Exception {
        s_server.close();
    }

    @AfterEach
    void shutdownProviders() {
        m_providers.forEach(this::shutdown);
    }

    /** A provider with its own root folder in the bucket, so listings see only its items. */
    P provider(int pageSize) {
        // The page size sets how many entries one listing page holds; a UUID root keeps each
        // provider's keys apart.
        final P provider = create(s_server.config("/" + UUID.randomUUID() + "/", pageSize));
        m_providers.add(provider);
        return provider;
    }

    File file(String name, int size) throws Exception {
        final byte[] data = new byte[size];
        // Seeding with the size makes the content repeatable: two files of equal size get the same
        // bytes.
        new Random(size).nextBytes(data);
        final Path path = m_dir.resolve("src").resolve(name);
        Files.createDirectories(path.getParent());
        return Files.write(path, data).toFile();
    }

    /** A folder holding a.txt (3 bytes) and sub/b.txt (5 bytes). */
    File folder(String name) throws Exception {
        file(name + "/a.txt", 3);
        file(name + "/sub/b.txt", 5);
        return m_dir.resolve("src").resolve(name).toFile();
    }

    /** Lists every page the way the callers do: until a page comes back empty. */
    static List<String> listAll(AbstractProviderV2 provider, String type) {
        final List<String> ids = new ArrayList<>();
        ListResultV2 result = provider.list(type, null);
        // An empty page ends the loop; each non-empty page is passed back to fetch the next one.
        while (!result.getItems().isEmpty()) {
            ids.addAll(result.getItems().stream().map(SosItemIdentifier::getId).collect(Collectors.toList()));
            result = provider.list(type, result);
        }
        return ids;
    }

    @Test
    void fileRoundTrip() throws Exception {
        final P provider = provider(100);
        final File src = file("f", 10);
        provider.upload(site(), TYPE, "f", src);
        final File dest = m_dir.resolve("dest").toFile();
        assertTrue(provider.download(site(), TYPE, "f", dest));
        assertArrayEquals(Files.readAllBytes(src.toPath()), Files.readAllBytes(dest.toPath()));
        assertNotNull(provider.getCreatedAt(site(), TYPE, "f"));
        // delete returns the bytes freed, 10 here, and the item is then gone for download.
        assertEquals(10, provider.delete(site(), TYPE, "f"));
        assertFalse(provider.download(site(), TYPE, "f", m_dir.resolve("gone").toFile()));
    }

    @Test
    void folderRoundTrip() throws Exception {
        final P provider = provider(100);
        provider.upload(site(), TYPE, "d", folder("d"));
        final Path dest = m_dir.resolve("dest");
        assertTrue(provider.download(site(), TYPE, "d", dest.toFile()));
        assertEquals(3, Files.size(dest.resolve("a.txt")));
        assertEquals(5, Files.size(dest.resolve("sub/b.txt")));
        // the folder's file names, all in the first page
        final ListResult names = provider.listFilesInFolder(site(), TYPE, "d", null);
        assertEquals(new HashSet<>(Arrays.asList("a.txt", "b.txt")), new HashSet<>(names.getItems()));
        // Passing the first page back yields an empty one; after the deletion of 3 + 5 = 8 bytes
        // the folder lists nothing and has no creation time.
        assertTrue(provider.listFilesInFolder(site(), TYPE, "d", names).isEmpty());
        assertEquals(8, provider.delete(site(), TYPE, "d"));
        assertTrue(provider.listFilesInFolder(site(), TYPE, "d", null).isEmpty());
        assertNull(provider.getCreatedAt(site(), TYPE, "d"));
    }

    @Test
    void deletesFolderOfMoreKeysThanOneDeleteRequestTakes() throws Exception {
        final P provider = provider(100);
        // 1001 one-byte files, one more than the 1000 keys a single S3 multi-object delete
        // accepts, so deletion needs a second request; the freed size is 1001 bytes.
        for (int i = 0; i < 1001; i++) {
            file("many/" + i, 1);
        }
        provider.upload(site(), TYPE, "many", m_dir.resolve("src/many").toFile());
        assertEquals(1001, provider.delete(site(), TYPE, "many"));
        assertNull(provider.getCreatedAt(site(), TYPE, "many"));
    }

    @Test
    void existingIdRefusedAndMissingItem() throws Exception {
        final P provider = provider(100);
        provider.upload(site(), TYPE, "x", file("x", 4));
        // Uploading a folder over an existing file id is refused, just as another file would be.
        assertThrows(ItemAlreadyExistsException.class, () -> provider.upload(site(), TYPE, "x", folder("y")));
        assertFalse(provider.download(site(), TYPE, "missing", m_dir.resolve("dest").toFile()));
        // A missing id deletes 0 bytes and resolves to null instead of throwing.
        assertEquals(0, provider.delete(site(), TYPE, "missing"));
        assertNull(provider.getCreatedAt(site(), TYPE, "missing"));
        assertNull(provider.resolveFileLocation(site(), TYPE, "missing"));
    }

    @Test
    void resolveLocations() throws Exception {
        final P provider = provider(100);
        provider.upload(site(), TYPE, "f", file("f", 1));
        provider.upload(site(), TYPE, "d", folder("d"));
        // Locations are s3 URIs in the server's bucket, ending in the type and id under the
        // provider's root.
        assertTrue(provider.resolveFileLocation(site(), TYPE, "f").matches("s3://" + S3TestServer.BUCKET + "/.*/t/f"));
        assertTrue(provider.resolveFolderLocation(site(), TYPE, "d").matches("s3://" + S3TestServer.BUCKET + "/.*/t/d"));
        assertThrows(IllegalArgumentException.class, () -> provider.resolveFolderLocation(site(), TYPE, "f"));
        assertThrows(IllegalArgumentException.class, () -> provider.resolveFileLocation(site(), TYPE, "d"));
    }

    @Test
    void listsEveryPageOverFilesAndFolders() throws Exception {
        final P provider = provider(1);
        // Keys t/a, t/b, t/b/0, t/b/1, t/c: with page size 1 one page holds only the prefix t/b/.
        provider.upload(site(), TYPE, "a", file("a", 1));
        provider.upload(site(), TYPE, "b", folder("b"));
        provider.upload(site(), TYPE, "c", file("c", 1));
        // listAll returns the ids in key order, with folder b listed once.
        assertEquals(List.of("a", "b", "c"), listAll(provider, TYPE));
    }

    @Test
    void multipartFileRoundTrip() throws Exception {
        final P provider = provider(100);
        // One part plus 1000 bytes needs two parts, hence the -2 suffix checked below.
        final File src = file("big", (int) S3TestServer.PART_SIZE + 1000);
        provider.upload(site(), TYPE, "big", src);
        // a multipart upload has an ETag of the form <hash>-<parts>
        assertTrue(metadata(provider, TYPE, "big").getETag().endsWith("-2"));
        final File dest = m_dir.resolve("dest").toFile();
        assertTrue(provider.download(site(), TYPE, "big", dest));
        // Files.mismatch gives -1 when the two files are equal byte for byte.
        assertEquals(-1, Files.mismatch(src.toPath(), dest.toPath()));
    }

    @Test
    void storesUnderAccess() throws Exception {
        final P provider = provider(100);
        final Properties properties = new Properties();
        // Access needs only the cache dir here; the provider under test is its sole provider.
        properties.setProperty("sos.cache.dir", m_dir.resolve("cache").toString());
        final IAppConfig app = new PropertiesAppConfig(properties);
        final ThreadSiteContextProviderService sites = new ThreadSiteContextProviderService();
        // A real single-thread executor, shut down in finally so no thread outlives the test.
        final ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            final Access access = new Access(app, new ListedType(TYPE), new FileSystemCache(app), List.of(provider),
                new FileVirtualFolderManager(m_dir.resolve("vf")), accessConfiguration(sites), sites, executor);
            final File src = file("f", 6);
            final String fileId = access.putFile(src);
            final String folderId = access.putFolder(folder("d"));
            assertArrayEquals(Files.readAllBytes(src.toPath()), Files.readAllBytes(access.getFile(fileId).toPath()));
            assertEquals(5, Files.size(access.getFolder(folderId).toPath().resolve("sub/b.txt")));
            // the items are in the bucket, not only in the cache
            assertTrue(provider.download(site(), TYPE, fileId, m_dir.resolve("check").toFile()));
            // Deleting the folder behind Access's back frees its 8 bytes; Access's own delete then
            // removes the file from the bucket too.
            assertEquals(8, provider.delete(site(), TYPE, folderId));
            access.delete(fileId);
            assertFalse(provider.download(site(), TYPE, fileId, m_dir.resolve("gone").toFile()));
        } finally {
            executor.shutdownNow();
        }
    }

    @Test
    void sanityTest() {
        final P provider = provider(100);
        // Enables the sanity check, then runs it; the test passes if nothing is thrown.
        provider.setSanityTestOnInit(true);
        provider.runSanityTest();
    }
}
