/*
 * Abstract storage provider that keeps items as files and folders under one configured root
 * directory. onInit reads per-provider settings from application config and builds an
 * InternalFileTrackerV2; most hooks then delegate to that tracker, keyed by the context's site
 * LUID, and use SosUtils for copying, scanning and virtual folders. onInit must run before any
 * tracker-backed hook, because m_tracker is null until then, and the copy settings it reads are
 * forwarded on every upload. Listing and per-site enumeration all pass through collectInParallel,
 * which caps stream parallelism at the configured thread count. Site deletion removes items and
 * then virtual folders, and deletes each root folder only after a re-listing comes back empty.
 */
package com.elverel.sos.providers;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.tableau.core.config.IAppConfig;
import com.elverel.instrumentation.Instrumented;
import com.elverel.sos.DeleteListResult;
import com.elverel.sos.ListResult;
import com.elverel.sos.ListResultStream;
import com.elverel.sos.SosUtils;
import com.elverel.sos.core.DefaultPathResolverV2;
import com.elverel.sos.core.InternalFileTrackerV2;
import com.elverel.sos.core.SiteDeletionStorageResult;
import com.elverel.sos.interfaces.AbstractProviderV2;
import com.elverel.sos.interfaces.IPathResolverV2;
import com.elverel.sos.interfaces.ISiteDeletion;
import com.elverel.sos.interfaces.ISosSiteContext;
import com.elverel.sos.interfaces.ListResultStreamV2;
import com.elverel.sos.interfaces.ListResultV2;
import com.elverel.sos.interfaces.PathVisitResult;
import com.elverel.sos.interfaces.SosItemIdentifier;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.RandomStringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractFileSystemProviderV2 extends AbstractProviderV2 implements ISiteDeletion
{
    private final static Logger S_LOGGER = LoggerFactory.getLogger(AbstractFileSystemProviderV2.class);

    /**
     * Config key templates in which <PNAME> is replaced by the constructor's nameInConfig; for
     * example, nameInConfig "x" turns this one into "sos.provider.x.dir".
     */
    private static String s_dirConfigTemplate = "sos.provider.<PNAME>.dir";
    private static String s_overrideReadOnlyTemplate = "sos.provider.<PNAME>.overrideReadonly";
    private static String s_deleteUpToRootTemplate = "sos.provider.<PNAME>.deleteUpToRoot";
    private static String s_maxThreadsTemplate = "sos.provider.<PNAME>.maxThreads";
    private static String s_blockSizeForCopyTemplate = "sos.provider.<PNAME>.blockSizeForCopy";
    private static String s_fsyncForCopyTemplate = "sos.provider.<PNAME>.fsyncForCopy";
    private static String s_retriesForCopyTemplate = "sos.provider.<PNAME>.retriesForCopy";
    private String m_nameInConfig;

    protected final IAppConfig m_app;
    /**
     * Null until onInit runs; every hook that reads, writes, lists or resolves items depends on
     * it.
     */
    protected InternalFileTrackerV2 m_tracker;
    /**
     * Parallelism of the pool built in collectInParallel; it defaults to 1 when the key is unset.
     */
    protected int m_numOfThreads;
    /**
     * Copy tuning forwarded unchanged to the tracker's put on each upload; when the keys are unset
     * the defaults are block size 0, fsync true and 1 retry.
     */
    protected int m_blockSizeForCopy;
    protected boolean m_fsyncForCopy;
    protected int m_retriesForCopy;

    /**
     * The name goes to the superclass, while nameInConfig is used only to fill the config key
     * templates; nothing is read from config until onInit.
     */
    public AbstractFileSystemProviderV2(String name, String nameInConfig, IAppConfig app) {
        super(name);
        m_nameInConfig = nameInConfig;
        m_app = app;
    }

    @Override
    protected void onInit() {
        String dirConfigKey = s_dirConfigTemplate.replace("<PNAME>", m_nameInConfig);
        String directoryName = m_app.getString(dirConfigKey);
        // Only the directory key is required: a missing or empty value fails init with
        // IllegalArgumentException, while every other key falls back to a default.
        Preconditions.checkArgument(!Strings.isNullOrEmpty(directoryName),dirConfigKey + " is null or empty");
        S_LOGGER.info("configuration -k {} -v {}",
               dirConfigKey, directoryName);

        String maxThreadsKey = s_maxThreadsTemplate.replace("<PNAME>", m_nameInConfig);
        m_numOfThreads = m_app.getProperty(maxThreadsKey, Integer.class).orElse(1);
        S_LOGGER.info("configuration -k {} -v {}", maxThreadsKey, m_numOfThreads);

        String blockSizeForCopyKey = s_blockSizeForCopyTemplate.replace("<PNAME>", m_nameInConfig);
        m_blockSizeForCopy = m_app.getProperty(blockSizeForCopyKey, Integer.class).orElse(0);
        S_LOGGER.info("configuration -k {} -v {}", blockSizeForCopyKey, m_blockSizeForCopy);

        String fsyncForCopyKey = s_fsyncForCopyTemplate.replace("<PNAME>", m_nameInConfig);
        m_fsyncForCopy = m_app.getProperty(fsyncForCopyKey, Boolean.class).orElse(true);
        S_LOGGER.info("configuration -k {} -v {}", fsyncForCopyKey, m_fsyncForCopy);

        String retriesForCopyKey = s_retriesForCopyTemplate.replace("<PNAME>", m_nameInConfig);
        m_retriesForCopy = m_app.getProperty(retriesForCopyKey, Integer.class).orElse(1);
        S_LOGGER.info("configuration -k {} -v {}", retriesForCopyKey, m_retriesForCopy);

        // These two flags are not logged or kept in fields; they only reach the tracker's
        // constructor.
        String overrideReadOnlyKey = s_overrideReadOnlyTemplate.replace("<PNAME>", m_nameInConfig);
        boolean overrideReadonly = m_app.getProperty(overrideReadOnlyKey, Boolean.class).orElse(false);

        String deleteUpToRootKey = s_deleteUpToRootTemplate.replace("<PNAME>", m_nameInConfig);
        boolean deleteUpToRoot = m_app.getProperty(deleteUpToRootKey, Boolean.class).orElse(false);

        Path dir = Paths.get(directoryName);

        // Creates the root and any missing parents, and succeeds if the directory already exists;
        // an IOException is rethrown wrapped in a RuntimeException.
        try {
            Files.createDirectories(dir);
        } catch (IOException e) {
            Throwables.throwIfUnchecked(e);
            throw new RuntimeException(e);
        }

        // The resolver comes from the overridable createPathResolver, so a subclass can change
        // path resolution without reimplementing init.
        m_tracker = new InternalFileTrackerV2(getLogger(),dir, createPathResolver(), overrideReadonly, deleteUpToRoot);
    }

    /**
     * Override point for the resolver that onInit hands to the tracker.
     */
    protected IPathResolverV2 createPathResolver() {
        return new DefaultPathResolverV2();
    }

    @Instrumented("sos.provider.fileSystem.download.{type}")
    @Override
    protected PathVisitResult onDownload(ISosSiteContext siteContext, String type, String id, File dest) {
        // Looks the item up through onGet; a missing item returns null and writes nothing at the
        // destination.
        File data = onGet(siteContext, type, id);
        if (data == null)
            return null;

        Path destPath = dest.toPath();
        Path dataPath = data.toPath();

        try {
            // Parent folders of the destination are created first so that the copy does not fail
            // on a fresh path; any failure, checked or not, is rethrown unchecked.
            Files.createDirectories(destPath.getParent());
            return SosUtils.copyPath(dataPath, destPath);
        } catch(Exception e) {
            throw Throwables.propagate(e);
        }
    }

    @Instrumented("sos.provider.fileSystem.upload.{type}")
    @Override
    protected PathVisitResult onUpload(ISosSiteContext siteContext, String type, String id,  File src) {
        // Storage, block size, fsync and retry handling all happen in the tracker's put; this
        // method only forwards the settings read in onInit.
        return m_tracker.put(siteContext.getSiteLuid().get(), type, id, src, m_blockSizeForCopy, m_fsyncForCopy, m_retriesForCopy);
    }

    @Instrumented("sos.provider.fileSystem.delete.{type}")
    @Override
    protected long onDelete(ISosSiteContext siteContext, String type, String id) {
        PathVisitResult result = m_tracker.delete(siteContext.getSiteLuid().get(), type, id);

        String counterPrefix = "sos.provider.fileSystem.delete." + type;
        // Counters are recorded under sos.provider.fileSystem.delete.<type>. The returned size
        // visited is what onDeleteSite adds up as freed space.
        PathVisitResult.recordResult(result, counterPrefix);

        getLogger().info("{}/{} has filesDeleted: {}, dirsDeleted: {} , and sizeOfDeleted: {}",
                type, id, result.getNumFilesVisited(),result.getNumDirsVisited(), result.getSizeOfVisited());
        return result.getSizeOfVisited();
    }

    @Instrumented("sos.provider.fileSystem.deleteList.{type}")
    @Override
    protected DeleteListResult onDeleteList(String type, List<SosItemIdentifier> ids) {
        // The tracker orders the identifiers first, and the sorted list is passed with deleteItem
        // to deleteListHelper, which performs the per-item deletes.
        List<SosItemIdentifier> sorted = m_tracker.sortItemsIdentifiers(type, ids);
        return deleteListHelper(getLogger(), type, sorted, this::deleteItem);
    }

    @Instrumented("sos.provider.fileSystem.getCreatedAt.{type}")
    @Override
    protected Date onGetCreatedAt(ISosSiteContext siteContext, String type, String id) {
        File file = m_tracker.get(siteContext.getSiteLuid().get(), type, id);
        // A missing item gives null; otherwise the result is whatever SosUtils.newestLastModified
        // reports for the item's path.
        if (file == null)
            return null;
        return SosUtils.newestLastModified(file.toPath());
    }

    @Instrumented("sos.provider.fileSystem.get.{type}")
    @Override
    protected File onGet(ISosSiteContext siteContext, String type, String id) {
        return m_tracker.get(siteContext.getSiteLuid().get(), type, id);
    }

    @Instrumented("sos.provider.fileSystem.getworkingdest")
    @Override
    protected File onGetWorkingDest(ISosSiteContext siteContext, String type, String id, boolean isFolder)  {
        return resolveLocationForNewFileOrFolder(siteContext, type, id, isFolder);
    }

    @Instrumented("sos.provider.fileSystem.inject")
    @Override
    protected File onInject(ISosSiteContext siteContext, String type, String id, boolean isFolder) {
        return resolveLocationForNewFileOrFolder(siteContext, type, id, isFolder);
    }

    /**
     * Only resolves a path and rejects one that already exists with IllegalStateException; nothing
     * is created on disk, so the caller writes to the returned location.
     */
    private File resolveLocationForNewFileOrFolder(ISosSiteContext siteContext, String type, String id, boolean isFolder) {
        Path destPath = m_tracker.resolve(siteContext.getSiteLuid().get(), type, id);
        File dest = destPath.toFile();
        if (dest.exists()) {
            throw new IllegalStateException(type + "/" + id + " already exists");
        }
        return dest;
    }

    @Instrumented("sos.provider.fileSystem.finishInjection.{type}")
    @Override
    protected PathVisitResult onFinishInjection(ISosSiteContext siteContext, String type, String id, File src)
    {
        // When hasContent reports nothing, nothing is stored and a zero-count result for src is
        // returned.
        if (!hasContent(src)) {
            return new PathVisitResult(src.toPath(), 0, 0, 0);
        }

        Path destPath = m_tracker.resolve(siteContext.getSiteLuid().get(), type, id);
        // Content prepared somewhere other than its final path is copied in through onUpload.
        // Content already at the resolved path, as handed out by onInject, is only scanned for its
        // counts.
        if (!src.toPath().equals(destPath)) {
            return onUpload(siteContext,type, id, src);
        }
        else {
            return SosUtils.scanPath(src.toPath());
        }
    }

    @Instrumented("sos.provider.fileSystem.lisFilesInFolder.{type}")
    @Override
    protected ListResult onListFilesInFolder(ISosSiteContext siteContext,String type,String folderId, ListResult lastResult)
    {
        // Listing is a single page: the first call, with lastResult null, returns everything, and
        // any follow-up call gets a ListResult built from null.
        if ( lastResult != null ) {
            return new ListResult(null);
        }
        ListResultStream stream = m_tracker.list(siteContext.getSiteLuid().get(), type, folderId);
        // Errors reported by the tracker stream are carried into the result alongside the
        // collected items.
        return new ListResult(collectInParallel(stream.getStream()), stream.getErrors());
    }

    @Instrumented("sos.provider.fileSystem.list.{type}")
    @Override
    protected ListResultV2 onList(String type, ListResultV2 lastResult)
    {
        // Same single-page rule as onListFilesInFolder, but the tracker lists the type without
        // scoping it to a site.
        if ( lastResult != null ) {
            return new ListResultV2(null);
        }
        ListResultStreamV2 stream = m_tracker.list(type);
        return new ListResultV2(collectInParallel(stream.getStream()), stream.getErrors());
    }

    /**
     * Collecting inside a task of a private pool means a parallel stream runs on at most
     * m_numOfThreads workers instead of the common pool. A null stream gives null, and an
     * interrupt throws with the interrupt flag restored.
     */
    private <T> List<T> collectInParallel(Stream<T> stream) {
        List<T> items = null;
        if (stream != null) {
            // A new pool is created on each call and shut down in the finally block, so its
            // workers do not outlive the call beyond the bounded wait.
            ForkJoinPool forkJoinPool = new ForkJoinPool(m_numOfThreads);
            try {
                items = forkJoinPool.submit(() -> stream.collect(Collectors.toList())).get();
            } catch (ExecutionException e) {
                Throwables.throwIfUnchecked(e);
                throw new RuntimeException(e);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new RuntimeException(e);
            } finally {
                forkJoinPool.shutdown();
                try {
                    // Waits up to 1000 seconds for the pool to finish before forcing it down; by
                    // this point the collect has already completed or failed.
                    if (!forkJoinPool.awaitTermination(1000, TimeUnit.SECONDS)) {
                        getLogger().error("Timed out in filesystem.list, terminating......");
                        forkJoinPool.shutdownNow();
                    }
                } catch (InterruptedException e) {
                    getLogger().error("Interruptted in filesystem.list, terminating......", e);
                    forkJoinPool.shutdownNow();
                }
            }
        }
        return items;
    }

    @Instrumented("sos.provider.fileSystem.constructVirtualFolder.{type}")
    @Override
    protected File onGetVirtualFolderInjectionLocation(ISosSiteContext siteContext,String type,String objectId)
    {
        // Each call appends a fresh random 10-character alphanumeric name under the object's
        // virtual-folder directory, so repeated injections for one object get separate locations;
        // nothing is created on disk here.
        return m_tracker.resolveVirtualFolder(siteContext.getSiteLuid().get(), type, objectId).
                resolve(RandomStringUtils.randomAlphanumeric(10)).toFile();
    }

    @Instrumented("sos.provider.fileSystem.onBuildVirtualFolder.{type}")
    @Override
    protected void onBuildVirtualFolder(File location, Map<Path,File> fileList, boolean useLinks) {
        try {
            // useLinks is passed straight through, and an IOException is wrapped with the location
            // in the message.
            SosUtils.constructFolder(location, fileList, useLinks);
        } catch (IOException ex)
        {
            throw new RuntimeException("failed on building virtual folder in location:" + location, ex);
        }
    }

    @Instrumented("sos.provider.fileSystem.deleteVirtualFolder.{type}")
    @Override
    protected DeleteListResult onDeleteVirtualFolder(ISosSiteContext siteContext,String type, String objectId) {
        Path folderPath = m_tracker.resolveVirtualFolder(siteContext.getSiteLuid().get(), type,objectId);
        // Passes the object's whole virtual-folder directory, the parent of the random instances
        // from onGetVirtualFolderInjectionLocation; the label string only describes it to
        // SosUtils.
        return SosUtils.countAndDeleteVirtualFolderInstances(folderPath.toFile(),"type: " + type + " id:" + objectId);
    }

    @Instrumented("sos.provider.fileSystem.resolvefolderlocation.{type}")
    @Override
    protected String onResolveFolderLocation(ISosSiteContext siteContext,String type,String objectId) {
        return onResolveFolderOrFileLocation(siteContext,type,objectId, true);
    }

    @Instrumented("sos.provider.fileSystem.resolvefilelocation.{type}")
    @Override
    protected String onResolveFileLocation(ISosSiteContext siteContext,String type,String objectId) {
        return onResolveFolderOrFileLocation(siteContext,type,objectId, false);
    }

    @Instrumented("sos.provider.fileSystem.deleteSite")
    @Override
    protected SiteDeletionStorageResult onDeleteSite(ISosSiteContext siteContext) {
        long deletedSize = 0;
        int count = 0;
        int errors = 0;
        List<SiteDeletionStorageResult.TypeAndId> items = getAllItemsForSite(siteContext);
        List<SiteDeletionStorageResult.TypeAndId> notDeletedItems = new ArrayList<>();
        // Items are deleted one at a time through delete, so a single failure is logged and
        // collected without stopping the remaining deletes.
        for(SiteDeletionStorageResult.TypeAndId item : items) {
            try {
                deletedSize += delete(siteContext,item.getType(), item.getId());
                count++;
            } catch (Exception ex) {
                notDeletedItems.add(item);
                errors++;
                getLogger().warn("Failed to delete item " + item, ex);
            }
        }

        // Re-listing runs only when every delete succeeded; anything still present becomes the
        // not-deleted list and adds one error. For example, 5 clean deletes with 1 item left on
        // re-list give errors 1, so the site root is kept.
        if(errors == 0) {
            notDeletedItems = getAllItemsForSite(siteContext);
            if (!notDeletedItems.isEmpty()) {
                getLogger().warn("Failed to delete all items for the site");
                getLogger().warn("Not deleted items: " + notDeletedItems);
                errors++;
            }
        }

        // The site root is removed only after both checks pass; FileUtils.deleteDirectory deletes
        // everything beneath it recursively.
        if (errors == 0) {
            File siteFolder = m_tracker.resolve(siteContext.getSiteLuid().get()).toFile();
            try {
                FileUtils.deleteDirectory(siteFolder);
            } catch (Exception ex) {
                S_LOGGER.warn("failed to delete the site root, site luid:{}", siteContext.getSiteLuid().get(), ex);
                errors++;
            }
        }

        // Virtual folders go through the same delete, re-list and remove-root sequence with
        // separate counters, so item failures do not block virtual-folder cleanup.
        int virtualFoldersErrors = 0;
        int virtualFoldersCount = 0;
        List<SiteDeletionStorageResult.TypeAndId> virtualFolders = getAllVirtualFoldersForSite(siteContext);
        List<SiteDeletionStorageResult.TypeAndId> notDeletedVirtualFolders = new ArrayList<>();
        for(SiteDeletionStorageResult.TypeAndId virtualFolder : virtualFolders) {
            try {
                DeleteListResult result = deleteVirtualFolder(siteContext,virtualFolder.getType(), virtualFolder.getId());
                deletedSize += result.getSizeOfDeleted();
                // A folder whose deletion reports errors still adds its freed size, but it counts
                // as not deleted.
                if(result.getNumErrors() > 0) {
                    notDeletedVirtualFolders.add(virtualFolder);
                    virtualFoldersErrors++;
                } else {
                    virtualFoldersCount++;
                }
            } catch (Exception ex) {
                notDeletedVirtualFolders.add(virtualFolder);
                virtualFoldersErrors++;
                getLogger().warn("Failed to delete virtualFolder " + virtualFolder, ex);
            }
        }

        if(virtualFoldersErrors == 0) {
            notDeletedVirtualFolders = getAllVirtualFoldersForSite(siteContext);
            if (!notDeletedVirtualFolders.isEmpty()) {
                getLogger().warn("Failed to delete all virtual folders for the site");
                getLogger().warn("Not deleted virtual forders: " + notDeletedVirtualFolders);
                virtualFoldersErrors++;
            }
        }

        if (virtualFoldersErrors == 0) {
            File siteVirtualFolder = m_tracker.resolveVirtualFolder(siteContext.getSiteLuid().get()).toFile();
            try {
                FileUtils.deleteDirectory(siteVirtualFolder);
            } catch (Exception ex) {
                S_LOGGER.warn("failed to delete the site virtual folder root, site luid:{}", siteContext.getSiteLuid().get(), ex);
                virtualFoldersErrors++;
            }
        }

        // The count adds cleanly deleted items and virtual folders, and the errors add both
        // phases. For example, 4 items, 2 folders and one failed root delete give count 6 and
        // errors 1.
        return SiteDeletionStorageResult.builder().
                withSize(deletedSize).
                withCount(count + virtualFoldersCount).
                withNotDeletedItems(notDeletedItems).
                withNotDeletedVirtualFolders(notDeletedVirtualFolders).
                withErrors(errors + virtualFoldersErrors).
                build();
    }

    private List<SiteDeletionStorageResult.TypeAndId> getAllItemsForSite(ISosSiteContext siteContext) {
        return collectInParallel(m_tracker.listFilesForSite(siteContext.getSiteLuid().get()));
    }

    private List<SiteDeletionStorageResult.TypeAndId> getAllVirtualFoldersForSite(ISosSiteContext siteContext) {
        return collectInParallel(m_tracker.listVirtualFoldersForSite(siteContext.getSiteLuid().get()));
    }

    /**
     * A missing item gives null, with no error. A mismatch against expectingFolder throws
     * IllegalArgumentException; otherwise the file's path string is returned.
     */
    private String onResolveFolderOrFileLocation(ISosSiteContext siteContext,String type,String objectId,boolean expectingFolder) {
        File result = m_tracker.get(siteContext.getSiteLuid().get(),type,objectId);
        //check if not found, simply return null under this case, no error;
        if (result == null) {
            return null;
        }

        if (expectingFolder)
        {
            if ( !result.isDirectory() )
                throw new IllegalArgumentException("the item is a file, should be a folder, type:" + type + " id:" + objectId);
        }
        else
        {
            if ( result.isDirectory() )
                throw new IllegalArgumentException("the item is a folder, should be a file, type:" + type + " id:" + objectId);
        }
        return result.toString();
    }

}
