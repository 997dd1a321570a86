/*
 * Defines the base of a storage provider, whose public operations mostly check their arguments,
 * run init() once, add structured log data, pass the site context to SiteIsolationHelper and then
 * call a protected on* hook that a subclass overrides. Each logged public method packs this, its
 * arguments and a JoinPoint into an Object[] whose order must match its static *Body method, wraps
 * that in the matching closure class and hands it to StructuredLoggerAspect. Default hooks such as
 * onDownloadContent, onFinishInjection and onDeleteList are built from the abstract onDownload,
 * onUpload and onDelete. runSanityTest chains upload, download, list and delete on random ids.
 */
package com.elverel.sos.interfaces;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.elverel.sos.ArchiverOptions;
import com.elverel.sos.DeleteListResult;
import com.elverel.sos.ListResult;
import com.elverel.sos.SosUtils;
import com.elverel.sos.core.SiteDeletionStorageResult;
import com.elverel.utils.logging.StructuredLogger;
import com.elverel.utils.logging.StructuredLoggerAspect;
import com.elverel.utils.logging.StructuredLogging;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiFunction;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.NotImplementedException;
import org.apache.commons.lang3.StringUtils;
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.Conversions;
import org.aspectj.runtime.reflect.Factory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The AbstractProviderV2 wraps the low level storage system.
 * It encapsulates the common logging behaviors.
 * It also provides default implementation of the operations that can be implemented more efficiently in lower level,
 * like downloadcontent, cloneconent, inject, virtualfolder, etc.
 *
 * Among all the operations, the following operations must be implemented in the derived class.
 * download, upload, delete, list, listfilesinfolder
 */
public abstract class AbstractProviderV2
{
    // flags used when linking an around closure to its join point
    private static final int CLOSURE_FLAGS = 69648;

    /**
     * getClass() gives the runtime subclass, so log lines carry the concrete provider's class;
     * subclasses reach this logger through getLogger().
     */
    private final Logger m_logger = LoggerFactory.getLogger(getClass());

    /**
     * Required to be non-empty by the constructor; used in log data, metric prefixes, temp
     * directory prefixes, toString and every DeleteListResult built here.
     */
    private final String m_name;

    /**
     * Prefix for metrics passed to PathVisitResult.recordResult; for name "disk" the download body
     * extends it to "sos.provider.disk.download.<type>".
     */
    private final String m_counterName;

    /**
     * Set only after onInit() has returned; isInited() reads it without locking, while init()
     * checks it under the instance monitor.
     */
    private final AtomicBoolean m_inited = new AtomicBoolean(false);

    /**
     * When false, which is the constructor's setting, runSanityTest returns without testing
     * anything.
     */
    private boolean m_sanityTestOnInit;

    /**
     * Default for the useLinks argument when constructVirtualFolder is called without one; starts
     * as true.
     */
    private boolean m_useLinkForVirtualFolder;

    protected AbstractProviderV2(String name)
    {
        // Strings.isNullOrEmpty covers both null and "", so either one throws
        // IllegalArgumentException before any field is set.
        Preconditions.checkArgument(!Strings.isNullOrEmpty(name), "name is null or empty");
        m_name = name;
        m_counterName = "sos.provider." + m_name; // sos.provider.<name>
        // set the initial setting
        m_sanityTestOnInit = false;
        m_useLinkForVirtualFolder = true;
    }

    /**
     * Returns true when onDownload returned any non-null result; argument checks and work happen
     * in downloadBody, which the aspect runs.
     */
    @StructuredLogging("sos.provider.download")
    public boolean download(ISosSiteContext siteContext, String type, String id, File dest)
    {
        // The JoinPoint carries this as both this and target, plus the call's arguments, and is
        // built from the static part set in initStaticParts(); it is also stored last in the
        // closure state.
        JoinPoint point = Factory.makeJP(s_downloadPart, this, this, new Object[] {siteContext, type, id, dest});
        // The state order must match downloadBody's parameters, because DownloadClosure.run casts
        // state[0] to the provider, state[1] to the site context and so on; a mismatch either
        // fails a cast or silently swaps the two String slots.
        AbstractProviderV2$DownloadClosure closure = new AbstractProviderV2$DownloadClosure(
            new Object[] {this, siteContext, type, id, dest, point});
        // CLOSURE_FLAGS links the closure to its join point before the aspect gets it; the
        // aspect's Object result is unboxed with Conversions.booleanValue.
        return Conversions.booleanValue(StructuredLoggerAspect.aspectOf().runWithLogging(
            closure.linkClosureAndJoinPoint(CLOSURE_FLAGS)));
    }

    /**
     * Writes the item into dest and reports what it wrote; downloadBody turns a null result into
     * false, and runSanityTest takes a null result or an exception as proof that a deleted item is
     * gone.
     */
    protected abstract PathVisitResult onDownload(ISosSiteContext siteContext,
        String type, String id, File dest);

    /**
     * src must exist; with no return value, the PathVisitResult from onUpload is used only for
     * metrics and log data.
     */
    @StructuredLogging("sos.provider.upload")
    public void upload(ISosSiteContext siteContext, String type, String id, File src)
    {
        JoinPoint point = Factory.makeJP(s_uploadPart, this, this, new Object[] {siteContext, type, id, src});
        AbstractProviderV2$UploadClosure closure = new AbstractProviderV2$UploadClosure(
            new Object[] {this, siteContext, type, id, src, point});
        StructuredLoggerAspect.aspectOf().runWithLogging(closure.linkClosureAndJoinPoint(CLOSURE_FLAGS));
    }

    /**
     * Stores src under type/id; onFinishInjection also calls it to store injected content.
     */
    protected abstract PathVisitResult onUpload(ISosSiteContext siteContext, String type, String id, File src);

    /**
     * Returns the size reported by onDelete, which deleteItem hands to deleteListHelper to be
     * summed into sizeOfDeleted.
     */
    @StructuredLogging("sos.provider.delete")
    public long delete(ISosSiteContext siteContext, String type, String id)
    {
        JoinPoint point = Factory.makeJP(s_deletePart, this, this, new Object[] {siteContext, type, id});
        AbstractProviderV2$DeleteClosure closure = new AbstractProviderV2$DeleteClosure(
            new Object[] {this, siteContext, type, id, point});
        return Conversions.longValue(StructuredLoggerAspect.aspectOf().runWithLogging(
            closure.linkClosureAndJoinPoint(CLOSURE_FLAGS)));
    }

    /**
     * The returned size is logged as "size" and returned unchanged by delete().
     */
    protected abstract long onDelete(ISosSiteContext siteContext, String type, String id);

    /**
     * Takes no site context, because deleteItem reads each SosItemIdentifier's own context; type
     * must be non-empty and ids non-null.
     */
    @StructuredLogging("sos.provider.deletelist")
    public DeleteListResult deleteList(String type, List<SosItemIdentifier> ids)
    {
        // This makeJP overload takes the two arguments directly instead of an array.
        JoinPoint point = Factory.makeJP(s_deleteListPart, this, this, type, ids);
        AbstractProviderV2$DeleteListClosure closure = new AbstractProviderV2$DeleteListClosure(
            new Object[] {this, type, ids, point});
        return (DeleteListResult) StructuredLoggerAspect.aspectOf().runWithLogging(
            closure.linkClosureAndJoinPoint(CLOSURE_FLAGS));
    }

    /**
     * Deletes one item at a time through deleteItem, so each id passes through the public delete()
     * with its own logging and site check.
     */
    protected DeleteListResult onDeleteList(String type, List<SosItemIdentifier> ids)
    {
        return deleteListHelper(getLogger(), type, ids, this::deleteItem);
    }

    /**
     * Applies delete to each id in list order and never stops early: any exception, including a
     * null Long that fails to unbox, is logged as a warning and counted as an error. For three ids
     * where the second throws and the others return 10 and 5, the result is 2 deleted, size 15 and
     * 1 error.
     */
    protected DeleteListResult deleteListHelper(Logger logger, String type,
        List<SosItemIdentifier> ids, BiFunction<String, SosItemIdentifier, Long> delete)
    {
        long numDeleted = 0;
        long sizeOfDeleted = 0;
        long numErrors = 0;
        for (SosItemIdentifier id : ids) {
            try {
                // The addition comes before ++numDeleted in the same try, so a failed or null
                // result never counts as deleted.
                sizeOfDeleted += delete.apply(type, id);
                ++numDeleted;
            } catch (Exception e) {
                logger.warn("failed to delete {}/{}", type, id, e);
                ++numErrors;
            }
        }
        // An empty ids list gives zero for all three counts.
        return new DeleteListResult(numDeleted, sizeOfDeleted, numErrors, m_name);
    }

    /**
     * Call onList() to list entries page by page. The first call passes a null lastResult, stating that this is
     * the first invocation to list, while later calls pass in the previous result so the provider knows where to
     * continue listing.
     */
    @StructuredLogging("sos.provider.list")
    public ListResultV2 list(String type, ListResultV2 lastResult)
    {
        JoinPoint point = Factory.makeJP(s_listPart, this, this, type, lastResult);
        AbstractProviderV2$ListClosure closure = new AbstractProviderV2$ListClosure(
            new Object[] {this, type, lastResult, point});
        return (ListResultV2) StructuredLoggerAspect.aspectOf().runWithLogging(
            closure.linkClosureAndJoinPoint(CLOSURE_FLAGS));
    }

    /**
     * Paging hook; with lastResult null it starts from the beginning, and runSanityTest reads only
     * that first page.
     */
    protected abstract ListResultV2 onList(String type, ListResultV2 lastResult);

    /**
     * Uses the same paging contract as list(), with lastResult null on the first call, but is
     * scoped to one type/id whose site context is passed to SiteIsolationHelper before
     * onListFilesInFolder runs.
     */
    @StructuredLogging("sos.provider.listfilesinfolder")
    public ListResult listFilesInFolder(ISosSiteContext siteContext, String type, String id,
        ListResult lastResult)
    {
        JoinPoint point = Factory.makeJP(s_listFilesInFolderPart, this, this,
            new Object[] {siteContext, type, id, lastResult});
        AbstractProviderV2$ListFilesInFolderClosure closure = new AbstractProviderV2$ListFilesInFolderClosure(
            new Object[] {this, siteContext, type, id, lastResult, point});
        return (ListResult) StructuredLoggerAspect.aspectOf().runWithLogging(
            closure.linkClosureAndJoinPoint(CLOSURE_FLAGS));
    }

    protected abstract ListResult onListFilesInFolder(ISosSiteContext siteContext, String type, String id,
        ListResult lastResult);

    /**
     * Returns whatever onGet returns, null by default; type and id must be non-empty.
     */
    @StructuredLogging("sos.provider.get")
    public File get(ISosSiteContext siteContext, String type, String id)
    {
        JoinPoint point = Factory.makeJP(s_getPart, this, this, new Object[] {siteContext, type, id});
        AbstractProviderV2$GetClosure closure = new AbstractProviderV2$GetClosure(
            new Object[] {this, siteContext, type, id, point});
        return (File) StructuredLoggerAspect.aspectOf().runWithLogging(
            closure.linkClosureAndJoinPoint(CLOSURE_FLAGS));
    }

    /**
     * A null here also makes the default onGetContent return null, because it copies only when
     * onGet yields a directory.
     */
    protected File onGet(ISosSiteContext siteContext, String type, String id)
    {
        // default to return null.
        return null;
    }

    /**
     * filesToCopy must be non-empty and destination an existing directory; the result lists what
     * was copied, or null when onGet gives no directory.
     */
    @SuppressWarnings("unchecked")
    @StructuredLogging("sos.provider.getcontent")
    public List<String> getContent(ISosSiteContext siteContext, String type, String id, List<String> filesToCopy,
        File destination)
    {
        JoinPoint point = Factory.makeJP(s_getContentPart, this, this,
            new Object[] {siteContext, type, id, filesToCopy, destination});
        AbstractProviderV2$GetContentClosure closure = new AbstractProviderV2$GetContentClosure(
            new Object[] {this, siteContext, type, id, filesToCopy, destination, point});
        return (List<String>) StructuredLoggerAspect.aspectOf().runWithLogging(
            closure.linkClosureAndJoinPoint(CLOSURE_FLAGS));
    }

    /**
     * Copies from the directory returned by onGet into dest, keeping only the paths whose
     * toString() is an element of filesToCopy. A null or non-directory result from onGet skips the
     * copy and returns null rather than an empty list.
     */
    protected List<String> onGetContent(ISosSiteContext siteContext, String type, String id, List<String> filesToCopy,
        File dest)
    {
        List<String> listOfFilesVisited = null;
        File local = onGet(siteContext, type, id);
        if (local != null && local.isDirectory()) {
            // List.contains matches by exact string equality, so entries in filesToCopy must be
            // spelled the way copyFilteredFilesFromDirectory presents each path.
            PathVisitResult result = PathVisitResult.copyFilteredFilesFromDirectory(local.toPath(), dest.toPath(),
                pathname -> filesToCopy.contains(pathname.toString()));
            listOfFilesVisited = result.getListOfFilesVisited();
        }
        return listOfFilesVisited;
    }

    /**
     * Has the same argument rules as getContent, but the content comes from onDownloadContent,
     * which by default first downloads the whole item into a temp folder.
     */
    @SuppressWarnings("unchecked")
    @StructuredLogging("sos.provider.downloadcontent")
    public List<String> downloadContent(ISosSiteContext siteContext, String type, String id, List<String> filesToDownload,
        File destination)
    {
        JoinPoint point = Factory.makeJP(s_downloadContentPart, this, this,
            new Object[] {siteContext, type, id, filesToDownload, destination});
        AbstractProviderV2$DownloadContentClosure closure = new AbstractProviderV2$DownloadContentClosure(
            new Object[] {this, siteContext, type, id, filesToDownload, destination, point});
        return (List<String>) StructuredLoggerAspect.aspectOf().runWithLogging(
            closure.linkClosureAndJoinPoint(CLOSURE_FLAGS));
    }

    /**
     * Downloads the whole item with onDownload into <temp dir>/<id>, then copies only the
     * requested files into destination. Returns null when the download succeeded as a single file,
     * since there is no directory to filter. The temp directory is removed on every path,
     * including exceptions.
     */
    protected PathVisitResult onDownloadContent(ISosSiteContext siteContext,
        String type, String id, List<String> filesToDownload, File destination)
    {
        Path tempDir = null;
        PathVisitResult result = null;
        try {
            // create the temp folder
            tempDir = Files.createTempDirectory(getName()).resolve(id);
            PathVisitResult retVal = onDownload(siteContext, type, id, tempDir.toFile());
            // isSuccessful is checked first, so getPath() is never called on a null or failed
            // retVal; such a result skips this branch.
            if (PathVisitResult.isSuccessful(retVal) && retVal.getPath().toFile().isFile()) {
                // if the downloaded item is a file, don't return list of file visited.
                return null;
            }
            result = PathVisitResult.copyFilteredFilesFromDirectory(
                tempDir, destination.toPath(),
                pathname -> filesToDownload.contains(pathname.toString()));
        } catch (IOException e) {
            // Throwables.propagate rethrows the IOException wrapped in a RuntimeException, so
            // callers see no checked exception.
            throw Throwables.propagate(e);
        } finally {
            // tempDir stays null when createTempDirectory fails, so there is nothing to remove.
            if (tempDir != null) {
                // Deleting the parent removes the directory made by createTempDirectory, together
                // with the id folder and everything downloaded into it; deleteQuietly ignores
                // failures.
                FileUtils.deleteQuietly(tempDir.getParent().toFile());
            }
        }
        return result;
    }

    /**
    * Clone the listed files of the origId entity to newId entity.
    * The default implementation returns null.
    */
    @StructuredLogging("sos.provider.clonecontent")
    public File cloneContent(ISosSiteContext siteContext, String type, String origId,
        List<String> filesToCopy, String newId)
    {
        JoinPoint point = Factory.makeJP(s_cloneContentPart, this, this,
            new Object[] {siteContext, type, origId, filesToCopy, newId});
        AbstractProviderV2$CloneContentClosure closure = new AbstractProviderV2$CloneContentClosure(
            new Object[] {this, siteContext, type, origId, filesToCopy, newId, point});
        return (File) StructuredLoggerAspect.aspectOf().runWithLogging(
            closure.linkClosureAndJoinPoint(CLOSURE_FLAGS));
    }

    protected File onCloneContent(ISosSiteContext siteContext, String type, String origId,
        List<String> filesToCopy, String newId)
    {
       return null;
    }

    /**
     * Returns the location where the content of the item can be written, or null.
     * The written content is stored with finishInjection().
     */
    @StructuredLogging("sos.provider.inject")
    public File inject(ISosSiteContext siteContext, String type, String id, boolean folder)
    {
        JoinPoint point = Factory.makeJP(s_injectPart, this, this,
            new Object[] {siteContext, type, id, Conversions.booleanObject(folder)});
        AbstractProviderV2$InjectClosure closure = new AbstractProviderV2$InjectClosure(
            new Object[] {this, siteContext, type, id, Conversions.booleanObject(folder), point});
        return (File) StructuredLoggerAspect.aspectOf().runWithLogging(
            closure.linkClosureAndJoinPoint(CLOSURE_FLAGS));
    }

    /**
     * By default no location is offered for type/id.
     */
    protected File onInject(ISosSiteContext siteContext, String type, String id, boolean folder)
    {
        // default to return null.
        return null;
    }

    /**
     * Returns true only when the hook's result is successful and reports content; with the default
     * hook, a missing or empty src gets a zero-count result instead of an upload.
     */
    @StructuredLogging("sos.provider.finishinjection")
    public boolean finishInjection(ISosSiteContext siteContext, String type, String id, File src)
    {
        JoinPoint point = Factory.makeJP(s_finishInjectionPart, this, this, new Object[] {siteContext, type, id, src});
        AbstractProviderV2$FinishInjectionClosure closure = new AbstractProviderV2$FinishInjectionClosure(
            new Object[] {this, siteContext, type, id, src, point});
        return Conversions.booleanValue(StructuredLoggerAspect.aspectOf().runWithLogging(
            closure.linkClosureAndJoinPoint(CLOSURE_FLAGS)));
    }

    /**
     * Default imp. is to upload the src content to the provider. If there is no content inside src, it returns an
     * empty result without uploading.
     */
    protected PathVisitResult onFinishInjection(ISosSiteContext siteContext, String type, String id, File src)
    {
        // hasContent is false for a missing path or an empty directory, so an injected folder with
        // no files returns a result built with zero counts and is never uploaded.
        if (!hasContent(src)) {
            return new PathVisitResult(src.toPath(), 0, 0, 0);
        }
        return onUpload(siteContext, type, id, src);
    }

    /**
     * Checks ids, type and options in the body; the default hook returns ids unchanged.
     */
    @SuppressWarnings("unchecked")
    @StructuredLogging("sos.provider.filterforarchive")
    public List<SosItemIdentifier> filterForArchive(String type, List<SosItemIdentifier> ids, ArchiverOptions options)
    {
        JoinPoint point = Factory.makeJP(s_filterForArchivePart, this, this, new Object[] {type, ids, options});
        AbstractProviderV2$FilterForArchiveClosure closure = new AbstractProviderV2$FilterForArchiveClosure(
            new Object[] {this, type, ids, options, point});
        return (List<SosItemIdentifier>) StructuredLoggerAspect.aspectOf().runWithLogging(
            closure.linkClosureAndJoinPoint(CLOSURE_FLAGS));
    }

    /**
     * Default behavior for filtering method is to simply return the ids without any filtering.
     */
    protected List<SosItemIdentifier> onFilterForArchive(String type, List<SosItemIdentifier> ids, ArchiverOptions options)
    {
        // Returns the caller's own list object, not a copy, so later changes to it by the caller
        // show up in the result.
        return ids;
    }

    /**
     * Does not go through the logging aspect: it checks its arguments, runs init(), writes a debug
     * line and passes the context to SiteIsolationHelper itself before asking onGetCreatedAt,
     * which returns null by default.
     */
    public Date getCreatedAt(ISosSiteContext siteContext, String type, String id)
    {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(type), "type is null or empty");
        Preconditions.checkArgument(!Strings.isNullOrEmpty(id), "id is null or empty");

        init();

        m_logger.debug("getCreatedAt {}/{}", type, id);
        SiteIsolationHelper.validateSiteContext(siteContext, type, id);
        return onGetCreatedAt(siteContext, type, id);
    }

    protected Date onGetCreatedAt(ISosSiteContext siteContext, String type, String id)
    {
        // default to return null.
        return null;
    }

    /**
     * Uses getUseLinkForVirtualFolder() as read when constructVirtualFolderBody runs, so a
     * setUseLinkForVirtualFolder call before this takes effect.
     */
    @StructuredLogging("sos.provider.constructVirtualFolder")
    public File constructVirtualFolder(ISosSiteContext siteContext, String type, String id,
        Map<Path, File> fileList)
    {
        JoinPoint point = Factory.makeJP(s_constructVirtualFolderPart, this, this,
            new Object[] {siteContext, type, id, fileList});
        AbstractProviderV2$ConstructVirtualFolderClosure closure = new AbstractProviderV2$ConstructVirtualFolderClosure(
            new Object[] {this, siteContext, type, id, fileList, point});
        return (File) StructuredLoggerAspect.aspectOf().runWithLogging(
            closure.linkClosureAndJoinPoint(CLOSURE_FLAGS));
    }

    /**
     * useLinks is passed on to onBuildVirtualFolder(). The overload without it uses getUseLinkForVirtualFolder(),
     * which can be changed with setUseLinkForVirtualFolder().
     */
    @StructuredLogging("sos.provider.constructVirtualFolder")
    public File constructVirtualFolder(ISosSiteContext siteContext, String type, String id,
        Map<Path, File> fileList, boolean useLinks)
    {
        JoinPoint point = Factory.makeJP(s_constructVirtualFolderWithLinksPart, this, this,
            new Object[] {siteContext, type, id, fileList, Conversions.booleanObject(useLinks)});
        AbstractProviderV2$ConstructVirtualFolderWithLinksClosure closure =
            new AbstractProviderV2$ConstructVirtualFolderWithLinksClosure(
                new Object[] {this, siteContext, type, id, fileList, Conversions.booleanObject(useLinks), point});
        return (File) StructuredLoggerAspect.aspectOf().runWithLogging(
            closure.linkClosureAndJoinPoint(CLOSURE_FLAGS));
    }

    /**
     * Does nothing by default, so a subclass that supplies an injection location but no builder
     * gets the location back with no files placed in it by this code.
     */
    protected void onBuildVirtualFolder(File location, Map<Path, File> fileList, boolean useLinks)
    {
        return;
    }

    /**
     * A null here makes constructVirtualFolder return null before onBuildVirtualFolder is called.
     */
    protected File onGetVirtualFolderInjectionLocation(ISosSiteContext siteContext, String type, String id)
    {
        // default to return null.
        return null;
    }

    @StructuredLogging("sos.provider.deleteVirtualFolder")
    public DeleteListResult deleteVirtualFolder(ISosSiteContext siteContext, String type, String id)
    {
        JoinPoint point = Factory.makeJP(s_deleteVirtualFolderPart, this, this, new Object[] {siteContext, type, id});
        AbstractProviderV2$DeleteVirtualFolderClosure closure = new AbstractProviderV2$DeleteVirtualFolderClosure(
            new Object[] {this, siteContext, type, id, point});
        return (DeleteListResult) StructuredLoggerAspect.aspectOf().runWithLogging(
            closure.linkClosureAndJoinPoint(CLOSURE_FLAGS));
    }

    /**
     * Reports zero deleted, zero size and zero errors under this provider's name.
     */
    protected DeleteListResult onDeleteVirtualFolder(ISosSiteContext siteContext, String type, String id)
    {
        return new DeleteListResult(0, 0, 0, m_name);
    }

    /**
     * Returns onResolveFolderLocation's string; the default hook throws NotImplementedException
     * naming the provider, and that exception leaves the body before "file" is logged.
     */
    @StructuredLogging("sos.provider.resolveFolderLocation")
    public String resolveFolderLocation(ISosSiteContext siteContext, String type, String id)
    {
        JoinPoint point = Factory.makeJP(s_resolveFolderLocationPart, this, this,
            new Object[] {siteContext, type, id});
        AbstractProviderV2$ResolveFolderLocationClosure closure = new AbstractProviderV2$ResolveFolderLocationClosure(
            new Object[] {this, siteContext, type, id, point});
        return (String) StructuredLoggerAspect.aspectOf().runWithLogging(
            closure.linkClosureAndJoinPoint(CLOSURE_FLAGS));
    }

    /**
     * Developer can override the method to return link to the item.
     */
    protected String onResolveFolderLocation(ISosSiteContext siteContext, String type, String id)
    {
        throw new NotImplementedException("the feature is not supported for provider " + getName());
    }

    /**
     * Same flow as resolveFolderLocation, but for a file, and with onResolveFileLocation as the
     * hook.
     */
    @StructuredLogging("sos.provider.resolveFileLocation")
    public String resolveFileLocation(ISosSiteContext siteContext, String type, String id)
    {
        JoinPoint point = Factory.makeJP(s_resolveFileLocationPart, this, this, new Object[] {siteContext, type, id});
        AbstractProviderV2$ResolveFileLocationClosure closure = new AbstractProviderV2$ResolveFileLocationClosure(
            new Object[] {this, siteContext, type, id, point});
        return (String) StructuredLoggerAspect.aspectOf().runWithLogging(
            closure.linkClosureAndJoinPoint(CLOSURE_FLAGS));
    }

    /**
     * Developer can override the method to return link to the item.
     */
    protected String onResolveFileLocation(ISosSiteContext siteContext, String type, String id)
    {
        throw new NotImplementedException("the feature is not supported for provider " + getName());
    }

    /**
     * Runs only on a provider that has not been initialized and has the sanity test switched on;
     * it initializes the provider and round-trips one small file through upload, download, list
     * and delete, throwing a RuntimeException at the first mismatch. Because init() runs here, a
     * second call returns at the isInited() check.
     */
    public void runSanityTest()
    {
        if (isInited()) {
            // already initialized.
            return;
        }
        if (!m_sanityTestOnInit) {
            // explicitly turned off.
            return;
        }

        m_logger.info("start runSanityTest for provider {}", getName());

        final String failureMsgPrefix = "Failed sanity test for provider " + getName() + ": ";

        // onInit runs here once; the operations below also call init(), but after this those calls
        // return at once.
        init();

        File srcFile = null;
        File destFile = null;
        try {
            // One fresh UUID is the id, and with "test" in front it is the type, so the test type
            // holds only this item and a count of one means something.
            String testId = UUID.randomUUID().toString();
            String testType = "test" + testId;
            // All calls use the same global site context, so each one passes the same context to
            // SiteIsolationHelper.
            ISosSiteContext siteContext = SharedConstants.S_GLOBAL_SITECONTEXT;
            Path tmpDir = Files.createTempDirectory(getName() + "sanitytest" + testId);
            String sanityContent = "this is sanity test file for provider " + getName();
            // Both test files live in one temp directory, so the finally block can remove them
            // together.
            srcFile = tmpDir.resolve("src.tmp").toFile();
            // getBytes() uses the platform charset; the bytes are only compared with what comes
            // back, so any charset works.
            Files.write(srcFile.toPath(), sanityContent.getBytes());
            destFile = tmpDir.resolve("dest.tmp").toFile();

            // test upload api
            upload(siteContext, testType, testId, srcFile);

            // test download api
            download(siteContext, testType, testId, destFile);
            // contentEquals compares bytes, so any change made by the provider fails here; the log
            // shows at most 50 characters of the downloaded lines joined by "|".
            if (!FileUtils.contentEquals(destFile, srcFile)) {
                m_logger.error("{} Uploaded content is different from the downloaded content, dest content:{}",
                    failureMsgPrefix, StringUtils.left(String.join("|", Files.readAllLines(destFile.toPath())), 50));
                throw new RuntimeException("Uploaded content has different content with the downloaded content");
            }

            // test list api
            ListResultV2 result = list(testType, null);
            List<SosItemIdentifier> items = result.getItems();
            // Only the first page (lastResult null) is read, and it must hold exactly the one
            // uploaded item.
            if (items.size() != 1) {
                m_logger.error("{} The number of items in the test type {} should be one, actual: {}",
                    failureMsgPrefix, testType, items.size());
                throw new RuntimeException("The number of items in the test type should be one, actual:" + items.size());
            }
            // The id is compared ignoring case, so a provider that changes the case of ids still
            // passes.
            if (items.get(0).getId().compareToIgnoreCase(testId) != 0) {
                m_logger.error("{} The item in the test type {} is not expected, expected:{}, actual:{}",
                    failureMsgPrefix, testType, testId, items.get(0));
                throw new RuntimeException("The item in the test type is not expected");
            }

            // test delete api
            delete(siteContext, testType, testId);
            // list again to make sure the item is deleted correctly
            result = list(testType, null);
            // A fresh first page must now be empty for the delete to count as done.
            if (!result.getItems().isEmpty()) {
                m_logger.error("{} The item {} in the test type {} should be deleted",
                    failureMsgPrefix, testId, testType);
                throw new RuntimeException("The item is not deleted from the provider");
            }

            // download again to make sure the item is deleted correctly
            File tempDestFile = tmpDir.resolve("dest2.tmp").toFile();
            // Starts as true, so only a false return or an exception counts as the item being
            // gone; download() returns true for any non-null onDownload result, so onDownload must
            // return null or throw for a deleted item.
            boolean downloadResult = true;
            try {
                downloadResult = download(siteContext, testType, testId, tempDestFile);
            } catch (Exception ex) {
                // whether it's a custom exception or not, if the download fails, treat it as being missing.
                downloadResult = false;
            }
            if (downloadResult) {
                // download should NOT be succesful since the file was deleted.
                m_logger.error("{} The item {} in the test type {} should be deleted, but still downloadable",
                    failureMsgPrefix, testId, testType);
                throw new RuntimeException("The item is not deleted from the provider");
            }

            m_logger.info("finished runSanityTest for provider {} successfully", getName());
        } catch (IOException ex) {
            m_logger.error("{} failed to create sanity test file", failureMsgPrefix, ex);
            throw new RuntimeException("failed to create sanity test file", ex);
        } finally {
            // The source file is removed with the temp folder that holds all the test's files.
            if (srcFile != null) {
                FileUtils.deleteQuietly(srcFile.getParentFile());
            }
            if (destFile != null) {
                FileUtils.deleteQuietly(destFile);
            }
        }

    }

    /**
     * Has an effect only when set before the provider's first init(), because runSanityTest
     * returns once isInited() is true.
     */
    public void setSanityTestOnInit(boolean value)
    {
        m_sanityTestOnInit = value;
    }

    public boolean getUseLinkForVirtualFolder()
    {
        return m_useLinkForVirtualFolder;
    }

    /**
     * Changes the useLinks value used by later constructVirtualFolder calls that omit it.
     */
    public void setUseLinkForVirtualFolder(boolean value)
    {
        m_useLinkForVirtualFolder = value;
    }

    /**
     * onInit() completes at most once per provider: the method is synchronized, so concurrent
     * first calls wait, and m_inited is set only after onInit() returns, so if onInit() throws,
     * the next call tries again.
     */
    protected synchronized void init()
    {
        if (m_inited.get()) {
            return;
        }
        onInit();
        m_inited.set(true);
    }

    /**
     * Every operation here that reaches an on* hook, except filterForArchive, calls init() first,
     * so this setup runs before the first hook call.
     */
    protected void onInit()
    {
        // to be implemented by provider.
    }

    /**
     * Whether there is content inside a target
     */
    public boolean hasContent(File target)
    {
        Preconditions.checkArgument(target != null, "target is null");

        // A missing path gives false, and an existing regular file gives true even when it is
        // empty.
        boolean hasContent = target.exists();

        if (hasContent && target.isDirectory()) {
            // listFiles() returns null on an I/O error, which counts as no content, the same as an
            // empty directory.
            File[] contents = target.listFiles();
            hasContent = contents != null && contents.length > 0;
        }

        return hasContent;
    }

    /**
     * Returns the name of the provider.
     */
    public final String getName()
    {
        return m_name;
    }

    protected final Logger getLogger()
    {
        return m_logger;
    }

    protected final boolean isInited()
    {
        return m_inited.get();
    }

    @Override
    public String toString()
    {
        // For name "disk" this gives "provider.disk".
        return "provider." + m_name;
    }

    /**
     * Get the working destination for a given item. The default returns null.
     */
    public File getWorkingDest(ISosSiteContext siteContext, String type, String id, boolean folder)
    {
        // Like getCreatedAt, this skips the logging aspect and does its checks, init(), debug log
        // and site check itself.
        Preconditions.checkArgument(!Strings.isNullOrEmpty(type), "type is null or empty");
        Preconditions.checkArgument(!Strings.isNullOrEmpty(id), "id is null or empty");

        init();

        m_logger.debug("getWorkingDest {}/{}", type, id);
        SiteIsolationHelper.validateSiteContext(siteContext, type, id);
        File workingDest = onGetWorkingDest(siteContext, type, id, folder);

        return workingDest;
    }

    protected File onGetWorkingDest(ISosSiteContext siteContext, String type, String id, boolean folder)
    {
        return null;
    }

    /**
    * Whether the provider is file based. The default is false.
    */
    public boolean isFileBased()
    {
        return false;
    }

    /**
     * Default delete function for onDeleteList; it calls the public delete() with the site context
     * stored in the identifier, and the long result is boxed into the Long that deleteListHelper
     * sums.
     */
    protected long deleteItem(String type, SosItemIdentifier itemId)
    {
        return delete(itemId.getSiteContext(), type, itemId.getId());
    }

    /**
     * siteContext must be non-null; the default onDeleteSite throws UnsupportedOperationException,
     * so this succeeds only for providers that override it.
     */
    @StructuredLogging("sos.provider.deleteSite")
    public SiteDeletionStorageResult deleteSite(ISosSiteContext siteContext)
    {
        JoinPoint point = Factory.makeJP(s_deleteSitePart, this, this, siteContext);
        AbstractProviderV2$DeleteSiteClosure closure = new AbstractProviderV2$DeleteSiteClosure(
            new Object[] {this, siteContext, point});
        return (SiteDeletionStorageResult) StructuredLoggerAspect.aspectOf().runWithLogging(
            closure.linkClosureAndJoinPoint(CLOSURE_FLAGS));
    }

    protected SiteDeletionStorageResult onDeleteSite(ISosSiteContext siteContext)
    {
        throw new UnsupportedOperationException();
    }


    /**
     * Static join point descriptions, one per logged public method; initStaticParts() fills them
     * when the class loads, and each call passes its part to Factory.makeJP.
     */
    private static JoinPoint.StaticPart s_filterForArchivePart;
    private static JoinPoint.StaticPart s_constructVirtualFolderWithLinksPart;
    private static JoinPoint.StaticPart s_injectPart;
    private static JoinPoint.StaticPart s_listFilesInFolderPart;
    private static JoinPoint.StaticPart s_getPart;
    private static JoinPoint.StaticPart s_resolveFileLocationPart;
    private static JoinPoint.StaticPart s_finishInjectionPart;
    private static JoinPoint.StaticPart s_uploadPart;
    private static JoinPoint.StaticPart s_getContentPart;
    private static JoinPoint.StaticPart s_constructVirtualFolderPart;
    private static JoinPoint.StaticPart s_deleteListPart;
    private static JoinPoint.StaticPart s_cloneContentPart;
    private static JoinPoint.StaticPart s_deleteSitePart;
    private static JoinPoint.StaticPart s_listPart;
    private static JoinPoint.StaticPart s_resolveFolderLocationPart;
    private static JoinPoint.StaticPart s_downloadPart;
    private static JoinPoint.StaticPart s_downloadContentPart;
    private static JoinPoint.StaticPart s_deleteVirtualFolderPart;
    private static JoinPoint.StaticPart s_deletePart;

    static {
        // Runs at class load, before any instance exists, so every static part is set before the
        // first makeJP call uses it.
        initStaticParts();
    }

    /**
     * Each *Body method holds the work of the public method of the same name and is run by its
     * closure inside the logging aspect. The join point jp is carried only for the aspect.
     */
    static final boolean downloadBody(AbstractProviderV2 provider,
        ISosSiteContext siteContext, String type, String id, File dest, JoinPoint jp)
    {
        // dest is the only argument checked before init().
        Preconditions.checkArgument(dest != null, "dest is null");

        provider.init();

        // Name, type and id are added first; file and size counts are added only when the download
        // succeeds.
        StructuredLogger.addData(
            "name", provider.m_name,
            "type", type,
            "id", id
        );

        SiteIsolationHelper.validateSiteContext(siteContext, type, id);

        PathVisitResult result = provider.onDownload(siteContext, type, id, dest);
        // For name "disk" and type "site" the prefix is "sos.provider.disk.download.site";
        // recordResult receives the result even when it is null.
        final String counterPrefix = provider.m_counterName + ".download." + type;
        PathVisitResult.recordResult(result, counterPrefix);

        if (PathVisitResult.isSuccessful(result)) {
            StructuredLogger.addData(
                "numFiles", result.getNumFilesVisited(),
                "numDirs", result.getNumDirsVisited(),
                "totalSize", result.getSizeOfVisited()
            );
        }
        // Means only that onDownload returned something; a non-null result that isSuccessful
        // rejects still gives true.
        return result != null;

    }

    static final void uploadBody(AbstractProviderV2 provider,
        ISosSiteContext siteContext, String type, String id, File src, JoinPoint jp)
    {
        // A null or missing src fails here with IllegalArgumentException before init() or the hook
        // runs.
        Preconditions.checkArgument(src != null, "src is null");
        Preconditions.checkArgument(src.exists(), "src does not exist");

        provider.init();

        StructuredLogger.addData(
            "name", provider.m_name,
            "type", type,
            "id", id
        );

        SiteIsolationHelper.validateSiteContext(siteContext, type, id);

        PathVisitResult result = provider.onUpload(siteContext, type, id, src);
        // Uses the same metric scheme as download, with ".upload." in the prefix.
        final String counterPrefix = provider.m_counterName + ".upload." + type;
        PathVisitResult.recordResult(result, counterPrefix);

        if (PathVisitResult.isSuccessful(result)) {
            StructuredLogger.addData(
                "numFiles", result.getNumFilesVisited(),
                "numDirs", result.getNumDirsVisited(),
                "totalSize", result.getSizeOfVisited()
            );
        }

    }

    static final long deleteBody(AbstractProviderV2 provider,
        ISosSiteContext siteContext, String type, String id, JoinPoint jp)
    {
        provider.init();

        StructuredLogger.addData(
            "name", provider.m_name,
            "type", type,
            "id", id
        );

        SiteIsolationHelper.validateSiteContext(siteContext, type, id);

        // The hook's size is logged as "size" and returned as it is.
        long size = provider.onDelete(siteContext, type, id);

        StructuredLogger.addData("size", size);

        return size;
    }

    static final DeleteListResult deleteListBody(AbstractProviderV2 provider,
        String type, List ids, JoinPoint jp)
    {
        // An empty ids list is allowed; only null is rejected.
        Preconditions.checkArgument(!Strings.isNullOrEmpty(type), "type is null or empty");
        Preconditions.checkArgument(ids != null, "ids is null");

        provider.init();

        // listsize is logged before the hook, and the three counts after it, but only when
        // onDeleteList returns non-null.
        StructuredLogger.addData(
            "name", provider.m_name,
            "type", type,
            "listsize", ids.size()
        );

        DeleteListResult result = provider.onDeleteList(type, ids);

        if (result != null) {
            StructuredLogger.addData(
                "numDeleted", result.getNumDeleted(),
                "sizeOfDeleted", result.getSizeOfDeleted(),
                "numErrors", result.getNumErrors()
            );
        }

        return result;
    }

    static final ListResultV2 listBody(AbstractProviderV2 provider,
        String type, ListResultV2 lastResult, JoinPoint jp)
    {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(type), "type is null or empty");

        provider.init();

        // firstIter is true when lastResult is null, that is, on the first page.
        StructuredLogger.addData(
            "name", provider.m_name,
            "type", type,
            "firstIter", lastResult == null
        );

        return provider.onList(type, lastResult);
    }

    static final ListResult listFilesInFolderBody(AbstractProviderV2 provider,
        ISosSiteContext siteContext, String type, String id, ListResult lastResult, JoinPoint jp)
    {
        provider.init();

        StructuredLogger.addData(
            "name", provider.m_name,
            "type", type,
            "firstIter", lastResult == null
        );

        // Unlike listBody, this body passes the item to SiteIsolationHelper before listing,
        // because the call names one item.
        SiteIsolationHelper.validateSiteContext(siteContext, type, id);

        return provider.onListFilesInFolder(siteContext, type, id, lastResult);
    }

    static final File getBody(AbstractProviderV2 provider,
        ISosSiteContext siteContext, String type, String id, JoinPoint jp)
    {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(type), "type is null or empty");
        Preconditions.checkArgument(!Strings.isNullOrEmpty(id), "id is null or empty");

        provider.init();

        StructuredLogger.addData(
            "name", provider.m_name,
            "type", type,
            "id", id
        );

        SiteIsolationHelper.validateSiteContext(siteContext, type, id);

        return provider.onGet(siteContext, type, id);
    }

    static final List getContentBody(AbstractProviderV2 provider,
        ISosSiteContext siteContext, String type, String id, List filesToCopy,
        File destination, JoinPoint jp)
    {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(type), "type is null or empty");
        Preconditions.checkArgument(!Strings.isNullOrEmpty(id), "id is null or empty");
        Preconditions.checkArgument(filesToCopy != null, "filesToCopy is null");
        // An empty list is rejected, so the hook always has at least one name to copy.
        Preconditions.checkArgument(!filesToCopy.isEmpty(), "filesToCopy is empty");
        Preconditions.checkArgument(destination != null, "destination is null");
        // isDirectory() is false for a missing path, so destination must already exist.
        Preconditions.checkArgument(destination.isDirectory(), "destination is not a directory");

        provider.init();

        StructuredLogger.addData(
            "name", provider.m_name,
            "type", type,
            "id", id,
            "listsize", filesToCopy.size(),
            "dest", destination
        );

        SiteIsolationHelper.validateSiteContext(siteContext, type, id);

        List listOfFilesCopied =  provider.onGetContent(siteContext, type, id, (List<String>) filesToCopy,
            destination);

        // A null result is logged as 0 copied files and still returned as null.
        StructuredLogger.addData("numCopiedFiles",
            listOfFilesCopied == null? 0 : listOfFilesCopied.size());

        return listOfFilesCopied;
    }

    static final List downloadContentBody(AbstractProviderV2 provider,
        ISosSiteContext siteContext, String type, String id, List filesToDownload,
        File destination, JoinPoint jp)
    {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(type), "type is null or empty");
        Preconditions.checkArgument(!Strings.isNullOrEmpty(id), "id is null or empty");
        Preconditions.checkArgument(filesToDownload != null, "filesToCopy is null");
        Preconditions.checkArgument(!filesToDownload.isEmpty(), "filesToCopy is empty");
        Preconditions.checkArgument(destination != null, "destination is null");
        Preconditions.checkArgument(destination.isDirectory(), "destination is not a directory");

        provider.init();

        StructuredLogger.addData(
            "name", provider.m_name,
            "type", type,
            "id", id,
            "listsize", filesToDownload.size(),
            "dest", destination
        );

        SiteIsolationHelper.validateSiteContext(siteContext, type, id);

        PathVisitResult result = provider.onDownloadContent(siteContext, type, id,
            (List<String>) filesToDownload, destination);
        // The prefix uses ".downloadContent." with a capital C, for example
        // "sos.provider.disk.downloadContent.site".
        final String counterPrefix = provider.m_counterName + ".downloadContent." + type;
        PathVisitResult.recordResult(result, counterPrefix);

        if (PathVisitResult.isSuccessful(result)) {
            StructuredLogger.addData(
                "numFiles", result.getNumFilesVisited(),
                "numDirs", result.getNumDirsVisited(),
                "totalSize", result.getSizeOfVisited()
            );
        }

        // A null result, which the default hook gives when the item downloaded as a single file,
        // becomes a null list.
        return result == null? null : result.getListOfFilesVisited();
    }

    static final File cloneContentBody(AbstractProviderV2 provider,
        ISosSiteContext siteContext, String type, String origId, List filesToCopy,
        String newId, JoinPoint jp)
    {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(type), "type is null or empty");
        Preconditions.checkArgument(!Strings.isNullOrEmpty(origId), "id is null or empty");
        Preconditions.checkArgument(!Strings.isNullOrEmpty(newId), "newId is null or empty");
        Preconditions.checkArgument(filesToCopy != null, "filesToCopy is null");
        Preconditions.checkArgument(!filesToCopy.isEmpty(), "filesToCopy is empty");

        provider.init();

        StructuredLogger.addData(
            "name", provider.m_name,
            "type", type,
            "origid", origId,
            "listsize", filesToCopy.size(),
            "newid", newId
        );

        // The site check uses origId, the item being read; newId is only logged and passed on.
        SiteIsolationHelper.validateSiteContext(siteContext, type, origId);

        File result = provider.onCloneContent(siteContext, type, origId,
            (List<String>) filesToCopy, newId);

        // location is logged even when it is null, which is the default hook's result.
        StructuredLogger.addData("location", result);

        return result;
    }

    static final File injectBody(AbstractProviderV2 provider,
        ISosSiteContext siteContext, String type, String id, boolean folder, JoinPoint jp)
    {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(type), "type is null or empty");
        Preconditions.checkArgument(!Strings.isNullOrEmpty(id), "id is null or empty");

        provider.init();

        StructuredLogger.addData(
            "name", provider.m_name,
            "type", type,
            "id", id
        );

        SiteIsolationHelper.validateSiteContext(siteContext, type, id);

        // folder is passed to onInject but is not added to the log data.
        return provider.onInject(siteContext, type, id, folder);
    }

    static final boolean finishInjectionBody(AbstractProviderV2 provider,
        ISosSiteContext siteContext, String type, String id, File src, JoinPoint jp)
    {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(type), "type is null or empty");
        Preconditions.checkArgument(!Strings.isNullOrEmpty(id), "id is null or empty");
        // src only has to be non-null; a missing path reaches the default hook, where hasContent
        // treats it as empty.
        Preconditions.checkArgument(src != null, "src is null");

        provider.init();

        StructuredLogger.addData(
            "name", provider.m_name,
            "type", type,
            "id", id,
            "file", src
        );

        SiteIsolationHelper.validateSiteContext(siteContext, type, id);

        // With the default hook this uploads src through onUpload unless src is empty; metrics use
        // ".finishinjection." in the prefix.
        PathVisitResult result = provider.onFinishInjection(siteContext, type, id, src);
        final String counterPrefix = provider.m_counterName + ".finishinjection." + type;
        PathVisitResult.recordResult(result, counterPrefix);

        // Both success and result.hasContent() are needed for true; any other outcome, including a
        // null result, logs hasContent false and returns false.
        if (PathVisitResult.isSuccessful(result) && result.hasContent()) {
            StructuredLogger.addData(
                "numFiles", result.getNumFilesVisited(),
                "numDirs", result.getNumDirsVisited(),
                "totalSize", result.getSizeOfVisited(),
                "hasContent", true
            );
            return true;
        }

        StructuredLogger.addData("hasContent", false);

        return false;
    }

    static final List filterForArchiveBody(AbstractProviderV2 provider,
        String type, List ids, ArchiverOptions options, JoinPoint jp)
    {
        // This body calls neither init() nor SiteIsolationHelper; the hook gets the ids after only
        // these three checks.
        Preconditions.checkArgument(ids != null, "ids is null");
        Preconditions.checkArgument(!Strings.isNullOrEmpty(type), "type is null or empty");
        Preconditions.checkArgument(options != null, "options is null");

        StructuredLogger.addData(
            "name", provider.m_name,
            "type", type,
            "options", options
        );

        return provider.onFilterForArchive(type, ids, options);
    }

    static final File constructVirtualFolderBody(AbstractProviderV2 provider,
        ISosSiteContext siteContext, String type, String id, Map fileList, JoinPoint jp)
    {
        // Delegates to the public useLinks overload rather than to its body, so the call passes
        // through the logging aspect a second time, with the flag read from
        // getUseLinkForVirtualFolder() at this point.
        return provider.constructVirtualFolder(siteContext, type, id, fileList,
            provider.getUseLinkForVirtualFolder());
    }

    static final File constructVirtualFolderWithLinksBody(AbstractProviderV2 provider,
        ISosSiteContext siteContext, String type, String id, Map fileList, boolean useLinks, JoinPoint jp)
    {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(type), "type is null or empty");
        Preconditions.checkArgument(!Strings.isNullOrEmpty(id), "id is null or empty");
        Preconditions.checkArgument(fileList != null, "the file list is null");

        provider.init();

        StructuredLogger.addData(
            "name", provider.m_name,
            "type", type,
            "id", id
        );

        SiteIsolationHelper.validateSiteContext(siteContext, type, id);

        // The hook picks where the folder is built; the default returns null, which ends the call
        // with a null result.
        File location = provider.onGetVirtualFolderInjectionLocation(siteContext, type, id);

        StructuredLogger.addData("file", location);

        if (location == null) {
            return null;
        }

        // Whether the Path-to-File entries are linked or copied, and whether useLinks is honoured
        // at all, is up to onBuildVirtualFolder, which by default does nothing.
        provider.onBuildVirtualFolder(location, fileList, useLinks);

        return location;
    }

    static final DeleteListResult deleteVirtualFolderBody(AbstractProviderV2 provider,
        ISosSiteContext siteContext, String type, String id, JoinPoint jp)
    {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(type), "type is null or empty");
        Preconditions.checkArgument(!Strings.isNullOrEmpty(id), "id is null or empty");

        StructuredLogger.addData(
            "name", provider.m_name,
            "type", type,
            "id", id
        );

        provider.init();

        SiteIsolationHelper.validateSiteContext(siteContext, type, id);

        return provider.onDeleteVirtualFolder(siteContext, type, id);
    }

    static final String resolveFolderLocationBody(AbstractProviderV2 provider,
        ISosSiteContext siteContext, String type, String id, JoinPoint jp)
    {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(type), "type is null or empty");
        Preconditions.checkArgument(!Strings.isNullOrEmpty(id), "id is null or empty");

        provider.init();

        StructuredLogger.addData(
            "name", provider.m_name,
            "type", type,
            "id", id
        );

        SiteIsolationHelper.validateSiteContext(siteContext, type, id);

        // The default hook throws, so "file" is logged only for providers that override
        // onResolveFolderLocation.
        String result = provider.onResolveFolderLocation(siteContext, type, id);

        StructuredLogger.addData("file", result);

        return result;
    }

    static final String resolveFileLocationBody(AbstractProviderV2 provider,
        ISosSiteContext siteContext, String type, String id, JoinPoint jp)
    {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(type), "type is null or empty");
        Preconditions.checkArgument(!Strings.isNullOrEmpty(id), "id is null or empty");

        provider.init();

        StructuredLogger.addData(
            "name", provider.m_name,
            "type", type,
            "id", id
        );

        SiteIsolationHelper.validateSiteContext(siteContext, type, id);

        // As with folders, "file" is logged only when onResolveFileLocation returns rather than
        // throws.
        String result = provider.onResolveFileLocation(siteContext, type, id);

        StructuredLogger.addData("file", result);

        return result;
    }

    static final SiteDeletionStorageResult deleteSiteBody(AbstractProviderV2 provider, ISosSiteContext siteContext, JoinPoint jp)
    {
        // Only null is rejected; init() runs before any site data is logged.
        Preconditions.checkArgument(siteContext != null, "site context is null");

        provider.init();

        // The site context goes into the log data before the hook, and the storage result after
        // it.
        SosUtils.addDataInStructuredLogger(siteContext);
        SiteDeletionStorageResult result = provider.onDeleteSite(siteContext);
        SosUtils.addDataInStructuredLogger(result);
        return result;
    }

     /**
      * Builds one method-execution static part for each logged public method, from its name,
      * declaring class, colon-separated parameter types and names, and return type. The two
      * constructVirtualFolder overloads differ only in the trailing boolean, so each gets its own
      * part and its own closure.
      */
     private static void initStaticParts() {
        Factory factory = new Factory("AbstractProviderV2.java", AbstractProviderV2.class);
        s_downloadPart = factory.makeSJP("method-execution", factory.makeMethodSig(
            "1", "download", AbstractProviderV2.class.getName(),
            ISosSiteContext.class.getName() + ":" + String.class.getName() + ":" +
            String.class.getName() + ":" + File.class.getName(),
            "siteContext:type:id:dest", "", "boolean"), 73);
        s_uploadPart = factory.makeSJP("method-execution", factory.makeMethodSig(
            "1", "upload", AbstractProviderV2.class.getName(),
            ISosSiteContext.class.getName() + ":" + String.class.getName() +
            ":" + String.class.getName() + ":" + File.class.getName(), "siteContext:type:id:src", "",
            "void"), 100);
        s_injectPart = factory.makeSJP("method-execution", factory.makeMethodSig(
            "1", "inject", AbstractProviderV2.class.getName(),
            ISosSiteContext.class.getName() + ":" + String.class.getName() +
            ":" + String.class.getName() + ":" + boolean.class.getName(), "siteContext:type:id:folder", "",
            File.class.getName()), 406);
        s_finishInjectionPart = factory.makeSJP("method-execution", factory.makeMethodSig(
            "1", "finishInjection", AbstractProviderV2.class.getName(),
            ISosSiteContext.class.getName() + ":" + String.class.getName() +
            ":" + String.class.getName() + ":" + File.class.getName(), "siteContext:type:id:src", "",
            boolean.class.getName()), 429);
        s_filterForArchivePart = factory.makeSJP("method-execution", factory.makeMethodSig(
            "1", "filterForArchive", AbstractProviderV2.class.getName(),
            String.class.getName() + ":" + List.class.getName() + ":" +
            ArchiverOptions.class.getName(), "type:ids:options", "", List.class.getName()), 467);
        s_constructVirtualFolderPart = factory.makeSJP("method-execution", factory.makeMethodSig(
            "1", "constructVirtualFolder", AbstractProviderV2.class.getName(),
            ISosSiteContext.class.getName() + ":" + String.class.getName() +
            ":" + String.class.getName() + ":" + Map.class.getName(), "siteContext:type:id:fileList", "",
            File.class.getName()), 512);
        // Part for the five-argument overload; its signature adds useLinks as a boolean.
        s_constructVirtualFolderWithLinksPart = factory.makeSJP("method-execution", factory.makeMethodSig(
            "1", "constructVirtualFolder", AbstractProviderV2.class.getName(),
            ISosSiteContext.class.getName() + ":" + String.class.getName() +
            ":" + String.class.getName() + ":" + Map.class.getName() +
            ":" + boolean.class.getName(), "siteContext:type:id:fileList:useLinks", "",
            File.class.getName()), 532);
        s_deleteVirtualFolderPart = factory.makeSJP("method-execution", factory.makeMethodSig(
            "1", "deleteVirtualFolder", AbstractProviderV2.class.getName(),
            ISosSiteContext.class.getName() + ":" + String.class.getName() +
            ":" + String.class.getName(), "siteContext:type:id", "",
            DeleteListResult.class.getName()), 569);
        s_resolveFolderLocationPart = factory.makeSJP("method-execution", factory.makeMethodSig(
            "1", "resolveFolderLocation", AbstractProviderV2.class.getName(),
            ISosSiteContext.class.getName() + ":" + String.class.getName() +
            ":" + String.class.getName(), "siteContext:type:id", "",
            String.class.getName()), 591);
        s_resolveFileLocationPart = factory.makeSJP("method-execution", factory.makeMethodSig(
            "1", "resolveFileLocation", AbstractProviderV2.class.getName(),
            ISosSiteContext.class.getName() + ":" + String.class.getName() +
            ":" + String.class.getName(), "siteContext:type:id", "",
            String.class.getName()), 615);
        s_deleteSitePart = factory.makeSJP("method-execution", factory.makeMethodSig(
            "1", "deleteSite", AbstractProviderV2.class.getName(),
            ISosSiteContext.class.getName(), "siteContext", "",
            SiteDeletionStorageResult.class.getName()), 841);
        s_deletePart = factory.makeSJP("method-execution", factory.makeMethodSig(
            "1", "delete", AbstractProviderV2.class.getName(),
            ISosSiteContext.class.getName() + ":" + String.class.getName() +
            ":" + String.class.getName(), "siteContext:type:id", "",
            long.class.getName()), 126);
        s_deleteListPart = factory.makeSJP("method-execution", factory.makeMethodSig(
            "1", "deleteList", AbstractProviderV2.class.getName(),
            String.class.getName() + ":" + List.class.getName(), "type:ids", "",
            DeleteListResult.class.getName()), 146);
        s_listPart = factory.makeSJP("method-execution", factory.makeMethodSig(
            "1", "list", AbstractProviderV2.class.getName(),
            String.class.getName() + ":" + ListResultV2.class.getName(), "type:lastResult", "",
            ListResultV2.class.getName()), 191);
        s_listFilesInFolderPart = factory.makeSJP("method-execution", factory.makeMethodSig(
            "1", "listFilesInFolder", AbstractProviderV2.class.getName(),
            ISosSiteContext.class.getName() + ":" + String.class.getName() +
            ":" + String.class.getName() + ":" + ListResult.class.getName(), "siteContext:type:id:lastResult",
            "", ListResult.class.getName()), 210);
        s_getPart = factory.makeSJP("method-execution", factory.makeMethodSig(
            "1", "get", AbstractProviderV2.class.getName(),
            ISosSiteContext.class.getName() + ":" + String.class.getName() +
            ":" + String.class.getName(), "siteContext:type:id", "",
            File.class.getName()), 232);
        s_getContentPart = factory.makeSJP("method-execution", factory.makeMethodSig(
            "1", "getContent", AbstractProviderV2.class.getName(),
            ISosSiteContext.class.getName() + ":" + String.class.getName() +
            ":" + String.class.getName() + ":" + List.class.getName() + ":" + File.class.getName(),
            "siteContext:type:id:filesToCopy:destination", "", List.class.getName()), 261);
        s_downloadContentPart = factory.makeSJP("method-execution", factory.makeMethodSig(
            "1", "downloadContent", AbstractProviderV2.class.getName(),
            ISosSiteContext.class.getName() + ":" + String.class.getName() +
            ":" + String.class.getName() + ":" + List.class.getName() + ":" + File.class.getName(),
            "siteContext:type:id:filesToDownload:destination", "", List.class.getName()), 306);
        s_cloneContentPart = factory.makeSJP("method-execution", factory.makeMethodSig(
            "1", "cloneContent", AbstractProviderV2.class.getName(),
            ISosSiteContext.class.getName() + ":" + String.class.getName() +
            ":" + String.class.getName() + ":" + List.class.getName() + ":" + String.class.getName(),
            "siteContext:type:origId:filesToCopy:newId", "", File.class.getName()), 371);
    }

}
