/*
 * Routes the storing, fetching, copying and deleting of items of one configured type through a
 * cache and an ordered list of storage providers, plus a virtual-folder manager for folders kept
 * as lists of file ids. Reads go through getInternal: it checks the cache, then any provider
 * holding a local copy, then downloads into a cache-prepared location while holding an in-progress
 * mark in the cache. A failed mark makes it retry. Writes generate a new id and upload to the
 * first provider, or to all providers in parallel when the type configuration asks for it. The
 * content is then cached only if no provider keeps a local copy. Most operations come in a
 * context-free form, which picks a site context from the site-isolation settings, and a form that
 * takes an explicit context and validates it first.
 */
package com.elverel.sos;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.tableau.core.config.IAppConfig;
import com.tableau.siteisolation.ISiteContextProviderService;
import com.elverel.instrumentation.Instrumentation;
import com.elverel.instrumentation.Instrumented;
import com.elverel.sos.core.SosSiteContext;
import com.elverel.sos.interfaces.AbstractCacheV2;
import com.elverel.sos.interfaces.AbstractProviderV2;
import com.elverel.sos.interfaces.ISosSiteContext;
import com.elverel.sos.interfaces.SiteIsolationHelper;
import com.elverel.sos.interfaces.type.ISupportsListAll;
import com.elverel.sos.interfaces.type.ISupportsListPaged;
import com.elverel.sos.virtualfolders.FileRequestMetadata;
import com.elverel.sos.virtualfolders.FileResponseMetadata;
import com.elverel.sos.virtualfolders.FolderRequestMetadata;
import com.elverel.sos.virtualfolders.FolderResponseMetadata;
import com.elverel.sos.virtualfolders.IVirtualFolderManager;
import com.elverel.sos.virtualfolders.VirtualFolderNotFoundException;
import com.elverel.utils.logging.StructuredLogger;
import com.elverel.utils.logging.StructuredLogging;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * Implementation of access by {@code type}.
 */
public final class Access implements IAccess {

    /**
     * Settings are looked up first as prefix + type name + "." + key, then as prefix + key. For
     * example, for a type named x the retry count comes from sos.access.x.retryAttempts if set,
     * otherwise from sos.access.retryAttempts.
     */
    private static final String CONFIG_PREFIX = "sos.access.";
    private static final String PROGRESS_RETRY_TIMEOUT_KEY = "progressRetryTimeout";
    private static final String RETRY_ATTEMPTS_KEY = "retryAttempts";
    /**
     * Used only when neither the per-type nor the shared retryAttempts key is present; an explicit
     * value must still be positive.
     */
    private static final int DEFAULT_RETRY_ATTEMPTS = 10;
    /**
     * Context handed to the cache and providers when site isolation is off, and by the deprecated
     * siteId-based virtual-folder methods.
     */
    private static final ISosSiteContext DUMMY_SITECONTEXT = SiteIsolationHelper.getDummySiteContext();
    /**
     * Passed as the site luid by the deprecated updateVirtualFolder overload, which only has a
     * numeric site id to give the manager.
     */
    private static final String NULL_SITE_LUID = null;
    private final IAppConfig m_app;
    private final Logger m_logger;
    private final Type m_type;
    private final AbstractCacheV2 m_cache;
    private final List<AbstractProviderV2> m_providers;
    private final IVirtualFolderManager m_virtualFolderManager;
    /**
     * Set only at the very end of init, so a failing precondition there leaves it false and the
     * next operation runs the whole setup again.
     */
    private final AtomicBoolean m_inited = new AtomicBoolean(false);
    /**
     * Extra tries allowed when markInProgress fails, in getInternal and delete; filled by init and
     * positive once init has completed.
     */
    private int m_retryAttempts;
    /**
     * Milliseconds for the timed cache wait; null makes waitForProgress use the cache's untimed
     * wait instead.
     */
    private Long m_progressRetryTimeout;
    /**
     * May be null, in which case site isolation is off and isWriteToSecondaries returns false.
     */
    private final TypeConfiguration m_typeConfiguration;
    /**
     * Runs the per-provider upload tasks started by putInternal and upload when secondary writes
     * are on.
     */
    private final ExecutorService m_executorService;
    private final ISiteContextProviderService m_siteContextProviderService;
    /**
     * Fixed at construction; decides whether contexts are fetched from the request and validated,
     * or the dummy context is used with no checks.
     */
    private final boolean m_siteIsolationEnabled;

    /**
     * Checks every argument eagerly, so a misconfigured type fails when it is wired up rather than
     * on its first request. typeConfiguration and siteContextProviderService are only required in
     * combination: with isolation on, the service must be present and the type must implement
     * ISupportsListPaged or ISupportsListAll. The logger name ends with the type name, so each
     * type logs under its own category.
     */
    public Access(IAppConfig app, Type type, AbstractCacheV2 cache, List<AbstractProviderV2> providers,
                  IVirtualFolderManager virtualFolderManager, TypeConfiguration typeConfiguration,
                  ISiteContextProviderService siteContextProviderService, ExecutorService executorService) {
        Preconditions.checkArgument(app != null, "app is null");
        Preconditions.checkArgument(type != null, "type is null");
        Preconditions.checkArgument(cache != null, "cache is null");
        Preconditions.checkArgument(providers != null, "providers is null");
        Preconditions.checkArgument(!providers.isEmpty(), "providers is empty");
        Preconditions.checkArgument(virtualFolderManager != null, "virtualFolderManager is null");
        Preconditions.checkArgument(executorService != null, "executorService is null");

        m_app = app;
        m_type = type;
        m_cache = cache;
        m_providers = providers;
        m_virtualFolderManager = virtualFolderManager;
        m_typeConfiguration = typeConfiguration;
        // A missing type configuration means isolation is off, and the v2 name checks below apply.
        if (m_typeConfiguration == null) {
            m_siteIsolationEnabled = false;
        } else {
            m_siteIsolationEnabled = m_typeConfiguration.getSiteIsolationEnabled();
        }
        if (m_siteIsolationEnabled) {
            Preconditions.checkArgument(!(siteContextProviderService == null),
                    "siteContextProviderService is null though siteIsolationEnabled flag is set.");
            Preconditions.checkArgument(type instanceof ISupportsListPaged ||
                    type instanceof ISupportsListAll, "type must implement ISupportsListPaged or ISupportsListAll");
        } else {
            // Without isolation, a cache or provider whose name appears in the SosUtils v2 sets is
            // refused with IllegalArgumentException.
            Preconditions.checkArgument(!SosUtils.S_V2_CACHES.contains(cache.getName()),
                    "access does not support cache v2:" + cache.getName());
            Preconditions.checkArgument(!providers.stream().filter(x -> SosUtils.S_V2_PROVIDERS.contains(x.getName())).findAny().isPresent(),
                    "access does not support provider v2");
        }
        m_siteContextProviderService =  siteContextProviderService;
        m_executorService = executorService;
        m_logger = LoggerFactory.getLogger(getClass().getName() + "." + type.getName());
    }

    /**
     * Synchronized and guarded by m_inited, so concurrent first calls configure only once and
     * later calls return at the flag check. The progress timeout comes from the per-type key, else
     * the shared key, else stays null. Retry attempts come from the per-type key, else the shared
     * key, else the default of 10. A value of zero or below in whichever key was used throws
     * IllegalArgumentException before the flag is set.
     */
    protected synchronized void init() {
        if (m_inited.get()) {
            return;
        }

        String typePrefix = CONFIG_PREFIX + m_type.getName() + ".";
        // A per-type value wins even when a shared value exists; for example, per-type 500 and
        // shared 2000 gives a 500 ms timeout.
        m_progressRetryTimeout = m_app.getProperty(typePrefix + PROGRESS_RETRY_TIMEOUT_KEY, Long.class).orElse(null);
        if (m_progressRetryTimeout != null) {
            Preconditions.checkArgument(m_progressRetryTimeout > 0, typePrefix + PROGRESS_RETRY_TIMEOUT_KEY + " <= 0");
        } else {
            m_progressRetryTimeout = m_app.getProperty(CONFIG_PREFIX + PROGRESS_RETRY_TIMEOUT_KEY, Long.class)
                    .orElse(null);
            if (m_progressRetryTimeout != null) {
                Preconditions.checkArgument(m_progressRetryTimeout > 0, CONFIG_PREFIX + PROGRESS_RETRY_TIMEOUT_KEY
                    + " <= 0");
            }
        }

        Integer retryAttempts = m_app.getProperty(typePrefix + RETRY_ATTEMPTS_KEY, Integer.class).orElse(null);
        if (retryAttempts != null) {
            Preconditions.checkArgument(retryAttempts > 0, typePrefix + RETRY_ATTEMPTS_KEY + " <= 0");
            m_retryAttempts = retryAttempts;
        } else {
            // If the shared key is also absent, the default of 10 is used, which passes the
            // positive check.
            m_retryAttempts = m_app.getProperty(CONFIG_PREFIX + RETRY_ATTEMPTS_KEY, Integer.class)
                    .orElse(DEFAULT_RETRY_ATTEMPTS);
            Preconditions.checkArgument(m_retryAttempts > 0, CONFIG_PREFIX + RETRY_ATTEMPTS_KEY + " <= 0");
        }

        // Sanity-test failures are only logged. The provider stays in the list, init still
        // completes, and later operations keep calling that provider.
        for (AbstractProviderV2 provider : m_providers) {
            try {
                provider.runSanityTest();
            } catch (Exception ex) {
                m_logger.error("Sanity test failed for provider {}", provider.getName(), ex);
            }
        }

        m_inited.set(true);
    }

    /**
     * Context-free overloads like this pick their context with getSiteContext: the dummy context
     * without isolation, the global context for global types, otherwise the current request's
     * site. That last lookup throws IllegalArgumentException when no site luid is present.
     */
    @Override
    @Instrumented("sos.access.getFile")
    @StructuredLogging("sos.access.getfile")
    public File getFile(String id) {
        return getFile(getSiteContext(), id);
    }

    /**
     * Returns a ReadOnlyFile wrapping the found path, or null when nothing exists for the id or
     * the id names a directory, since getFileInternal filters those out. No cleanup runs here, so
     * a path that was downloaded to a temporary location stays on disk for the caller.
     */
    public File getFile(ISosSiteContext siteContext, String id) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(id), "id is null or empty");
        init();
        SosUtils.addDataInStructuredLogger(m_type.getName(), id);

        // Validation runs before any cache or provider access, so a context rejected by
        // SiteIsolationHelper touches no storage; without isolation it does nothing.
        validateSiteContext(siteContext, id);
        GetResponse response = getFileInternal(siteContext, id);
        if (response == null) {
            return null;
        }
        StructuredLogger.addData("file", response.m_file);
        return new ReadOnlyFile(response.m_file, true);
    }

    @Override
    @Instrumented("sos.access.copyFile")
    @StructuredLogging("sos.access.copyfile")
    public File copyFile(String id) {
        return copyFile(getSiteContext(), id);
    }

    /**
     * Gives the caller a private copy it may change or delete. A download that already landed in a
     * temporary location (TEMP) is handed over as is with no second copy. A cached or
     * provider-local file is instead copied into a new temp file, with its modification time kept,
     * and the shared original is left untouched.
     */
    public File copyFile(ISosSiteContext siteContext, String id) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(id), "id is null or empty");
        init();
        SosUtils.addDataInStructuredLogger(m_type.getName(), id);

        validateSiteContext(siteContext, id);
        GetResponse response = getFileInternal(siteContext, id);
        if (response == null) {
            return null;
        }
        // Returning the TEMP download directly transfers it to the caller, which is why this path
        // must not reach the cleanup in the finally below.
        if (response.m_loc == Location.TEMP) {
            StructuredLogger.addData("file", response.m_file);
            return response.m_file;
        }
        File dest = null;
        try {
            // The temp name starts with the type name and id so a leftover copy can be traced to
            // its item; createTempFile adds a unique part before the .tmp suffix.
            dest = File.createTempFile(m_type.getName() + "_" + id, ".tmp");
            FileUtils.copyFile(response.m_file, dest, true);
            StructuredLogger.addData("file", dest);
            return dest;
        } catch (IOException e) {
            // Removes a partially written copy so a failed copy leaves no stray temp file; dest is
            // still null if createTempFile itself threw, which deleteQuietly accepts.
            FileUtils.deleteQuietly(dest);
            // Throwables.propagate wraps the checked IOException in a RuntimeException, so callers
            // only see unchecked exceptions.
            throw Throwables.propagate(e);
        } finally {
            // cleanup deletes only TEMP responses, and those returned earlier, so here it leaves
            // the cached or local source in place.
            cleanup(response);
        }
    }

    @Override
    @Instrumented("sos.access.copyFile")
    @StructuredLogging("sos.access.copyfile")
    public boolean copyFile(String id, File dest) {
        return copyFile(getSiteContext(), id, dest);
    }

    /**
     * Copies into a path the caller chose, overwriting an existing file there, and reports false
     * when no file exists for the id (a directory counts as missing). The finally removes the
     * source when it was a temporary download, so only the copy at dest remains afterwards.
     */
    public boolean copyFile(ISosSiteContext siteContext, String id, File dest) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(id), "id is null or empty");
        Preconditions.checkArgument(dest != null, "dest is null");
        init();
        SosUtils.addDataInStructuredLogger(m_type.getName(), id, dest);

        validateSiteContext(siteContext, id);
        GetResponse response = getFileInternal(siteContext, id);
        if (response == null) {
            StructuredLogger.addData("completed", false);
            return false;
        }
        try {
            FileUtils.copyFile(response.m_file, dest, true);
            StructuredLogger.addData("completed", true);
            return true;
        } catch (IOException e) {
            throw Throwables.propagate(e);
        } finally {
            cleanup(response);
        }
    }

    @Override
    @Instrumented("sos.access.copyFilesFromFolder")
    @StructuredLogging("sos.access.copyfilesfromfolder")
    public List<String> copyFilesFromFolder(String id, List<String> filesToCopy, File dest){
        return copyFilesFromFolder(getSiteContext(), id, filesToCopy, dest);
    }

    /**
     * Copies only the named files of a folder item into dest, which must already be a directory.
     * First each provider is asked through getContent, and the first non-null list is returned at
     * once. Only if every provider returned null does a second pass try downloadContent, again
     * stopping at the first non-null list. The list holds whatever the winning provider reported
     * and may be shorter than requested; null means no provider supplied anything.
     */
    public List<String> copyFilesFromFolder(ISosSiteContext siteContext, String id, List<String> filesToCopy, File dest) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(id), "id is null or empty");
        Preconditions.checkArgument(filesToCopy != null, "fileNames is null");
        Preconditions.checkArgument(!filesToCopy.isEmpty(), "fileNames is empty");
        Preconditions.checkArgument(dest != null, "dest is null");
        Preconditions.checkArgument(dest.isDirectory(), "dest is not directory");
        init();
        SosUtils.addDataInStructuredLogger(m_type.getName(), id, dest);

        validateSiteContext(siteContext, id);
        List<String> result = null;
        for (AbstractProviderV2 provider : m_providers) {
            result = provider.getContent(siteContext, m_type.getName(), id, filesToCopy, dest);
            if (result != null) {
                // A count mismatch is only a warning. Callers that need every file must compare
                // the list themselves, as cloneFolder does.
                if (result.size() != filesToCopy.size()) {
                    m_logger.warn("expected to copy {} files from {} to {}, actually copied: {} files",
                            filesToCopy.size(), id, dest.getPath(), result.size());
                }
                StructuredLogger.addData("numCopiedFiles", result.size());
                return result;
            }
        }
        for (AbstractProviderV2 provider : m_providers) {
            result = provider.downloadContent(siteContext, m_type.getName(), id, filesToCopy, dest);
            if (result != null) {
                break;
            }
        }
        if (result != null) {
            if (result.size() != filesToCopy.size()) {
                m_logger.warn("expected to copy {} files from {} to {}, actually copied: {} files",
                        filesToCopy.size(), id, dest.getPath(), result.size());
            }
        } else {
            m_logger.warn("expected to copy {} files from {} to {}, actually returned null",
                    filesToCopy.size(), id, dest.getPath());
        }
        // A null result is logged as 0 copied files, and the null itself is still returned to the
        // caller.
        StructuredLogger.addData("numCopiedFiles", result == null ? 0 : result.size());
        return result;
    }

    @Override
    @Instrumented("sos.access.getFolder")
    @StructuredLogging("sos.access.getfolder")
    public File getFolder(String id) {
        return getFolder(getSiteContext(), id);
    }

    /**
     * Mirrors getFile but accepts only directories; a file found under this id is rejected by
     * getFolderInternal and reported as null.
     */
    public File getFolder(ISosSiteContext siteContext, String id) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(id), "id is null or empty");
        init();
        SosUtils.addDataInStructuredLogger(m_type.getName(), id);

        validateSiteContext(siteContext, id);
        GetResponse response = getFolderInternal(siteContext, id);
        if (response == null) {
            return null;
        }
        StructuredLogger.addData("file", response.m_file);
        return new ReadOnlyFile(response.m_file, false);
    }

    @Override
    @Instrumented("sos.access.copyFolder")
    @StructuredLogging("sos.access.copyfolder")
    public File copyFolder(String id) {
        return copyFolder(getSiteContext(), id);
    }

    /**
     * Gives the caller a private directory. A TEMP download is handed over directly; otherwise the
     * cached or local folder is copied recursively into a new temp directory named after the type
     * and id, keeping file dates.
     */
    public File copyFolder(ISosSiteContext siteContext, String id) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(id), "id is null or empty");
        init();
        SosUtils.addDataInStructuredLogger(m_type.getName(), id);

        validateSiteContext(siteContext, id);
        GetResponse response = getFolderInternal(siteContext, id);
        if (response == null) {
            return null;
        }
        if (response.m_loc == Location.TEMP) {
            StructuredLogger.addData("file", response.m_file);
            return response.m_file;
        }
        File dest = null;
        try {
            dest = Files.createTempDirectory(m_type.getName() + "_" + id).toFile();
            FileUtils.copyDirectory(response.m_file, dest, true);
            StructuredLogger.addData("file", dest);
            return dest;
        } catch (IOException e) {
            // Removes a partially copied directory tree before rethrowing, so failures leave no
            // stray temp directory.
            FileUtils.deleteQuietly(dest);
            throw Throwables.propagate(e);
        } finally {
            cleanup(response);
        }
    }

    @Override
    @Instrumented("sos.access.copyFolder")
    @StructuredLogging("sos.access.copyfolder")
    public boolean copyFolder(String id, File dest) {
        return copyFolder(getSiteContext(), id, dest);
    }

    /**
     * FileUtils.copyDirectory merges into an existing dest rather than replacing it, so files
     * already in dest that are not in the source remain. Returns false when the id is missing or
     * names a plain file.
     */
    public boolean copyFolder(ISosSiteContext siteContext, String id, File dest) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(id), "id is null or empty");
        Preconditions.checkArgument(dest != null, "dest is null");
        init();
        SosUtils.addDataInStructuredLogger(m_type.getName(), id, dest);

        validateSiteContext(siteContext, id);
        GetResponse response = getFolderInternal(siteContext, id);
        if (response == null) {
            StructuredLogger.addData("completed", false);
            return false;
        }
        try {
            FileUtils.copyDirectory(response.m_file, dest, true);
            StructuredLogger.addData("completed", true);
            return true;
        } catch (IOException e) {
            throw Throwables.propagate(e);
        } finally {
            cleanup(response);
        }
    }

    @Override
    @Instrumented("sos.access.cloneFolder")
    @StructuredLogging("sos.access.clonefolder")
    public CloneResult cloneFolder(String origId, List<String> filesToCopy) {
        return cloneFolder(getSiteContext(), origId, filesToCopy);
    }

    /**
     * Creates a new item holding a subset of an existing folder's files. Each provider first gets
     * a chance to clone on its own side through cloneContent. A fresh id is generated for each
     * attempt, so a provider that fails or returns null uses up one id without affecting the next.
     * If none succeeds, the files are staged in a new folder injection and uploaded, and a missing
     * file aborts with an exception before the upload. filesToCopy must not be null, because its
     * size is logged first.
     */
    public CloneResult cloneFolder(ISosSiteContext siteContext, String origId, List<String> filesToCopy) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(origId), "id is null or empty");
        init();
        SosUtils.addDataInStructuredLogger(m_type.getName(), filesToCopy.size());
        StructuredLogger.addData("origid", origId);

        validateSiteContext(siteContext, origId);
        for (AbstractProviderV2 provider : m_providers) {
            try {
                String id = m_type.generateId();
                File location = provider.cloneContent(siteContext, m_type.getName(), origId, filesToCopy, id);
                if (location != null) {
                    return new CloneResult(id, location);
                }
            } catch (Exception ex) {
                // A provider error is logged and the loop moves on to the next provider.
                m_logger.error("failed to clone item {} with provider {}", origId, provider.getName());
            }
        }

        // Fallback: a new folder injection supplies both the new id and a working directory to
        // stage the selected files in.
        final Injection injection = injectFolder(siteContext);
        File workingDest = injection.getWorkingDest();
        try {
            Files.createDirectories(workingDest.toPath());
        } catch (Exception ex) {
            m_logger.error("failed to create working dir for cloning folder, folderId={}, workingDest={}",
                    origId, injection.getWorkingDest().toString(), ex);
            throw new RuntimeException("failed to clone folder " + origId, ex);
        }

        // copyFilesFromFolder returns null when no provider can supply the folder. Treating that
        // as an empty list turns it into the missing-files error below rather than a
        // NullPointerException.
        List<String> downloadedFiles = Optional.ofNullable(copyFilesFromFolder(siteContext, origId, filesToCopy, workingDest))
            .orElse(Collections.emptyList());
        // Example: requesting a, b and c when only a and c arrive leaves missingFiles = [b]. The
        // error log lists b, and the injection is never uploaded.
        if (downloadedFiles.size() != filesToCopy.size()) {
            List<String> missingFiles = new ArrayList<String>(filesToCopy);
            filesToCopy.forEach(f -> {
                if (downloadedFiles.contains(f)) {
                    missingFiles.remove(f);
                }});
            m_logger.error("there are {} files missing in the existing item {}, {}",
                    missingFiles.size(), origId, String.join(",", missingFiles));
            throw new RuntimeException("there is file missing in the existing item " + origId);
        }

        // Reached only when the number of downloaded files equals the number requested.
        injection.upload();
        StructuredLogger.addData("newid", injection.getId());
        return new CloneResult(injection.getId(), injection.getDest());
    }

    @Override
    @Instrumented("sos.access.getBytes")
    @StructuredLogging("sos.access.getbytes")
    public byte[] getBytes(String id) {
        return getBytes(getSiteContext(), id);
    }

    /**
     * Reads the whole file into one byte array in memory; null means the id is missing or names a
     * directory. A TEMP download is deleted in the finally once its bytes have been read, so
     * nothing is left behind.
     */
    public byte[] getBytes(ISosSiteContext siteContext, String id) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(id), "id is null or empty");
        init();
        SosUtils.addDataInStructuredLogger(m_type.getName(), id);

        validateSiteContext(siteContext, id);
        GetResponse response = getFileInternal(siteContext, id);
        if (response == null) {
            return null;
        }

        try (final FileInputStream in = new FileInputStream(response.m_file);
             final ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            IOUtils.copy(in, out);
            out.flush();
            return out.toByteArray();
        } catch (IOException e) {
            throw Throwables.propagate(e);
        } finally {
            cleanup(response);
        }
    }

    @Override
    @Instrumented("sos.access.getString")
    @StructuredLogging("sos.access.getstring")
    public String getString(String id) {
        return getString(getSiteContext(), id);
    }

    /**
     * Decodes as UTF-8, the same charset putString encodes with, so text stored by putString comes
     * back unchanged; null when getBytes finds nothing.
     */
    public String getString(ISosSiteContext siteContext, String id) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(id), "id is null or empty");
        init();
        SosUtils.addDataInStructuredLogger(m_type.getName(), id);

        validateSiteContext(siteContext, id);
        byte[] data = getBytes(siteContext, id);
        if (data == null) {
            return null;
        }
        return new String(data, StandardCharsets.UTF_8);
    }

    /**
     * Get a local path for a file or folder by its ID. If it is not available locally then it will be
     * downloaded. If there is a good reason to hide the type of a given resource from the caller, then
     * this can be used.
     *
     * @param id ID for the file or folder.
     *
     * @return File or folder. WARNING: This returned %file object is the actual file object in the cache. If a caller
     * changes or deletes the returned file, it could result in a broken cache. The client MUST NOT modify the
     * returned file.
     */
    @Instrumented("sos.access.getFileOrFolder")
    @StructuredLogging("sos.access.getfileorfolder")
    File getFileOrFolder(String id) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(id), "id is null or empty");
        init();
        SosUtils.addDataInStructuredLogger(m_type.getName(), id);

        // Uses getInternal without the file-or-directory filter, so either kind is returned. A
        // TEMP response is passed back without cleanup and stays on disk.
        GetResponse response = getInternal(getSiteContext(), id);
        StructuredLogger.addData("file", response == null ? "null" : response.m_file);
        return response != null ? response.m_file : null;
    }

    @Override
    @Instrumented("sos.access.operateOnFile")
    @StructuredLogging("sos.access.operateonfile")
    public boolean operateOnFile(String id, Consumer<File> itemOperation) {
        return operateOnFile(getSiteContext(), id, itemOperation);
    }

    /**
     * Lets the consumer work on the content in place instead of keeping a path. A cache hit or a
     * provider-local file is passed directly; otherwise the first provider that downloads into a
     * private temp directory wins. No in-progress mark is taken, and the download is not added to
     * the cache. Returns false only when no provider could download; an exception from the
     * consumer propagates after the temp directory is removed.
     */
    public boolean operateOnFile(ISosSiteContext siteContext, String id, Consumer<File> itemOperation) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(id), "id is null or empty");
        Preconditions.checkArgument(itemOperation != null, "itemOperation is null");
        init();
        SosUtils.addDataInStructuredLogger(m_type.getName(), id);

        validateSiteContext(siteContext, id);
        // Check cache first
        File cached = m_cache.get(siteContext, m_type.getName(), id);
        // Every access is metered per type, and hits are metered separately just below, so the two
        // counters can be compared as a hit ratio.
        Instrumentation.meter("sos.access.operateOnFile.cache.accesstotal." + m_type.getName());
        if (cached != null) {
            Instrumentation.meter("sos.access.operateOnFile.cache.hit." + m_type.getName());
            itemOperation.accept(cached);
            return true;
        }

        // Then check local providers and if the local file exists then consume it without downloading
        for (AbstractProviderV2 provider : m_providers) {
            File local = provider.get(siteContext, m_type.getName(), id);
            if (local != null) {
                itemOperation.accept(local);
                return true;
            }
        }

        // Finally download from a remote provider to a temp file and apply the consumer
        final File tmpDir;
        try {
            tmpDir = Files.createTempDirectory(m_type.getName()).toFile();
        } catch (IOException e) {
            throw Throwables.propagate(e);
        }
        File tmpFile = FileUtils.getFile(tmpDir, id);
        // The temp download is named by the id inside a temp directory of its own, so calls for
        // the same id do not share it, and it is removed afterwards even when the consumer throws.
        try {
            for (AbstractProviderV2 provider : m_providers) {
                if (provider.download(siteContext, m_type.getName(), id, tmpFile)) {
                    itemOperation.accept(tmpFile);
                    return true;
                }
            }
            return false;
        } finally {
            // deleteQuietly removes the whole temp directory tree. The exists check avoids a
            // spurious warning when the directory is already gone, because deleteQuietly returns
            // false for a missing path.
            if (tmpDir.exists() && !FileUtils.deleteQuietly(tmpDir)) {
                m_logger.warn("operateOnFile could not delete temp file {}", tmpDir.getAbsolutePath());
            }
        }
    }

    @Override
    @Instrumented("sos.access.putFile")
    @StructuredLogging("sos.access.putfile")
    public String putFile(File src) {
        return putFile(getSiteContext(), src);
    }

    /**
     * Stores one existing regular file under a newly generated id and returns that id. Directories
     * and missing paths fail the preconditions with IllegalArgumentException.
     */
    public String putFile(ISosSiteContext siteContext, File src) {
        Preconditions.checkArgument(src != null, "src is null");
        Preconditions.checkArgument(src.exists(), "src does not exist");
        Preconditions.checkArgument(src.isFile(), "src is not a file");
        init();
        StructuredLogger.addData("type", m_type.getName(), "file", src);

        // The id is only generated inside putInternal, so validation here runs with a null id.
        validateSiteContext(siteContext,null);
        String id = putInternal(siteContext, src);
        StructuredLogger.addData("id", id);

        return id;
    }

    @Override
    @Instrumented("sos.access.putFolder")
    @StructuredLogging("sos.access.putfolder")
    public String putFolder(File src) {
        return putFolder(getSiteContext(), src);
    }

    /**
     * Rejects an empty directory. src.list() returns null when the directory cannot be read, and
     * that case fails the same "src is empty" check.
     */
    public String putFolder(ISosSiteContext siteContext, File src) {
        Preconditions.checkArgument(src != null, "src is null");
        Preconditions.checkArgument(src.exists(), "src does not exist");
        Preconditions.checkArgument(src.isDirectory(), "src is not a folder");
        init();

        String[] files = src.list();
        Preconditions.checkArgument(files != null && files.length != 0, "src is empty");

        StructuredLogger.addData("type", m_type.getName(), "file", src);

        validateSiteContext(siteContext, null);
        String id = putInternal(siteContext, src);
        StructuredLogger.addData("id", id);

        return id;
    }

    @Override
    @Instrumented("sos.access.putBytes")
    @StructuredLogging("sos.access.putbytes")
    public String putBytes(byte[] src) {
        return putBytes(getSiteContext(), src);
    }

    /**
     * Writes the bytes to a temp file and stores that file through putFile, which performs the
     * context validation and the upload. The temp file is deleted in the finally whether the
     * upload succeeded or threw.
     */
    public String putBytes(ISosSiteContext siteContext, byte[] src) {
        Preconditions.checkArgument(src != null, "src is null");
        init();

        File temp = null;
        try {
            // With a null prefix and suffix, Files.createTempFile picks a generated name ending in
            // .tmp in the default temp directory.
            temp = Files.createTempFile(null, null).toFile();
            try (final InputStream in = new ByteArrayInputStream(src)) {
                try (final OutputStream out = new FileOutputStream(temp)) {
                    IOUtils.copy(in, out);
                    out.flush();
                }
            }
            return putFile(siteContext, temp);
        } catch (IOException e) {
            throw Throwables.propagate(e);
        } finally {
            FileUtils.deleteQuietly(temp);
        }
    }

    @Override
    @Instrumented("sos.access.putString")
    @StructuredLogging("sos.access.putstring")
    public String putString(String src) {
        return putString(getSiteContext(), src);
    }

    /**
     * Encodes as UTF-8, the charset getString decodes with, so a putString and getString round
     * trip returns the original text.
     */
    public String putString(ISosSiteContext siteContext, String src) {
        Preconditions.checkArgument(src != null, "src is null");
        init();
        return putBytes(siteContext, src.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    @Instrumented("sos.access.injectFile")
    @StructuredLogging("sos.access.injectfile")
    public Injection injectFile() {
        return injectFile(getSiteContext());
    }

    /**
     * Reserves a new id and a place to write content before that content exists. The caller fills
     * the location and then has it uploaded, as cloneFolder does with its working directory. The
     * id and final location are logged only after injectInternal has succeeded.
     */
    public Injection injectFile(ISosSiteContext siteContext) {
        init();
        Injection injection = injectInternal(siteContext, false);
        SosUtils.addDataInStructuredLogger(m_type.getName(), injection.getId(), injection.getDest());
        return injection;
    }

    @Override
    @Instrumented("sos.access.injectFolder")
    @StructuredLogging("sos.access.injectfolder")
    public Injection injectFolder() {
        return injectFolder(getSiteContext());
    }

    /**
     * Same as injectFile, but the first provider is asked for a directory location instead of a
     * file location.
     */
    public Injection injectFolder(ISosSiteContext siteContext) {
        init();
        Injection injection = injectInternal(siteContext, true);
        SosUtils.addDataInStructuredLogger(m_type.getName(), injection.getId(), injection.getDest());
        return injection;
    }

    @Override
    @Instrumented("sos.access.delete")
    @StructuredLogging("sos.access.delete")
    public void delete(String id) {
        delete(getSiteContext(), id);
    }

    /**
     * Takes the item's in-progress mark, retrying with waitForProgress between tries, then removes
     * the item from every provider and finally from the cache. A provider error is only logged and
     * the rest still run, so an item can end up partly deleted without an exception. Example with
     * retryAttempts 3: failures raise count to 1, 2 and 3, and the fourth failed mark makes count
     * 4 > 3 and throws.
     */
    public void delete(ISosSiteContext siteContext, String id) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(id), "id is null or empty");
        init();
        SosUtils.addDataInStructuredLogger(m_type.getName(), id);

        validateSiteContext(siteContext, id);

        int count = 0;
        while (!m_cache.markInProgress(siteContext, m_type.getName(), id)) {
            m_logger.debug("{} is in progress; attempt {} of {}.", id, count, m_retryAttempts);
            if (++count > m_retryAttempts) {
                throw new RuntimeException("unable to gain exclusive access to " + m_type.getName() + "/" + id);
            }
            waitForProgress(siteContext, id);
        }

        try {
            for (AbstractProviderV2 provider : m_providers) {
                try {
                    provider.delete(siteContext, m_type.getName(), id);
                } catch (Exception e) {
                    m_logger.warn("failed to delete {}/{} from {}", m_type.getName(), id, provider.getName(), e);
                }
            }

            m_cache.delete(siteContext, m_type.getName(), id);
        } finally {
            // Cleared even when a delete step throws, so a failure does not leave the mark held
            // for other callers of this id.
            m_cache.clearInProgress(siteContext, m_type.getName(), id);
        }
    }

    /**
     * Gets a list of file locators in a folder
     * @param id
     *
     * @return the list of all files in a folder
     *         a zero-length list if folder has no files
     */
    @Override
    @Instrumented("sos.access.listFilesInFolder")
    @StructuredLogging("sos.access.listfilesinfolder")
    public List<String> listFilesInFolder(String id) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(id), "id is null or empty");
        SosUtils.addDataInStructuredLogger(m_type.getName(), id);

        ISosSiteContext siteContext = getSiteContext();
        validateSiteContext(siteContext, id);
        // The first provider whose first page is non-null is kept, and every later page is
        // requested from that same provider, so pages from different providers are not mixed.
        AbstractProviderV2 provider = m_providers.get(0);

        // A set drops ids that are returned more than once across pages.
        Set<String> ids = new HashSet<>();

        // A null page argument requests the first page; each later call passes the previous page
        // back to continue from it.
        ListResult page = provider.listFilesInFolder(siteContext, m_type.getName(), id, null);
        for (int i = 1; page == null && i < m_providers.size(); ++i) {
            provider = m_providers.get(i);
            page = provider.listFilesInFolder(siteContext, m_type.getName(), id, null);
        }

        // When no provider returns a first page, an empty list is returned rather than null.
        if (page == null) {
            m_logger.error("listFilesInFolder for type: {}, id:{} failed. Content was not located in sos", m_type.getName(), id);
            return Collections.emptyList();
        }

        int errors = 0;
        // Paging stops at a null or empty page. Error counts from all pages are summed only for
        // logging. The order of the result follows HashSet iteration, not the order the provider
        // gave.
        while (page != null && !page.isEmpty()) {
            ids.addAll(page.getItems());
            errors += page.getErrors();
            page = provider.listFilesInFolder(siteContext, m_type.getName(), id, page);
        }

        StructuredLogger.addData("filecount", ids.size());
        StructuredLogger.addData("errorcount", errors);

        return new ArrayList<String>(ids);
    }

    /**
     * Construct virtual folder from the specified site.
     *
     * @param siteId
     * @param id
     * @return the constructed folder
     */
    @Override
    @Deprecated
    public File getVirtualFolder(int siteId, String id) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(id), "id is null or empty");
        init();
        SosUtils.addDataInStructuredLogger(m_type.getName(), siteId, id);

        // Resolves every member file to a readable local path first. An unknown folder returns
        // null here, while a missing member file throws from getVirtualFolderFileList.
        Map<Path, File> fileList = null;
        try {
            fileList = getVirtualFolderFileList(siteId, id);
        } catch (VirtualFolderNotFoundException ex) {
            m_logger.error("the virtual folder does not exist, siteId:{} type:{} id:{}",
                    siteId, m_type.getName(), id);
            return null;
        }
        StructuredLogger.addData("filecount", fileList.size());
        File result = null;
        // Providers are asked in order to build the folder from those paths, and an exception
        // counts as no result. The cache builds it only when every provider produced null. Member
        // files were read through getFile(id), so they used getSiteContext's context, while the
        // folder is built with DUMMY_SITECONTEXT.
        for (AbstractProviderV2 provider : m_providers) {
            try {
                result = provider.constructVirtualFolder(DUMMY_SITECONTEXT, m_type.getName(), id, fileList);
            } catch (Exception ex) {
                m_logger.error("failed to construct virtual folder, provider:{} type:{} id:{} location:{}",
                        provider.getName(), m_type.getName(), id, result, ex);
            }
            if (result != null) {
                break;
            }
        }
        if (result == null) {
            result = m_cache.constructVirtualFolder(DUMMY_SITECONTEXT, m_type.getName(), id, fileList);
        }
        StructuredLogger.addData("file", result);

        return result;
    }

    /**
     * Uses fetchSiteContext directly rather than getSiteContext, so the request's site is used
     * even for types that getSiteContext would map to the global context.
     */
    @Instrumented("sos.access.getVirtualFolder")
    @StructuredLogging("sos.access.getVirtualFolder")
    @Override
    public File getVirtualFolder(String id) {
        return getVirtualFolder(fetchSiteContext(), id);
    }

    /**
     * Same resolution and provider-then-cache construction as the siteId overload, with the folder
     * lookup and every member read using the given context. The context must carry a numeric site
     * id, because it is read with Optional.get when logging a missing folder.
     */
    public File getVirtualFolder(ISosSiteContext siteContext, String id) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(id), "id is null or empty");
        init();
        SosUtils.addDataInStructuredLogger(m_type.getName(), id);

        validateSiteContextStrict(siteContext, id);
        Map<Path, File> fileList = null;
        try {
            fileList = getVirtualFolderFileList(siteContext, id);
        } catch (VirtualFolderNotFoundException ex) {
            m_logger.error("the virtual folder does not exist, siteId:{} type:{} id:{}",
                    siteContext.getSiteId().get(), m_type.getName(), id);
            return null;
        }
        StructuredLogger.addData("filecount", fileList.size());
        File result = null;
        for (AbstractProviderV2 provider : m_providers) {
            try {
                result = provider.constructVirtualFolder(siteContext, m_type.getName(), id, fileList);
            } catch (Exception ex) {
                m_logger.error("failed to construct virtual folder, provider:{} type:{} id:{} location:{}",
                        provider.getName(), m_type.getName(), id, result, ex);
            }
            if (result != null) {
                break;
            }
        }
        if (result == null) {
            result = m_cache.constructVirtualFolder(siteContext, m_type.getName(), id, fileList);
        }
        StructuredLogger.addData("file", result);
        return result;
    }

    @Override
    @Deprecated
    public Date copyVirtualFolder(int siteId, String id, File dest, Date lastCopyUpdatedAt) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(id), "id is null or empty");
        Preconditions.checkArgument(dest != null, "dest is null");
        init();
        SosUtils.addDataInStructuredLogger(m_type.getName(), siteId, id, dest);

        FolderResponseMetadata folderMetadata = null;
        try {
            folderMetadata = m_virtualFolderManager.getVirtualFolder(m_type.getName(), id, siteId);
        } catch (VirtualFolderNotFoundException ex) {
            return null;
        }

        // Incremental copy: when the caller's last copy time is not before the folder's last
        // update, nothing is copied and the update time is returned. For example, copy time 1000
        // with update time 1000 skips, and update time 1500 copies again. A null on either side
        // forces a copy.
        Date lastUpdatedAt = folderMetadata.getLastUpdatedAt();
        if (lastCopyUpdatedAt != null && lastUpdatedAt != null && !lastCopyUpdatedAt.before(lastUpdatedAt)) {
            m_logger.info("Virtual folder was last copied at {} following the last update at {}. Skipping. type={} siteid={} id={} dest={}",
                    lastCopyUpdatedAt, lastUpdatedAt, m_type.getName(), siteId, id, dest);
            return lastUpdatedAt;
        }

        File target = null;
        File tempCopy = null;
        try {
            target = dest;
            // An existing dest is not written into. The files are assembled in a temp directory,
            // the old dest (file or directory) is deleted, and the temp directory is moved into
            // place, so a failure while copying members leaves the old dest as it was.
            boolean useTempCopy = dest.exists();
            if (useTempCopy) {
                tempCopy = Files.createTempDirectory("copyVirtualFolder").toFile();
                target = tempCopy;
            }
            Files.createDirectories(target.toPath());
            // Each member is written at its relative path under target, with parent directories
            // created first; for example, a/b/c.txt creates target/a/b and then copies c.txt into
            // it.
            for (FileResponseMetadata fileMetadata : folderMetadata.getFiles()) {
                Path fileSubDir = target.toPath().resolve(fileMetadata.getRelativePath()).getParent();
                Files.createDirectories(fileSubDir);
                File fileDest = target.toPath().resolve(fileMetadata.getRelativePath()).toFile();
                // Uses the context-free copyFile, so members are read with getSiteContext's
                // context. A missing member raises a RuntimeException, which bypasses the
                // IOException catch below but still runs the temp cleanup in the finally.
                if (!copyFile(fileMetadata.getId(), fileDest)) {
                    throw new RuntimeException("fail to copy file " + fileMetadata.getRelativePath() + " in "
                        + m_type.getName() + " siteid:" + siteId + " id:" + id + " dest:" + dest + " target:" + target);
                }
            }
            if (useTempCopy) {
                if (dest.isDirectory()) {
                    FileUtils.deleteDirectory(dest);
                } else {
                    Files.delete(dest.toPath());
                }
                FileUtils.moveDirectory(target, dest);
            }
        } catch (IOException ex) {
            String errorMessage = "Failed in copyVirtualFolder in " + m_type.getName() +
                " siteid:" + siteId + " id:" + id + " dest:" + dest + " target:" + target;
            m_logger.error(errorMessage, ex);
            throw new RuntimeException(errorMessage, ex);
        } finally {
            // tempCopy is set only when dest already existed. After a successful move it no longer
            // exists, and deleteQuietly then does nothing.
            if (tempCopy != null) {
                FileUtils.deleteQuietly(tempCopy);
            }
        }
        // Returns the folder's last-update time so the caller can pass it back as
        // lastCopyUpdatedAt next time. A null return from the lookup branch above means the folder
        // was not found.
        return lastUpdatedAt;
    }

    @Instrumented("sos.access.copyVirtualFolder")
    @StructuredLogging("sos.access.copyVirtualFolder")
    @Override
    public Date copyVirtualFolder(String id, File dest, Date lastCopyUpdatedAt) {
        return copyVirtualFolder(fetchSiteContext(), id, dest, lastCopyUpdatedAt);
    }


    /**
     * Same steps as the siteId overload, with the site id taken from the strictly validated
     * context and the member files copied through that same context.
     */
    public Date copyVirtualFolder(ISosSiteContext siteContext, String id, File dest, Date lastCopyUpdatedAt) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(id), "id is null or empty");
        Preconditions.checkArgument(dest != null, "dest is null");
        init();
        SosUtils.addDataInStructuredLogger(m_type.getName(), id, dest);

        validateSiteContextStrict(siteContext, id);
        // Optional.get requires the context to carry a numeric site id; a context with only a luid
        // fails here.
        int siteId = siteContext.getSiteId().get();
        FolderResponseMetadata folderMetadata = null;
        try {
            folderMetadata = m_virtualFolderManager.getVirtualFolder(m_type.getName(), id, siteId);
        } catch (VirtualFolderNotFoundException ex) {
            return null;
        }

        Date lastUpdatedAt = folderMetadata.getLastUpdatedAt();
        if (lastCopyUpdatedAt != null && lastUpdatedAt != null && !lastCopyUpdatedAt.before(lastUpdatedAt)) {
            m_logger.info("Virtual folder was last copied at {} following the last update at {}. Skipping. type={} siteid={} id={} dest={}",
                    lastCopyUpdatedAt, lastUpdatedAt, m_type.getName(), siteContext.getSiteId().get(), id, dest);
            return lastUpdatedAt;
        }

        File target = null;
        File tempCopy = null;
        try {
            target = dest;
            boolean useTempCopy = dest.exists();
            if (useTempCopy) {
                tempCopy = Files.createTempDirectory("copyVirtualFolder").toFile();
                target = tempCopy;
            }
            Files.createDirectories(target.toPath());
            for (FileResponseMetadata fileMetadata : folderMetadata.getFiles()) {
                Path fileSubDir = target.toPath().resolve(fileMetadata.getRelativePath()).getParent();
                Files.createDirectories(fileSubDir);
                File fileDest = target.toPath().resolve(fileMetadata.getRelativePath()).toFile();
                if (!copyFile(siteContext, fileMetadata.getId(), fileDest)) {
                    throw new RuntimeException("fail to copy file " + fileMetadata.getRelativePath() + " in "
                        + m_type.getName() + " siteid:" + siteId + " id:" + id + " dest:" + dest + " target:" + target);
                }
            }
            if (useTempCopy) {
                if (dest.isDirectory()) {
                    FileUtils.deleteDirectory(dest);
                } else {
                    Files.delete(dest.toPath());
                }
                FileUtils.moveDirectory(target, dest);
            }
        } catch (IOException ex) {
            String errorMessage = "Failed in copyVirtualFolder in " + m_type.getName() +
                " siteid:" + siteId + " id:" + id + " dest:" + dest + " target:" + target;
            m_logger.error(errorMessage, ex);
            throw new RuntimeException(errorMessage, ex);
        } finally {
            if (tempCopy != null) {
                FileUtils.deleteQuietly(tempCopy);
            }
        }
        return lastUpdatedAt;
    }

    /**
     * Boolean form with no previous copy time, so the skip check never applies and an existing
     * folder is always copied. Returns true only when a non-null update time came back.
     */
    @Instrumented("sos.access.copyVirtualFolder")
    @StructuredLogging("sos.access.copyVirtualFolder")
    @Override
    @Deprecated
    public boolean copyVirtualFolder(int siteId, String id, File dest) {
        return copyVirtualFolder(siteId, id, dest, null) != null;
    }

    /**
     * Context-based boolean form; it resolves the context through fetchSiteContext in the
     * three-argument overload it calls.
     */
    @Instrumented("sos.access.copyVirtualFolder")
    @StructuredLogging("sos.access.copyVirtualFolder")
    @Override
    public boolean copyVirtualFolder(String id, File dest) {
        return copyVirtualFolder(id, dest, null) != null;
    }

    /**
     * Copy a virtual folder from the specified site.
     *
     * @param siteId
     * @param id
     * @return the copied folder
     */
    @Override
    @Deprecated
    public File copyVirtualFolder(int siteId, String id) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(id), "id is null or empty");
        init();
        SosUtils.addDataInStructuredLogger(m_type.getName(), siteId, id);

        Map<Path, File> fileList = null;
        File result = null;
        try {
            fileList = getVirtualFolderFileList(siteId, id);
        } catch (VirtualFolderNotFoundException ex) {
            m_logger.error("the virtual folder does not exist, siteId:{} type:{} id:{}",
                    siteId, m_type.getName(), id);
            return null;
        }
        // Providers are not consulted; the cache builds the folder directly, and a failure there
        // is rethrown as a RuntimeException instead of returning null.
        try {
            result = m_cache.constructVirtualFolder(DUMMY_SITECONTEXT, m_type.getName(), id, fileList, false);
            StructuredLogger.addData("file", result);
            return result;
        } catch (Exception ex) {
            m_logger.error("failed to construct virtual folder, type:{} id:{}, location:{}",
                    m_type.getName(), id, result, ex);
            throw new RuntimeException("failed to construct virtual folder, " +
                    "type:" + m_type.getName() + " id:" + id + " location:" +
                    result, ex);
        }
    }

    /**
     * Resolves the request's site with fetchSiteContext and builds the copy through the cache,
     * like the siteId form.
     */
    @Instrumented("sos.access.copyVirtualFolder")
    @StructuredLogging("sos.access.copyVirtualFolder")
    @Override
    public File copyVirtualFolder(String id) {
        return copyVirtualFolder(fetchSiteContext(), id);
    }

    /**
     * The site id used for the lookup and for logging is read with Optional.get, so the context
     * must carry one after strict validation.
     */
    public File copyVirtualFolder(ISosSiteContext siteContext, String id) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(id), "id is null or empty");
        init();
        SosUtils.addDataInStructuredLogger(m_type.getName(), id);

        validateSiteContextStrict(siteContext, id);
        Map<Path, File> fileList = null;
        File result = null;
        try {
            fileList = getVirtualFolderFileList(siteContext, id);
        } catch (VirtualFolderNotFoundException ex) {
            m_logger.error("the virtual folder does not exist, siteId:{} type:{} id:{}",
                    siteContext.getSiteId().get(), m_type.getName(), id);
            return null;
        }
        try {
            result = m_cache.constructVirtualFolder(siteContext, m_type.getName(), id, fileList, false);
            StructuredLogger.addData("file", result);
            return result;
        } catch (Exception ex) {
            m_logger.error("failed to construct virtual folder, type:{} id:{}, location:{}",
                    m_type.getName(), id, result, ex);
            throw new RuntimeException("failed to construct virtual folder, " +
                "type:" + m_type.getName() + " id:" + id + " location:" +
                result, ex);
        }
    }

    /**
     * @param siteId
     * @param src
     * @return the id of the created virtual folder
     */
    @Override
    @Deprecated
    public String putVirtualFolder(int siteId, File src) {
        Preconditions.checkArgument(src.exists(), "src does not exist");
        Preconditions.checkArgument(src.isDirectory(), "src is not a directory");
        init();

        // Each regular file under src, at any depth, is stored as its own item through putFile,
        // and its path relative to src is recorded with the new file id. Directories are not
        // recorded, so empty subdirectories are not kept.
        List<FileRequestMetadata> fileList = new ArrayList<>();
        try {
            Files.walkFileTree(src.toPath(), new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                    String fileId = putFile(file.toFile());
                    FileRequestMetadata.Builder fileMetadataBuilder = FileRequestMetadata
                            .builder()
                            .withId(fileId)
                            .withRelativePath(src.toPath().relativize(file));
                    fileList.add(fileMetadataBuilder.build());
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException ex) {
            // If the walk fails, files already stored keep their ids, and no folder record is
            // created.
            m_logger.error("failed to walk throught the src folder, type:{} filepath:{}",
                    m_type.getName(), src);
            throw new RuntimeException("failed to walk throught the src folder, " +
                    "type:" + m_type.getName() + " filepath:" + src);
        }

        // The folder record gets its own new id, separate from its members' ids, and is registered
        // with the virtual-folder manager under the type name and site id.
        String id = m_type.generateId();
        FolderRequestMetadata.Builder folderMetadataBuilder = FolderRequestMetadata
                .builder()
                .withSiteId(siteId)
                .withId(id)
                .withFiles(fileList);
        m_virtualFolderManager.createVirtualFolder(m_type.getName(), folderMetadataBuilder.build());

        SosUtils.addDataInStructuredLogger(m_type.getName(), siteId, id, src);
        return id;
    }

    /**
     * Context-free entry that takes the site from the current request through fetchSiteContext.
     */
    @Instrumented("sos.access.putVirtualFolder")
    @StructuredLogging("sos.access.putVirtualFolder")
    @Override
    public String putVirtualFolder(File src) {
        return putVirtualFolder(fetchSiteContext(), src);
    }

    public String putVirtualFolder(ISosSiteContext siteContext, File src) {
        Preconditions.checkArgument(src.exists(), "src does not exist");
        Preconditions.checkArgument(src.isDirectory(), "src is not a directory");
        init();

        validateSiteContextStrict(siteContext, null);

        List<FileRequestMetadata> fileList = new ArrayList<>();
        try {
            Files.walkFileTree(src.toPath(), new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                    // Member files are stored with the same context as the folder record, so
                    // members and folder belong to one site.
                    String fileId = putFile(siteContext, file.toFile());
                    FileRequestMetadata.Builder fileMetadataBuilder = FileRequestMetadata
                        .builder()
                        .withId(fileId)
                        .withRelativePath(src.toPath().relativize(file));
                    fileList.add(fileMetadataBuilder.build());
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException ex) {
            m_logger.error("failed to walk throught the src folder, type:{} filepath:{}",
                    m_type.getName(), src);
            throw new RuntimeException("failed to walk throught the src folder, " +
                "type:" + m_type.getName() + " filepath:" + src);
        }

        String id = m_type.generateId();
        // Both the numeric site id and the luid are read with Optional.get, so the context must
        // carry both.
        int siteId = siteContext.getSiteId().get();
        String siteLuid = siteContext.getSiteLuid().get();
        FolderRequestMetadata.Builder folderMetadataBuilder = FolderRequestMetadata
            .builder()
            .withSiteId(siteId)
            .withSiteLuid(siteLuid)
            .withId(id)
            .withFiles(fileList);
        m_virtualFolderManager.createVirtualFolder(m_type.getName(), folderMetadataBuilder.build());

        SosUtils.addDataInStructuredLogger(m_type.getName(), siteId, id, src);
        return id;
    }

    /**
     * Update a virtual folder
     *
     * @param id
     * @param filesToDelete the relative paths of the files to delete
     * @param filesToAdd the files to add, the key is relative path
     * @return true if the update succeeded, otherwise false
     */
    @Instrumented("sos.access.updateVirtualFolder")
    @StructuredLogging("sos.access.updateVirtualFolder")
    @Override
    @Deprecated
    public boolean updateVirtualFolder(int siteId, String id, List<Path> filesToDelete, Map<Path, File> filesToAdd) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(id), "id is null or empty");
        init();
        SosUtils.addDataInStructuredLogger(m_type.getName(), siteId, id);

        // Deletion entries carry only a relative path and no file id.
        Set<FileRequestMetadata> toDeleteFileList = new HashSet<>();
        if (filesToDelete != null) {
            for (Path filePath : filesToDelete) {
                FileRequestMetadata.Builder fileMetadataBuilder = FileRequestMetadata.builder().withRelativePath(filePath);
                toDeleteFileList.add(fileMetadataBuilder.build());
            }
        }

        Set<FileRequestMetadata> toAddFileList = new HashSet<>();
        if (filesToAdd != null) {
            for (Path filePath : filesToAdd.keySet()) {
                // Keys must be relative because they become paths inside the folder; an absolute
                // key throws before that key's file is stored.
                if (filePath.isAbsolute()) {
                    m_logger.error("the file path to add is absolute, should be relative path, type:{} folderid:{} filepath:{} file:{}",
                            m_type.getName(), id, filePath, filesToAdd.get(filePath));
                    throw new RuntimeException("the path of the file to add is absolute, should be relative path ");
                }
                // Each added file is first stored as a new item, so the manager receives ids that
                // already exist in storage.
                String fileId = putFile(filesToAdd.get(filePath));

                FileRequestMetadata.Builder fileMetadataBuilder = FileRequestMetadata
                        .builder()
                        .withId(fileId)
                        .withRelativePath(filePath);
                toAddFileList.add(fileMetadataBuilder.build());
            }
        }

        StructuredLogger.addData("toDeleteFileCount", toDeleteFileList.size());
        StructuredLogger.addData("toAddFileCount", toAddFileList.size());

        boolean result = false;
        try {
            // If the manager throws, the newly stored files are deleted again and the error is
            // rethrown wrapped. A false result is returned as is, without that deletion.
            result = m_virtualFolderManager.updateVirtualFolder(m_type.getName(), id, siteId, NULL_SITE_LUID, toDeleteFileList, toAddFileList);
        } catch (Exception ex) {
            for (FileRequestMetadata file : toAddFileList) {
                // Uses the context-free delete, so removal goes through getSiteContext's context.
                delete(file.getId());
            }
            m_logger.error("failed in updatevirtualfolder, virtualfoldermanager:{}, type:{}, id:{}",
                    m_virtualFolderManager.getName(), m_type.getName(), id);
            throw new RuntimeException("Failed in updatevirtualfolder", ex);
        }

        StructuredLogger.addData("result", result);
        return result;
    }

    /**
     * Context-free entry that uses the request's site from fetchSiteContext.
     */
    @Instrumented("sos.access.updateVirtualFolder")
    @StructuredLogging("sos.access.updateVirtualFolder")
    @Override
    public boolean updateVirtualFolder(String id, List<Path> filesToDelete, Map<Path, File> filesToAdd) {
        return updateVirtualFolder(fetchSiteContext(), id, filesToDelete, filesToAdd);
    }

    public boolean updateVirtualFolder(ISosSiteContext siteContext, String id, List<Path> filesToDelete, Map<Path, File> filesToAdd) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(id), "id is null or empty");
        init();
        SosUtils.addDataInStructuredLogger(m_type.getName(), id);

        validateSiteContextStrict(siteContext,id);

        Set<FileRequestMetadata> toDeleteFileList = new HashSet<>();
        if (filesToDelete != null) {
            for (Path filePath : filesToDelete) {
                FileRequestMetadata.Builder fileMetadataBuilder = FileRequestMetadata.builder().withRelativePath(filePath);
                toDeleteFileList.add(fileMetadataBuilder.build());
            }
        }

        Set<FileRequestMetadata> toAddFileList = new HashSet<>();
        if (filesToAdd != null) {
            for (Path filePath : filesToAdd.keySet()) {
                if (filePath.isAbsolute()) {
                    m_logger.error("the file path to add is absolute, should be relative path, type:{} folderid:{} filepath:{} file:{}",
                            m_type.getName(), id, filePath, filesToAdd.get(filePath));
                    throw new RuntimeException("the path of the file to add is absolute, should be relative path ");
                }
                String fileId = putFile(siteContext, filesToAdd.get(filePath));

                FileRequestMetadata.Builder fileMetadataBuilder = FileRequestMetadata
                    .builder()
                    .withId(fileId)
                    .withRelativePath(filePath);
                toAddFileList.add(fileMetadataBuilder.build());
            }
        }

        StructuredLogger.addData("toDeleteFileCount", toDeleteFileList.size());
        StructuredLogger.addData("toAddFileCount", toAddFileList.size());

        boolean result = false;
        try {
            // Passes both the id and the luid of the context, where the siteId overload passes
            // NULL_SITE_LUID.
            result = m_virtualFolderManager.updateVirtualFolder(m_type.getName(), id, siteContext.getSiteId().get(), siteContext.getSiteLuid().get(), toDeleteFileList, toAddFileList);
        } catch (Exception ex) {
            for (FileRequestMetadata file : toAddFileList) {
                // Rollback deletes go through the same context that stored the files.
                delete(siteContext, file.getId());
            }
            m_logger.error("failed in updatevirtualfolder, virtualfoldermanager:{}, type:{}, id:{}",
                m_virtualFolderManager.getName(), m_type.getName(), id);
            throw new RuntimeException("Failed in updatevirtualfolder", ex);
        }

        StructuredLogger.addData("result", result);
        return result;
    }

    /**
     * Delete a virtual folder
     *
     * @param siteId
     * @param id
     * @return true if the delete succeeded, otherwise false
     */
    @Instrumented("sos.access.deleteVirtualFolder")
    @StructuredLogging("sos.access.deleteVirtualFolder")
    @Override
    @Deprecated
    public boolean deleteVirtualFolder(int siteId, String id) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(id), "id is null or empty");
        init();
        SosUtils.addDataInStructuredLogger(m_type.getName(), siteId, id);

        // The folder record is read before it is deleted, so its member ids are still known
        // afterwards. Members are then deleted one at a time, and a failed member delete is only
        // logged.
        boolean deleteResult = false;
        try {
            FolderResponseMetadata folderMetadata = m_virtualFolderManager.getVirtualFolder(m_type.getName(), id, siteId);
            // A false result from the manager still lets the member deletions run, and the method
            // then returns false.
            deleteResult = m_virtualFolderManager.deleteVirtualFolder(m_type.getName(), id, siteId);
            if (!deleteResult) {
                m_logger.info("the virtual folder has already been deleted, type:{}, id:{}", m_type.toString(), id);
            }
            for (FileResponseMetadata fileMetadata : folderMetadata.getFiles()) {
                try {
                    delete(fileMetadata.getId());
                } catch (Exception ex) {
                    m_logger.warn("Failed to delete file, type:{} folderid:{} fileid:{} filepath:{}",
                            m_type.getName(), id, fileMetadata.getId(), fileMetadata.getRelativePath());
                }
            }
        } catch (VirtualFolderNotFoundException ex) {
            // An unknown folder returns false, but the finally below still runs and asks providers
            // and the cache to drop their copies for this id.
            m_logger.info("the virtual folder has already been deleted, type:{}, id:{}", m_type.toString(), id);
            return false;
        } finally {
            // Runs on every exit, including the not-found return and exceptions, so providers and
            // the cache drop their built copies of the folder even when its record is gone.
            for (AbstractProviderV2 provider : m_providers) {
                try {
                    provider.deleteVirtualFolder(DUMMY_SITECONTEXT, m_type.getName(), id);
                } catch (Exception ex) {
                    m_logger.warn("failed in deleteVirtualFolder, provider:{}, type:{}, id:{}",
                            provider.getName(), m_type.getName(), id);
                }
            }

            // Provider failures above are caught and logged, while an exception from the cache
            // here leaves the method.
            m_cache.deleteVirtualFolder(DUMMY_SITECONTEXT, m_type.getName(), id);
        }

        StructuredLogger.addData("result", deleteResult);
        return deleteResult;
    }

    /**
     * Context-free entry that resolves the request's site through fetchSiteContext.
     */
    @Instrumented("sos.access.deleteVirtualFolder")
    @StructuredLogging("sos.access.deleteVirtualFolder")
    @Override
    public boolean deleteVirtualFolder(String id) {
        return deleteVirtualFolder(fetchSiteContext(), id);
    }

    public boolean deleteVirtualFolder(ISosSiteContext siteContext, String id) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(id), "id is null or empty");
        init();
        SosUtils.addDataInStructuredLogger(m_type.getName(), id);

        // Strict validation comes first because the site id below is read with Optional.get.
        validateSiteContextStrict(siteContext, id);
        int siteId = siteContext.getSiteId().get();
        boolean deleteResult = false;
        try {
            FolderResponseMetadata folderMetadata = m_virtualFolderManager.getVirtualFolder(m_type.getName(), id, siteId);
            deleteResult = m_virtualFolderManager.deleteVirtualFolder(m_type.getName(), id, siteId);
            if (!deleteResult) {
                m_logger.info("the virtual folder has already been deleted, type:{}, id:{}", m_type.toString(), id);
            }
            for (FileResponseMetadata fileMetadata : folderMetadata.getFiles()) {
                try {
                    delete(siteContext, fileMetadata.getId());
                } catch (Exception ex) {
                    m_logger.warn("Failed to delete file, type:{} folderid:{} fileid:{} filepath:{}",
                        m_type.getName(), id, fileMetadata.getId(), fileMetadata.getRelativePath());
                }
            }
        } catch (VirtualFolderNotFoundException ex) {
            m_logger.info("the virtual folder has already been deleted, type:{}, id:{}", m_type.toString(), id);
            return false;
        } finally {
            for (AbstractProviderV2 provider : m_providers) {
                try {
                    provider.deleteVirtualFolder(siteContext, m_type.getName(), id);
                } catch (Exception ex) {
                    m_logger.warn("failed in deleteVirtualFolder, provider:{}, type:{}, id:{}",
                        provider.getName(), m_type.getName(), id);
                }
            }
            // Providers and the cache use the given context when dropping the folder copies.
            m_cache.deleteVirtualFolder(siteContext, m_type.getName(), id);
        }
        StructuredLogger.addData("result", deleteResult);
        return deleteResult;
    }

    /**
     * Export an item (file, folder or virtual folder)
     *
     * @param siteId
     * @param id
     * @param itemType
     * @return the exported item, null if the item does not exist
     */
    @Instrumented("sos.access.exportItem")
    @StructuredLogging("sos.access.exportItem")
    @Override
    @Deprecated
    public File exportItem(int siteId, String id, ItemType itemType) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(id), "id is null or empty");
        Preconditions.checkArgument(itemType != null, "itemType is null");
        init();
        SosUtils.addDataInStructuredLogger(m_type.getName(), siteId, id);
        StructuredLogger.addData("itemtype", itemType);

        // Files and folders come back as shared read-only paths from getFile and getFolder, while
        // a virtual folder is rebuilt as a copy; siteId is only used in the virtual-folder branch.
        File result = null;
        switch (itemType) {
            case FILE:
                result = getFile(id);
                break;
            case FOLDER:
                result = getFolder(id);
                break;
            case VIRTUAL_FOLDER:
                result = copyVirtualFolder(siteId, id);
                break;
            default:
                throw new RuntimeException("invalid itemType in exportItem, itemtype:" + itemType + " type:" + m_type.getName() + " id:" + id);
        }

        StructuredLogger.addData("file", result);
        return result;
    }

    @Instrumented("sos.access.exportItem")
    @StructuredLogging("sos.access.exportItem")
    @Override
    public File exportItemWithSiteContext(ISosSiteContext siteContext, String id, ItemType itemType) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(id), "id is null or empty");
        Preconditions.checkArgument(itemType != null, "itemType is null");
        init();
        SosUtils.addDataInStructuredLogger(m_type.getName(), id);
        // Checked with the lenient validation here; the VIRTUAL_FOLDER branch applies the strict
        // check again inside copyVirtualFolder.
        validateSiteContext(siteContext, id);
        StructuredLogger.addData("itemtype", itemType);

        File result = null;
        switch (itemType) {
            case FILE:
                result = getFile(siteContext, id);
                break;
            case FOLDER:
                result = getFolder(siteContext, id);
                break;
            case VIRTUAL_FOLDER:
                result = copyVirtualFolder(siteContext, id);
                break;
            default:
                throw new RuntimeException("invalid itemType in exportItem, itemtype:" + itemType + " type:" + m_type.getName() + " id:" + id);
        }

        StructuredLogger.addData("file", result);
        return result;
    }

    /**
     * Import a file, folder or virtual folder for the specified site
     *
     * @param siteId
     * @param src
     * @param itemType
     * @return the id of the imported item
     */
    @Instrumented("sos.access.importItem")
    @StructuredLogging("sos.access.importItem")
    @Override
    @Deprecated
    public String importItem(int siteId, File src, ItemType itemType) {
        Preconditions.checkArgument(src != null, "src is null");
        Preconditions.checkArgument(itemType != null, "itemType is null");
        init();

        // Dispatches on the item type. Only VIRTUAL_FOLDER uses siteId; FILE and FOLDER go through
        // the context-free put methods.
        String result = null;
        switch (itemType) {
            case FILE:
                result = putFile(src);
                break;
            case FOLDER:
                result = putFolder(src);
                break;
            case VIRTUAL_FOLDER:
                result = putVirtualFolder(siteId, src);
                break;
            default:
                throw new RuntimeException("invalid itemType in importItem, itemtype:" + itemType + " type:" + m_type.getName() + " src:" + src);
        }

        SosUtils.addDataInStructuredLogger(m_type.getName(), siteId, result, src);
        StructuredLogger.addData("itemtype", itemType);
        return result;
    }

    @Instrumented("sos.access.importItem")
    @StructuredLogging("sos.access.importItem")
    @Override
    public String importItemWithSiteContext(ISosSiteContext siteContext, File src, ItemType itemType) {
        Preconditions.checkArgument(src != null, "src is null");
        Preconditions.checkArgument(itemType != null, "itemType is null");
        init();

        String result = null;
        // Every branch passes the given context, so the item is stored for that site whatever its
        // kind.
        switch (itemType) {
            case FILE:
                result = putFile(siteContext, src);
                break;
            case FOLDER:
                result = putFolder(siteContext, src);
                break;
            case VIRTUAL_FOLDER:
                result = putVirtualFolder(siteContext, src);
                break;
            default:
                throw new RuntimeException("invalid itemType in importItem, itemtype:" + itemType + " type:" + m_type.getName() + " src:" + src);
        }

        SosUtils.addDataInStructuredLogger(m_type.getName(), result, src);
        StructuredLogger.addData("itemtype", itemType);
        return result;
    }

    /**
     * Resolve the location (i.e. fileLocator) from an id
     *
     * @param id
     * @return the fileLocator
     */
    @Instrumented("sos.access.resolveFolderLocation")
    @StructuredLogging("sos.access.resolveFolderLocation")
    @Override
    public String resolveFolderLocation(String id) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(id), "id is null or empty");
        init();
        SosUtils.addDataInStructuredLogger(m_type.getName(), id);

        // Only a context-free form exists. The first provider returning a non-null locator wins,
        // and null means no provider could resolve the id.
        ISosSiteContext siteContext = getSiteContext();
        validateSiteContext(siteContext, id);
        String result = null;
        for (AbstractProviderV2 provider : m_providers) {
            result = provider.resolveFolderLocation(siteContext, m_type.getName(), id);
            if (result != null) {
                break;
            }
        }

        StructuredLogger.addData("result", result);
        return result;
    }

    /**
     * Context-free entry; the context comes from getSiteContext.
     */
    @Instrumented("sos.access.resolveFileLocation")
    @StructuredLogging("sos.access.resolveFileLocation")
    @Override
    public String resolveFileLocation(String id) {
        return resolveFileLocation(getSiteContext(), id);
    }

    public String resolveFileLocation(ISosSiteContext siteContext, String id) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(id), "id is null or empty");
        init();
        SosUtils.addDataInStructuredLogger(m_type.getName(), id);

        validateSiteContext(siteContext, id);
        // Same first-non-null search as resolveFolderLocation, but each provider is asked for a
        // file locator.
        String result = null;
        for (AbstractProviderV2 provider : m_providers) {
            result = provider.resolveFileLocation(siteContext, m_type.getName(), id);
            if (result != null) {
                break;
            }
        }

        StructuredLogger.addData("result", result);
        return result;
    }

    /**
     * Gets the file via the appropriate storage service
     *
     * @param id ID to fetch file with; not null or empty
     *
     * @return file associated with given {@code id} or {@code null} if not found
     */
    private GetResponse getFileInternal(ISosSiteContext siteContext, String id) {
        GetResponse response = getInternal(siteContext, id);
        if (response == null) {
            return null;
        }
        // A directory found under a file id counts as not found. A TEMP download of it is deleted
        // first so the rejected content does not stay on disk.
        if (!response.m_file.isFile()) {
            cleanup(response);
            return null;
        }
        return response;
    }

    /**
     * Gets the folder via the appropriate storage service
     *
     * @param id ID to fetch file with; not null or empty
     *
     * @return folder associated with given {@code id} or {@code null} if not found
     */
    private GetResponse getFolderInternal(ISosSiteContext siteContext, String id) {
        GetResponse response = getInternal(siteContext, id);
        if (response == null) {
            return null;
        }
        // A plain file found under a folder id counts as not found, with the same TEMP cleanup
        // before returning null.
        if (!response.m_file.isDirectory()) {
            cleanup(response);
            return null;
        }
        return response;
    }

    /**
     * Gets the file or folder.
     *
     * @param id file or folder ID
     *
     * @return file or folder
     */
    @Instrumented("sos.access.getInternal")
    private GetResponse getInternal(ISosSiteContext siteContext, String id) {
        // Each pass waits for any running operation on the id and then checks the cache. On a miss
        // it tries to take the in-progress mark, and a failed mark loops back until
        // m_retryAttempts is exceeded. For example, with 2 attempts the third failed mark throws.
        // Once holding the mark, it rechecks the cache, then asks providers for a local copy, then
        // downloads. The mark is cleared in the finally on every exit.
        int count = 0;
        Instrumentation.meter("sos.access.getInternal.cache.accesstotal." + m_type.getName());
        while (true) {
            // The wait comes first on every pass, including retries after a failed mark, so
            // retries are paced by waitForProgress instead of spinning.
            waitForProgress(siteContext, id);

            File cached = m_cache.get(siteContext, m_type.getName(), id);
            if (cached != null) {
                Instrumentation.meter("sos.access.getInternal.cache.hit." + m_type.getName());
                return new GetResponse(cached, Location.CACHE);
            }

            if (!m_cache.markInProgress(siteContext, m_type.getName(), id)) {
                m_logger.debug("{} is in progress; attempt {} of {}.", id, count, m_retryAttempts);
                if (++count > m_retryAttempts) {
                    throw new RuntimeException("unable to gain exclusive access to " + m_type.getName() + "/" + id);
                }
                continue;
            }

            File dest = null;
            try {
                // Rechecked under the mark because another caller may have filled the cache
                // between the first check and taking the mark; without this the content would be
                // downloaded a second time.
                cached = m_cache.get(siteContext, m_type.getName(), id);
                if (cached != null) {
                    Instrumentation.meter("sos.access.getInternal.cache.hit." + m_type.getName());
                    m_logger.debug("found content in cache id:{}", id);
                    return new GetResponse(cached, Location.CACHE);
                }
                for (AbstractProviderV2 provider : m_providers) {
                    // A provider-local copy is returned as LOCAL and is not added to the cache by
                    // this method.
                    File local = provider.get(siteContext, m_type.getName(), id);
                    if (local != null) {
                        return new GetResponse(local, Location.LOCAL);
                    }
                }
                // dest is assigned before any download so the catch below can cancel the prepared
                // location if a later step throws.
                dest = m_cache.prepareInjection(siteContext, m_type.getName(), id);
                for (AbstractProviderV2 provider : m_providers) {
                    if (provider.download(siteContext, m_type.getName(), id, dest)) {
                        m_logger.debug("downloaded content, type:{}, id: {}, destPath:{}",
                                m_type.getName(), id, dest.toString());
                        // The cache is queried again after completeInjection. If it now holds the
                        // id the result is CACHE; otherwise the returned path is a TEMP download
                        // that callers must remove through cleanup.
                        File actual = m_cache.completeInjection(siteContext, m_type.getName(), id, dest);
                        return new GetResponse(actual, m_cache.get(siteContext, m_type.getName(), id) == null
                                ? Location.TEMP
                                : Location.CACHE);
                    } else {
                        m_logger.debug("failed to download content with provider {}, type:{}, id: {}, destPath:{}",
                                provider.getName(), m_type.getName(), id, dest.toString());
                    }
                }
                // No provider filled the prepared location, so it is not injected.
                m_cache.cancelInjection(siteContext, m_type.getName(), id, dest);
            } catch (Exception e) {
                // A failure while cancelling is only logged, so the original exception is the one
                // rethrown.
                if (dest != null) {
                    try {
                        m_cache.cancelInjection(siteContext, m_type.getName(), id, dest);
                    } catch (Exception ex) {
                        m_logger.warn("failed to cancel injection of {}", id, ex);
                    }
                }
                m_logger.error("failed to get content type:{}, id:{}", m_type.getName(), id, e);
                throw Throwables.propagate(e);
            } finally {
                try {
                    // A failure while clearing the mark is only logged, so it cannot replace the
                    // return value or the original exception.
                    m_cache.clearInProgress(siteContext, m_type.getName(), id);
                } catch (Exception e) {
                    m_logger.warn("failed to clear in-progress for {}", id, e);
                }
            }
            // Reached only when no provider could download: the prepared location has been
            // cancelled, the mark cleared, and null reports the id as missing.
            return null;
        }
    }

    /**
     * Uploads a file or folder via the providers and caches it when needed.
     * @param src
     * @return the id
     */
    private String putInternal(ISosSiteContext siteContext, File src) {
        // The id is generated before any upload so every provider stores the content under the
        // same id.
        String id = m_type.generateId();

        if (isWriteToSecondaries()) {
            // MDC is thread-local, so the caller's logging context is copied and installed on each
            // executor thread; getCopyOfContextMap can return null when the caller has none, hence
            // the check.
            Map<String, String> parentMDC = MDC.getCopyOfContextMap();

            List<CompletableFuture<?>> futures = new ArrayList<>();
            for (AbstractProviderV2 provider : m_providers) {
                 // One task per provider, the first one included, all running on m_executorService
                 // at the same time.
                 futures.add(CompletableFuture.runAsync(() -> {
                    if (parentMDC != null) {
                        MDC.setContextMap(parentMDC);
                    }

                    provider.upload(siteContext, m_type.getName(), id, src);
                }, m_executorService));
            }

            try {
                // allOf completes once every upload has finished. get then rethrows any task
                // failure inside an ExecutionException, which is wrapped again here, so no id is
                // returned.
                CompletableFuture<Void> combinedFutures = CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]));
                combinedFutures.get();
            } catch (Exception ex) {
                m_logger.warn("Failed to upload", ex);
                throw new RuntimeException(ex);
            }
        } else {
            // Without secondary writes only the first provider receives the content, and the call
            // runs on the caller's thread.
            m_providers.get(0).upload(siteContext, m_type.getName(), id, src);
        }

        // Cache the content when no provider holds a local copy of it.
        putIntoTheCacheIfNeeded(siteContext, id, src);

        return id;

    }

    /**
     * Generates the id, then asks only the first provider for a final location and a working
     * location. If either is null, one cache-prepared location replaces whichever is missing, and
     * the in-cache flags record which, so upload later retains the cache injection instead of
     * caching the content. Example: dest from the provider but no working location gives
     * workingDest = cache location, workingDestInCache true and inCache false.
     */
    private Injection injectInternal(ISosSiteContext siteContext, boolean folder) {
        final String id = m_type.generateId();
        File dest = null;
        File workingDest = null;
        boolean inCache = false;
        boolean workingDestInCache = false;
        // Validated with the freshly generated id before any location is reserved.
        validateSiteContext(siteContext, id);
        dest = m_providers.get(0).inject(siteContext, m_type.getName(), id, folder);
        workingDest = m_providers.get(0).getWorkingDest(siteContext, m_type.getName(), id, folder);
        if (dest == null || workingDest == null) {
            File cacheDest = m_cache.prepareInjection(siteContext, m_type.getName(), id);
            if (cacheDest == null) {
                throw new RuntimeException("failed to get a valid injection location");
            }
            if (dest == null) {
                m_logger.info("using cacheDest for dest {}", cacheDest);
                dest = cacheDest;
                inCache = true;
            }
            if (workingDest == null) {
                m_logger.info("using cacheDest for workingDest {}", cacheDest);
                workingDest = cacheDest;
                workingDestInCache = true;
            }
        }
        return new Injection(this, id, new Injection.Locations(dest, inCache, workingDest, workingDestInCache), siteContext);
    }

    /**
     * Uploads the content of the given injection to the providers and caches it when needed.
     *
     * @param injection injection holding the id and the content locations
     */
    @Override
    @StructuredLogging("sos.access.finishinjection")
    public void upload(Injection injection) {
        Preconditions.checkArgument(injection != null, "injection is null");
        Preconditions.checkArgument(injection.getId() != null, "id in injection is null");
        Preconditions.checkArgument(injection.getDest() != null, "Dest in injection is null");
        Preconditions.checkArgument(injection.getWorkingDest() != null, "WorkingDest in injection is null");
        init();

        // Content is taken from the working location if the first provider sees content there,
        // else from the final location. If neither has content, the call returns without
        // uploading. The in-cache flag follows whichever location was chosen.
        final String id = injection.getId();
        File dest = injection.getWorkingDest();
        SosUtils.addDataInStructuredLogger(m_type.getName(), id, dest);

        ISosSiteContext siteContext = injection.getSiteContext();
        validateSiteContext(siteContext, id);
        int siteId = siteContext.getSiteId().isPresent() ? siteContext.getSiteId().get() :
            SiteIsolationHelper.getGlobalSiteId();

        boolean inCache = injection.getLocations().isWorkingDestInCache();
        boolean hasContent = m_providers.get(0).hasContent(dest);
        if (!hasContent) {
            dest = injection.getDest();
            inCache = injection.getLocations().isInCache();
            hasContent = m_providers.get(0).hasContent(dest);
            if (!hasContent) {
                return;
            }
        }

        boolean wasUploaded = false;
        if (isWriteToSecondaries()) {
            AbstractProviderV2 primary = m_providers.get(0);
            List<AbstractProviderV2> providersForParallelExecution;
            // A file-based primary finishes its injection first, on this thread. If it then
            // returns a local path for the id, that path becomes the source for the other
            // providers, which run in parallel. With a primary that is not file-based, every
            // provider including the primary runs in parallel on the original location.
            if (primary.isFileBased()) {
                wasUploaded |= primary.finishInjection(siteContext, m_type.getName(), id, dest);
                File providerDest = primary.get(siteContext, m_type.getName(), id);
                if (providerDest != null) {
                    dest = providerDest;
                }
                providersForParallelExecution = m_providers.stream().skip(1).collect(Collectors.toList());
            } else {
                providersForParallelExecution = m_providers;
            }
            File srcLoc = dest;

            List<CompletableFuture<Boolean>> futures = new ArrayList<>();
            Map<String, String> parentMDC = MDC.getCopyOfContextMap();
            for (AbstractProviderV2 provider : providersForParallelExecution) {
                 futures.add(CompletableFuture.supplyAsync(() -> {
                    if (parentMDC != null) {
                        MDC.setContextMap(parentMDC);
                    }
                    // Inside a task, a file-based provider uploads from the source path and counts
                    // as done, while any other provider finishes its own injection and reports
                    // whether it took the content.
                    if (provider.isFileBased()) {
                        provider.upload(siteContext, m_type.getName(), id, srcLoc);
                        return true;
                    } else {
                        return provider.finishInjection(siteContext, m_type.getName(), id, srcLoc);
                    }
                }, m_executorService));
            }

            try {
                CompletableFuture<Void> combinedFutures = CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]));
                combinedFutures.get();
            } catch (Exception ex) {
                m_logger.warn("Failed to upload", ex);
                throw new RuntimeException(ex);
            }
            // The upload counts if the primary or any task returned true; getNow(false) does not
            // block here because allOf has already completed.
            wasUploaded |= futures.stream().anyMatch(f -> f.getNow(false));
        } else {
            wasUploaded = m_providers.get(0).finishInjection(siteContext, m_type.getName(), id, dest);
        }

        // When nothing took the content, nothing is cached and the injection locations are left as
        // they are.
        if (!wasUploaded) {
            return;
        }

        // Content already in a cache-prepared location is retained in place; otherwise it is
        // cached only when no provider keeps a local copy.
        if (inCache) {
            m_cache.retainInjection(siteContext, m_type.getName(), id, dest);
        } else {
            putIntoTheCacheIfNeeded(siteContext, id, dest);
        }
    }

    /**
     * Chooses the context for context-free calls: the dummy context without isolation, the global
     * context for types that SiteIsolationHelper marks as global, otherwise the current request's
     * site.
     */
    private ISosSiteContext getSiteContext() {
        if (m_siteIsolationEnabled) {
            if (SiteIsolationHelper.isGlobalType(m_type.getName())) {
                return SiteIsolationHelper.getGlobalSiteContext();
            }
            return fetchSiteContext();
        }
        // return DUMMY_SITECONTEXT if siteIsolation is not enabled
        return DUMMY_SITECONTEXT;
    }

    /**
     * Builds a context from the request-scoped service. A luid is required, and its absence throws
     * IllegalArgumentException. The numeric site id is optional; without it the context is built
     * from the luid alone.
     */
    private ISosSiteContext fetchSiteContext() {
        Optional<String> siteContextLuid = m_siteContextProviderService.getCurrentSiteLuid();
        if (!siteContextLuid.isPresent()) {
            m_logger.error("no site context present for the request!");
            throw new IllegalArgumentException("no site context present for the request!");
        }
        Optional<Integer> siteContextId = m_siteContextProviderService.getCurrentSiteId();
        if(siteContextId.isPresent()) {
            return new SosSiteContext(siteContextId.get(), siteContextLuid.get());
        } else {
            return new SosSiteContext(siteContextLuid.get());
        }
    }

    /**
     * Check used by the file, folder and injection operations; it does nothing without isolation.
     */
    private void validateSiteContext(ISosSiteContext siteContext, String id) {
        if (m_siteIsolationEnabled) {
            SiteIsolationHelper.validateSiteContext(siteContext, m_type.getName(), id);
        }
    }

    /**
     * Stricter check used by the context-based virtual-folder operations, which then read the
     * context's numeric site id with Optional.get.
     */
    private void validateSiteContextStrict(ISosSiteContext siteContext, String id) {
        if (m_siteIsolationEnabled) {
            SiteIsolationHelper.validateSiteContextStrict(siteContext, m_type.getName(), id);
        }
    }

    /**
     * && binds tighter than ||, so exactly one clause applies depending on isWriteToSecondaries.
     * With secondary writes, the content is cached only if no provider returns a local path.
     * Without them only the first provider is asked, matching putInternal's single upload.
     * Example: two providers where only the second returns a path for the id means nothing is
     * cached with secondary writes.
     */
    private void putIntoTheCacheIfNeeded(ISosSiteContext siteContext, String id, File file) {
        if (isWriteToSecondaries() && m_providers.stream().allMatch(p -> p.get(siteContext, m_type.getName(), id) == null) ||
                !isWriteToSecondaries() && m_providers.get(0).get(siteContext, m_type.getName(), id) == null) {
            m_cache.put(siteContext, m_type.getName(), id, file);
        }
    }

    /**
     * Cleans up temporary files recursively.
     *
     * @param response response to be cleaned up
     */
    private void cleanup(GetResponse response) {
        // Only TEMP responses are deleted; cache entries and provider-local files are shared and
        // must stay on disk.
        if (response.m_loc != Location.TEMP) {
            return;
        }

        try {
            // Deletes each file first and each directory after its contents, which handles both a
            // single temp file and a whole temp directory tree.
            Files.walkFileTree(response.m_file.toPath(), new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                    Files.delete(file);
                    return FileVisitResult.CONTINUE;
                }
                @Override
                public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                    Files.delete(dir);
                    return FileVisitResult.CONTINUE;
                }
            });
            // Does nothing when the walk has already removed the root.
            Files.deleteIfExists(response.m_file.toPath());
        } catch (IOException e) {
            // A failed cleanup is only logged, without the exception, and the caller's operation
            // still returns its result.
            m_logger.warn("failed to clean up temporary at {}", response.m_file);
        }
    }

    /**
     * Wait for an already in-progress operation on the item to complete.
     */
    private void waitForProgress(ISosSiteContext siteContext, String id) {
        // Without a configured timeout the cache's untimed wait is used. With one, a false return
        // from the timed wait throws; for example, a timeout of 5000 gives up after waiting up to
        // 5000 ms on this id. Interruption is logged and rethrown as an unchecked exception.
        try {
            if (m_progressRetryTimeout == null) {
                m_cache.waitForProgress(siteContext, m_type.getName(), id);
            } else if (!m_cache.waitForProgress(siteContext, m_type.getName(), id, m_progressRetryTimeout, TimeUnit.MILLISECONDS)) {
                throw new RuntimeException("unable to gain exclusive access to " + m_type.getName() + "/" + id);
            }
        } catch (InterruptedException e) {
            m_logger.warn("Interrupted waiting for {}", id);
            throw Throwables.propagate(e);
        }
    }

    /**
     * Maps each member's relative path to a local file obtained through the context-free getFile.
     * An absolute path or a missing member aborts the whole lookup with a RuntimeException.
     * VirtualFolderNotFoundException from the manager passes through to the callers, which turn it
     * into null.
     */
    @VisibleForTesting
    private Map<Path, File> getVirtualFolderFileList(int siteId, String id) {
        Map<Path, File> fileList = new HashMap<>();
        FolderResponseMetadata folderMetadata = m_virtualFolderManager.getVirtualFolder(m_type.getName(), id, siteId);
        for (FileResponseMetadata fileMatadata : folderMetadata.getFiles()) {
            if (fileMatadata.getRelativePath().isAbsolute()) {
                m_logger.error("invalid meatadata in virtual folder, the file path is absolute, type:{} folderid:{} filepath:{}",
                        m_type.getName(), id, fileMatadata.getRelativePath());
                throw new RuntimeException("the path of the file to add is absolute, should be relative path ");
            }
            File filePath = getFile(fileMatadata.getId());
            if (filePath == null || !filePath.exists()) {
                m_logger.error("file not found in SOS, type:{} folderid:{}, fileid:{}",
                        m_type.getName(), id, fileMatadata.getId());
                throw new RuntimeException("file not found in SOS, fileId:" + fileMatadata.getId());
            }
            fileList.put(fileMatadata.getRelativePath(), filePath);
        }
        return fileList;
    }

    /**
     * Same as the siteId form, except that the site id and all member reads come from the given
     * context after a strict check.
     */
    @VisibleForTesting
    private Map<Path, File> getVirtualFolderFileList(ISosSiteContext siteContext, String id) {
        Map<Path, File> fileList = new HashMap<>();
        validateSiteContextStrict(siteContext, id);
        FolderResponseMetadata folderMetadata = m_virtualFolderManager.getVirtualFolder(m_type.getName(), id, siteContext.getSiteId().get());
        for (FileResponseMetadata fileMatadata : folderMetadata.getFiles()) {
            if (fileMatadata.getRelativePath().isAbsolute()) {
                m_logger.error("invalid meatadata in virtual folder, the file path is absolute, type:{} folderid:{} filepath:{}",
                    m_type.getName(), id, fileMatadata.getRelativePath());
                throw new RuntimeException("the path of the file to add is absolute, should be relative path ");
            }
            File filePath = getFile(siteContext, fileMatadata.getId());
            if (filePath == null || !filePath.exists()) {
                m_logger.error("file not found in SOS, type:{} folderid:{}, fileid:{}",
                    m_type.getName(), id, fileMatadata.getId());
                throw new RuntimeException("file not found in SOS, fileId:" + fileMatadata.getId());
            }
            fileList.put(fileMatadata.getRelativePath(), filePath);
        }
        return fileList;
    }

    /**
     * Yields access.<type name>, for example access.foo for a type named foo.
     */
    @Override
    public String toString() {
        return "access." + m_type.getName();
    }

    /**
     * Where a fetched path lives, which decides who may delete it: CACHE and LOCAL paths are
     * shared and only read, while TEMP paths are downloads that are either deleted by cleanup or
     * handed to the caller.
     */
    private enum Location {
        LOCAL,
        CACHE,
        TEMP
    }

    /**
     * False when there is no type configuration; decides whether writes go to every provider in
     * parallel or only to the first.
     */
    private boolean isWriteToSecondaries() {
        return (m_typeConfiguration != null &&
                m_typeConfiguration.getWriteToSecondaries());
    }

    /**
     * Pairs a fetched path with its Location so each caller knows whether cleanup has to delete
     * it.
     */
    private static final class GetResponse {

        final File m_file;

        final Location m_loc;

        private GetResponse(File file, Location loc) {
            m_file = file;
            m_loc = loc;
        }
    }
}
