package com.elverel.sos.interfaces;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Strings.isNullOrEmpty;
import static com.elverel.sos.interfaces.SiteIsolationHelper.validateSiteContext;

import com.google.common.base.Throwables;
import com.elverel.sos.DeleteListResult;
import com.elverel.sos.SosUtils;
import com.elverel.sos.core.SiteDeletionStorageResult;
import com.elverel.utils.logging.StructuredLogger;
import com.elverel.utils.logging.StructuredLoggerAspect;
import com.elverel.utils.logging.StructuredLogging;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.io.FileUtils;
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.Conversions;
import org.aspectj.runtime.reflect.Factory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** An abstract cache implementation, managing the basic management
 * of cache resources.
 *
 * Subclasses must implement:
 * {@link #onGet(ISosSiteContext, String, String)}
 * {@link #onPut(ISosSiteContext, String, String, File)}
 * {@link #onDelete(ISosSiteContext, String, String)}
 * {@link #onPrepareInjection(ISosSiteContext, String, String)}
 * {@link #onCompleteInjection(ISosSiteContext, String, String, File)}
 * {@link #onMarkInProgress(ISosSiteContext, String, String)}
 * {@link #onClearInProgress(ISosSiteContext, String, String)}
 * {@link #onWaitForProgress(ISosSiteContext, String, String)}
 * {@link #onWaitForProgress(ISosSiteContext, String, String, long, TimeUnit)}
 */
public abstract class AbstractCacheV2 {
  /** The expected config prefix for configuration values from the cache */
  protected static final String CONFIG_PREFIX = "sos.cache.";

  /** Flags passed when linking an around closure to its join point */
  private static final int AROUND_LINK_FLAGS = 69648;

  /** Class specific logger */
  protected final Logger m_logger = LoggerFactory.getLogger(getClass());

  /** Track initialization completion */
  private final AtomicBoolean m_inited = new AtomicBoolean(false);

  /** The name of this cache. This is a way to differentiate across multiple caches. */
  private final String m_name;

  /** True when {@link #constructVirtualFolder(ISosSiteContext, String, String, Map)} prefers to use a link instead of building a copy */
  private boolean m_useLinkForVirtualFolder;

  /** Join point descriptors for the public entry points that run through the structured logging aspect */
  private static JoinPoint.StaticPart s_getPart;
  private static JoinPoint.StaticPart s_putPart;
  private static JoinPoint.StaticPart s_deletePart;
  private static JoinPoint.StaticPart s_deleteListPart;
  private static JoinPoint.StaticPart s_constructVirtualFolderPart;
  private static JoinPoint.StaticPart s_constructVirtualFolderWithLinksPart;
  private static JoinPoint.StaticPart s_deleteVirtualFolderPart;
  private static JoinPoint.StaticPart s_deleteSitePart;

  static {
    // The descriptors are filled once, when the class loads and before any instance exists. Every
    // wrapped public method reads them, so they must be set before the first such call.
    initJoinPoints();
  }

  /** Construct an abstract cache with the given name.
   * If {@literal name} is not specified, an {@link IllegalArgumentException} is thrown.
   * @param name The cache name for this cache instance.
   */
  protected AbstractCacheV2(String name) {
    // A null or empty name is rejected here. getName, toString and every logged "name" field can
    // then rely on a real name.
    checkArgument(!isNullOrEmpty(name),"name is null or empty");
    m_name = name;
    // Links are preferred by default. The four-argument constructVirtualFolder reads this flag
    // again on every call.
    m_useLinkForVirtualFolder = true;
  }

  /** Initialize the cache. This is done lazily from all sub-classed public methods to allow for queries of the name,
   * and other instance specific values without requiring contention over the initialization resource. */
  protected synchronized void init() {
    // The method is synchronized, so concurrent first callers wait until one of them finishes
    // onInit. Later calls still take the lock, but they return here.
    if(m_inited.get()) {
      return;
    }
    onInit();
    // The flag is set only after onInit returns. If onInit throws, the cache stays uninitialized
    // and the next public call runs onInit again.
    m_inited.set(true);
  }

  /** Perform any initialization of the cache instance. */
  protected void onInit() {}

  /** Gets data from the cache, returning null if the resource does not exist.
   * If {@literal siteContext} is null or invalid, an {@link IllegalArgumentException} is thrown.
   * If {@literal type} or {@literal key} is null or empty, an {@link IllegalArgumentException} is thrown.
   * @param siteContext The site context for this request.
   * @param type The type of resource this request is for.
   * @param id The id of this resource.
   * @return the location of the resource stored in the cache, or null if the resource does not exist.
   */
  @StructuredLogging("sos.cache.get")
  public File get(ISosSiteContext siteContext, String type, String id) {
    // The aspect hands back an Object, which is cast to File here. A null result is a cache miss,
    // not a failure.
    JoinPoint jp = Factory.makeJP(s_getPart, this, this, new Object[]{siteContext, type, id});
    return (File) StructuredLoggerAspect.aspectOf().runWithLogging(
        new AbstractCacheV2$GetClosure(new Object[]{this, siteContext, type, id, jp}).linkClosureAndJoinPoint(AROUND_LINK_FLAGS));
  }

  /** Implementation hook for get. This is called after the validations (empty, compat site context, etc.) are performed. */
  protected abstract File onGet(ISosSiteContext siteContext, String type, String id);

  /** Stores data in the cache.
   * If {@literal siteContext} is null or invalid, an {@link IllegalArgumentException} is thrown.
   * If {@literal type} or {@literal key} is null or empty, or {@literal src} is null or does not exist, an {@link IllegalArgumentException} is thrown.
   * @param siteContext The site context for this operation
   * @param type The type of the resource
   * @param id The id of the resource
   * @param src The source file to store in the cache
   */
  @StructuredLogging("sos.cache.put")
  public void put(ISosSiteContext siteContext, String type, String id, File src) {
    // The closure runs putImpl, so the argument checks, init, validation and onPut all happen
    // inside the aspect's logging scope. An override of put would skip all of them.
    JoinPoint jp = Factory.makeJP(s_putPart, this, this, new Object[]{siteContext, type, id, src});
    StructuredLoggerAspect.aspectOf().runWithLogging(
        new AbstractCacheV2$PutClosure(new Object[]{this, siteContext, type, id, src, jp}).linkClosureAndJoinPoint(AROUND_LINK_FLAGS));
  }

  /** Implementation hook for put. This is called after the validations (empty, compat site context, etc.) are performed. */
  protected abstract void onPut(ISosSiteContext siteContext, String type, String id, File src);

  /** Deletes data from the cache.
   * If {@literal siteContext} is null or invalid, an {@link IllegalArgumentException} is thrown.
   * If {@literal type} or {@literal key} is null or empty, an {@link IllegalArgumentException} is thrown.
   * @param siteContext The site context for this delete request
   * @param type The type of the resource to delete
   * @param id The id of the resource to delete
   */
  @StructuredLogging("sos.cache.delete")
  public void delete(ISosSiteContext siteContext, String type, String id) {
    // The checks and onDelete run in deleteImpl, which is reached through the closure inside the
    // logging scope.
    JoinPoint jp = Factory.makeJP(s_deletePart, this, this, new Object[]{siteContext, type, id});
    StructuredLoggerAspect.aspectOf().runWithLogging(
        new AbstractCacheV2$DeleteClosure(new Object[]{this, siteContext, type, id, jp}).linkClosureAndJoinPoint(AROUND_LINK_FLAGS));
  }

  /** Implementation hook for delete. This is called after the validations (empty, compat site context, etc.) are performed. */
  protected abstract void onDelete(ISosSiteContext siteContext, String type, String id);

  /** Deletes a set of data from the cache.
   * If {@literal type} is null or empty, or {@literal ids} is null, an {@link IllegalArgumentException} is thrown.
   * @param type The type of the resource to delete
   * @param ids The ids of the resources to delete
   * @return statistics about the deletion operation.
   */
  @StructuredLogging("sos.cache.deletelist")
  public DeleteListResult deleteList(String type, List<SosItemIdentifier> ids) {
    // Only two arguments are captured here, so they are passed to makeJP one by one rather than as
    // an array.
    JoinPoint jp = Factory.makeJP(s_deleteListPart, this, this, type, ids);
    return (DeleteListResult) StructuredLoggerAspect.aspectOf().runWithLogging(
        new AbstractCacheV2$DeleteListClosure(new Object[]{this, type, ids, jp}).linkClosureAndJoinPoint(AROUND_LINK_FLAGS));
  }

  /** Implementation hook for delete list. The default behavior is to make repeated calls to {@link #delete(ISosSiteContext, String, String)}.
   * If {@link #delete(ISosSiteContext, String, String)} throws an exception, it is logged and ignored.
   */
  protected DeleteListResult onDeleteList(String type, List<SosItemIdentifier> ids) {
    // These counters cover only this call. An empty list returns zero for all three.
    long numDeleted = 0;
    // Nothing in this loop adds to this total, so the default always reports zero bytes deleted.
    long sizeOfDeleted = 0;
    long numErrors = 0;

    // Each item goes through the public delete, so it gets its own logging scope, argument checks
    // and site context validation.
    for(SosItemIdentifier id : ids) {
      // Reading the item's site context and id is inside the try. A null element or a rejected
      // context counts as an error and does not stop the loop.
      try {
        delete(id.getSiteContext(), type, id.getId());
        // An item is counted only when delete returns normally.
        numDeleted++;

      } catch(Exception e) {
        // The exception is the last argument, so the logger keeps its stack trace. The loop then
        // moves on to the next item.
        m_logger.warn("failed to delete {}/{} from cache", type, id, e);
        numErrors++;
      }
    }

    // The cache name travels with the counts so callers can tell which cache produced them.
    return new DeleteListResult(numDeleted,sizeOfDeleted,numErrors,m_name);
  }

  /** Injection is a common pattern that allows for parallel production of resources that may conflict on a cache resource,
   * but won't affect correctness because either cached resource is good. It allows populating the cache with information being
   * streamed out to a client, as by passing the {@code File} provided via the {@code prepareInjection} method to a "tee" {@code IStorageStream},
   * then passing the result of {@code  completeInjection} as the result of the {@code teeStream}.  This can be done safely without locking outside
   * of the cache, if the {@code Cache} implementation ensures that calls to {@code prepareInjection} and {@code completeInjection} do not interfere.
   * If {@literal type} or {@literal id} is null or empty, an {@link IllegalArgumentException} is thrown.
   * @param siteContext The site context for this injection
   * @param type The type of data
   * @param id The id of the data
   * @return The File to inject the data for caching
   */
  public File prepareInjection(ISosSiteContext siteContext, String type, String id) {
    // Type and id are checked before init, so bad arguments fail without starting the cache.
    checkArgument(!isNullOrEmpty(type), "type is null or empty");
    checkArgument(!isNullOrEmpty(id),"id is null or empty");

    // Init runs before site validation and before the hook, so every hook can rely on onInit
    // having completed.
    init();

    //guards against incompatible context and type/id requests
    validateSiteContext(siteContext, type, id);

    // The caller later passes this file back to completeInjection, retainInjection or
    // cancelInjection.
    return onPrepareInjection(siteContext,type,id);
  }

  /** The implementation of {@code prepareInjection}. This is called after the validations (empty, site type, etc.) are performed. */
  protected abstract File onPrepareInjection(ISosSiteContext siteContext, String type, String id);

  /** Completes injection of data into the cache.
   * If {@literal type} or {@literal id} is null or empty, or {@literal injected} is null or does not exist, an {@link IllegalArgumentException} is thrown.
   * @param siteContext The site context for this injection
   * @param type The type of data
   * @param id The id of the data
   * @param injected The file previously passed to {@code onPrepareInjection} that has been filled with the data for this id
   * @return The file stored in the cache as a result of the injection.
   */
  public File completeInjection(ISosSiteContext siteContext, String type, String id, File injected) {
    checkArgument(!isNullOrEmpty(type),"type is null or empty");
    checkArgument(!isNullOrEmpty(id),"id is null or empty");
    // Null is checked before exists(), so a missing file raises IllegalArgumentException rather
    // than NullPointerException.
    checkArgument(injected != null,"injected is null");
    checkArgument(injected.exists(),"injected does not exist");

    init();

    //guards against incompatible context and type/id requests
    validateSiteContext(siteContext, type, id);

    // The caller gets the hook's result, which is the cached location, not the injected file.
    return onCompleteInjection(siteContext, type, id, injected);
  }

  /** The implementation of {@code completeInjection}. This is called after the validations (empty, site type, etc.) are performed. */
  protected abstract File onCompleteInjection(ISosSiteContext siteContext, String type, String id, File injected);

  /** Cancels an injection, deleting any temporary storage allocated by {@code prepareInjection}.
   * If {@literal type} or {@literal id} is null or empty, or {@literal injected} is null, an {@link IllegalArgumentException} is thrown.
   * @param siteContext The site context for this delete request
   * @param type The type of data
   * @param id The id of the data
   * @param injected The file previously passed to {@code onPrepareInjection} that is to be deleted
   */
  public void cancelInjection(ISosSiteContext siteContext, String type, String id, File injected) {
    checkArgument(!isNullOrEmpty(type),"type is null or empty");
    checkArgument(!isNullOrEmpty(id),"id is null or empty");
    // Unlike completeInjection, the file need not exist here. The default hook treats a missing
    // file as already cancelled.
    checkArgument(injected != null,"injected is null");

    //guards against incompatible context and type/id requests
    validateSiteContext(siteContext, type, id);

    onCancelInjection(siteContext, type, id, injected);
  }

  /** The implementation of {@code cancelInjection}. This is called after the validations (empty, site type, etc.) are performed. */
  protected void onCancelInjection(ISosSiteContext siteContext, String type, String id, File injected) {
    // A missing file returns quietly, so cancelling twice does nothing the second time.
    if(!injected.exists()) return;

    try {
      // forceDelete removes directories recursively as well as plain files, and it throws if the
      // deletion fails.
      FileUtils.forceDelete(injected);

    } catch(Exception e) {
      // A checked IO failure is rethrown unchecked, so this hook declares no exceptions. Runtime
      // exceptions pass through unchanged.
      throw Throwables.propagate(e);
    }
  }

  /** Marks the provided resource as "in progress", and thus not available for deletion from the cache. Each call to markInProgress
   * conceptually increments the in progress state, and each call to clearInProgress decrements it. When this value reaches zero,
   * the state is indeterminate. Some implementations may not employe any form of reference counting, and thus the leftover state may
   * be undefined, or some other required condition that provides uniqueness, ordering, etc. Thus, a {@link Cache} must not assume that one markInProgress for a given key means that it exists at the end of each corresponding clearInProgress call.<br/>
   * <br/>
   * The return value of each {@literal markInProgress} call is a {@literal boolean} indicating whether this call obtained the mark. That is,
   * the first {@literal markInProgress} call will return {@literal true}, and calls made while that mark is held return {@literal false}.
   * If the {@literal markInProgress} call returns {@literal true}, then {@link #clearInProgress(ISosSiteContext, String, String)} must be called for the key. If the
   * {@literal markInProgress} call returns {@literal false}, then {@link #clearInProgress(ISosSiteContext, String, String)} must NOT be called for the key.
   * If {@literal type} or {@literal id} is null or empty, an {@link IllegalArgumentException} is thrown.
   * @return {@literal true} if this call obtained the mark, or {@literal false} if another holder has it.
   */
  public boolean markInProgress(ISosSiteContext siteContext, String type, String id) {
    checkArgument(!isNullOrEmpty(type),"type is null or empty");
    checkArgument(!isNullOrEmpty(id),"id is null or empty");

    init();

    //guards against incompatible context and type/id requests
    validateSiteContext(siteContext, type, id);

    return onMarkInProgress(siteContext,type,id);
  }

  /** The implementation of {@code markInProgress}. This is called after the validations (empty, site type, etc.) are performed. */
  protected abstract boolean onMarkInProgress(ISosSiteContext siteContext, String type, String id);

  /** Clears the in-process marker of the provided resource. See {@link #markInProgress(ISosSiteContext, String, String)} for more information.
   * If {@literal type} or {@literal id} is null or empty, an {@link IllegalArgumentException} is thrown.
   */
  public void clearInProgress(ISosSiteContext siteContext, String type, String id) {
    checkArgument(!isNullOrEmpty(type),"type is null or empty");
    checkArgument(!isNullOrEmpty(id),"id is null or empty");

    init();
    //guards against incompatible context and type/id requests
    validateSiteContext(siteContext, type, id);

    // Nothing here counts or checks clears. Pairing each clear with a mark that returned true is
    // the caller's duty.
    onClearInProgress(siteContext,type,id);
  }

  /** The implementation of {@code clearInProgress}. This is called after the validations (empty, site type, etc.) are performed. */
  protected abstract void onClearInProgress(ISosSiteContext siteContext, String type, String id);

  /** Waits for a resource to be available. If the resource is marked in progress, the caller will be blocked until the progress state changes.
   * If the resource is not in progress, this call will return immediately.
   * The definition of "in progress" is tied to the result of {@link #markInProgress(ISosSiteContext,String,String)},
   * so this may not be a reliable indication to the actual progress state of the resource. See {@code markInProgress} for more details.
   */
  public void waitForProgress(ISosSiteContext siteContext, String type, String id) throws InterruptedException{
    checkArgument(!isNullOrEmpty(type),"type is null or empty");
    checkArgument(!isNullOrEmpty(id),"id is null or empty");

    init();
    // This is logged before validation, so a request rejected for its site context still leaves a
    // debug line.
    m_logger.debug("wait for progress {}/{}", type, id);
    //guards against incompatible context and type/id requests
    validateSiteContext(siteContext, type, id);

    // This call may block. An InterruptedException from the hook passes straight through to the
    // caller.
    onWaitForProgress(siteContext,type,id);
  }

  /** Implementation hook for {@code waitForProgress}. This is called after the validations (empty, site type, etc.) are performed. */
  protected abstract void onWaitForProgress(ISosSiteContext siteContext, String type, String id) throws InterruptedException;

  /** Waits for a resource to be available, with the wait terminating if the timeout expires.
   * @param timeout The maximum length of time to wait
   * @param unit The units of the timeout
   * @return {@literal true} if this resource is done, or @{literal false} if the timeout expires.
   * @throws InterruptedException is bubbled up from the wait call.
   * if type or id is null or empty, an {@link IllegalArgumentException} is thrown.
   */
  public boolean waitForProgress(ISosSiteContext siteContext, String type, String id, long timeout, TimeUnit unit) throws InterruptedException{
    checkArgument(!isNullOrEmpty(type),"type is null or empty");
    checkArgument(!isNullOrEmpty(id),"id is null or empty");

    init();

    m_logger.debug("wait for {}/{} to progress for {} {}",type,id,timeout,unit);

    //guards against incompatible context and type/id requests
    validateSiteContext(siteContext, type, id);

    // The timeout and unit reach the hook untouched, so the meaning of zero or negative values is
    // up to the subclass.
    return onWaitForProgress(siteContext, type, id, timeout, unit);
  }

  /** The implementation of {@code waitForProgress}. This is called after the validations (empty, site type, etc.) are performed. */
  protected abstract boolean onWaitForProgress(ISosSiteContext siteContext, String type, String id, long timeout, TimeUnit timeUnit) throws InterruptedException;

  /** Retains injected resource as the specified item in the cache. The injected resource is guaranteed to
   * be unused outside of the provided {@literal siteContext}, {@literal type}, and {@literal id}. This should enable correct
   * retention in the cache, but not required.
   */
  public void retainInjection(ISosSiteContext siteContext, String type, String id, File injected) {
    checkArgument(!isNullOrEmpty(type),"type is null or empty");
    checkArgument(!isNullOrEmpty(id),"id is null or empty");
    checkArgument(injected != null,"injected is null");
    // The file must exist when it is retained, the same precondition completeInjection has.
    checkArgument(injected.exists(),"injected does not exist");
    init();

    m_logger.debug("retain inject {}/{} into {}", type, id, injected);

    //guards against incompatible context and type/id requests
    validateSiteContext(siteContext, type, id);

    onRetainInjection(siteContext,type,id,injected);
  }

  /** The implementation of {@code retainInjection}. This is called after the validations (empty, site type, etc.) are performed. */
  protected void onRetainInjection(ISosSiteContext siteContext, String type, String id, File injected) {
    // By default, retaining is the same as completing. The file the hook returns is dropped
    // because this method returns nothing.
    onCompleteInjection(siteContext,type,id,injected);
  }

  /** Returns a "virtual folder" containing the set of files provided. The virtual folder contents
   * are described as a set of paths to the source files. This really only applies to SOS exploded resources,
   * such as TWBX+, where the contained files are needed as individual files, while the result of the call
   * allows for access to this as a "folder".<br/>
   *
   * This is a context sensitive call (a given siteContext matches a request by its KEEP_IN_SITE criteria) since the
   * resources used by it will "straddle" multiple sites if they are not.<br/>
   *
   * Caching may or may not be used for this Folder, therefore a failure is acceptable and should be tolerated.
   * If the virtual folder could not be created, a null result is returned.
   *
   * @param siteContext The information about the site
   * @param type the type of the requested resource
   * @param id the id for the contents of the requested resource
   * @param fileList A map from the Path relative to a result folder to the File() for that id. This will be used to build a virtual folder.
   * @return The virtual folder with a construction of the resource, or null if it could not be created.
   */
  @StructuredLogging("sos.cache.constructVirtualFolder")
  public File constructVirtualFolder(ISosSiteContext siteContext, String type, String id, Map<Path, File> fileList) {
    // The closure ends up in the five-argument public method, so one call here produces two nested
    // logging scopes.
    JoinPoint jp = Factory.makeJP(s_constructVirtualFolderPart, this, this, new Object[]{siteContext, type, id, fileList});
    return (File) StructuredLoggerAspect.aspectOf().runWithLogging(
        new AbstractCacheV2$ConstructVirtualFolderClosure(new Object[]{this, siteContext, type, id, fileList, jp}).linkClosureAndJoinPoint(AROUND_LINK_FLAGS));
  }

  /** Returns a "virtual folder" containing the set of files provided. The virtual folder contents
   * are described as a set of paths to the source files. This really only applies to SOS exploded resources,
   * such as TWBX+, where the contained files are needed as individual files, while the result of the call
   * allows for access to this as a "folder".<br/>
   *
   * This is a context sensitive call (a given siteContext matches a request by its KEEP_IN_SITE criteria) since the
   * resources used by it will "straddle" multiple sites if they are not.<br/>
   *
   * Caching may or may not be used for this Folder, therefore a failure is acceptable and should be tolerated.
   * If the virtual folder could not be created, a null result is returned.
   *
   * @param siteContext The information about the site
   * @param type the type of the requested resource
   * @param id the id for the contents of the requested resource
   * @param fileList A map from the Path relative to a result folder to the File() for that id. This will be used to build a virtual folder.
   * @param useLinks if true, linked content (links or junctions) is preferred over data copies
   * @return The virtual folder with a construction of the resource, or null if it could not be created.
   */
  @StructuredLogging("sos.cache.constructVirtualFolder")
  public File constructVirtualFolder(ISosSiteContext siteContext, String type, String id, Map<Path, File> fileList, boolean useLinks) {
    // useLinks is boxed to fit the argument arrays, and the closure unboxes it again before the
    // implementation runs.
    JoinPoint jp = Factory.makeJP(s_constructVirtualFolderWithLinksPart, this, this,
        new Object[]{siteContext, type, id, fileList, Conversions.booleanObject(useLinks)});
    return (File) StructuredLoggerAspect.aspectOf().runWithLogging(
        new AbstractCacheV2$ConstructVirtualFolderWithLinksClosure(new Object[]{this, siteContext, type, id, fileList, Conversions.booleanObject(useLinks), jp})
            .linkClosureAndJoinPoint(AROUND_LINK_FLAGS));
  }

  /** Builds the virtual folder at the specified location from the list map.}
   */
  protected void onBuildVirtualFolder(File location, Map<Path, File> fileList, boolean useLinks) {}


  /**
   * This gives the caller the opportunity to prepare the injection directory to receive files.
   * If null is returned, the virtual folder is not built.
   * @param siteContext The siteContext the folder is stored under
   * @param type the type of the folder, used in the injection folder creation
   * @param id the id of the folder, used in the injection folder creation
   * @return the File pointer representing the injection directory
   */
  protected File onGetVirtualFolderInjectionLocation(ISosSiteContext siteContext,
                        String type,
                        String id){
    // The default is null. Without an override, constructVirtualFolder builds nothing and returns
    // null.
    return null;
  }

  /** Deletes a virtual folder. It is not required that the delete succeed, but the more indistinguishable the behavior of
   * the storage is from a standard cache, the happier the client will be. This allows cache-like and storage-like behavior
   * to be handled in the same manner.<br/>
   *
   * If {@literal siteContext} is null or invalid, an {@link IllegalArgumentException} is thrown.
   * If {@literal type} or {@literal id} is null or empty, an {@link IllegalArgumentException} is thrown.
   *
   * @param siteContext The site context for this delete request
   * @param type The type of resource this request is for.
   * @param id The id of this resource.
   * @return a {@link DeleteListResult} indicating statistics on the delete operation. The default implementation returns
   * an empty result.
  */
  @StructuredLogging("sos.cache.deleteVirtualFolder")
  public DeleteListResult deleteVirtualFolder(ISosSiteContext siteContext, String type, String id) {
    // Validation and the hook run in deleteVirtualFolderImpl, which is reached through the
    // closure.
    JoinPoint jp = Factory.makeJP(s_deleteVirtualFolderPart, this, this, new Object[]{siteContext, type, id});
    return (DeleteListResult) StructuredLoggerAspect.aspectOf().runWithLogging(
        new AbstractCacheV2$DeleteVirtualFolderClosure(new Object[]{this, siteContext, type, id, jp}).linkClosureAndJoinPoint(AROUND_LINK_FLAGS));
  }

  /** Implementation hook for {@code deleteVirtualFolder}. */
  protected DeleteListResult onDeleteVirtualFolder(ISosSiteContext siteContext, String type, String id) {
    // The default reports zero deleted, zero bytes and zero errors, tagged with this cache's name.
    return new DeleteListResult(0,0,0,m_name);
  }

  /** Indicates if virtual folder constructions prefer links (including junctions) over building a data folder.
   * @return true if links are preferred.*/
  public boolean getUseLinkForVirtualFolder() {
    return m_useLinkForVirtualFolder;
  }

  /** Sets the indicator that virtual folder constructions prefer links to data copies. Default behavior is true.
   *@param value If true, symbolic or junction linked content is used if available.  */
  public void setUseLinkForVirtualFolder(boolean value) {
    // This affects only later calls of the four-argument constructVirtualFolder. The five-argument
    // form takes its own flag.
    m_useLinkForVirtualFolder = value;
  }

  /** Gets the name of the cache. The cache name is used to differentiate caches for various
   * reasons, but should be NON-NULL, in case some function has normal processing based on this info.
   * @return the cache name.
   */
  public final String getName() {
    // The method is final, so subclasses cannot change the name used in logging and in results.
    return m_name;
  }

  @Override
  public String toString() {
    // For example, a cache named "main" prints as "cache.main".
    return "cache."+m_name;
  }

  // =======
  // sos.cache.deleteSite
  // =======
  @StructuredLogging("sos.cache.deleteSite")
  public SiteDeletionStorageResult deleteSite(ISosSiteContext siteContext) {
    // The only argument is the site context. This operation involves no type or id.
    JoinPoint jp = Factory.makeJP(s_deleteSitePart, this, this, siteContext);
    return (SiteDeletionStorageResult) StructuredLoggerAspect.aspectOf().runWithLogging(
        new AbstractCacheV2$DeleteSiteClosure(new Object[]{this, siteContext, jp}).linkClosureAndJoinPoint(AROUND_LINK_FLAGS));
  }

  protected SiteDeletionStorageResult onDeleteSite(ISosSiteContext siteContext) {
    // Caches that support site deletion must override this. Otherwise every deleteSite fails here,
    // after init has already run.
    throw new UnsupportedOperationException();
  }

  // =======
  // sos.cache.get
  // =======
  static final File getImpl(AbstractCacheV2 self, ISosSiteContext siteContext, String type, String id, JoinPoint jp) {
    checkArgument(!isNullOrEmpty(type),"type is null or empty");
    checkArgument(!isNullOrEmpty(id),"id is null or empty");

    self.init();
    // Logging data is added only after the argument checks pass, so a call rejected for its type
    // or id carries none of these fields.
    StructuredLogger.addData(
        "name", self.m_name,
        "type", type,
        "id", id
    );

    //have to validate the site context is supplied, and if supplied, that it is part
    // of the matching info
    validateSiteContext(siteContext,type,id);

    // The hook's null, meaning a miss, is returned unchanged.
    final File file = self.onGet(siteContext,type, id);

    // The file is recorded even when null, so misses still appear in the log.
    StructuredLogger.addData("file", file);

    return file;
  }

  // =======
  // sos.cache.put
  // =======
  static final void putImpl(AbstractCacheV2 self, ISosSiteContext siteContext, String type, String id, File src, JoinPoint jp) {
    checkArgument(!isNullOrEmpty(type),"type is null or empty");
    checkArgument(!isNullOrEmpty(id),"id is null or empty");
    checkArgument(src != null,"src is null");
    // src must exist when the call is made. A directory passes this check as well.
    checkArgument(src.exists(),"src does not exist");

    self.init();
    StructuredLogger.addData(
        "name", self.m_name,
        "type", type,
        "id", id,
        "file", src
    );

    //guards against incompatible context and type/id requests
    validateSiteContext(siteContext,type,id);

    self.onPut(siteContext, type, id, src);
  }

  // =======
  // sos.cache.delete
  // =======
  static final void deleteImpl(AbstractCacheV2 self, ISosSiteContext siteContext, String type, String id, JoinPoint jp) {
    checkArgument(!isNullOrEmpty(type),"type is null or empty");
    checkArgument(!isNullOrEmpty(id),"id is null or empty");

    self.init();
    StructuredLogger.addData(
        "name", self.m_name,
        "type", type,
        "id", id
    );

    // Validation comes after the logging data, so a rejected site context still logs name, type
    // and id.
    validateSiteContext(siteContext, type, id);

    self.onDelete(siteContext,type,id);
  }

  // =======
  // sos.cache.deleteList
  // =======
  static final DeleteListResult deleteListImpl(AbstractCacheV2 self, String type, List ids, JoinPoint jp) {
    checkArgument(!isNullOrEmpty(type),"type is null or empty");
    // An empty list is allowed and goes to the hook, which by default returns all-zero counts.
    checkArgument(ids != null,"ids is null");

    self.init();

    StructuredLogger.addData(
        "name", self.m_name,
        "type", type,
        "listsize", ids.size()
    );

    // The raw list is passed on unchecked. In the default hook, an element that is not a
    // SosItemIdentifier throws ClassCastException in the loop header, outside the try, which ends
    // the whole call.
    final DeleteListResult res = self.onDeleteList(type,ids);

    // An overriding hook may return null. The counters are logged only when a result exists, and
    // null goes back to the caller unchanged.
    if(res != null) {
      StructuredLogger.addData(
          "numDeleted", res.getNumDeleted(),
          "sizeOfDeleted", res.getSizeOfDeleted(),
          "numErrors", res.getNumErrors()
      );
    }

    return res;
  }

  // =======
  // sos.cache.constructVirtualFolder
  // =======
  static final File constructVirtualFolderImpl(AbstractCacheV2 self,
                                                ISosSiteContext siteContext,
                                                String type,
                                                String id,
                                                Map fileList,
                                                JoinPoint jp){
    // This goes back through the public five-argument method, which does the checks. The current
    // link preference is read at call time.
    return self.constructVirtualFolder(siteContext,type,id,fileList,self.getUseLinkForVirtualFolder());
  }

  // =======
  // sos.cache.constructVirtualFolder
  // =======
  static final File constructVirtualFolderWithLinksImpl(AbstractCacheV2 self,
                                                         ISosSiteContext siteContext,
                                                         String type,
                                                         String id,
                                                         Map fileList,
                                                         boolean useLinks,
                                                         JoinPoint jp) {
    checkArgument(!isNullOrEmpty(type),"type is null or empty");
    checkArgument(!isNullOrEmpty(id),"id is null or empty");
    // Only a null map is rejected. An empty map is passed on to onBuildVirtualFolder.
    checkArgument(fileList != null, "the file list is null");

    self.init();

    validateSiteContext(siteContext,type,id);

    // The location is requested only after validation, so a subclass never prepares a directory
    // for a rejected request.
    File injectionLocation = self.onGetVirtualFolderInjectionLocation(siteContext, type, id);

    // This is logged before the null check, so a declined virtual folder shows up with a null
    // file.
    StructuredLogger.addData(
        "name", self.m_name,
        "type", type,
        "id", id,
        "file", injectionLocation
    );

    // Null means the subclass declined. Nothing is built and the caller gets null, which callers
    // must tolerate.
    if(injectionLocation == null) return null;

    // The default build does nothing, so a subclass that supplies a location should also override
    // this.
    self.onBuildVirtualFolder(injectionLocation, fileList, useLinks);

    // The returned virtual folder is the injection location itself.
    return injectionLocation;
  }

  // =======
  // sos.cache.deleteVirtualFolder
  // =======
  static final DeleteListResult deleteVirtualFolderImpl(AbstractCacheV2 self,
                                                         ISosSiteContext siteContext,
                                                         String type,
                                                         String id,
                                                         JoinPoint jp) {
    checkArgument(!isNullOrEmpty(type),"type is null or empty");
    checkArgument(!isNullOrEmpty(id),"id is null or empty");

    self.init();
    StructuredLogger.addData(
            "name",self.m_name,
            "type", type,
            "id", id
    );

    validateSiteContext(siteContext,type,id);
    return self.onDeleteVirtualFolder(siteContext,type,id);
  }

  // =======
  // sos.cache.deleteSite
  // =======
  static final SiteDeletionStorageResult deleteSiteImpl(AbstractCacheV2 self, ISosSiteContext siteContext, JoinPoint jp) {
    // Only null is rejected. There is no type or id to validate the context against.
    checkArgument(siteContext != null, "site context is null");

    self.init();
    // The context is logged before the hook runs, so a failed deletion still records which site it
    // was for.
    SosUtils.addDataInStructuredLogger(siteContext);
    SiteDeletionStorageResult result = self.onDeleteSite(siteContext);
    // The result is logged only when the hook returns normally.
    SosUtils.addDataInStructuredLogger(result);
    return result;
  }

  /** Builds the join point descriptors handed to the structured logging aspect. */
  private static void initJoinPoints() {
    // The factory is tied to this class, so every descriptor names it as the declaring type.
    Factory factory = new Factory("AbstractCacheV2.java", AbstractCacheV2.class);
    // Parameter types and parameter names are colon separated. They must list the same parameters,
    // in the same order, as the method described.
    s_getPart = factory.makeSJP("method-execution",
        factory.makeMethodSig("1", "get", "com.elverel.sos.interfaces.AbstractCacheV2",
            "com.elverel.sos.interfaces.ISosSiteContext:java.lang.String:java.lang.String",
            "siteContext:type:id", "", "java.io.File"), 83);
    s_putPart = factory.makeSJP("method-execution",
        factory.makeMethodSig("1", "put", "com.elverel.sos.interfaces.AbstractCacheV2",
            "com.elverel.sos.interfaces.ISosSiteContext:java.lang.String:java.lang.String:java.io.File",
            "siteContext:type:id:src", "", "void"), 105);
    s_deletePart = factory.makeSJP("method-execution",
        factory.makeMethodSig("1", "delete", "com.elverel.sos.interfaces.AbstractCacheV2",
            "com.elverel.sos.interfaces.ISosSiteContext:java.lang.String:java.lang.String",
            "siteContext:type:id", "", "void"), 126);
    // deleteList has two parameters, matching the two arguments its wrapper passes to makeJP.
    s_deleteListPart = factory.makeSJP("method-execution",
        factory.makeMethodSig("1", "deleteList", "com.elverel.sos.interfaces.AbstractCacheV2",
            "java.lang.String:java.util.List", "type:ids", "", "com.elverel.sos.DeleteListResult"), 145);
    s_constructVirtualFolderPart = factory.makeSJP("method-execution",
        factory.makeMethodSig("1", "constructVirtualFolder", "com.elverel.sos.interfaces.AbstractCacheV2",
            "com.elverel.sos.interfaces.ISosSiteContext:java.lang.String:java.lang.String:java.util.Map",
            "siteContext:type:id:fileList", "", "java.io.File"), 375);
    // The two constructVirtualFolder overloads differ only by the trailing boolean in their
    // parameter types.
    s_constructVirtualFolderWithLinksPart = factory.makeSJP("method-execution",
        factory.makeMethodSig("1", "constructVirtualFolder", "com.elverel.sos.interfaces.AbstractCacheV2",
            "com.elverel.sos.interfaces.ISosSiteContext:java.lang.String:java.lang.String:java.util.Map:boolean",
            "siteContext:type:id:fileList:useLinks", "", "java.io.File"), 391);
    s_deleteVirtualFolderPart = factory.makeSJP("method-execution",
        factory.makeMethodSig("1", "deleteVirtualFolder", "com.elverel.sos.interfaces.AbstractCacheV2",
            "com.elverel.sos.interfaces.ISosSiteContext:java.lang.String:java.lang.String",
            "siteContext:type:id", "", "com.elverel.sos.DeleteListResult"), 424);
    // deleteSite has a single parameter, so its type and name lists have no separators.
    s_deleteSitePart = factory.makeSJP("method-execution",
        factory.makeMethodSig("1", "deleteSite", "com.elverel.sos.interfaces.AbstractCacheV2",
            "com.elverel.sos.interfaces.ISosSiteContext", "siteContext", "",
            "com.elverel.sos.core.SiteDeletionStorageResult"), 470);
  }
}
