/*
 * Runs the same parameterized scenarios against three repository data providers: the plain
 * database one, the database-blob one and the blob-storage one, all taken from the shared Spring
 * context in DbTestSupport. The scenarios cover upload and download of files and folders, paged
 * listing, delete sizes, creation times, folder file listings, archive filtering and refusal of
 * duplicate ids. Each test first obtains a run-scoped type through type(), which also records it
 * so clearAll can delete whatever the tests left behind. Separate tests check the size caps of the
 * two database providers and how blob storage reports a blob gone from the store. A last test
 * shows that calling the DAO outside a transaction throws.
 */
package com.elverel.sos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elverel.blobstorage.IBlobStorageService;
import com.elverel.model.repository.RepositoryException;
import com.elverel.model.repository.dao.IRepositoryDataDao;
import com.elverel.sos.interfaces.ISosSiteContext;
import com.elverel.sos.interfaces.ListResultV2;
import com.elverel.sos.interfaces.SiteIsolationHelper;
import com.elverel.sos.interfaces.SosItemIdentifier;

import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.hibernate.HibernateException;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

class DbProvidersTest {
    /**
     * One dummy site context serves every call, so all items of a test share a single site.
     */
    private static final ISosSiteContext CTX = SiteIsolationHelper.getDummySiteContext();

    @TempDir
    Path m_dir;

    /**
     * Only "db" and "dbblob" are matched explicitly; any other name, including a misspelt one,
     * selects BlobStorageProvider.
     */
    private static RepositoryDataProvider provider(String name) {
        Class<? extends RepositoryDataProvider> cls = name.equals("db") ? DbProvider.class
            : name.equals("dbblob") ? DbSosBlobProvider.class : BlobStorageProvider.class;
        return DbTestSupport.context().getBean(cls);
    }

    /**
     * The type is built with no global prefix and is recorded by DbTestSupport, so clearAll later
     * deletes its items.
     */
    private static String type(RepositoryDataProvider provider, String job) {
        return DbTestSupport.type(provider, "", job);
    }

    /**
     * Runs once after every test in the class and deletes the items of all recorded types, so they
     * don't pile up in the shared database.
     */
    @AfterAll
    static void clearAll() {
        DbTestSupport.clearUsed();
    }

    /**
     * Stores a file as "f" and a folder tree as "d", then downloads both to paths the test never
     * creates, so the download itself must produce the targets and the nested sub folder.
     */
    @ParameterizedTest
    @ValueSource(strings = {"db", "dbblob", "blobStorage"})
    void uploadAndDownloadFileAndFolder(String name) throws Exception {
        RepositoryDataProvider provider = provider(name);
        String type = type(provider, "updown");
        provider.upload(CTX, type, "f", DbTestSupport.file(m_dir, "f.txt", "hello").toFile());
        provider.upload(CTX, type, "d", DbTestSupport.folder(m_dir).toFile());

        Path file = m_dir.resolve("out/f.txt");
        assertTrue(provider.download(CTX, type, "f", file.toFile()));
        assertEquals("hello", DbTestSupport.read(file));
        Path folder = m_dir.resolve("out/d");
        assertTrue(provider.download(CTX, type, "d", folder.toFile()));
        assertEquals("a", DbTestSupport.read(folder.resolve("a.txt")));
        assertEquals("bb", DbTestSupport.read(folder.resolve("sub/b.txt")));
        // An unknown id yields false rather than an exception.
        assertFalse(provider.download(CTX, type, "missing", m_dir.resolve("out/m").toFile()));
    }

    @ParameterizedTest
    @ValueSource(strings = {"db", "dbblob", "blobStorage"})
    void listByPages(String name) throws Exception {
        RepositoryDataProvider provider = provider(name);
        String type = type(provider, "list");
        Path src = DbTestSupport.file(m_dir, "f.txt", "x");
        // Five items with PAGE_SIZE 2 give pages of 2, 2 and 1.
        for (int i = 0; i < 5; i++) {
            provider.upload(CTX, type, "i" + i, src.toFile());
        }
        // A null cursor asks for the first page, which must be full at PAGE_SIZE = 2 items.
        ListResultV2 first = provider.list(type, null);
        assertEquals(DbTestSupport.PAGE_SIZE, first.getItems().size());
        // listAll follows the pages to the end; the exact expected list shows items come back in
        // upload order.
        List<String> ids = DbTestSupport.listAll(provider, type).stream().map(SosItemIdentifier::getId)
            .collect(Collectors.toList());
        assertEquals(Arrays.asList("i0", "i1", "i2", "i3", "i4"), ids);
    }

    @ParameterizedTest
    @ValueSource(strings = {"db", "dbblob", "blobStorage"})
    void deleteReportsSize(String name) throws Exception {
        RepositoryDataProvider provider = provider(name);
        String type = type(provider, "delete");
        provider.upload(CTX, type, "f", DbTestSupport.file(m_dir, "f.txt", "12345").toFile());
        // The content "12345" is 5 bytes: both database providers report 5 freed bytes, while blob
        // storage reports 0.
        assertEquals(name.equals("blobStorage") ? 0 : 5, provider.delete(CTX, type, "f"));
        assertNull(provider.getCreatedAt(CTX, type, "f"));
        assertTrue(DbTestSupport.listAll(provider, type).isEmpty());
        // Deleting an id that is already gone returns 0 instead of throwing.
        assertEquals(0, provider.delete(CTX, type, "f"));
    }

    @ParameterizedTest
    @ValueSource(strings = {"db", "dbblob", "blobStorage"})
    void getCreatedAt(String name) throws Exception {
        RepositoryDataProvider provider = provider(name);
        String type = type(provider, "created");
        // The creation time must fall between the clock read before the upload and the one after
        // it; equal milliseconds pass.
        long before = System.currentTimeMillis();
        provider.upload(CTX, type, "f", DbTestSupport.file(m_dir, "f.txt", "x").toFile());
        Date createdAt = provider.getCreatedAt(CTX, type, "f");
        assertTrue(createdAt.getTime() >= before && createdAt.getTime() <= System.currentTimeMillis());
        assertNull(provider.getCreatedAt(CTX, type, "missing"));
    }

    @ParameterizedTest
    @ValueSource(strings = {"db", "dbblob", "blobStorage"})
    void listFilesInFolder(String name) throws Exception {
        RepositoryDataProvider provider = provider(name);
        String type = type(provider, "files");
        provider.upload(CTX, type, "d", DbTestSupport.folder(m_dir).toFile());
        // Comparing the entry count of the system temp folder before and after shows
        // listFilesInFolder leaves no temporary files behind.
        long temps = DbTestSupport.tempEntries();
        ListResult result = provider.listFilesInFolder(CTX, type, "d", null);
        assertEquals(temps, DbTestSupport.tempEntries());
        // The list is copied and sorted because its order is not asserted; names are bare, so
        // "sub/b.txt" appears as "b.txt".
        List<String> files = new ArrayList<>(result.getItems());
        Collections.sort(files);
        assertEquals(Arrays.asList("a.txt", "b.txt"), files);
        // Both names fit the first page, so passing that result back as the cursor returns an
        // empty page.
        assertTrue(provider.listFilesInFolder(CTX, type, "d", result).isEmpty());
    }

    /**
     * Blob storage is left out. "held" is stored and therefore dropped, while "new" is kept; the
     * check relies on SosItemIdentifier equality by context and id.
     */
    @ParameterizedTest
    @ValueSource(strings = {"db", "dbblob"})
    void filterForArchiveKeepsItemsNotHeld(String name) throws Exception {
        RepositoryDataProvider provider = provider(name);
        String type = type(provider, "filter");
        provider.upload(CTX, type, "held", DbTestSupport.file(m_dir, "f.txt", "x").toFile());
        List<SosItemIdentifier> items = Arrays.asList(new SosItemIdentifier(CTX, "held"), new SosItemIdentifier(CTX, "new"));
        assertEquals(Collections.singletonList(new SosItemIdentifier(CTX, "new")),
            provider.filterForArchive(type, items, new ArchiverOptions(null)));
    }

    @ParameterizedTest
    @ValueSource(strings = {"db", "dbblob", "blobStorage"})
    void uploadOfExistingIdIsRefused(String name) throws Exception {
        RepositoryDataProvider provider = provider(name);
        String type = type(provider, "exists");
        Path src = DbTestSupport.file(m_dir, "f.txt", "x");
        provider.upload(CTX, type, "f", src.toFile());
        // A second upload under the same id throws ItemAlreadyExistsException for every provider.
        assertThrows(ItemAlreadyExistsException.class, () -> provider.upload(CTX, type, "f", src.toFile()));
    }

    @Test
    void dbSizeCapAcceptsExactlyTheMaximumAndRollsBackAbove() throws Exception {
        RepositoryDataProvider provider = provider("db");
        String type = type(provider, "cap");
        provider.upload(CTX, type, "max", Files.write(m_dir.resolve("max"), new byte[1000]).toFile());
        // The refusal arrives as a RuntimeException whose cause is the RepositoryException.
        RuntimeException ex = assertThrows(RuntimeException.class,
            () -> provider.upload(CTX, type, "over", Files.write(m_dir.resolve("over"), new byte[1001]).toFile()));
        assertInstanceOf(RepositoryException.class, ex.getCause());
        // The row persisted before the refused data went with the transaction.
        assertNull(provider.getCreatedAt(CTX, type, "over"));
        // Only "max" remains listed for the type.
        assertEquals(Collections.singletonList("max"), DbTestSupport.listAll(provider, type).stream()
            .map(SosItemIdentifier::getId).collect(Collectors.toList()));
    }

    @Test
    void dbBlobSizeCapRefusesOneByteOverOneGiB() throws Exception {
        // The file is sized with setLength to MAX_FILE_SIZE + 1 bytes, so the test writes no data
        // itself.
        RepositoryDataProvider provider = provider("dbblob");
        String type = type(provider, "cap");
        Path over = m_dir.resolve("over");
        try (RandomAccessFile file = new RandomAccessFile(over.toFile(), "rw")) {
            file.setLength(DbSosBlobProvider.MAX_FILE_SIZE + 1);
        }
        RuntimeException ex = assertThrows(RuntimeException.class, () -> provider.upload(CTX, type, "over", over.toFile()));
        assertInstanceOf(RepositoryException.class, ex.getCause());
        assertNull(provider.getCreatedAt(CTX, type, "over"));
    }

    @Test
    void blobStoreFailureStatusBecomesAnError() throws Exception {
        // Removes the stored blob behind the provider's back, then checks that download and delete
        // fail while the database row survives.
        RepositoryDataProvider provider = provider("blobStorage");
        String type = type(provider, "failure");
        provider.upload(CTX, type, "f", DbTestSupport.file(m_dir, "f.txt", "x").toFile());
        IRepositoryDataDao dao = DbTestSupport.context().getBean(IRepositoryDataDao.class);
        // The row id is read inside a TransactionTemplate because the DAO throws outside a
        // transaction, as the last test shows.
        Long id = new TransactionTemplate(DbTestSupport.context().getBean(PlatformTransactionManager.class))
            .execute(status -> dao.findByTypeAndTrackingId(type, "f").getId());
        // The blob key is the "sos-test/" key prefix configured in DbTestSupport followed by the
        // row id.
        DbTestSupport.context().getBean(IBlobStorageService.class).delete("sos-test/" + id);

        RuntimeException ex = assertThrows(RuntimeException.class,
            () -> provider.download(CTX, type, "f", m_dir.resolve("out").toFile()));
        // The message is passed as the assertion message so a failure shows the actual text.
        assertTrue(ex.getMessage().contains("Status=FAILED"), ex.getMessage());
        assertThrows(RuntimeException.class, () -> provider.delete(CTX, type, "f"));
        assertNotNull(provider.getCreatedAt(CTX, type, "f"));
        // clearUsed deletes through the provider, which now throws for this item, so the row is
        // removed directly through the DAO.
        new TransactionTemplate(DbTestSupport.context().getBean(PlatformTransactionManager.class))
            .execute(status -> { dao.deleteListOfIds(Collections.singletonList(id)); return null; });
    }

    @Test
    void theDaoWorksOnlyInsideATransaction() {
        IRepositoryDataDao dao = DbTestSupport.context().getBean(IRepositoryDataDao.class);
        // The three-argument lookup, called with no transaction open, throws HibernateException.
        assertThrows(HibernateException.class, () -> dao.findByTypeAndTrackingId("t", "f", "content"));
    }
}
