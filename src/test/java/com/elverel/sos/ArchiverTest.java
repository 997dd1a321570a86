/*
 * Checks Archiver round trips between Registry stores built by store() in separate directories
 * below m_tmp, each with a file-system cache, a RemoteProvider and file virtual folder records,
 * plus a direct executor so archive and restore work runs on the test thread. Each ListedType's
 * m_ids holds the ids a test put, and tests assert counts taken from ArchiveResult and
 * RestoreResult. Cases are a zip or directory archive restored into an empty store, restoring over
 * existing items, a type with archiveDisabled, and a provider whose archive filter throws.
 */
package com.elverel.sos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elverel.sos.core.FileSystemCache;
import com.elverel.sos.interfaces.SosItemIdentifier;
import com.elverel.sos.virtualfolders.FileVirtualFolderManager;
import com.google.common.util.concurrent.MoreExecutors;
import com.tableau.core.config.PropertiesAppConfig;
import com.tableau.siteisolation.ThreadSiteContextProviderService;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class ArchiverTest {
    @TempDir
    Path m_tmp;

    private final ThreadSiteContextProviderService m_sites = new ThreadSiteContextProviderService();

    @BeforeEach
    void setSite() {
        // Site 1 is current before each test, so items put through Access belong to it.
        m_sites.setCurrentSite(1, "site1");
    }

    /**
     * A store of its own below m_tmp/name: the provider "remote", the cache and the virtual folder
     * records, with each type stored in "remote" and any extra providers; settings are "key=value".
     */
    private Registry store(String name, List<Type> types, List<RemoteProvider> extra, String... settings) {
        Properties properties = new Properties();
        // Every path sits under m_tmp/name, so stores a and b share nothing on disk.
        properties.setProperty("sos.provider.remote.dir", m_tmp.resolve(name).resolve("remote").toString());
        properties.setProperty("sos.provider.failing.dir", m_tmp.resolve(name).resolve("failing").toString());
        properties.setProperty("sos.cache.dir", m_tmp.resolve(name).resolve("cache").toString());
        properties.setProperty("sos.access.cache", "fscache");
        for (Type type : types) {
            // Each type stores in remote alone unless a setting below overrides this key.
            properties.setProperty("sos.access." + type.getName() + ".providers", "remote");
        }
        for (String setting : settings) {
            // Splits at the first '=', so sos.access.doc.providers=remote,failing gives key
            // sos.access.doc.providers and value remote,failing, replacing the loop's value above
            // because settings are applied last.
            properties.setProperty(setting.substring(0, setting.indexOf('=')), setting.substring(setting.indexOf('=') + 1));
        }
        PropertiesAppConfig app = new PropertiesAppConfig(properties);
        List<RemoteProvider> providers = new ArrayList<>(extra);
        // The default provider goes after the extras, and every provider receives the same
        // configuration.
        providers.add(new RemoteProvider());
        providers.forEach(p -> p.setAppConfig(app));
        return new Registry(app, types, new ArrayList<>(providers), Collections.singletonList(new FileSystemCache(app)),
            new FileVirtualFolderManager(m_tmp.resolve(name).resolve("vf")), m_sites,
            MoreExecutors.newDirectExecutorService());
    }

    private Path write(String path, String content) throws Exception {
        Path file = m_tmp.resolve("src").resolve(path);
        Files.createDirectories(file.getParent());
        return Files.write(file, content.getBytes());
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()));
    }

    @ParameterizedTest
    @ValueSource(booleans = {true, false})
    void archiveThenRestoreIntoAnEmptyStore(boolean zip) throws Exception {
        ListedType type = new ListedType("doc");
        Registry source = store("a", List.of(type), List.of());
        IAccess access = source.getAccess("doc");
        String stringId = access.putString("a string");
        String fileId = access.putFile(write("file.txt", "a file").toFile());
        write("folder/sub/b.txt", "in a folder");
        String folderId = access.putFolder(m_tmp.resolve("src/folder").toFile());
        write("virtual/v.txt", "in a virtual folder");
        String virtualId = access.putVirtualFolder(m_tmp.resolve("src/virtual").toFile());
        // The type lists exactly these four ids, matching the archive count checked below.
        type.m_ids.addAll(List.of(stringId, fileId, folderId, virtualId));

        // A zip archive is a path to a file not yet there; a directory archive is created first.
        Path location = zip ? m_tmp.resolve("archive.zip") : Files.createDirectory(m_tmp.resolve("archive"));
        ArchiveResult archived = new Archiver(source).archive(location, new ArchiverOptions("host"));
        assertEquals(4, archived.getTotalArchived());
        assertEquals(0, archived.getTotalErrors());

        Registry empty = store("b", List.of(new ListedType("doc")), List.of());
        // The restore must leave the count of temp entries unchanged, so it is read before and
        // after.
        long temps = DbTestSupport.tempEntries();
        RestoreResult restored = new Archiver(empty).restore(location);
        assertEquals(temps, DbTestSupport.tempEntries());
        // All four items restore into store b with no duplicates, and each reads back under its
        // original id.
        assertEquals(4, restored.getTotalNumRestored());
        assertEquals(0, restored.getTotalDuplicates());
        IAccess copy = empty.getAccess("doc");
        assertEquals("a string", copy.getString(stringId));
        assertEquals("a file", read(copy.getFile(fileId)));
        assertEquals("in a folder", read(new File(copy.getFolder(folderId), "sub/b.txt")));
        assertEquals("in a virtual folder", read(new File(copy.getVirtualFolder(virtualId), "v.txt")));
    }

    @Test
    void restoreOverExistingItemsCountsDuplicates() throws Exception {
        ListedType type = new ListedType("doc");
        Registry registry = store("a", List.of(type), List.of());
        type.m_ids.add(registry.getAccess("doc").putString("one"));
        type.m_ids.add(registry.getAccess("doc").putString("two"));
        Path location = m_tmp.resolve("archive.zip");
        new Archiver(registry).archive(location, new ArchiverOptions("host"));

        // Restoring into the same store, through the String overload, finds both ids already
        // present: nothing restored, two duplicates.
        RestoreResult restored = new Archiver(registry).restore(location.toString());
        assertEquals(0, restored.getTotalNumRestored());
        assertEquals(2, restored.getTotalDuplicates());
        // Each duplicate names its type and an id the type lists.
        assertEquals("doc", restored.getDuplicates().get(0).getType());
        assertTrue(type.m_ids.contains(restored.getDuplicates().get(0).getId()));
    }

    @Test
    void archiveDisabledTypeIsSkipped() throws Exception {
        ListedType doc = new ListedType("doc");
        ListedType skipped = new ListedType("skipped");
        // The extra setting marks type skipped as archiveDisabled.
        Registry registry = store("a", List.of(doc, skipped), List.of(), "sos.access.skipped.archiveDisabled=true");
        doc.m_ids.add(registry.getAccess("doc").putString("kept"));
        skipped.m_ids.add(registry.getAccess("skipped").putString("left out"));

        Path location = Files.createDirectory(m_tmp.resolve("archive"));
        // Only doc's item counts, and only doc gets a folder under sos/ in the archive.
        assertEquals(1, new Archiver(registry).archive(location, new ArchiverOptions("host")).getTotalArchived());
        assertTrue(Files.exists(location.resolve("sos/doc")));
        assertFalse(Files.exists(location.resolve("sos/skipped")));
    }

    @Test
    void failedFilterForArchiveIsReported() throws Exception {
        RemoteProvider failing = new RemoteProvider("failing") {
            @Override
            protected List<SosItemIdentifier> onFilterForArchive(String type, List<SosItemIdentifier> ids,
                                                                 ArchiverOptions options) {
                // Every archive filter call on this provider throws.
                throw new IllegalStateException("filter failed");
            }
        };
        ListedType type = new ListedType("doc");
        // doc is stored in both providers, so its archive passes through the failing filter.
        Registry registry = store("a", List.of(type), List.of(failing), "sos.access.doc.providers=remote,failing");
        type.m_ids.add(registry.getAccess("doc").putString("text"));

        ArchiveResult result = new Archiver(registry).archive(m_tmp.resolve("archive.zip").toString(), "host");
        // The type whose filter failed is named and counted as one error, and none of its items
        // are archived.
        assertEquals(Set.of("doc"), result.getFailedFilterForTypes());
        assertEquals(1, result.getTotalErrors());
        assertEquals(0, result.getTotalArchived());
    }
}
