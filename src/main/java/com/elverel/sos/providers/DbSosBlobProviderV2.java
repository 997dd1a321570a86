/*
 * Stores storage items, each named by a type and a tracking id, as byte blobs in database tables:
 * a metadata row recording the item's kind, linked to a blob row holding the bytes. Types that the
 * site isolation helper marks as global go through the global DAO with no site. Every other type
 * goes through the site-isolated DAO with the context's site luid, run inside the single-site
 * query handler by runWithSiteContext. A file is stored as its raw bytes, while a folder is packed
 * into a temporary zip on upload and unpacked again on download. The transactional on* overrides
 * hand this instance to static *Body methods, and listing and site deletion page through rows by
 * id using the page size that onInit must set first.
 */
package com.elverel.sos.providers;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.tableau.core.config.IAppConfig;
import com.tableau.siteisolation.ICrossSiteQueryHandler;
import com.tableau.siteisolation.ISingleSiteQueryHandler;
import com.elverel.instrumentation.Instrumented;
import com.elverel.model.repository.ISosBlobData;
import com.elverel.model.repository.ISosMetadata;
import com.elverel.model.repository.RepositoryData;
import com.elverel.model.repository.RepositoryDataId;
import com.elverel.model.repository.RepositoryDataIdAndType;
import com.elverel.model.repository.RepositoryDataIdV2;
import com.elverel.model.repository.RepositoryException;
import com.elverel.model.repository.SosBlobData;
import com.elverel.model.repository.SosBlobDataV2;
import com.elverel.model.repository.SosMetadata;
import com.elverel.model.repository.dao.IRepositoryDataDao;
import com.elverel.model.repository.dao.ISosMetadataCommonDao;
import com.elverel.model.repository.dao.ISosMetadataDao;
import com.elverel.sos.ArchiverOptions;
import com.elverel.sos.DefaultPathResolver;
import com.elverel.sos.IPathResolver;
import com.elverel.sos.ItemAlreadyExistsException;
import com.elverel.sos.ListResult;
import com.elverel.sos.ListResultStream;
import com.elverel.sos.SosUtils;
import com.elverel.sos.core.SiteDeletionStorageResult;
import com.elverel.sos.core.SosSiteContext;
import com.elverel.sos.interfaces.AbstractProviderV2;
import com.elverel.sos.interfaces.ISiteDeletion;
import com.elverel.sos.interfaces.ISosSiteContext;
import com.elverel.sos.interfaces.ListResultV2;
import com.elverel.sos.interfaces.PathVisitResult;
import com.elverel.sos.interfaces.SiteIsolationHelper;
import com.elverel.sos.interfaces.SosItemIdentifier;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Component
public class DbSosBlobProviderV2 extends AbstractProviderV2 implements ISiteDeletion {
    /**
     * Site-isolated DAO: each call on it carries a site luid, and it serves every type that is not
     * global, for lookups as well as site-wide listing.
     */
    private final ISosMetadataDao m_daoSiteIsolation;
    /**
     * DAO for global types, whose rows are looked up and deleted without any site luid.
     */
    private final IRepositoryDataDao m_daoGlobal;
    private final IAppConfig m_app;
    /**
     * Used only by listBody, to list a non-global type across every site in one query.
     */
    private final ICrossSiteQueryHandler m_crossSiteQueryHandler;
    /**
     * Scopes per-site work for non-global types, and whole-site deletion, to a single site luid.
     */
    private final ISingleSiteQueryHandler m_singleSiteQueryHandler;
    /**
     * Passed as the last argument to every find call on both DAOs.
     */
    private static final String FOREIGN_KEY_NAME = "sosBlobData";
    /**
     * 1073741824 bytes is 2^30, one GiB; createNewSosBlobData rejects any longer file before
     * reading it into memory.
     */
    protected static final long MAX_FILE_SIZE = 1073741824;

    /**
     * Rows per page for listBody and listItemsForSiteBody; it is zero until onInit runs, and the
     * page-full test compares row counts against it.
     */
    private int m_pageSize;

    @Autowired
    public DbSosBlobProviderV2(IAppConfig app, IRepositoryDataDao daoGlobal, ISosMetadataDao daoSiteIsolation,
            ICrossSiteQueryHandler crossSiteQueryHandler, ISingleSiteQueryHandler singleSiteQueryHandler) {
        // The provider name goes to the base class; onInit reads the page size under a key built
        // from getName().
        super("dbblobv2");

        m_app = app;
        m_daoGlobal = daoGlobal;
        m_daoSiteIsolation = daoSiteIsolation;
        m_crossSiteQueryHandler = crossSiteQueryHandler;
        m_singleSiteQueryHandler = singleSiteQueryHandler;
    }

    /**
     * Reads the page size from sos.provider.<name>.pageSize and throws IllegalArgumentException
     * when it is zero or negative, e.g. a configured 0 fails with the message "<key> <= 0".
     */
    @Override
    protected void onInit() {
        String key = "sos.provider." + getName() + ".pageSize";
        m_pageSize = m_app.getInt(key);
        Preconditions.checkArgument(m_pageSize > 0, key + " <= 0");
    }

    /**
     * Transactional wrapper for {@link #getCreatedAtBody}
     */
    @Transactional(propagation = Propagation.REQUIRED, rollbackFor = Exception.class, readOnly = true)
    @Override
    @Instrumented("sos.provider.dbblobv2.getCreatedAt.{type}")
    protected Date onGetCreatedAt(ISosSiteContext siteContext, String type, String id) {
        // Hands this instance to the static body; the result is null when no row matches the type
        // and id.
        return getCreatedAtBody(this, siteContext, type, id);
    }

    /**
     * Transactional wrapper for {@link #downloadBody}
     */
    @Transactional(propagation = Propagation.REQUIRED, rollbackFor = Exception.class, readOnly = true)
    @Override
    @Instrumented("sos.provider.dbblobv2.download.{type}")
    protected PathVisitResult onDownload(ISosSiteContext siteContext, String type, String id, File dest) {
        // Read-only for the database, yet the body writes to dest on the filesystem, which no
        // rollback undoes.
        return downloadBody(this, siteContext, type, id, dest);
    }

    /**
     * Transactional wrapper for {@link #uploadBody}
     */
    @Transactional(propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
    @Override
    @Instrumented("sos.provider.dbblobv2.upload.{type}")
    protected PathVisitResult onUpload(ISosSiteContext siteContext, String type, String id, File src) {
        // The annotation asks for rollback on any Exception, which covers a failure after the
        // metadata row is persisted, such as an over-size blob.
        return uploadBody(this, siteContext, type, id, src);
    }

    /**
     * Transactional wrapper for {@link #deleteBody}
     */
    @Transactional(propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
    @Override
    @Instrumented("sos.provider.dbblobv2.delete.{type}")
    protected long onDelete(ISosSiteContext siteContext, String type, String id) {
        // Returns the removed blob's byte count, or 0 when nothing matched.
        return deleteBody(this, siteContext, type, id);
    }

    /**
     * Lists a folder item by downloading it into a fresh temp directory and walking that copy with
     * DefaultPathResolver, returning the whole listing in one page.
     */
    @Override
    protected ListResult onListFilesInFolder(ISosSiteContext siteContext, String type, String id, ListResult lastResult) {
        return runWithSiteContext(siteContext, type, (isGlobalType, dao) -> {
            /*
             * Create a temp destination to download the files to
             */
            if (lastResult != null) {
                // Any follow-up call returns an empty result, so the caller's paging stops after
                // the first page.
                return new ListResult(null);
            }
            Path temp;
            try {
                // A null prefix lets the JVM choose the name; a failure is logged and reported as
                // an empty listing instead of being thrown.
                temp = Files.createTempDirectory(null);
            } catch (IOException e1) {
                getLogger().error("Failed to create temp directory", e1);
                return new ListResult(null);
            }
            // The download is listed and then removed with its temp directory.
            try {
                /*
                 * Download the files to the temp destination
                 */
                if (download (siteContext, type, id, new DefaultPathResolver().resolve(type, id, temp).toFile())) {
                    getLogger().info("download listFilesInFolder for type: {} id: {} completed at {}",
                            type, id, temp.toString());
                    IPathResolver pathResolver = new DefaultPathResolver();
                    ListResultStream stream = pathResolver.listFilesInFolder(type, id, temp);
                    List<String> items = null;
                    if(!stream.isEmpty()) {
                        // A dedicated pool of four threads collects the stream; the finally block
                        // shuts it down on every path, including the return inside the try.
                        ForkJoinPool forkJoinPool = new ForkJoinPool(4);
                        try {
                            items = forkJoinPool.submit(
                                    () -> stream.getStream()
                                        .collect(Collectors.toList())
                            ).get();
                            // Returning here still runs both finally blocks, so the pool is shut
                            // down and temp is deleted.
                            return new ListResult(items, stream.getErrors());
                        } catch (ExecutionException e) {
                            Throwables.throwIfUnchecked(e);
                            throw new RuntimeException(e);
                        } catch (InterruptedException e) {
                            // Restores the interrupt flag before wrapping, so callers can still
                            // see the interruption.
                            Thread.currentThread().interrupt();
                            throw new RuntimeException(e);
                        } finally {
                            forkJoinPool.shutdown();
                            try {
                                // Waits up to 1000 seconds for running tasks before forcing
                                // shutdownNow.
                                if (!forkJoinPool.awaitTermination(1000, TimeUnit.SECONDS)) {
                                    getLogger().error("Timed out in respository.listFiles, terminating......");
                                    forkJoinPool.shutdownNow();
                                }
                            } catch (InterruptedException e) {
                                getLogger().error("Interruptted in respository.listFiles, terminating......", e);
                                forkJoinPool.shutdownNow();
                            }
                        }
                    }
                }
                // Reached when the download reports failure or the downloaded folder lists as
                // empty.
                getLogger().warn("listFilesInFolder for type: {} id: {} returned nothing", type, id);
                return new ListResult(null);
            } finally {
                // Removes the downloaded copy whatever the outcome; deleteQuietly ignores any
                // failure to do so.
                FileUtils.deleteQuietly(temp.toFile());
            }
        });
    }

    /**
     * Transactional wrapper for {@link #listBody}
     */
    @Override
    @Transactional(propagation=Propagation.REQUIRED, rollbackFor = Exception.class, readOnly = true)
    @Instrumented("sos.provider.dbblobv2.list.{type}")
    protected ListResultV2 onList(String type, ListResultV2 lastResult) {
        return listBody(this, type, lastResult);
    }

    @Override
    @Instrumented("sos.provider.dbblobv2.deleteSite")
    protected SiteDeletionStorageResult onDeleteSite(ISosSiteContext siteContext) {
        // Deletes every stored item of the site one by one inside a single-site query, adding up
        // freed bytes and deleted items; a failing item is logged and recorded, and the loop goes
        // on.
        try {
            return m_singleSiteQueryHandler.makeSingleSiteQueryThrowsException(
                    siteContext.getSiteLuid().get(),
                    () -> {
                        long deletedSize = 0;
                        int count = 0;
                        int errors = 0;
                        // Collects all pages of the site's items before deleting any of them.
                        List<SiteDeletionStorageResult.TypeAndId> items = getAllItemsForSite(siteContext);
                        List<SiteDeletionStorageResult.TypeAndId> notDeletedItems = new ArrayList<>();
                        for (SiteDeletionStorageResult.TypeAndId item : items) {
                            try {
                                deletedSize += delete(siteContext, item.getType(), item.getId());
                                ++count;
                            } catch (Exception ex) {
                                notDeletedItems.add(item);
                                ++errors;
                                getLogger().warn("Failed to delete item " + item, ex);
                            }
                        }
                        // Only when every delete succeeded is the site listed again as a check;
                        // leftover rows become notDeletedItems and count as one extra error.
                        // Example: 3 items deleted but 1 row still found gives count 3, errors 1,
                        // with that row reported.
                        if (errors == 0) {
                            notDeletedItems = getAllItemsForSite(siteContext);
                            if (!notDeletedItems.isEmpty()) {
                                getLogger().warn("Failed to delete all items for the site");
                                getLogger().warn("Not deleted items: " + notDeletedItems);
                                ++errors;
                            }
                        }
                        return SiteDeletionStorageResult.builder()
                                .withSize(deletedSize)
                                .withCount(count)
                                .withNotDeletedItems(notDeletedItems)
                                .withErrors(errors)
                                .build();
                    });
        } catch (Exception e) {
            // Checked exceptions from the handler are wrapped in RuntimeException; unchecked ones
            // pass through unchanged.
            Throwables.throwIfUnchecked(e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Pages until an empty page comes back. A listing failure throws.
     */
    private List<SiteDeletionStorageResult.TypeAndId> getAllItemsForSite(ISosSiteContext siteContext) {
        List<SiteDeletionStorageResult.TypeAndId> items = new ArrayList<>();
        CustomListResultWithType result = listItemsForSite(null, siteContext);
        // Ends because a short page sets nextStart to -1 and the next call returns an empty
        // result; e.g. page size 100 with 250 rows yields pages of 100, 100 and 50, then an empty
        // one.
        while(! result.isEmpty()) {
            items.addAll(result.m_items);
            result = listItemsForSite(result, siteContext);
        }
        return items;
    }

    /**
     * Transactional wrapper for {@link #listItemsForSiteBody}
     */
    @Transactional(propagation = Propagation.REQUIRED, rollbackFor = Exception.class, readOnly = true)
    protected CustomListResultWithType listItemsForSite(CustomListResultWithType lastResult, ISosSiteContext siteContext) {
        return listItemsForSiteBody(this, lastResult, siteContext);
    }

    /**
     * Returns one page of the site's items of every type, with start taken from lastResult's
     * nextStart, or 0 on the first call.
     */
    static final CustomListResultWithType listItemsForSiteBody(DbSosBlobProviderV2 provider, CustomListResultWithType lastResult, ISosSiteContext siteContext) {
        // -1 marks a finished listing, so an empty result is returned without a query.
        if (lastResult != null && lastResult.m_nextStart == -1) {
            return new CustomListResultWithType(null, -1L);
        }
        final Long start = lastResult != null ? lastResult.m_nextStart : 0L;
        try {
            final List<RepositoryDataIdAndType> entries = provider.m_daoSiteIsolation
                    .findBySite(siteContext.getSiteLuid().get(), start, provider.m_pageSize, FOREIGN_KEY_NAME);
            final List<SiteDeletionStorageResult.TypeAndId> items = entries.stream()
                    .map(entry -> {
                        return new SiteDeletionStorageResult.TypeAndId(entry.getType(), entry.getTrackingId());
                    }).collect(Collectors.toList());
            // A full page means more rows may follow, so the last row's id becomes the next start;
            // any shorter page, empty included, gives -1. Example: page size 50 and a full page
            // ending at id 812 give nextStart 812, while 20 rows give -1.
            final Long nextStart = entries.size() != provider.m_pageSize ? -1 : entries.get(entries.size() - 1).getId();
            return new CustomListResultWithType(items, nextStart);
        } catch (Exception e) {
            // Logs the site and start, then rethrows: unchecked exceptions as they are, checked
            // ones wrapped.
            provider.getLogger().error("failed to get list of items, site luid:{}, start:{}", siteContext.getSiteLuid().get(), start, e);
            Throwables.throwIfUnchecked(e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Global types map to the global site context; otherwise the entry must be a
     * RepositoryDataIdV2 carrying its site luid, or the cast throws ClassCastException.
     */
    private ISosSiteContext getSiteContext(boolean isGlobalType, RepositoryDataId entry) {
        return isGlobalType ? SiteIsolationHelper.getGlobalSiteContext()
                : new SosSiteContext(((RepositoryDataIdV2)entry).getSiteLuid());
    }

    /**
     * The kind is stored as the enum constant's name; an unrecognised stored value is rethrown
     * with that value in the message.
     */
    private Kind getKind(ISosMetadata entry) {
        try {
            return Kind.valueOf(entry.getKind());
        } catch (IllegalArgumentException iae) {
            throw new IllegalArgumentException("kind is an unknown value '" + entry.getKind() + "'");
        }
    }

    /**
     * Writes src into a new zip at dest through the zip file system: the jar: URI with create=true
     * makes the archive, and closing the file system at the end of the try writes it out.
     */
    private PathVisitResult pack(Path src, Path dest) throws IOException {
        URI destUri = URI.create("jar:" + dest.toUri().toString());
        try (FileSystem fs = FileSystems.newFileSystem(destUri, Collections.<String, String> singletonMap("create", "true"))) {
            Path fsRoot = fs.getPath("/");
            return SosUtils.copyPath(src, fsRoot);
        }
    }

    /**
     * Opens an existing zip (create=false, so a missing file fails) and copies its whole content
     * from the root into dest.
     */
    private PathVisitResult unpack(Path src, Path dest) throws IOException {
        URI srcUri = URI.create("jar:" + src.toUri().toString());
        try (FileSystem fs = FileSystems.newFileSystem(srcUri, Collections.<String, String> singletonMap("create", "false"))) {
            Path fsRoot = fs.getPath("/");
            return SosUtils.copyPath(fsRoot, dest);
        }
    }

    /**
     * Rejects a src longer than MAX_FILE_SIZE, then reads the whole file into a byte array; global
     * types get a SosBlobData with no site, other types a SosBlobDataV2 for siteLuid.
     */
    protected ISosBlobData createNewSosBlobData(String siteLuid, boolean isGlobalType, File src) throws Exception {
        if (src.length() > MAX_FILE_SIZE) {
            getLogger().error("Attempting to store object larger than 1 GB in database -- exceeds max size allowed by sos_blob_data");
            throw new RepositoryException(String.format("Cannot store object of size %d -- too large", src.length()));
        }
        ISosBlobData sosBlobData;
        if(isGlobalType) {
            sosBlobData = new SosBlobData();
        } else {
            sosBlobData = new SosBlobDataV2(siteLuid);
        }
        try (FileInputStream in = new FileInputStream(src)) {
            byte[] data = IOUtils.toByteArray(in);
            sosBlobData.setData(data);
        }
        return sosBlobData;
    }

    @Override
    protected List<SosItemIdentifier> onFilterForArchive(String type, List<SosItemIdentifier> items, ArchiverOptions options) {
        // Returns the given items whose ids are not stored under this type here, by removing every
        // listed id from a map keyed by id. Items sharing an id collapse to the last one, and the
        // result follows the HashMap's order, not the input's.
        Map<String, SosItemIdentifier> filteredIds = new HashMap<>();
        items.stream().forEach(item -> {
            filteredIds.put(item.getId(), item);
        });

        // Pages through list until it returns null or an empty page; listBody returns an empty
        // page once nextStart is -1.
        ListResultV2 result = this.list(type, null);
        while (result != null && !result.isEmpty()) {
            // keep only items not present in this provider
            result.getItems().forEach(item -> {
                filteredIds.remove(item.getId());
            });
            getLogger().debug("fetching more items to filter for {}", type);
            result = this.list(type, result);
        }

        return new LinkedList<SosItemIdentifier>(filteredIds.values());
    }

    /**
     * Looks up the metadata row by type and tracking id, scoping non-global types by the context's
     * site luid; callers test the result for null to detect a missing item.
     */
    private ISosMetadata findByTypeAndTrackingId(boolean isGlobalType, ISosSiteContext siteContext, String type, String trackingId) {
        if (isGlobalType) {
            return m_daoGlobal.findByTypeAndTrackingId(type, trackingId, FOREIGN_KEY_NAME);
        }
        return m_daoSiteIsolation.findByTypeAndTrackingId(siteContext.getSiteLuid().get(), type, trackingId, FOREIGN_KEY_NAME);
    }

    /**
     * Picks the DAO by whether the type is global and passes the flag and that DAO to func;
     * non-global work runs inside a single-site query for the context's luid, while global work
     * runs directly. Checked exceptions are wrapped in RuntimeException, and unchecked ones
     * propagate unchanged.
     */
    private <T> T runWithSiteContext(ISosSiteContext siteContext, String type, BiFunction<Boolean, ISosMetadataCommonDao, T> func) {
        boolean isGlobalType = SiteIsolationHelper.isGlobalType(type);
        ISosMetadataCommonDao dao = isGlobalType ? m_daoGlobal : m_daoSiteIsolation;
        if (isGlobalType) {
            return func.apply(isGlobalType, dao);
        } else {
            try {
                return m_singleSiteQueryHandler.makeSingleSiteQueryThrowsException(
                        siteContext.getSiteLuid().get(),
                        () -> func.apply(isGlobalType, dao));
            } catch (Exception e) {
                Throwables.throwIfUnchecked(e);
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Only site metadata records a data size, and the entry must then be a SosMetadata; the size
     * comes from the PathVisitResult of the file or of pack.
     */
    private void setDataSize(boolean isGlobalType, ISosMetadata entry, PathVisitResult result) {
        if(!isGlobalType) {
            ((SosMetadata)entry).setDataSize(result.getSizeOfVisited());
        }
    }

    /**
     * Removes the blob row before the metadata row: global types through a one-element id list,
     * site types scoped by siteLuid.
     */
    private void deleteFromTables(boolean isGlobalType, String siteLuid, ISosMetadata entry, ISosBlobData sosBlobData) {
        if(isGlobalType) {
            m_daoGlobal.removeSosBlobDataById(sosBlobData.getId());
            m_daoGlobal.deleteListOfIds(Collections.singletonList(entry.getId()));
        } else {
            m_daoSiteIsolation.removeSosBlobDataById(siteLuid, sosBlobData.getId());
            m_daoSiteIsolation.deleteById(siteLuid, entry.getId());
        }
    }

    /**
     * Returns the metadata row's creation date, or null when no row matches.
     */
    static final Date getCreatedAtBody(DbSosBlobProviderV2 provider, ISosSiteContext siteContext, String type, String id) {
        return provider.runWithSiteContext(siteContext, type, (isGlobalType, dao) -> {
            ISosMetadata entry = provider.findByTypeAndTrackingId(isGlobalType, siteContext, type, id);
            if (entry == null) {
                return null;
            } else {
                return entry.getCreatedAt();
            }
        });
    }

    /**
     * Download the item from the db tables to {@code dest}. Folders are stored as a zip archive
     * and are unpacked into {@code dest}.
     *
     * @param dest The destination location on the filesystem to download the asset to.
     * @return A {@code PathVisitResult} consisting of information about the downloaded item, or
     * {@code null} if the item isn't present in the database.
     */
    static final PathVisitResult downloadBody(DbSosBlobProviderV2 provider, ISosSiteContext siteContext, String type, String id, File dest) {

        return provider.runWithSiteContext(siteContext, type, (isGlobalType, dao) -> {
            ISosMetadata entry = provider.findByTypeAndTrackingId(isGlobalType, siteContext, type, id);

            if (entry == null) {
                return null;
            }

            Kind kind = provider.getKind(entry);

            PathVisitResult result = null;
            Path target = null;
            try {
                // For a file, dest itself is the target: its parent directories are made, and
                // createFile throws if dest already exists. For a folder, the blob is first
                // written to temp.zip in a new temp directory.
                if (kind == Kind.FILE) {
                    Files.createDirectories(dest.toPath().getParent());
                    target = Files.createFile(dest.toPath());
                } else {
                    target = Files.createTempDirectory(null).resolve("temp.zip");
                }

                // Reloads the entry from the database before reading its blob, so the bytes come
                // from the current row.
                dao.refresh(entry);
                ISosBlobData data = entry.getSosBlobData();

                // The whole blob is held in memory as a byte array and copied to target.
                try (InputStream in = new ByteArrayInputStream(data.getData());
                        OutputStream out = new FileOutputStream(target.toFile())) {
                    IOUtils.copy(in, out);
                    dao.flush();
                }

                // create the path visit result
                if (kind == Kind.FOLDER) {
                    result = provider.unpack(target, dest.toPath());
                } else {
                    // A file's result covers the single written file and its length on disk.
                    result = new PathVisitResult(dest.toPath(), 0, 1, dest.length());
                }

                return result;
            } catch (Exception e) {
                // A file download that fails once dest is created removes it, so it can be run
                // again.
                if (kind == Kind.FILE && target != null) {
                    FileUtils.deleteQuietly(target.toFile());
                }
                Throwables.throwIfUnchecked(e);
                throw new RuntimeException(e);
            } finally {
                // Delete the temporary directory of a folder's zip file if it exists.
                if (kind == Kind.FOLDER && target != null) {
                    FileUtils.deleteQuietly(target.getParent().toFile());
                }
            }
        });
    }

    /**
     * Upload the item into the db tables. Folders are packed into a zip archive before storing.
     *
     * @param type The {@code type} of this item.
     * @param id The {@code trackingId} of this item.
     * @param src The source location on the filesystem to upload the asset from.
     * @return A {@code PathVisitResult} consisting of information about the uploaded item.
     * @throws ItemAlreadyExistsException if the identified item is already present in the database.
     */
    static final PathVisitResult uploadBody(DbSosBlobProviderV2 provider, ISosSiteContext siteContext, String type, String id, File src) {

        return provider.runWithSiteContext(siteContext, type, (isGlobalType, dao) -> {
            ISosMetadata entry = provider.findByTypeAndTrackingId(isGlobalType, siteContext, type, id);
            if (entry != null) {
                throw new ItemAlreadyExistsException(type, id);
            }

            // Prepare and write the metadata to the database.
            Kind kind = (src.isFile() ? Kind.FILE : Kind.FOLDER);
            // Kind was chosen by src.isFile(), so any src that is not a regular file, including a
            // path that does not exist, is handled as a folder and sent to pack.
            if(isGlobalType) {
                entry = new RepositoryData(type, id, kind.toString());
            } else {
                entry = new SosMetadata(siteContext.getSiteLuid().get(), type, id, kind.toString());
            }
            PathVisitResult result;

            // zip up the folders we've stored
            Path target = null;
            try {
                if (kind == Kind.FILE) {
                    // A file is stored straight from src, with no copy made.
                    target = src.toPath();
                    result = new PathVisitResult(src.toPath(), 0, 1, src.length());
                } else {
                    // A folder is zipped into temp.zip in a fresh temp directory, and the blob
                    // holds the zip's bytes, so the size limit applies to the zip.
                    target = Files.createTempDirectory(null).resolve("temp.zip");
                    result = provider.pack(src.toPath(), target);
                }
                provider.setDataSize(isGlobalType, entry, result);
                // The metadata row is persisted before the blob is built; if createNewSosBlobData
                // then throws, the row is left to the declared rollback of onUpload's transaction.
                dao.persist(entry);

                // Now write the blob data.
                ISosBlobData sosBlobData = provider.createNewSosBlobData(siteContext.getSiteLuid().get(), isGlobalType, target.toFile());
                entry.setSosBlobData(sosBlobData);
                // Merging links the new blob to the row; flush then sends both to the database,
                // and refresh reloads the entry.
                dao.merge(entry);
                dao.flush();
                dao.refresh(entry);

                return result;
            } catch (Exception e) {
                Throwables.throwIfUnchecked(e);
                throw new RuntimeException(e);
            } finally {
                // Delete the temporary directory of a folder's zip file if it exists.
                if (kind == Kind.FOLDER && target != null) {
                    FileUtils.deleteQuietly(target.getParent().toFile());
                }
            }
        });
    }

    static final long deleteBody(DbSosBlobProviderV2 provider, ISosSiteContext siteContext, String type, String id) {
        // Typed as Number because the lambda returns both an int 0 and a long size; longValue
        // turns either one into the long result.
        return provider.<Number>runWithSiteContext(siteContext, type, (isGlobalType, dao) -> {
            ISosMetadata entry = provider.findByTypeAndTrackingId(isGlobalType, siteContext, type, id);

            if (entry == null) {
                // No entry in the db tables: nothing was deleted.
                return 0;
            }

            try {
                ISosBlobData sosBlobData = entry.getSosBlobData();
                // The freed size is the blob's byte length, read before the rows are removed.
                long size = sosBlobData.getData().length;
                provider.deleteFromTables(isGlobalType, siteContext.getSiteLuid().get(), entry, sosBlobData);
                return size;
            } catch (Exception e) {
                Throwables.throwIfUnchecked(e);
                throw new RuntimeException(e);
            }
        }).longValue();
    }

    static final ListResultV2 listBody(DbSosBlobProviderV2 provider, String type, ListResultV2 lastResult) {
        // Only a CustomListResult made by this method, or null for the first page, is accepted as
        // lastResult.
        Preconditions.checkArgument(lastResult == null || lastResult instanceof CustomListResult, "lastResult is not from this provider");
        CustomListResult clr = (lastResult != null ? (CustomListResult)lastResult : null);
        if (clr != null && clr.m_nextStart == -1) {
            return new CustomListResult(null, -1L);
        }
        Long start = (clr != null ? clr.m_nextStart : 0);
        try {
            final boolean isGlobalType = SiteIsolationHelper.isGlobalType(type);
            List<RepositoryDataId> entries;
            if(isGlobalType) {
                entries = provider.m_daoGlobal.findByType(type, start, provider.m_pageSize, FOREIGN_KEY_NAME);
            } else {
                // Non-global types are listed across every site in one cross-site query, so a page
                // can mix items from different sites.
                entries = provider.m_crossSiteQueryHandler.makeCrossSiteQuery(
                        "Making cross site query to find list of files by type",
                        () -> provider.m_daoSiteIsolation.findByType(type, start, provider.m_pageSize, FOREIGN_KEY_NAME)
                );
            }

            final List<SosItemIdentifier> items = entries.stream()
                        .map(item -> new SosItemIdentifier(provider.getSiteContext(isGlobalType, item), item.getTrackingId()))
                    .collect(Collectors.toList());
            // Same paging rule as listItemsForSiteBody: a full page hands on its last id, and a
            // shorter one ends the listing with -1.
            final Long nextStart = entries.size() != provider.m_pageSize ? -1 : entries.get(entries.size() - 1).getId();
            return new CustomListResult(items, nextStart);
        } catch (Exception e) {
            provider.getLogger().error("failed to get list of items, type:{}, start:{}", type, start, e);
            Throwables.throwIfUnchecked(e);
            throw new RuntimeException(e);
        }
    }

    /**
     * One page of site items plus the id to start the next page from, -1 when done. Null items
     * become an empty list, so isEmpty is safe, and emptiness depends only on the items, not on
     * nextStart.
     */
    static class CustomListResultWithType {
        private final List<SiteDeletionStorageResult.TypeAndId> m_items;
        private final Long m_nextStart;

        CustomListResultWithType(List<SiteDeletionStorageResult.TypeAndId> items, Long nextStart) {
            this.m_items = (items == null ? Collections.emptyList() : Collections.unmodifiableList(items));
            this.m_nextStart = nextStart;
        }

        public boolean isEmpty() {
            return m_items.isEmpty();
        }
    }

    /**
     * Adds the next start id to a ListResultV2 page so that listBody can resume from it.
     */
    static private class CustomListResult extends ListResultV2 {
        private final Long m_nextStart;

        CustomListResult(List<SosItemIdentifier> items, Long nextStart) {
            super(items);
            this.m_nextStart = nextStart;
        }
    }

    /**
     * Stored in the metadata row as the constant's name and parsed back by getKind.
     */
    public enum Kind {
        FILE, FOLDER;
    }
}
