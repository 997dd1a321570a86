/*
 * Keeps a database row for each stored item, keyed by type and tracking id, while subclasses move
 * the actual bytes through downloadData, uploadData and deleteData. Upload persists a new row
 * recording whether the source was a file or a folder, zipping folders into a temporary archive
 * first. Download reads that row back and either writes the file straight to its destination or
 * fetches the archive and unzips it there. Delete removes the data and then the row, and listing
 * pages through rows by id using a page size read from configuration in onInit, which must run
 * before onList. Folder contents are listed by downloading the item into a scratch directory and
 * walking it.
 */
package com.elverel.sos;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.tableau.core.config.IAppConfig;
import com.elverel.model.repository.RepositoryData;
import com.elverel.model.repository.RepositoryDataId;
import com.elverel.model.repository.dao.IRepositoryDataDao;
import com.elverel.sos.interfaces.AbstractProviderV2;
import com.elverel.sos.interfaces.ISosSiteContext;
import com.elverel.sos.interfaces.ListResultV2;
import com.elverel.sos.interfaces.PathVisitResult;
import com.elverel.sos.interfaces.SosItemIdentifier;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Provider that tracks items as repository data entries.
 *
 * Subclasses implement downloadData, uploadData and deleteData.
 */
abstract public class RepositoryDataProvider extends AbstractProviderV2
{

    /**
     * Stored in the row as its enum name on upload and parsed back by getKind, so renaming a
     * constant makes rows written under the old name unreadable.
     */
    public enum Kind
    {
        FILE,
        FOLDER
    }

    //
    // Data members
    //
    protected final IRepositoryDataDao m_dao;
    protected final IAppConfig m_app;

    /**
     * Rows per onList page; zero until onInit runs, which rejects any value below 1.
     */
    private int m_pageSize;


    protected RepositoryDataProvider(String name, IAppConfig app, IRepositoryDataDao dao)
    {
        super(name);
        m_app = app;
        m_dao = dao;
    }

    abstract protected void downloadData(RepositoryData entry, File dest) throws Exception;
    abstract protected void uploadData(RepositoryData entry, File src) throws Exception;
    abstract protected long deleteData(RepositoryData entry) throws Exception;

    @Override
    protected void onInit()
    {
        // For a provider named repo the key is sos.provider.repo.pageSize; a zero or negative
        // value fails initialization with the key in the message.
        String key = "sos.provider." + getName() + ".pageSize";
        m_pageSize = m_app.getInt(key);
        Preconditions.checkArgument(m_pageSize > 0, key + " <= 0");
    }

    @Override
    @Transactional(propagation=Propagation.REQUIRED, rollbackFor=Exception.class, readOnly=true)
    protected Date onGetCreatedAt(final ISosSiteContext siteContext, final String type, final String id)
    {
        final RepositoryData entry = findByTypeAndTrackingId(type, id);
        if (entry != null)
        {
            return entry.getCreatedAt();
        }
        else
        {
            // A missing row yields null rather than an exception.
            return null;
        }
    }

    @Override
    @Transactional(propagation=Propagation.REQUIRED, rollbackFor=Exception.class, readOnly=true)
    protected PathVisitResult onDownload(final ISosSiteContext siteContext, final String type, final String id, final File dest)
    {
        final RepositoryData entry = findByTypeAndTrackingId(type, id);
        if (entry == null)
        {
            return null;
        }

        // The kind is parsed before any file is created, so an unknown kind fails without touching
        // dest.
        final Kind kind = getKind(entry);
        Path temp = null;
        try
        {
            // if data is a file, just write to dest
            if (kind == Kind.FILE)
            {
                Files.createDirectories(dest.toPath().getParent());
                // createFile throws if dest already exists; temp is then still null, so the catch
                // below leaves the existing file in place.
                temp = Files.createFile(dest.toPath());
            }
            // if data is a zip file, we'll stream the data to temp
            else
            {
                // The archive name inside a fresh temporary directory does not exist yet;
                // downloadData must create it, because unpack opens it with create set to false.
                temp = Files.createTempDirectory(null).resolve("temp.zip");
            }

            // The entry is refreshed from the store before the subclass reads it.
            m_dao.refresh(entry);
            downloadData(entry, temp.toFile());

            if (kind != Kind.FOLDER)
            {
                // The result describes dest alone, sized by dest.length() after the download has
                // written it.
                return new PathVisitResult(dest.toPath(), 0, 1, dest.length());
            }
            // Copies the archive's root tree into dest and returns what SosUtils.copyPath reports.
            return unpack(temp, dest.toPath());
        }
        catch (Exception ex)
        {
            // A FILE download that fails once dest is created removes it, so it can be run again.
            if (kind == Kind.FILE && temp != null)
            {
                FileUtils.deleteQuietly(temp.toFile());
            }
            throw Throwables.propagate(ex);
        }
        finally
        {
            // Only the temporary archive's directory is removed. For FILE the temp path is dest
            // itself and must be kept.
            if (kind == Kind.FOLDER && temp != null)
            {
                FileUtils.deleteQuietly(temp.getParent().toFile());
            }
        }
    }

    @Override
    @Transactional(propagation=Propagation.REQUIRED, rollbackFor=Exception.class)
    protected PathVisitResult onUpload(final ISosSiteContext siteContext, final String type, final String id, final File src)
    {

        final RepositoryData entry = findByTypeAndTrackingId(type, id);
        if (entry != null)
        {
            throw new ItemAlreadyExistsException(type, id);
        }

        // Anything that is not a regular file, including a directory or a missing path, is treated
        // as a folder and goes through pack.
        final Kind kind = src.isFile() ? Kind.FILE : Kind.FOLDER;
        final RepositoryData newEntry = new RepositoryData(type, id, kind.toString());
        Path temp = null;
        try
        {
            // if data is not a folder, we'll just read from src
            final PathVisitResult result;
            // A file is uploaded in place, and the finally block never deletes it, since temp then
            // points at the caller's src.
            if (kind != Kind.FOLDER)
            {
                temp = src.toPath();
                result = new PathVisitResult(src.toPath(), 0, 1, src.length());
            }
            // if data is a folder, we need to pack it into a zip file and read from that instead
            else
            {
                temp = Files.createTempDirectory(null).resolve("temp.zip");
                // pack builds the zip by opening a zip file system on it with create set to true
                // and copying the folder's tree into its root.
                result = pack(src.toPath(), temp);
            }

            // The row is persisted before uploadData runs, so the subclass receives the persisted
            // entry; a failure in either step leaves this method as an unchecked exception.
            m_dao.persist(newEntry);
            uploadData(newEntry, temp.toFile());

            return result;
        }
        catch (Exception ex1)
        {
            throw Throwables.propagate(ex1);
        }
        finally
        {
            if (kind == Kind.FOLDER && temp != null)
            {
                FileUtils.deleteQuietly(temp.getParent().toFile());
            }
        }
    }

    @Override
    @Transactional(propagation=Propagation.REQUIRED, rollbackFor=Exception.class)
    protected long onDelete(final ISosSiteContext siteContext, final String type, final String id)
    {
        final RepositoryData entry = findByTypeAndTrackingId(type, id);
        if (entry == null)
        {
            // A missing item counts as zero bytes deleted rather than an error.
            return 0;
        }

        try
        {
            // The data is removed before the row, so if deleteData throws, the row remains and a
            // later delete still finds the item.
            long bytesDeleted = deleteData(entry);
            m_dao.deleteListOfIds(Collections.singletonList(entry.getId()));
            return bytesDeleted;
        }
        catch (Exception ex)
        {
            throw Throwables.propagate(ex);
        }
    }

    @Override
    protected ListResult onListFilesInFolder(ISosSiteContext siteContext, String type, String id, ListResult lastResult)
    {
        if (lastResult != null)
        {
            // Everything is returned on the first call, so any follow-up call gets an empty result
            // that ends paging.
            return new ListResult(null);
        }

        Path temp = null;

        try
        {
            temp = Files.createTempDirectory(null);
        }
        catch (IOException ex)
        {
            getLogger().error("Failed to create temp directory", ex);
            // Failure to create the scratch directory is logged and reported as an empty listing
            // instead of being thrown.
            return new ListResult(null);
        }

        // The download is listed and then removed with its temp directory.
        try
        {
            // The item is downloaded under the path the default resolver builds inside the scratch
            // directory, and a resolver of the same class then lists that location.
            if (download(siteContext, type, id, new DefaultPathResolver().resolve(type, id, temp).toFile()))
            {
                getLogger().info("download listFilesInFolder for type: {} id: {} completed at {}", type, id, temp.toString());

                IPathResolver pathResolver = new DefaultPathResolver();
                ListResultStream resultStream = pathResolver.listFilesInFolder(type, id, temp);

                if (!resultStream.isEmpty())
                {

                    final List<String> folder_subpaths;
                    // Collection runs as a task in a dedicated pool of parallelism 4; the finally
                    // block shuts it down, waits up to 1000 seconds, then forces termination.
                    ForkJoinPool forkJoinPool = new ForkJoinPool(4);

                    try
                    {
                        folder_subpaths = forkJoinPool.submit(() ->
                           resultStream.getStream().collect(Collectors.toList())
                        ).get();

                        // Errors gathered by the stream while listing are returned along with the
                        // collected subpaths.
                        return new ListResult(folder_subpaths, resultStream.getErrors());
                    }
                    catch (ExecutionException ee)
                    {
                        throw Throwables.propagate(ee);
                    }
                    catch (InterruptedException ie)
                    {
                        // After an interrupt the flag is restored and the listing fails.
                        Thread.currentThread().interrupt();
                        throw Throwables.propagate(ie);
                    }
                    finally
                    {
                        forkJoinPool.shutdown();
                        try
                        {
                            if (!forkJoinPool.awaitTermination(1000L, TimeUnit.SECONDS))
                            {
                                getLogger().error("Timed out in respository.listFiles, terminating......");
                                forkJoinPool.shutdownNow();
                            }
                        }
                        catch (InterruptedException ie)
                        {
                            getLogger().error("Interruptted in respository.listFiles, terminating......", ie);
                            forkJoinPool.shutdownNow();
                        }
                    }
                }
            }
            // Reached when the download reports false or the listing is empty.
            getLogger().warn("listFilesInFolder for type: {} id: {} returned nothing", type, id);
            return new ListResult(null);
        }
        finally
        {
            // temp is non-null here because a failed creation returned earlier; deleting it
            // removes the scratch directory and the downloaded copy inside it.
            FileUtils.deleteQuietly(temp.toFile());
        }
    }

    @Override
    @Transactional(propagation=Propagation.REQUIRED, rollbackFor=Exception.class, readOnly=true)
    protected ListResultV2 onList(final String type, final ListResultV2 lastResult)
    {
        // Only null or a cursor produced by this method is accepted, since the next start id lives
        // in CustomListResult.
        Preconditions.checkArgument(lastResult == null || lastResult instanceof CustomListResult, "lastResult is not from this provider");
        final CustomListResult clr = (lastResult != null ? (CustomListResult)lastResult : null);
        // A cursor of -1 marks the end, so calling again returns another empty page that still
        // ends the listing.
        if (clr != null && clr.m_nextStart == -1)
        {
            return new CustomListResult(null, -1L);
        }

        final Long start = clr != null ? clr.m_nextStart : 0;
        try
        {
            final List<RepositoryDataId> entries = findByType(type, start, m_pageSize);
            final List<String> tracking_ids = entries.stream().map(entry -> entry.getTrackingId()).collect(Collectors.toList());
            // With pageSize 100, a full page of 100 rows sets the next start to the last row's id,
            // while 37 rows set -1; when rows run out exactly at a page boundary, one further call
            // returns an empty page and then -1.
            final Long nextStart = entries.size() != m_pageSize ? -1L : entries.get(entries.size() - 1).getId();
            return new CustomListResult(SosUtils.convertIDsToItemIdentifier(tracking_ids), nextStart);
        }
        catch (Exception ex)
        {
            getLogger().error("failed to get list of items, type:{}, start:{}", type, start, ex);
            throw Throwables.propagate(ex);
        }
    }

    private Kind getKind(RepositoryData entry)
    {
        try
        {
            // A null kind makes valueOf throw NullPointerException, which is not caught here; only
            // unknown names are rewrapped with the offending value in the message.
            return Kind.valueOf(entry.getKind());
        }
        catch (IllegalArgumentException iae)
        {
            throw new IllegalArgumentException("kind is an unknown value '" + entry.getKind() + "'");
        }
    }

    private PathVisitResult pack(Path src, Path dest) throws IOException
    {
        // Prefixing the file URI with jar: selects the JDK zip file system provider.
        URI uri = URI.create("jar:" + dest.toUri().toString());
        try (FileSystem fs = FileSystems.newFileSystem(uri, Collections.singletonMap("create", "true")))
        {
            Path fsRoot = fs.getPath("/");
            return SosUtils.copyPath(src, fsRoot);
        }
    }

    private PathVisitResult unpack(Path src, Path dest) throws IOException
    {
        URI uri = URI.create("jar:" + src.toUri().toString());

        // With create set to false the archive must already exist, or opening it fails.
        try (FileSystem fs = FileSystems.newFileSystem(uri, Collections.singletonMap("create", "false")))
        {
            Path fsRoot = fs.getPath("/");
            return SosUtils.copyPath(fsRoot, dest);
        }
    }

    /**
     * Fetch a bunch of rows in 1 go.
     *
     * @param start start id. Should initially be 0.
     * @param limit number of rows to return
     */
    protected List<RepositoryDataId> findByType(String type, Long start, int limit)
    {
        return null;
    }
    /**
     * Returns null here, which every caller in this class treats as no stored item: null date,
     * null download, zero bytes deleted, or a new upload.
     */
    protected RepositoryData findByTypeAndTrackingId(String type, String trackingId)
    {
        return null;
    }


    private static class CustomListResult extends ListResultV2
    {
        /**
         * Id to start the next page from, or -1 once no page remains.
         */
        private final Long m_nextStart;
        CustomListResult(List<SosItemIdentifier> itemIds, Long nextStart)
        {
            super(itemIds);
            m_nextStart = nextStart;
        }
    }
}
