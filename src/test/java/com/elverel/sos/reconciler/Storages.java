/*
 * Gives ReaperTest and ReconcilerTest one PropertiesAppConfig, whose settings point each provider
 * and the cache at its own subfolder of dir. It also provides helpers that seed items with a
 * chosen modification time, make content files, test presence, record virtual folders and wrap
 * ids. Each test builds a new instance on its own temp folder, so no state carries over between
 * tests.
 */
package com.elverel.sos.reconciler;

import com.tableau.core.config.PropertiesAppConfig;
import com.elverel.sos.RemoteProvider;
import com.elverel.sos.core.FileSystemCache;
import com.elverel.sos.interfaces.AbstractProviderV2;
import com.elverel.sos.interfaces.ISosSiteContext;
import com.elverel.sos.interfaces.SosItemIdentifier;
import com.elverel.sos.providers.FileSystemProviderV2;
import com.elverel.sos.virtualfolders.FileRequestMetadata;
import com.elverel.sos.virtualfolders.FileVirtualFolderManager;
import com.elverel.sos.virtualfolders.FolderRequestMetadata;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.util.Arrays;
import java.util.Properties;
import java.util.stream.Collectors;

/**
 * The real storages the reaper and reconciler work on, all below one folder: the site-aware
 * "fsv2" provider, two providers that ignore sites ("primary", "secondary"), the file cache and
 * the file virtual folder manager.
 */
final class Storages {
    final FileSystemProviderV2 m_fsv2;
    /**
     * Created unconfigured; the constructor hands both of them the shared config through
     * setAppConfig before they are used.
     */
    final RemoteProvider m_primary = new RemoteProvider("primary");
    final RemoteProvider m_secondary = new RemoteProvider("secondary");
    final FileSystemCache m_cache;
    final FileVirtualFolderManager m_folders;
    private final Path m_dir;

    Storages(Path dir) {
        m_dir = dir;
        Properties props = new Properties();
        for (String name : Arrays.asList("fsv2", "primary", "secondary")) {
            // Each provider reads sos.provider.<its name>.dir, so primary gets dir/primary,
            // secondary gets dir/secondary, and so on.
            props.setProperty("sos.provider." + name + ".dir", dir.resolve(name).toString());
        }
        props.setProperty("sos.cache.dir", dir.resolve("cache").toString());
        PropertiesAppConfig app = new PropertiesAppConfig(props);
        m_fsv2 = new FileSystemProviderV2(app);
        m_primary.setAppConfig(app);
        m_secondary.setAppConfig(app);
        m_cache = new FileSystemCache(app);
        // The folder manager takes its folder directly rather than through the config.
        m_folders = new FileVirtualFolderManager(dir.resolve("folders"));
    }

    /** Stores content as the item, last modified now plus ageOffsetMillis. */
    void put(AbstractProviderV2 provider, ISosSiteContext site, String type, String id, String content,
             long ageOffsetMillis) throws Exception {
        // Uploads only when the item is missing, so putting an existing id again keeps the old
        // content and only resets its modification time.
        File stored = provider.get(site, type, id);
        if (stored == null) {
            provider.upload(site, type, id, file(id, content));
            stored = provider.get(site, type, id);
        }
        // An offset of 0 means now; DAY means a day ahead, past the reconciler's one-minute grace
        // date.
        Files.setLastModifiedTime(stored.toPath(), FileTime.fromMillis(System.currentTimeMillis() + ageOffsetMillis));
    }

    File file(String name, String content) throws Exception {
        // createTempFile adds a unique part to the name, so repeated calls with the same name give
        // separate files, all placed directly in dir.
        Path path = Files.createTempFile(m_dir, name, ".txt");
        Files.write(path, content.getBytes(StandardCharsets.UTF_8));
        return path.toFile();
    }

    static boolean has(AbstractProviderV2 provider, ISosSiteContext site, String type, String id) {
        return provider.get(site, type, id) != null;
    }

    void createFolder(String type, String id, ISosSiteContext site, String... fileIds) {
        // The site must carry both an id and a luid, since both are read here; each file id f is
        // recorded at relative path f.txt.
        m_folders.createVirtualFolder(type, FolderRequestMetadata.builder().withId(id)
                .withSiteId(site.getSiteId().get()).withSiteLuid(site.getSiteLuid().get())
                .withFiles(Arrays.stream(fileIds).map(f -> FileRequestMetadata.builder().withId(f)
                        .withRelativePath(Paths.get(f + ".txt")).build()).collect(Collectors.toList()))
                .build());
    }

    static SosItemIdentifier item(ISosSiteContext site, String id) {
        return new SosItemIdentifier(site, id);
    }
}
