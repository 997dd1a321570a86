package com.elverel.sos.core;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.tableau.core.config.IAppConfig;
import com.elverel.sos.DefaultIdToPathTransformer;
import com.elverel.sos.DeleteListResult;
import com.elverel.sos.SosUtils;
import com.elverel.sos.interfaces.AbstractCacheV2;
import com.elverel.sos.interfaces.ISosSiteContext;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.RandomStringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * A cache keeping its entries in a local folder, one tree per site LUID:
 * {@code <dir>/<luid>/items/<type>/<id path>} for entries, {@code <dir>/<luid>/virtual/<type>/<id path>/<instance>}
 * for virtual folders and {@code <dir>/<luid>/inject/} for injections and puts not yet in place.
 * In-progress marks live in memory, so they hold across the threads of one process.
 * It works with the dummy site context as with real ones, so its name is not one of {@link SosUtils#S_V2_CACHES}.
 */
@Component
public class FileSystemCache extends AbstractCacheV2 {
    public static final String NAME = "fscache";

    private static final String S_DIR_KEY = CONFIG_PREFIX + "dir";
    private static final String S_ITEMS = "items";
    private static final String S_VIRTUAL = "virtual";
    private static final String S_INJECT = "inject";

    private final IAppConfig m_app;
    private Path m_root;

    /** Marks held now, each a (site LUID, type, id) list; also the monitor the waits use. */
    private final Set<List<String>> m_inProgress = new HashSet<>();

    /** Serializes moving content into and out of entry locations. */
    private final Object m_entryLock = new Object();

    @Autowired
    public FileSystemCache(IAppConfig app) {
        super(NAME);
        Preconditions.checkArgument(app != null, "app is null");
        m_app = app;
    }

    @Override
    protected void onInit() {
        String dir = m_app.getString(S_DIR_KEY);
        Preconditions.checkArgument(!Strings.isNullOrEmpty(dir), S_DIR_KEY + " is null or empty");
        m_logger.info("configuration -k {} -v {}", S_DIR_KEY, dir);
        m_root = Paths.get(dir);
        try {
            Files.createDirectories(m_root);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    protected File onGet(ISosSiteContext siteContext, String type, String id) {
        File entry = resolveEntry(siteContext, type, id).toFile();
        return entry.exists() ? entry : null;
    }

    @Override
    protected void onPut(ISosSiteContext siteContext, String type, String id, File src) {
        // The copy is made beside the entries first, so a reader sees either the old entry or the
        // whole new one.
        Path tmp = newInjectionLocation(siteContext);
        try {
            SosUtils.copyPath(src.toPath(), tmp);
            install(tmp.toFile(), resolveEntry(siteContext, type, id));
        } catch (Exception e) {
            FileUtils.deleteQuietly(tmp.toFile());
            throw Throwables.propagate(e);
        }
    }

    @Override
    protected void onDelete(ISosSiteContext siteContext, String type, String id) {
        File entry = resolveEntry(siteContext, type, id).toFile();
        synchronized (m_entryLock) {
            if (!entry.exists()) {
                return;
            }
            try {
                FileUtils.forceDelete(entry);
            } catch (IOException e) {
                throw Throwables.propagate(e);
            }
        }
    }

    /** Every call gets its own location that does not exist yet; its folder does. */
    @Override
    protected File onPrepareInjection(ISosSiteContext siteContext, String type, String id) {
        return newInjectionLocation(siteContext).toFile();
    }

    /** Moves the injected file or folder into the entry, replacing an entry already there. */
    @Override
    protected File onCompleteInjection(ISosSiteContext siteContext, String type, String id, File injected) {
        Path entry = resolveEntry(siteContext, type, id);
        try {
            install(injected, entry);
        } catch (IOException e) {
            throw Throwables.propagate(e);
        }
        return entry.toFile();
    }

    /** True when this call obtained the mark, false while another holder has it. */
    @Override
    protected boolean onMarkInProgress(ISosSiteContext siteContext, String type, String id) {
        synchronized (m_inProgress) {
            return m_inProgress.add(progressKey(siteContext, type, id));
        }
    }

    @Override
    protected void onClearInProgress(ISosSiteContext siteContext, String type, String id) {
        synchronized (m_inProgress) {
            m_inProgress.remove(progressKey(siteContext, type, id));
            m_inProgress.notifyAll();
        }
    }

    @Override
    protected void onWaitForProgress(ISosSiteContext siteContext, String type, String id) throws InterruptedException {
        List<String> key = progressKey(siteContext, type, id);
        synchronized (m_inProgress) {
            while (m_inProgress.contains(key)) {
                m_inProgress.wait();
            }
        }
    }

    @Override
    protected boolean onWaitForProgress(ISosSiteContext siteContext, String type, String id, long timeout, TimeUnit timeUnit)
            throws InterruptedException {
        List<String> key = progressKey(siteContext, type, id);
        long deadline = System.nanoTime() + timeUnit.toNanos(timeout);
        synchronized (m_inProgress) {
            while (m_inProgress.contains(key)) {
                long left = deadline - System.nanoTime();
                if (left <= 0) {
                    return false;
                }
                TimeUnit.NANOSECONDS.timedWait(m_inProgress, left);
            }
        }
        return true;
    }

    /** Each call adds a new random child, so instances of one object's virtual folder do not meet. */
    @Override
    protected File onGetVirtualFolderInjectionLocation(ISosSiteContext siteContext, String type, String id) {
        return resolveVirtualFolder(siteContext, type, id).resolve(RandomStringUtils.randomAlphanumeric(10)).toFile();
    }

    @Override
    protected void onBuildVirtualFolder(File location, Map<Path, File> fileList, boolean useLinks) {
        try {
            SosUtils.constructFolder(location, fileList, useLinks);
        } catch (IOException ex) {
            throw new RuntimeException("failed on building virtual folder in location:" + location, ex);
        }
    }

    @Override
    protected DeleteListResult onDeleteVirtualFolder(ISosSiteContext siteContext, String type, String id) {
        return SosUtils.countAndDeleteVirtualFolderInstances(resolveVirtualFolder(siteContext, type, id).toFile(),
                "type: " + type + " id:" + id);
    }

    /**
     * Deletes every entry and virtual folder of the site, then the site's folder once nothing
     * failed. Failures are counted and listed, and the rest goes on.
     */
    @Override
    protected SiteDeletionStorageResult onDeleteSite(ISosSiteContext siteContext) {
        long size = 0;
        int count = 0;
        int errors = 0;
        List<SiteDeletionStorageResult.TypeAndId> notDeletedItems = new ArrayList<>();
        for (SiteDeletionStorageResult.TypeAndId item : listSite(siteContext, S_ITEMS)) {
            try {
                File entry = onGet(siteContext, item.getType(), item.getId());
                long entrySize = entry == null ? 0 : FileUtils.sizeOf(entry);
                delete(siteContext, item.getType(), item.getId());
                size += entrySize;
                count++;
            } catch (Exception e) {
                m_logger.warn("failed to delete item {}", item, e);
                notDeletedItems.add(item);
                errors++;
            }
        }
        List<SiteDeletionStorageResult.TypeAndId> notDeletedVirtualFolders = new ArrayList<>();
        for (SiteDeletionStorageResult.TypeAndId folder : listSite(siteContext, S_VIRTUAL)) {
            try {
                DeleteListResult result = deleteVirtualFolder(siteContext, folder.getType(), folder.getId());
                size += result.getSizeOfDeleted();
                if (result.getNumErrors() > 0) {
                    notDeletedVirtualFolders.add(folder);
                    errors++;
                } else {
                    count++;
                }
            } catch (Exception e) {
                m_logger.warn("failed to delete virtual folder {}", folder, e);
                notDeletedVirtualFolders.add(folder);
                errors++;
            }
        }
        if (errors == 0) {
            try {
                FileUtils.deleteDirectory(resolveSite(siteContext).toFile());
            } catch (IOException e) {
                m_logger.warn("failed to delete the site folder, site luid:{}", siteContext.getSiteLuid().get(), e);
                errors++;
            }
        }
        return SiteDeletionStorageResult.builder()
                .withSize(size)
                .withCount(count)
                .withErrors(errors)
                .withNotDeletedItems(notDeletedItems)
                .withNotDeletedVirtualFolders(notDeletedVirtualFolders)
                .build();
    }

    /** The type and id of everything under the site's items or virtual folders. */
    private List<SiteDeletionStorageResult.TypeAndId> listSite(ISosSiteContext siteContext, String kind) {
        Path base = resolveSite(siteContext).resolve(kind);
        if (!Files.isDirectory(base)) {
            return new ArrayList<>();
        }
        // Below each type the id path has three parts, so every item sits four levels down.
        try (Stream<Path> walk = Files.walk(base, 4)) {
            return walk.map(base::relativize)
                    .filter(p -> p.getNameCount() == 4)
                    .map(p -> new SiteDeletionStorageResult.TypeAndId(p.getName(0).toString(),
                            DefaultIdToPathTransformer.pathToFolderId(p)))
                    .collect(Collectors.toList());
        } catch (IOException e) {
            throw Throwables.propagate(e);
        }
    }

    /** Moves from into entry under the entry lock, replacing what entry held. */
    private void install(File from, Path entry) throws IOException {
        synchronized (m_entryLock) {
            Files.createDirectories(entry.getParent());
            File dest = entry.toFile();
            if (dest.exists()) {
                FileUtils.forceDelete(dest);
            }
            if (from.isDirectory()) {
                FileUtils.moveDirectory(from, dest);
            } else {
                FileUtils.moveFile(from, dest);
            }
        }
    }

    private Path newInjectionLocation(ISosSiteContext siteContext) {
        Path dir = resolveSite(siteContext).resolve(S_INJECT);
        try {
            Files.createDirectories(dir);
        } catch (IOException e) {
            throw Throwables.propagate(e);
        }
        return dir.resolve(UUID.randomUUID().toString());
    }

    private Path resolveSite(ISosSiteContext siteContext) {
        return m_root.resolve(siteContext.getSiteLuid().get());
    }

    private Path resolveEntry(ISosSiteContext siteContext, String type, String id) {
        return resolveSite(siteContext).resolve(S_ITEMS).resolve(type).resolve(DefaultIdToPathTransformer.folderIdToPath(id));
    }

    private Path resolveVirtualFolder(ISosSiteContext siteContext, String type, String id) {
        return resolveSite(siteContext).resolve(S_VIRTUAL).resolve(type).resolve(DefaultIdToPathTransformer.folderIdToPath(id));
    }

    private static List<String> progressKey(ISosSiteContext siteContext, String type, String id) {
        return Arrays.asList(siteContext.getSiteLuid().get(), type, id);
    }
}
