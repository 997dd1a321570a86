package com.elverel.sos;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.DeleteObjectsRequest;
import com.amazonaws.services.s3.model.ListObjectsV2Request;
import com.amazonaws.services.s3.model.ListObjectsV2Result;
import com.amazonaws.services.s3.model.MultiObjectDeleteException;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.transfer.Download;
import com.amazonaws.services.s3.transfer.Transfer;
import com.amazonaws.services.s3.transfer.TransferManager;
import com.amazonaws.services.s3.transfer.TransferManagerBuilder;
import com.amazonaws.services.s3.transfer.Upload;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.tableau.core.config.IAppConfig;
import com.elverel.instrumentation.Instrumented;
import com.elverel.sos.interfaces.AbstractProviderV2;
import com.elverel.sos.interfaces.ISosSiteContext;
import com.elverel.sos.interfaces.ListResultV2;
import com.elverel.sos.interfaces.PathVisitResult;
import com.elverel.sos.interfaces.SosItemIdentifier;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import javax.annotation.PreDestroy;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 *
 * Abstract S3 provider that supports folders.
 *
 */
@Component
public abstract class AbstractS3Provider extends AbstractProviderV2 {

    /** Configuration key for the endpoint. */
    private static final String ENDPOINT_CONFIG_KEY = "sos.provider.s3.endpoint";
    /** Configuration key for bucket name. */
    private static final String BUCKET_CONFIG_KEY = "sos.provider.s3.bucket";
    /** Configuration key for folder name. */
    private static final String FOLDER_CONFIG_KEY = "sos.provider.s3.folder";
    /** Configuration key for max number of connections. */
    private static final String MAX_CONNECTIONS_CONFIG_KEY = "sos.provider.s3.maxConnections";
    /** Configuration key for retry count. */
    private static final String RETRIES_CONFIG_KEY = "sos.provider.s3.retries";
    /** Configuration key for max number of threads. */
    private static final String MAX_THREADS_CONFIG_KEY = "sos.provider.s3.maxThreads";
    /** Configuration key for page size used when listing items. */
    private static final String PAGE_SIZE_CONFIG_KEY = "sos.provider.s3.pageSize";
    /** The minimum upload size for a segment of a multi-part content item. */
    private static final String MIN_PART_SIZE_CONFIG_KEY = "sos.provider.s3.minimumPartSize";
    /** The number of bytes a content item must meet or exceed before it will be uploaded as a multi-part item in segments. */
    private static final String PART_THRESHOLD_CONFIG_KEY = "sos.provider.s3.partThreshold";
    /** Configuration key for read buffer hint. */
    private static final String READ_BUFFER_HINT_CONFIG_KEY = "sos.provider.s3.readBufferHint";
    /** Configuration key for write buffer hint. */
    private static final String WRITE_BUFFER_HINT_CONFIG_KEY = "sos.provider.s3.writeBufferHint";
    /** Configuration key whether gzip should be used. */
    private static final String GZIP_CONFIG_KEY = "sos.provider.s3.gzip";

    /** Metadata key for type. */
    private static final String KIND_METADATA_KEY = "kind";
    /** Metadata key for size (of file or folder). */
    private static final String SIZE_METADATA_KEY = "size";
    /* S3 Key separator */
    protected static final String S3_KEY_SEPERATOR = "/";

    /** Application context. */
    private final IAppConfig m_app;
    /** Root folder to use within bucket. */
    private String m_folder;
    /** Page size for list operations. */
    private int m_pageSize;
    /** S3 client. */
    private TransferManager m_client;

    /** The bucket we are accessing. */
    protected String m_bucket;
    /** an override boolean to disable gzip if necessary **/
    protected boolean m_disabledGzip = false;
    /** A folder suffix identifying the item. */
    protected String m_folderSuffix = "";

    private String m_endPoint = "";

    /**
     * Constructor.
     * @param nameKey the key used to retrieve the proper name of the instance.
     * @param app the application context.
     */
    @Autowired
    public AbstractS3Provider(String nameKey, final IAppConfig app) {
        super(nameKey);
        m_app = app;
    }


    /**
     * Begins initialization.
     */
    @Override
    protected void onInit() {
        // args
        m_endPoint = m_app.getString(ENDPOINT_CONFIG_KEY);
        // Endpoint, bucket, connection count, thread count and page size are required.
        // Initialization fails fast when any is missing or not positive.
        Preconditions.checkArgument(!Strings.isNullOrEmpty(m_endPoint), ENDPOINT_CONFIG_KEY + " is null or empty");

        m_bucket = m_app.getString(BUCKET_CONFIG_KEY);
        Preconditions.checkArgument(!Strings.isNullOrEmpty(m_bucket), BUCKET_CONFIG_KEY + " is null or empty");

        final int maxConnections = m_app.getInt(MAX_CONNECTIONS_CONFIG_KEY);
        Preconditions.checkArgument(maxConnections > 0, MAX_CONNECTIONS_CONFIG_KEY + " <= 0");

        final int maxThreads = m_app.getInt(MAX_THREADS_CONFIG_KEY);
        Preconditions.checkArgument(maxThreads > 0, MAX_THREADS_CONFIG_KEY + " <= 0");

        m_pageSize = m_app.getInt(PAGE_SIZE_CONFIG_KEY);
        Preconditions.checkArgument(m_pageSize > 0, PAGE_SIZE_CONFIG_KEY + " <= 0");

        // optional
        m_folder = m_app.getProperty(FOLDER_CONFIG_KEY, String.class).orElse("");

        // The configured folder loses one leading and one trailing separator, then gets the suffix
        // and a single trailing separator appended. Example: "/data/" with suffix "-x" becomes
        // "data-x/". A blank folder with suffix "-x" becomes "-x/". When both are blank, keys get
        // no root prefix.
        if (!StringUtils.isBlank(m_folder)) {
            if (m_folder.startsWith(S3_KEY_SEPERATOR)) {
                m_folder = m_folder.substring(1);
            }
            if (m_folder.endsWith(S3_KEY_SEPERATOR)) {
                m_folder = m_folder.substring(0, m_folder.length() - 1);
            }
            // m_folderSuffix is read here, so a subclass must set it, and m_disabledGzip, before
            // initialization runs.
            m_folder = m_folder + m_folderSuffix + S3_KEY_SEPERATOR;
        } else if (!StringUtils.isBlank(m_folderSuffix)) {
            m_folder = m_folderSuffix + S3_KEY_SEPERATOR;
        }

        // allow AWS SDK defaults to apply when unset
        final Long minimumPartSize = m_app.getProperty(MIN_PART_SIZE_CONFIG_KEY, Long.class).orElse(null);
        final Long partThreshold = m_app.getProperty(PART_THRESHOLD_CONFIG_KEY, Long.class).orElse(null);

        // 0 leaves the socket buffer hints at the client's default.
        final int readBuffer = m_app.getProperty(READ_BUFFER_HINT_CONFIG_KEY, Integer.class).orElse(0);
        final int writeBuffer = m_app.getProperty(WRITE_BUFFER_HINT_CONFIG_KEY, Integer.class).orElse(0);
        boolean gzip = m_app.getProperty(GZIP_CONFIG_KEY, Boolean.class).orElse(false);
        // A subclass can force gzip off regardless of configuration.
        if (m_disabledGzip) {
            gzip = false;
        }
        final ClientConfiguration clientConfiguration = new ClientConfiguration()
                .withMaxConnections(maxConnections)
                .withGzip(gzip)
                .withSocketBufferSizeHints(writeBuffer, readBuffer);
        // Without this setting the client keeps its default retry count.
        m_app.getProperty(RETRIES_CONFIG_KEY, Integer.class).ifPresent(x -> clientConfiguration.setMaxErrorRetry(x));

        // The executor factory caps concurrent transfer work at maxThreads. The shut-down setting
        // lets shutdownNow stop that pool too. A null part size or threshold leaves the SDK
        // default in place.
        m_client = TransferManagerBuilder
                .standard()
                .withMinimumUploadPartSize(minimumPartSize)
                .withMultipartUploadThreshold(partThreshold)
                .withS3Client(AmazonS3Client.builder().withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration(m_endPoint, null))
                        .withClientConfiguration(clientConfiguration).build())
                .withExecutorFactory(() -> Executors.newFixedThreadPool(maxThreads))
                .withShutDownThreadPools(true)
                .build();
    }

    @PreDestroy
    public void shutdown() {
        // Before initialization m_client has not been built, so there is nothing to shut down.
        if (!isInited()) {
            // never initialized so nothing to shutdown
            return;
        } else {
            // Stops the transfer manager and its thread pool, and also the S3 client underneath.
            m_client.shutdownNow(true /* also shutdown the s3 client */);
        }
    }

    /**
     * Downloads content identified by content type and item identifier from the
     * underlying data store to a local file referenced by the destination
     * parameter.
     * <p/>
     * If the content item does not exist for the given type and identifier, the
     * method returns null.
     * <p/>
     * This method returns a <code>PathVisitResult</code> containing the physical
     * <code>Path</code> of the downloaded content and the amount of <code>bytes</code> written
     * as part of the download operation.
     * <p/>
     * @implNote a folder is stored as a manifest object listing the keys of all of the underlying content.
     * @param siteContext the contextual options applied to such an operation.
     * @param type the type of content to download.
     * @param id the unique ID of the content to download.
     * @param dest the destination file.
     * @return a <code>PathVisitResult</code> referring to the downloaded content's physical location and the size of the content downloaded.
     */
    @Override
    @Instrumented("sos.provider.s3.download.{type}")
    protected PathVisitResult onDownload(ISosSiteContext siteContext,
                                         final String type,
                                         final String id,
                                         final File dest) {
        try {
            return onDownloadHelper(type, id, dest);
        } catch (IOException e) {
            getLogger().error("failed to download", e);
            throw new RuntimeException(e);
        }
    }

    private PathVisitResult onDownloadHelper(final String type,
                                             final String id,
                                             final File dest) throws IOException {
        // download object from s3
        final String key = resolve(type, id);
        try {
            final Download download = downloadFile(key, dest);
            final Kind kind = getKind(download.getObjectMetadata());
            // The kind comes from the object's user metadata, which is available once the download
            // has started. Objects without a valid kind are aborted rather than completed and
            // reported as missing.
            if (kind == null) {
                // folders/files should always have a kind; if they don't then
                // treat the object as not existing
                download.abort();
                return null;
            }
            // Only after completion is the file at dest complete. For a folder that file is the
            // manifest.
            download.waitForCompletion();
            if (kind == Kind.FILE) {
                // don't need to process manifest if we're downloading a single file
                return new PathVisitResult(dest.toPath(), 0, 1, dest.length());
            }
        } catch (InterruptedException e) {
            // The interrupt flag is restored so callers can still see it. The item is then
            // reported as not found rather than raising an error.
            Thread.currentThread().interrupt();
            return null;
        } catch (AmazonServiceException ase) {
            // A missing key is reported as null. Any other service error is logged and rethrown.
            if (ase.getStatusCode() == 404) {
                return null;
            }
            getLogger().error("failed to download", ase);
            throw ase;
        }
        // the downloaded object is the folder's manifest
        final List<AbortableTransfer> downloads = new ArrayList<>();

        final Path destPath = dest.toPath();
        final String destCanonicalPath = getCanonicalPath(destPath);

        final Map<Path, String> manifest;
        try (FileInputStream stream = new FileInputStream(dest)) {
            manifest = readManifest(stream);
        }
        // The manifest was downloaded to dest itself, so it has to be read first and then deleted
        // before dest can become the directory that holds the sub-items. Each sub-download
        // recreates the parent directories it needs.
        Files.delete(destPath); // remove manifest so we can write other files there!

        for (final Map.Entry<Path, String> entry : manifest.entrySet()) {
            final String subKey = entry.getValue();
            final Path subPath = destPath.resolve(entry.getKey());
            // validation: sub-items must stay inside the destination folder
            final String subCanonicalPath = getCanonicalPath(subPath);
            // Comparing canonical forms keeps every manifest entry inside the destination, even
            // through "..", symlinks or absolute paths. With dest "/tmp/x", the entry "../y"
            // resolves to "/tmp/y" and is rejected. The appended separator also rejects the
            // sibling "/tmp/xy/z", which a bare prefix test on "/tmp/x" would accept.
            if (!subCanonicalPath.startsWith(destCanonicalPath + File.separator)) {
                final String msg = String.format("sub-item %s of %s/%s has an invalid path from the manifest", subKey, type, id);
                getLogger().warn(msg);
                throw new RuntimeException(msg);
            }
            // queue up download
            final File subFile = subPath.toFile();
            // Construction starts the transfer at once. A start failure is recorded rather than
            // thrown, so the loop can stop queueing and waitFor rethrows it after cancelling
            // whatever was queued earlier.
            final AbortableTransfer transfer = new AbortableTransfer(new AbortableDownload(), subKey, subFile);
            downloads.add(transfer);
            // stop queueing if we fail to queue the operation; waitFor(...) will cancel
            // what has been queued so far and throw
            if (transfer.isFailed()) {
                break;
            }
        }
        return waitFor(downloads, destPath);
    }

    /**
     * Uploads a content item identified by content type and id from a local
     * physical file to the underlying data store. This method must return a
     * <code>PathVisitResult</code> containing the <code>Path</code> of the uploaded content and
     * the amount of <code>bytes</code> written as part of the upload operation. If the file
     * is a directory, the total size received includes the total of all the underlying files.
     * <p/>
     * If there is an existing item with identity '{type}' -> '{id}' then this throws an
     * <code>ItemAlreadyExistsException</code>.
     * <p/>
     * @implNote a folder is stored as a manifest object listing the keys of all of the underlying content.
     * @param siteContext the contextual options applied to such an operation.
     * @param type the type of content to upload.
     * @param id the unique ID of the content to upload.
     * @param src the source file to upload from.
     * @return the uploaded content's logical location as a <code>PathVisitResult</code>.
     */
    @Override
    @Instrumented("sos.provider.s3.upload.{type}")
    protected PathVisitResult onUpload(ISosSiteContext siteContext,
                                       final String type,
                                       final String id,
                                       final File src) {
        final String key = resolve(type, id);
        // Any object at the item's key, file or folder manifest, counts as an existing item.
        if (m_client.getAmazonS3Client().doesObjectExist(m_bucket, key)) {
            throw new ItemAlreadyExistsException(type, id);
        }
        final Path srcPath = src.toPath();
        if (src.isFile()) {
            try {
                // A single file is stored directly at the item's key, with kind FILE and its
                // length as metadata.
                m_client.upload(new PutObjectRequest(m_bucket, key, src)
                        .withMetadata(AbstractS3Provider.withMetadata(Kind.FILE, src.length()))).waitForCompletion();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                // An interrupt is reported in the result rather than thrown, with the flag
                // restored.
                return new PathVisitResult(srcPath, e);
            }
            return new PathVisitResult(srcPath, 0, 1, src.length());
        }

        final Map<Path, String> manifest = new HashMap<>();
        final List<AbortableTransfer> uploads = new ArrayList<>();
        try {
            // derived classes should use the supplied path (already in canonical format)
            // rather than creating their own
            final Map<Path, String> fileToKeyMap = getSubPathToSubKeyMapping(type, id, srcPath);
            for (final Path subPath : fileToKeyMap.keySet()) {
                final String fileKey = fileToKeyMap.get(subPath);
                manifest.put(subPath, fileKey);
                final File file = srcPath.resolve(subPath).toFile();
                final AbortableTransfer transfer = new AbortableTransfer(new AbortableUpload(), fileKey, file);
                uploads.add(transfer);
                if (transfer.isFailed()) {
                    break;
                }
            }
        } catch (IOException e) {
            // attempt to cancel everything we've queued
            getLogger().warn("failed to queue all uploads, cancelling", e);
            // Transfers queued before the failure are aborted. A failure to abort one is logged
            // and does not stop the others.
            for (final AbortableTransfer transfer : uploads) {
                try {
                    transfer.abort();
                } catch (IOException e2) {
                    getLogger().warn("failed to cancel {}", transfer.getPath(), e2);
                }
            }
            throw new RuntimeException(e);
        }

        final PathVisitResult result = waitFor(uploads, srcPath);

        try {
            // make sure the manifest is last so, on error, it doesn't exist
            writeManifest(key, manifest, result.getSizeOfVisited());
        } catch (IOException e) {
            getLogger().warn("failed upload manifest", e);
            throw new RuntimeException(e);
        }
        return result;
    }


    /**
     * Returns the creation date and time of the item with the specified content
     * type and ID. If the item does not exist, returns null.
     * @param siteContext the contextual options applied to such an operation.
     * @param type is the content type of the item to return the creation date
     *        and time.
     * @param id is the item's id.
     * @return the creation date and time of the specified item; or null if the
     *         item doesn't exist.
     */
    @Override
    @Instrumented("sos.provider.s3.getCreatedAt.{type}")
    protected Date onGetCreatedAt(ISosSiteContext siteContext, final String type, final String id) {
        // A folder's creation time is its manifest's last-modified time.
        final String key = resolve(type, id);
        // there's no need to interrogate the manifest for this
        final ObjectMetadata metadata = getObjectMetadata(key);
        if (metadata == null) {
            return null;
        }
        return metadata.getLastModified();
    }


    /**
     * Deletes the specified content item from the underlying data store and
     * returns the size of bytes of that object as it existed before the
     * operation.
     * <p/>
     * If the object does not exist, it returns <code>0</code>.
     * <p/>
     * If a folder is deleted then the manifest is read from S3 and compared with the
     * objects actually found under the folder; differences are logged as an error.
     * <p/>
     * @implNote This returns the size stored in the item's metadata, or <code>-1</code> if it is missing or invalid.
     * @param siteContext the contextual options applied to such an operation.
     * @param type the type of content to delete.
     * @param id the unique ID of the content to delete.
     * @return the size of <code>bytes</code> in the deleted object referred by '{type}' -> '{id}'.
     */
    @Override
    @Instrumented("sos.provider.s3.delete.{type}")
    protected long onDelete(ISosSiteContext siteContext, final String type, final String id) {
        final String key = resolve(type, id);
        final ObjectMetadata metadata = getObjectMetadata(key);
        if (metadata == null) {
            // A missing object deletes nothing and reports 0 bytes.
            return 0;
        }
        long size = 0;
        final Kind kind = getKind(metadata);
        // An existing object without a valid kind is not deleted, because it cannot be known
        // whether it has sub-objects.
        if (kind == null) {
            throw new IllegalArgumentException("kind is blank or null");
        } else if (kind == Kind.FOLDER) {
            // remove the objects in the folder first; if that fails the manifest is
            // left in place so the operation can be repeated
            final Map<Path, String> manifest = readManifest(key);
            final List<String> expectedSubKeys = new ArrayList<>(manifest.values());
            // The trailing "" makes the prefix end in a separator, so only this folder's sub-keys
            // are listed.
            final String prefix = resolve(type, id, "");
            ListResult result = listItemsForPrefix(prefix, null, false);
            final List<String> actualSubKeys = new ArrayList<>();
            while (result != null && !result.isEmpty()) {
                // Listing without a delimiter returns every nested key with the prefix removed.
                // Adding key plus separator rebuilds the full key. With folder "root/", type "t"
                // and id "i", the prefix is "root/t/i/", the key is "root/t/i", and the listed
                // "root/t/i/a.txt" becomes "a.txt" and then "root/t/i/a.txt" again.
                actualSubKeys.addAll(result.getItems().stream().map(x -> key + S3_KEY_SEPERATOR + x).collect(Collectors.toList()));
                result = listItemsForPrefix(prefix, result, false);
            }
            compareListAndLogIfDifferent(expectedSubKeys, actualSubKeys, String.format("Some files are not expected, type:%s, id:%s", type, id));
            try {
                // Only the keys actually found under the folder are deleted. Manifest entries with
                // no object are only logged above, and objects missing from the manifest are still
                // removed. Quiet mode makes the response report only failed keys.
                // One request takes at most 1000 keys.
                for (List<String> batch : Lists.partition(actualSubKeys, 1000)) {
                    DeleteObjectsRequest request = new DeleteObjectsRequest(m_bucket)
                            .withKeys(batch.stream().map(x -> new DeleteObjectsRequest.KeyVersion(x)).collect(Collectors.toList()))
                            .withQuiet(true);
                    m_client.getAmazonS3Client().deleteObjects(request);
                }
                // finally remove the manifest itself
                m_client.getAmazonS3Client().deleteObject(m_bucket, key);
            } catch (MultiObjectDeleteException e) {
                final String errors = e.getErrors()
                        .stream()
                        .map(x -> String.format("Object Key: %s,%s,%s", x.getKey(), x.getCode(), x.getMessage()))
                        .collect(Collectors.joining(",\n\t"));
                getLogger().error("files failed to delete: {}", errors, e);
                // The per-key failures are logged above. The rethrown exception wraps only the
                // cause.
                throw new RuntimeException(e.getCause());
            }
        } else {
            m_client.getAmazonS3Client().deleteObject(m_bucket, key);
        }
        // The size is read from metadata fetched before deletion. It is -1 when that metadata is
        // missing or not numeric, which keeps it apart from the 0 returned for a missing object.
        return getSize(metadata);
    }

    /**
     * Returns a list of item identifiers housed within the specified folder (id).
     * @param siteContext the contextual options applied to such an operation.
     * @param type the type of content to list.
     * @param id the identifer of the folder whose items are listed.
     * @param lastResult the result of the last request from which to continue; null to start.
     * @return a list of item identifiers housed within the specified folder.
     */
    @Override
    @Instrumented("sos.provider.s3.lisFilesInFoldert.{type}")
    protected ListResult onListFilesInFolder(ISosSiteContext siteContext, String type, String id, ListResult lastResult) {
        // The file names come from the folder's manifest, all in the first page; a later page, and
        // an item that is missing or not a folder, give an empty page.
        final String key = resolve(type, id);
        final ObjectMetadata metadata = lastResult == null ? getObjectMetadata(key) : null;
        if (metadata == null || getKind(metadata) != Kind.FOLDER) {
            return new ListResult(null);
        }
        return new ListResult(readManifest(key).keySet().stream().map(path -> path.getFileName().toString()).collect(Collectors.toList()));
    }


    //
    // List items
    //

    /**
     * List the IDs of content items of the specified type available in the
     * underlying data store, subject to the provided result set.
     * <p/>
     * @param type the type of content to list.
     * @param lastResult optionally supplies the results of a previous call to
     *        onList that returned a null or partial set of the items of interest.
     *        If null, then list for the first page of items; otherwise, list
     *        the next page of items if there are any items remaining.
     * @return the list result subject to the optional last result.
     */
    @Override
    @Instrumented("sos.provider.s3.list.{type}")
    protected ListResultV2 onList(String type, ListResultV2 lastResult) {
        // The trailing separator limits the listing to this type. The delimiter returns only
        // direct children, so each item appears once: a file as its object, and a folder as its
        // manifest at the same level. The folder's sub-keys are grouped into common prefixes and
        // not listed.
        final String prefix = resolve(type, "");
        return listItemsForPrefixV2(prefix, lastResult, true);
    }

    /**
     * Lists items for the specified prefix.
     * <p/>
     * @implNote if the content is truncated the corresponding continuation token is retrieved for the next
     * request.
     * <p/>
     * @param prefix the prefix of the content to list.
     * @param lastResult the result of the last request from which to continue; null to start.
     * @param withDelimiter <code>true</code> to group keys below the next separator into common prefixes; otherwise, <code>false</code>.
     * @return the list result subject to the optional last result.
     */
    private ListResult listItemsForPrefix(final String prefix, final ListResult lastResult, final boolean withDelimiter) {
        // Continuation only works with results this provider returned. A previous result with no
        // marker means the last page was already returned, so an empty end result is produced
        // without calling S3.
        Preconditions.checkArgument(lastResult == null || lastResult instanceof CustomListResult, "lastResult is not from this provider");
        final CustomListResult clr = lastResult != null ? (CustomListResult) lastResult : null;
        if (clr != null && clr.m_nextMarker == null) {
            return new CustomListResult(null, null); // end of list
        }
        final String continuationToken = clr != null ? clr.m_nextMarker : null;
        final ListObjectsV2Result result = requestContentForPrefix(prefix, withDelimiter, continuationToken);
        final List<String> items = getItems(prefix, result);
        // A marker is kept only while S3 reports the page as truncated. A null marker ends the
        // paging.
        return new CustomListResult(items, result.isTruncated() ? result.getNextContinuationToken() : null);
    }

    /**
     * Lists items for the specified prefix.
     * <p/>
     * @implNote if the content is truncated the corresponding continuation token is retrieved for the next request.
     * <p/>
     * @param prefix the prefix of the content to list.
     * @param lastResult the result of the last request from which to continue; null to start.
     * @param withDelimiter <code>true</code> to group keys below the next separator into common prefixes; otherwise, <code>false</code>.
     * @return the list result subject to the optional last result.
     */
    private ListResultV2 listItemsForPrefixV2(final String prefix, final ListResultV2 lastResult, final boolean withDelimiter) {
        // Same paging rules as the ListResult variant, with the items wrapped as item identifiers.
        Preconditions.checkArgument(lastResult == null || lastResult instanceof CustomListResultV2, "lastResult is not from this provider");
        final CustomListResultV2 clr = lastResult != null ? (CustomListResultV2) lastResult : null;
        if (clr != null && clr.m_nextMarker == null) {
            return new CustomListResultV2(null, null); // end of list
        }
        final String continuationToken = clr != null ? clr.m_nextMarker : null;
        final ListObjectsV2Result result = requestContentForPrefix(prefix, withDelimiter, continuationToken);
        final List<String> items = getItems(prefix, result);
        return new CustomListResultV2(SosUtils.convertIDsToItemIdentifier(items), result.isTruncated() ? result.getNextContinuationToken() : null);
    }

    /**
     * Retrieve the list of items contained with in the ListObjectsV2Result, already removing the prefix.
     * @param prefix the prefix to remove from each key.
     * @param result the listing result.
     * @return the items contained within the result.
     */
    private List<String> getItems(final String prefix, final ListObjectsV2Result result) {
        // Keys come back relative to the prefix. Example: with prefix "data/t/", the key
        // "data/t/i" yields "i".
        return result.getObjectSummaries().stream()
                .map(item -> item.getKey().replace(prefix, ""))
                .collect(Collectors.toList());
    }

    /**
     * Requests the content listing for the specified prefix using the given continuation token.
     * @param prefix the prefix to gather content items using.
     * @param withDelimiter <code>true</code> to group keys below the next separator into common prefixes; otherwise, <code>false</code>.
     * @param continuationToken the token indicating the next request.
     * @return the content based on the prefix and continuation token.
     */
    private ListObjectsV2Result requestContentForPrefix(final String prefix,
            final boolean withDelimiter,
            final String continuationToken) {
        getLogger().info("Requesting content for prefix: {}", prefix);
        final ListObjectsV2Request request = new ListObjectsV2Request()
                .withBucketName(m_bucket)
                .withPrefix(prefix)
                .withContinuationToken(continuationToken)
                .withMaxKeys(m_pageSize);
        if (withDelimiter) {
            // With the separator as delimiter, only keys directly under the prefix are returned.
            request.setDelimiter(S3_KEY_SEPERATOR); // this pushes nested keys into 'common prefixes' rather than the list
        }
        ListObjectsV2Result result = m_client.getAmazonS3Client().listObjectsV2(request);
        // A page holding only common prefixes has no items, and callers stop at an empty page:
        // go on while more pages are left.
        while (result.getObjectSummaries().isEmpty() && result.isTruncated()) {
            result = m_client.getAmazonS3Client().listObjectsV2(request.withContinuationToken(result.getNextContinuationToken()));
        }
        return result;
    }

    /**
     * Resolves a key optionally having a root folder.
     * <p/>
     * @param parts the components of the path to resolve against the root.
     * @return the resolved path.
     */
    protected String resolve(final Object... parts) {
        // With m_folder "data/", resolve(type, id) gives "data/t/i". A trailing "" part adds a
        // final separator ("data/t/i/"), so listing by that prefix cannot match a sibling such as
        // "data/t/ix".
        return m_folder + Joiner.on(S3_KEY_SEPERATOR).join(parts);
    }

    @Override
    @Instrumented("sos.provider.hypers3.onResolveFolderLocation.{type}")
    protected String onResolveFolderLocation(final ISosSiteContext siteContext, String type, String id) {
        return onResolvedFolderOrFileLocation(type, id, true /* expect folder */);
    }

    @Override
    @Instrumented("sos.provider.hypers3.onResolveFileLocation.{type}")
    protected String onResolveFileLocation(ISosSiteContext siteContext, String type, String id) {
        return onResolvedFolderOrFileLocation(type, id, false /* expect file */);
    }

    protected String onResolvedFolderOrFileLocation(String type, String id, boolean expectingFolder) {
        final String key = resolve(type, id);
        // there's no need to interrogate the manifest for this
        final ObjectMetadata metadata = getObjectMetadata(key);
        if (metadata == null) {
            return null;
        }
        final Kind kind = getKind(metadata);
        if (kind == null) {
            throw new IllegalArgumentException("kind is blank or null for type:" + type + " id:" + id);
        } else if (expectingFolder && kind != Kind.FOLDER) {
            throw new IllegalArgumentException("the item is a file, should be a folder, type:" + type + " id:" + id);
        } else if (!expectingFolder && kind == Kind.FOLDER) {
            throw new IllegalArgumentException("the item is a folder, should be a file, type:" + type + " id:" + id);
        }
        return String.format("s3://%s/%s", m_bucket, key);
    }

    /**
     * Derived classes must implement this method using the item type, item ID and resolved path
     * to return all the sub paths and the associated keys associated with the given item.
     *
     * @param type Type of the item being uploaded
     * @param id ID of the item being uploaded
     * @param resolvedPath The path to the file(s) that need to be uploaded. This path
     * is already resolved and formatted in a canonical form so derived classes should really use
     * this path rather than creating their own.
     *
     * @return a key, value pair containing the paths and associated key names
     *
     * @throws IOException If an IO error occurs while walking the file tree
     */
    protected abstract Map<Path, String> getSubPathToSubKeyMapping(String type, String id, Path resolvedPath) throws IOException;


    /**
     * Retrieve the kind already set for the file or folder (folder would have files under it)
     * @param metadata the metadata object which contains the kind and size
     * @return the kind whether it be file or folder; null if missing or unknown
     */
    protected Kind getKind(ObjectMetadata metadata) {
        // Stored values are the enum names written by withMetadata. The match is case-sensitive,
        // so "file" counts as unknown and yields null.
        final String kind = metadata.getUserMetaDataOf(KIND_METADATA_KEY);
        if (kind == null) {
            getLogger().warn("kind is null");
            return null;
        }
        try {
            return Kind.valueOf(kind);
        } catch (IllegalArgumentException iae) {
            getLogger().warn("kind is an unknown value '{}'", kind);
            return null;
        }
    }

    /**
     * Retrieve the previously set size of a file or folder
     * @param metadata the metadata of the file or folder
     * @return the size of the file, or for a folder the size of all the items under it;
     * otherwise, it will return -1 if the metadata didn't have the necessary metadata
     */
    protected long getSize(ObjectMetadata metadata) {
        final String sizeValue = metadata.getUserMetaDataOf(SIZE_METADATA_KEY);
        // -1 signals missing or non-numeric size metadata, so callers can tell it from a genuine
        // size of 0.
        if (sizeValue == null) {
            getLogger().warn("size is null");
            return -1;
        }
        try {
            return Long.valueOf(sizeValue);
        } catch (NumberFormatException ex) {
            getLogger().warn("size is an unknown value '{}'", sizeValue);
            return -1;
        }
    }

    /**
     * the kind and size metadata
     * @param kind acceptible values are contained within the {@link Kind} class
     * @param size the size of the file or folder
     * @return the metadata object which contains the kind and size
     */
    static ObjectMetadata withMetadata(Kind kind, long size) {
        // Kind.toString() gives the enum name, which is the form getKind parses back.
        return withMetadata(kind.toString(), size);
    }

    /**
     * the kind and size metadata
     * @param kind acceptible values are contained within the {@link Kind} class, it could either be FOLDER OR FILE
     * @param size the size of the file or folder
     * @return the metadata object which contains the kind and size
     */
    static ObjectMetadata withMetadata(String kind, long size) {
        final ObjectMetadata metadata = new ObjectMetadata();
        AbstractS3Provider.withKey(metadata, KIND_METADATA_KEY, kind);
        AbstractS3Provider.withKey(metadata, SIZE_METADATA_KEY, Long.toString(size));
        return metadata;
    }

    private static ObjectMetadata withKey(final ObjectMetadata metadata, final String key, final String value) {
        metadata.addUserMetadata(key, value);
        return metadata;
    }

    /**
     * Reads the manifest from S3 as a map
     * @param key the folder's key
     * @return the resolved mapping of the path to the path value
     */
    protected Map<Path, String> readManifest(final String key) {
        // The S3Object is closed after reading, which releases its connection.
        try (final S3Object object = m_client.getAmazonS3Client().getObject(m_bucket, key)) {
            return readManifest(object.getObjectContent());
        } catch (IOException e) {
            getLogger().error("failed to read manifest", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Reads the manifest from a stream
     */
    private Map<Path, String> readManifest(final InputStream stream) throws IOException {
        // each line holds an escaped file path and the escaped key of the associated file
        final List<String> encoded = IOUtils.readLines(stream, StandardCharsets.UTF_8); //UTF-8, for unescaping/unmangling strings
        final Map<Path, String> manifest = new HashMap<>();
        for (String entry : encoded) {
            // URLEncoder turns "=" into "%3D" and line breaks into "%0A", so a well-formed line
            // splits into exactly two parts. A blank line or a stray "=" fails the whole read.
            // Example: the path "a b=c" is stored as "a+b%3Dc".
            final String[] parts = entry.split("=");
            if (parts.length != 2) {
                throw new RuntimeException("manifest improperly formatted");
            }
            final String unescapedPath = URLDecoder.decode(parts[0], "UTF-8");
            final String unescapedKey = URLDecoder.decode(parts[1], "UTF-8");
            manifest.put(Paths.get(unescapedPath), unescapedKey);
        }
        return manifest;
    }

    /**
     * Writes the manifest to {@link AmazonS3}, it contains the collection of items associated with the folder.
     * @param key the folder's key
     * @param manifest the file paths and the keys
     * @param folderSize the size of the folder
     * @throws IOException if encoding or writing the manifest fails
     */
    private void writeManifest(final String key,
                               final Map<Path, String> manifest,
                               final long folderSize) throws IOException {
        final StringBuilder encoded = new StringBuilder();
        for (Map.Entry<Path, String> entry : manifest.entrySet()) {
            // escape string to avoid conflicts and allow newline chars to be properly presented in manifest
            final String escapedPath = URLEncoder.encode(entry.getKey().toString(), "UTF-8");
            final String escapedKey = URLEncoder.encode(entry.getValue().toString(), "UTF-8");
            // write out using the URLEncoder so it can be read back with the URLDecoder
            encoded.append(escapedPath)
                    .append("=")
                    .append(escapedKey)
                    .append(System.getProperty("line.separator"));
        }
        final byte[] payload = encoded.toString().getBytes(StandardCharsets.UTF_8); //UTF-8, if escaping/unmangling strings
        // specify the content length and treat the content as text/plain
        final ObjectMetadata metadata = AbstractS3Provider.withMetadata(Kind.FOLDER, folderSize);
        metadata.setContentLength(payload.length);
        metadata.setContentType("text/plain; charset=" + StandardCharsets.UTF_8);
        try (final InputStream in = new ByteArrayInputStream(payload)) {
            m_client.getAmazonS3Client().putObject(m_bucket, key, in, metadata);
        }
    }


    /**
     * Acquires metadata for the specified object.
     * @return the object's metadata; null if the object doesn't exist.
     */
    protected ObjectMetadata getObjectMetadata(final String key) {
        try {
            return m_client.getAmazonS3Client().getObjectMetadata(m_bucket, key);
        } catch (AmazonServiceException ase) {
            // Only a 404 means "does not exist". Other service errors are logged and rethrown.
            if (ase.getStatusCode() == 404) {
                return null;
            }
            getLogger().error("failed to get object metadata", ase);
            throw ase;
        }
    }

    /**
     * Starts downloading an object from {@link AmazonS3}, creating the parent directories of the destination first
     */
    private Download downloadFile(final String key, final File dest) throws IOException {
        // Creates dest's parent directories first. For manifest sub-items this builds the folder
        // tree below the destination.
        Files.createDirectories(dest.toPath().getParent());
        return m_client.download(m_bucket, key, dest);
    }

    /**
     * Waits for operations to complete via their corresponding {@link Download} or {@link Upload}
     * @param transfers the transfers the code blocks on until completed
     * @param path the path of the resource being modified or accessed
     * @return the results of long running operations
     */
    private PathVisitResult waitFor(final List<AbortableTransfer> transfers, final Path path) {
        PathVisitResult failure = null;
        long sizeOfVisited = 0;
        // Transfers are awaited in queue order. Once one fails, each later one is aborted instead
        // of awaited. Transfers that finished before the failure are left as they are: files
        // already written stay, and keys already uploaded stay.
        for (AbortableTransfer transfer : transfers) {
            // once one transfer failed, abort the remaining ones
            if (failure != null) {
                try {
                    transfer.abort();
                } catch (IOException e) {
                    getLogger().warn("failed to cancel {}", transfer.getPath(), e);
                }
                continue;
            }
            try {
                sizeOfVisited += transfer.waitForCompletion();
            } catch (AmazonClientException | IOException e) {
                getLogger().warn("failed to transfer {}", transfer.getPath(), e);
                failure = new PathVisitResult(transfer.getPath(), e);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                getLogger().warn("failed to transfer {}", transfer.getPath(), e);
                failure = new PathVisitResult(transfer.getPath(), e);
            }
        }
        if (failure == null) {
            // The count is the number of transfers and the size is the sum of file lengths. An
            // empty list succeeds with 0 items and 0 bytes.
            return new PathVisitResult(path, 0, transfers.size(), sizeOfVisited);
        }
        // Any failure surfaces as a RuntimeException carrying the path of the first failed
        // transfer and its cause.
        throw new RuntimeException("failed in operation " + failure.getPath(), failure.getThrowable());
    }


    /**
     * Retrieve the canonical path file
     * @param input the actual input path
     * @return the converted canonical file path as a string
     */
    private String getCanonicalPath(final Path input) {
        try {
            final File file = input.toFile();
            return file.getCanonicalPath();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private void compareListAndLogIfDifferent(final List<String> expected, final List<String> actual, final String logString) {
        // Both lists are sorted in place, so the caller's lists are reordered. Entries are joined
        // with ";" and compared ignoring case, so differences only in letter case are not logged.
        Collections.sort(expected);
        Collections.sort(actual);
        String expectedList = String.join(";", expected);
        String actualList = String.join(";", actual);
        if (!expectedList.equalsIgnoreCase(actualList)) {
            getLogger().error("{}, expectedList:{}, actualList:{}", logString, expectedList, actualList);
        }
    }

    /**
     * Valid kind values
     */
    enum Kind {
        /**
         * Written into the "kind" user metadata. FOLDER marks a manifest object.
         */
        FILE, FOLDER
    }

    /**
     * Implementation of {@code ListResult} where the last result contains an
     * opaque marker indicating where the list should continue.
     */
    private static class CustomListResult extends ListResult {
        /** The marker for continuation. */
        private final String m_nextMarker;

        /**
         * Constructor.
         * @param items the items contained in this result.
         * @param nextMarker the next marker for where further results can be
         *        retrieved; null if there are no more results.
         */
        CustomListResult(List<String> items, String nextMarker) {
            // A null marker means no further pages.
            super(items);
            m_nextMarker = nextMarker;
        }
    }

    /**
     * Implementation of {@code ListResultV2} where the last result contains an
     * opaque marker indicating where the list should continue.
     */
    private static class CustomListResultV2 extends ListResultV2 {
        /** The marker for continuation. */
        private final String m_nextMarker;

        /**
         * Constructor.
         * @param items the items contained in this result.
         * @param nextMarker the next marker for where further results can be
         *        retrieved; null if there are no more results.
         */
        CustomListResultV2(List<SosItemIdentifier> items, String nextMarker) {
            // A null marker means no further pages.
            super(items);
            m_nextMarker = nextMarker;
        }
    }

    /**
     * Represents a download operation that can be aborted.
     *
     */
    private class AbortableDownload implements IAbortableTransfer {

        /** The download. */
        private Download m_download;

        @Override
        public void start(final String key, final File file) throws AmazonClientException, IOException {
            // Starting a download returns at once. Completion is awaited through asTransfer().
            getLogger().debug("downloading {} into {}", key, file.toPath());
            m_download = downloadFile(key, file);
        }

        @Override
        public void abort() throws IOException {
            m_download.abort();
        }

        @Override
        public Transfer asTransfer() {
            return m_download;
        }

    }

    /**
     * Represents an upload operation that can be aborted.
     *
     */
    private class AbortableUpload implements IAbortableTransfer {

        /** The upload. */
        private Upload m_upload;

        @Override
        public void start(final String key, final File file) throws AmazonClientException {
            getLogger().debug("uploading {} into {}", file.toPath(), key);
            // Starts the upload. Completion is awaited through asTransfer().
            m_upload = m_client.upload(m_bucket, key, file);
        }

        @Override
        public void abort() {
            m_upload.abort();
        }

        @Override
        public Transfer asTransfer() {
            return m_upload;
        }

    }

    /**
     * Transfer that is abortable.
     *
     */
    private static class AbortableTransfer {

        /** The transfer. */
        private final IAbortableTransfer m_transfer;
        /** The file. */
        private final File m_file;
        /** The key. */
        private final String m_key;
        /** An AmazonClientException that occurred when started. */
        private final AmazonClientException m_ace;
        /** An IOException that occurred when started. */
        private final IOException m_ioe;

        /**
         * Constructor.
         * @param transfer the transfer.
         * @param key the key.
         * @param file the file.
         */
        public AbortableTransfer(IAbortableTransfer transfer, String key, File file) {
            // The transfer starts inside the constructor. On failure the exception is kept and the
            // transfer reference is cleared, so isFailed reports it and waitForCompletion rethrows
            // it.
            m_file = file;
            m_key = key;
            AmazonClientException ace = null;
            IOException ioe = null;
            try {
                transfer.start(m_key, m_file);
            } catch (AmazonClientException e) {
                transfer = null;
                ace = e;
            } catch (IOException e) {
                transfer = null;
                ioe = e;
            }
            m_transfer = transfer;
            m_ace = ace;
            m_ioe = ioe;
        }

        boolean isFailed() {
            // True when starting the transfer threw, in which case no transfer exists to wait on.
            return m_ace != null || m_ioe != null;
        }

        void abort() throws IOException {
            // a transfer that failed to start has nothing to abort
            if (m_transfer != null) {
                m_transfer.abort();
            }
        }

        long waitForCompletion() throws AmazonClientException, InterruptedException, IOException {
            // A start failure is rethrown here, so waitFor handles it like any failure during
            // transfer.
            if (m_ace != null) {
                throw m_ace;
            } else if (m_ioe != null) {
                throw m_ioe;
            }
            m_transfer.asTransfer().waitForCompletion();
            // The length is read from the local file after completion. For a download that is the
            // bytes written, and for an upload it is the source file's size.
            return m_file.length();
        }

        Path getPath() {
            return m_file.toPath();
        }

    }

    /**
     * Common interface for Downloads and Uploads.
     *
     */
    private interface IAbortableTransfer {

        void start(final String key, final File file) throws AmazonClientException, IOException;

        void abort() throws IOException;

        Transfer asTransfer();

    }
}
