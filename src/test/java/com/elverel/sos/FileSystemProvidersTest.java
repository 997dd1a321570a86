/*
 * Runs the same storage jobs against two providers through parameterized tests. Each provider is
 * built from a config whose storage dir is a folder, named after the provider, in the per-test
 * temp directory. Inputs are written under src and downloads go under out in that same directory,
 * so each test starts empty and never sees another test's items. The plain tests after them cover
 * one provider each: site separation, partial site deletion, block copying with folder cleanup on
 * fsv2, and the remote provider's site-blind storage and working paths.
 */
package com.elverel.sos;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elverel.sos.core.SiteDeletionStorageResult;
import com.elverel.sos.core.SosSiteContext;
import com.elverel.sos.interfaces.AbstractProviderV2;
import com.elverel.sos.interfaces.ISosSiteContext;
import com.elverel.sos.interfaces.ListResultV2;
import com.elverel.sos.interfaces.SiteIsolationHelper;
import com.elverel.sos.interfaces.SosItemIdentifier;
import com.elverel.sos.providers.FileSystemProviderV2;
import com.tableau.core.config.PropertiesAppConfig;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * Each job of the local file storage, through the site-aware provider ("fsv2") and through
 * RemoteProvider ("remote", not site-isolated).
 */
class FileSystemProvidersTest {
    /**
     * Item type used by most tests; listing and site deletion are checked against it, while
     * "other" serves as a second type that listing must skip.
     */
    private static final String TYPE = "wb";
    /**
     * Two sites with distinct ids and names, so site isolation can be checked by storing the same
     * id under both.
     */
    private static final ISosSiteContext SITE_A = new SosSiteContext(5, "siteA");
    private static final ISosSiteContext SITE_B = new SosSiteContext(6, "siteB");

    /**
     * JUnit creates a fresh directory for each test and deletes it afterwards; every provider root
     * and input file lives under it.
     */
    @TempDir
    Path m_tmp;

    /**
     * The key is built from the provider name, so "fsv2" reads sos.provider.fsv2.dir and "remote"
     * reads sos.provider.remote.dir, each pointing at its own folder under the temp dir.
     */
    private PropertiesAppConfig config(String name) {
        Properties properties = new Properties();
        properties.setProperty("sos.provider." + name + ".dir", m_tmp.resolve(name).toString());
        return new PropertiesAppConfig(properties);
    }

    /**
     * Any name other than "fsv2" yields a RemoteProvider, which gets its config through a setter
     * rather than its constructor.
     */
    private AbstractProviderV2 provider(String name) {
        if (name.equals("fsv2")) {
            return new FileSystemProviderV2(config(name));
        }
        RemoteProvider provider = new RemoteProvider(name);
        provider.setAppConfig(config(name));
        return provider;
    }

    /**
     * Creates missing parent folders first, so names with slashes such as "d/sub/a.txt" work; the
     * returned File is what upload and finishInjection take as input.
     */
    private File file(String name, String content) throws Exception {
        Path path = m_tmp.resolve("src").resolve(name);
        Files.createDirectories(path.getParent());
        return Files.write(path, content.getBytes()).toFile();
    }

    /** A folder holding sub/a.txt (3 bytes) and b.txt (5 bytes). */
    private File folder(String name) throws Exception {
        file(name + "/sub/a.txt", "aaa");
        file(name + "/b.txt", "bbbbb");
        return m_tmp.resolve("src").resolve(name).toFile();
    }

    /**
     * Collects ids into a set because the tests do not rely on listing order.
     */
    private static Set<String> ids(ListResultV2 result) {
        return result.getItems().stream().map(SosItemIdentifier::getId).collect(Collectors.toSet());
    }

    @ParameterizedTest
    @ValueSource(strings = {"fsv2", "remote"})
    void uploadsAndDownloadsFileAndFolder(String name) throws Exception {
        AbstractProviderV2 provider = provider(name);
        provider.upload(SITE_A, TYPE, "f", file("f.txt", "hello"));
        provider.upload(SITE_A, TYPE, "d", folder("d"));

        File destFile = m_tmp.resolve("out/f.txt").toFile();
        // download returns true only when the item exists; the folder case checks that the nested
        // layout, with sub/a.txt, is rebuilt under the destination.
        assertTrue(provider.download(SITE_A, TYPE, "f", destFile));
        assertEquals("hello", Files.readString(destFile.toPath()));
        Path destFolder = m_tmp.resolve("out/d");
        assertTrue(provider.download(SITE_A, TYPE, "d", destFolder.toFile()));
        assertEquals("aaa", Files.readString(destFolder.resolve("sub/a.txt")));
        assertEquals("bbbbb", Files.readString(destFolder.resolve("b.txt")));

        // listFilesInFolder yields bare file names, not relative paths: a.txt sits in sub yet is
        // listed as "a.txt".
        assertEquals(new HashSet<>(Arrays.asList("a.txt", "b.txt")),
            new HashSet<>(provider.listFilesInFolder(SITE_A, TYPE, "d", null).getItems()));
        // an id is stored once
        assertThrows(ItemAlreadyExistsException.class, () -> provider.upload(SITE_A, TYPE, "f", destFile));
        // a missing item downloads nothing
        File missing = m_tmp.resolve("out/missing").toFile();
        // Also checks that a failed download leaves no empty file or folder at the destination.
        assertFalse(provider.download(SITE_A, TYPE, "missing", missing));
        assertFalse(missing.exists());
        assertNull(provider.get(SITE_A, TYPE, "missing"));
    }

    @ParameterizedTest
    @ValueSource(strings = {"fsv2", "remote"})
    void listsEveryItemOnTheFirstPageAndEndsWithAnEmptyOne(String name) throws Exception {
        AbstractProviderV2 provider = provider(name);
        provider.upload(SITE_A, TYPE, "one", file("1", "1"));
        provider.upload(SITE_A, TYPE, "two", folder("2"));
        provider.upload(SITE_A, "other", "three", file("3", "3"));

        // A null previous result asks for the first page; items of type "other" must not appear,
        // and no errors are counted.
        ListResultV2 first = provider.list(TYPE, null);
        assertEquals(new HashSet<>(Arrays.asList("one", "two")), ids(first));
        assertEquals(0, first.getErrors());
        // Passing the first page back as the previous result gives the next page, which is empty
        // here because the first held everything.
        assertTrue(provider.list(TYPE, first).isEmpty());
    }

    @ParameterizedTest
    @ValueSource(strings = {"fsv2", "remote"})
    void deleteReportsTheSizeItFreed(String name) throws Exception {
        AbstractProviderV2 provider = provider(name);
        provider.upload(SITE_A, TYPE, "d", folder("d"));
        provider.upload(SITE_A, TYPE, "f", file("f", "four"));
        provider.upload(SITE_A, TYPE, "g", file("g", "g"));

        // The folder's size is the sum of its files, 3 bytes of a.txt plus 5 of b.txt, so 8; a
        // second delete of the same id frees 0 rather than failing.
        assertEquals(8, provider.delete(SITE_A, TYPE, "d"));
        assertNull(provider.get(SITE_A, TYPE, "d"));
        assertEquals(0, provider.delete(SITE_A, TYPE, "d"));

        // Three identifiers: g frees 1 byte and f frees 4, giving 2 deleted and 5 bytes; the one
        // with a null site context counts as 1 error instead of stopping the batch.
        DeleteListResult result = provider.deleteList(TYPE, Arrays.asList(
            new SosItemIdentifier(SITE_A, "g"), new SosItemIdentifier(SITE_A, "f"), new SosItemIdentifier(null, "f")));
        assertEquals(2, result.getNumDeleted());
        assertEquals(5, result.getSizeOfDeleted());
        assertEquals(1, result.getNumErrors());
        // Both files are gone and the folder was deleted earlier, so the type lists nothing.
        assertTrue(provider.list(TYPE, null).getItems().isEmpty());
    }

    @ParameterizedTest
    @ValueSource(strings = {"fsv2", "remote"})
    void injectsInPlaceOrFromElsewhere(String name) throws Exception {
        AbstractProviderV2 provider = provider(name);
        // With true, inject returns the place where the item will be stored in place, and nothing
        // is created there yet.
        File location = provider.inject(SITE_A, TYPE, "in", true);
        assertFalse(location.exists());
        Files.createDirectories(location.toPath());
        // an empty folder is no content, so nothing is stored
        assertFalse(provider.finishInjection(SITE_A, TYPE, "in", location));
        Files.write(location.toPath().resolve("x"), "xy".getBytes());
        // Once the folder holds a file, finishing succeeds and the item is stored at the injected
        // location itself, as get then returns it; injecting an id that is already stored throws.
        assertTrue(provider.finishInjection(SITE_A, TYPE, "in", location));
        assertEquals(location, provider.get(SITE_A, TYPE, "in"));
        assertThrows(IllegalStateException.class, () -> provider.inject(SITE_A, TYPE, "in", true));

        // finishInjection also accepts a file from outside the provider, whose content ends up in
        // the store under the new id.
        assertTrue(provider.finishInjection(SITE_A, TYPE, "copied", file("c", "copy")));
        assertEquals("copy", Files.readString(provider.get(SITE_A, TYPE, "copied").toPath()));
    }

    @ParameterizedTest
    @ValueSource(strings = {"fsv2", "remote"})
    void createdAtIsWhenTheItemWasStored(String name) throws Exception {
        AbstractProviderV2 provider = provider(name);
        long before = System.currentTimeMillis();
        provider.upload(SITE_A, TYPE, "d", folder("d"));
        Date createdAt = provider.getCreatedAt(SITE_A, TYPE, "d");
        // file times may be kept in whole seconds
        assertTrue(createdAt.getTime() >= before - 1000 && createdAt.getTime() <= System.currentTimeMillis());
        // An id that was never stored has no creation time and gives null.
        assertNull(provider.getCreatedAt(SITE_A, TYPE, "missing"));
    }

    @ParameterizedTest
    @ValueSource(strings = {"fsv2", "remote"})
    void resolvesFileAndFolderLocations(String name) throws Exception {
        AbstractProviderV2 provider = provider(name);
        provider.upload(SITE_A, TYPE, "f", file("f", "f"));
        provider.upload(SITE_A, TYPE, "d", folder("d"));

        // For stored items the resolved location is the path of the file get returns; asking for a
        // folder location on a file, or a file location on a folder, throws, and a missing id
        // gives null.
        assertEquals(provider.get(SITE_A, TYPE, "f").toString(), provider.resolveFileLocation(SITE_A, TYPE, "f"));
        assertEquals(provider.get(SITE_A, TYPE, "d").toString(), provider.resolveFolderLocation(SITE_A, TYPE, "d"));
        assertThrows(IllegalArgumentException.class, () -> provider.resolveFolderLocation(SITE_A, TYPE, "f"));
        assertThrows(IllegalArgumentException.class, () -> provider.resolveFileLocation(SITE_A, TYPE, "d"));
        assertNull(provider.resolveFileLocation(SITE_A, TYPE, "missing"));
    }

    @ParameterizedTest
    @ValueSource(strings = {"fsv2", "remote"})
    void buildsAndDeletesVirtualFoldersWithLinksAndCopies(String name) throws Exception {
        AbstractProviderV2 provider = provider(name);
        provider.upload(SITE_A, TYPE, "f", file("f", "content"));
        File stored = provider.get(SITE_A, TYPE, "f");
        // Maps the relative path inside the virtual folder to the stored file it should expose.
        Map<Path, File> files = Collections.singletonMap(Paths.get("x/f.txt"), stored);

        // Building the same virtual folder id twice, once with links and once with copies, yields
        // two different folders: the linked entry is the same file as the stored one, while the
        // copy is a separate file with equal bytes.
        Path linked = provider.constructVirtualFolder(SITE_A, TYPE, "v", files, true).toPath().resolve("x/f.txt");
        Path copied = provider.constructVirtualFolder(SITE_A, TYPE, "v", files, false).toPath().resolve("x/f.txt");
        assertNotEquals(linked.getParent(), copied.getParent());
        assertTrue(Files.isSameFile(linked, stored.toPath()));
        assertFalse(Files.isSameFile(copied, stored.toPath()));
        assertArrayEquals(Files.readAllBytes(stored.toPath()), Files.readAllBytes(copied));

        // Both entries count as deleted, with "content" at 7 bytes each, so 7 + 7 = 14, the link
        // included; the stored item itself stays in place after its virtual folders are deleted.
        DeleteListResult result = provider.deleteVirtualFolder(SITE_A, TYPE, "v");
        assertEquals(2, result.getNumDeleted());
        assertEquals(14, result.getSizeOfDeleted());
        assertEquals(0, result.getNumErrors());
        assertFalse(Files.exists(linked) || Files.exists(copied));
        assertEquals(stored, provider.get(SITE_A, TYPE, "f"));
    }

    @ParameterizedTest
    @ValueSource(strings = {"fsv2", "remote"})
    void deletesEverythingOfASite(String name) throws Exception {
        AbstractProviderV2 provider = provider(name);
        provider.upload(SITE_A, TYPE, "d", folder("d"));
        provider.upload(SITE_A, "other", "f", file("f", "ff"));
        // Adds a virtual folder under the same id as the item d, holding one file of 1 byte, so
        // site deletion has to remove it as well.
        provider.constructVirtualFolder(SITE_A, TYPE, "d", Collections.singletonMap(Paths.get("a"), file("v", "v")));

        SiteDeletionStorageResult result = provider.deleteSite(SITE_A);
        // Three things are removed: folder d of 8 bytes, the "other" file of 2 bytes and the
        // virtual folder of 1 byte, so 8 + 2 + 1 = 11 in all.
        assertEquals(3, result.getCount());
        assertEquals(11, result.getSize());
        assertEquals(0, result.getErrors());
        assertTrue(result.getNotDeletedItems().isEmpty() && result.getNotDeletedVirtualFolders().isEmpty());
        assertNull(provider.get(SITE_A, TYPE, "d"));
        assertTrue(provider.list(TYPE, null).getItems().isEmpty());
    }

    @ParameterizedTest
    @ValueSource(strings = {"fsv2", "remote"})
    void passesTheSanityTest(String name) {
        AbstractProviderV2 provider = provider(name);
        // Turns the check on before running it directly; afterwards the type "any" lists nothing,
        // so the check leaves no items behind.
        provider.setSanityTestOnInit(true);
        provider.runSanityTest();
        assertTrue(provider.list("any", null).getItems().isEmpty());
    }

    /**
     * fsv2 only, as the remote provider is not site-isolated.
     */
    @Test
    void keepsEachSiteApart() throws Exception {
        AbstractProviderV2 provider = provider("fsv2");
        provider.upload(SITE_A, TYPE, "same", file("a", "a"));
        // The same id "same" is stored in both sites with different content; reading it back under
        // SITE_B gives SITE_B's 2 bytes.
        provider.upload(SITE_B, TYPE, "same", file("b", "bb"));
        provider.upload(SITE_B, TYPE, "b", file("b2", "b"));
        assertEquals("bb", Files.readString(provider.get(SITE_B, TYPE, "same").toPath()));

        // A listing spans all sites, and its identifiers compare equal to ones built from the site
        // name alone, without the numeric site id.
        Set<SosItemIdentifier> listed = new HashSet<>(provider.list(TYPE, null).getItems());
        assertEquals(new HashSet<>(Arrays.asList(new SosItemIdentifier(new SosSiteContext("siteA"), "same"),
            new SosItemIdentifier(new SosSiteContext("siteB"), "same"),
            new SosItemIdentifier(new SosSiteContext("siteB"), "b"))), listed);

        // Deleting site A removes only its one item; both of site B's items remain listed.
        assertEquals(1, provider.deleteSite(SITE_A).getCount());
        assertNull(provider.get(SITE_A, TYPE, "same"));
        assertEquals(2, provider.list(TYPE, null).getItems().size());
    }

    @Test
    void deleteSiteReportsWhatItLeftAndKeepsTheSiteFolder() throws Exception {
        // Anonymous subclass whose onDelete throws for the id "stuck" and defers to the real
        // delete for any other id.
        AbstractProviderV2 provider = new FileSystemProviderV2(config("fsv2")) {
            @Override
            protected long onDelete(ISosSiteContext siteContext, String type, String id) {
                if (id.equals("stuck")) {
                    throw new IllegalStateException("cannot delete " + id);
                }
                return super.onDelete(siteContext, type, id);
            }
        };
        provider.upload(SITE_A, TYPE, "stuck", file("s", "s"));
        provider.upload(SITE_A, TYPE, "gone", file("g", "gg"));

        // Only "gone" is deleted, with its 2 bytes; the failure on "stuck" is counted as one error
        // and reported with its id and type rather than ending the deletion.
        SiteDeletionStorageResult result = provider.deleteSite(SITE_A);
        assertEquals(1, result.getCount());
        assertEquals(2, result.getSize());
        assertEquals(1, result.getErrors());
        assertEquals(1, result.getNotDeletedItems().size());
        assertEquals("stuck", result.getNotDeletedItems().get(0).getId());
        assertEquals(TYPE, result.getNotDeletedItems().get(0).getType());
        // The item that could not be deleted is still listed afterwards.
        assertEquals(Collections.singleton("stuck"), ids(provider.list(TYPE, null)));
    }

    @Test
    void copiesInBlocksAndRemovesEmptiedFoldersUpToTheRoot() throws Exception {
        Path root = m_tmp.resolve("fsv2");
        Properties properties = new Properties();
        properties.setProperty("sos.provider.fsv2.dir", root.toString());
        // A block size of 2 bytes forces copies of several blocks: b.txt's 5 bytes take three
        // blocks and "odd" takes two, the last block partial each time, so the reads below check
        // that no trailing bytes are lost or added.
        properties.setProperty("sos.provider.fsv2.blockSizeForCopy", "2");
        // With this setting, deleting an item also removes the folders it leaves empty, up to the
        // root.
        properties.setProperty("sos.provider.fsv2.deleteUpToRoot", "true");
        AbstractProviderV2 provider = new FileSystemProviderV2(new PropertiesAppConfig(properties));
        provider.upload(SITE_A, TYPE, "d", folder("d"));
        provider.upload(SITE_A, TYPE, "f", file("f", "odd"));
        assertEquals("bbbbb", Files.readString(provider.get(SITE_A, TYPE, "d").toPath().resolve("b.txt")));
        assertEquals("odd", Files.readString(provider.get(SITE_A, TYPE, "f").toPath()));

        assertEquals(8, provider.delete(SITE_A, TYPE, "d"));
        // After d is deleted the type folder items/siteA/wb is kept, as it still holds f.
        assertTrue(Files.isDirectory(root.resolve("items/siteA/" + TYPE)));
        // Deleting the last item empties every folder below the root, so the root is left with no
        // entries at all.
        assertEquals(3, provider.delete(SITE_A, TYPE, "f"));
        try (java.util.stream.Stream<Path> left = Files.list(root)) {
            assertEquals(0, left.count());
        }
    }

    @Test
    void remoteProviderKeepsItemsWhateverTheSite() throws Exception {
        AbstractProviderV2 provider = provider("remote");
        // Stored under the dummy site context yet downloaded under SITE_B: the remote provider
        // ignores the site.
        provider.upload(SiteIsolationHelper.getDummySiteContext(), TYPE, "f", file("f", "f"));
        assertTrue(provider.download(SITE_B, TYPE, "f", m_tmp.resolve("out/f").toFile()));
        // The listing reports the item under the dummy site context, whatever site it was stored
        // with.
        assertEquals(Collections.singletonList(new SosItemIdentifier(SiteIsolationHelper.getDummySiteContext(), "f")),
            provider.list(TYPE, null).getItems());
        // The remote provider's name is not among the names in SosUtils.S_V2_PROVIDERS.
        assertFalse(SosUtils.S_V2_PROVIDERS.contains(provider.getName()));
    }

    @Test
    void remoteProviderWorkingDestIsTheItemsOwnOrAFreshTemporaryPath() throws Exception {
        AbstractProviderV2 local = provider("remote");
        // With false, the working destination is the same place inject gives for that id, and
        // after upload the stored item is found there; once the id is stored, asking for it again
        // throws.
        File own = local.getWorkingDest(SITE_A, TYPE, "w", false);
        assertEquals(local.inject(SITE_A, TYPE, "w", false), own);
        local.upload(SITE_A, TYPE, "w", file("w", "w"));
        assertEquals(own, local.get(SITE_A, TYPE, "w"));
        assertThrows(IllegalStateException.class, () -> local.getWorkingDest(SITE_A, TYPE, "w", false));

        // Built with the extra true argument, this instance hands out a new temporary path on
        // every call, a directory for true and a file for false.
        RemoteProvider remote = new RemoteProvider("remote", true);
        remote.setAppConfig(config("remote"));
        File first = remote.getWorkingDest(SITE_A, TYPE, "w", true);
        File second = remote.getWorkingDest(SITE_A, TYPE, "w", true);
        File file = remote.getWorkingDest(SITE_A, TYPE, "w", false);
        try {
            assertNotEquals(first, second);
            assertTrue(first.isDirectory() && second.isDirectory() && file.isFile());
            // The first path is checked to lie outside the configured dir.
            assertFalse(first.toPath().startsWith(m_tmp.resolve("remote")));
        } finally {
            // The test removes the three paths itself, whether or not the assertions pass.
            Files.delete(first.toPath());
            Files.delete(second.toPath());
            Files.delete(file.toPath());
        }
    }

    @Test
    void initFailsWithoutTheDirSetting() {
        // Construction does not throw; the missing dir setting surfaces on the first call, list,
        // whose message names the missing key.
        AbstractProviderV2 fs = new FileSystemProviderV2(new PropertiesAppConfig(new Properties()));
        IllegalArgumentException error = assertThrows(IllegalArgumentException.class, () -> fs.list(TYPE, null));
        assertTrue(error.getMessage().contains("sos.provider.fsv2.dir"));
        // A RemoteProvider that never got an app config also fails on its first list.
        AbstractProviderV2 remote = new RemoteProvider();
        assertThrows(IllegalArgumentException.class, () -> remote.list(TYPE, null));
    }
}
