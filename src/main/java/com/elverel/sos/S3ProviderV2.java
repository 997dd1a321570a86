package com.elverel.sos;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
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
import com.elverel.sos.core.SiteDeletionStorageResult;
import com.elverel.sos.core.SosSiteContext;
import com.elverel.sos.interfaces.AbstractProviderV2;
import com.elverel.sos.interfaces.ISiteDeletion;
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
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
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
 * Artifact storage provider backed by S3.
 *
 */
@Component
public class S3ProviderV2 extends AbstractProviderV2 implements ISiteDeletion {
  static private final String ENDPOINT_CONFIG_KEY = "sos.provider.s3.endpoint";
  static private final String BUCKET_CONFIG_KEY = "sos.provider.s3.bucket";
  static private final String FOLDER_CONFIG_KEY = "sos.provider.s3.folder";
  static private final String MAX_CONNECTIONS_CONFIG_KEY = "sos.provider.s3.maxConnections";
  static private final String RETRIES_CONFIG_KEY = "sos.provider.s3.retries";
  static private final String MAX_THREADS_CONFIG_KEY = "sos.provider.s3.maxThreads";
  static private final String PAGE_SIZE_CONFIG_KEY = "sos.provider.s3.pageSize";
  static private final String MIN_PART_SIZE_CONFIG_KEY = "sos.provider.s3.minimumPartSize";
  static private final String PART_THRESHOLD_CONFIG_KEY = "sos.provider.s3.partThreshold";
  static private final String READ_BUFFER_HINT_CONFIG_KEY = "sos.provider.s3.readBufferHint";
  static private final String WRITE_BUFFER_HINT_CONFIG_KEY = "sos.provider.s3.writeBufferHint";
  static private final String GZIP_CONFIG_KEY = "sos.provider.s3.gzip";

  static private final String KIND_METADATA_KEY = "kind";
  static private final String SIZE_METADATA_KEY = "size";
  protected static final String S3_KEY_SEPERATOR = "/";

  private final IAppConfig m_app;
  private String m_folder;
  private int m_pageSize;

  private TransferManager m_client;
  protected boolean m_disabledGzip = false;
  protected String m_folderSuffix = "v2";

  protected String m_bucket;
  private String m_endPoint = "";

  @Autowired
  public S3ProviderV2(IAppConfig app) {
    super("s3v2");
    m_app = app;
    m_disabledGzip = false;
    // Overwrites the field's "v2" default, so this class adds no folder suffix; a subclass
    // constructor runs after this one and can set its own.
    m_folderSuffix = "";
  }

  @Override
  protected void onInit() {
    m_endPoint = m_app.getString(ENDPOINT_CONFIG_KEY);
    // Required settings fail fast at init; folder, part sizes, buffer hints, gzip and retries are
    // optional.
    Preconditions.checkArgument(!Strings.isNullOrEmpty(m_endPoint), ENDPOINT_CONFIG_KEY + " is null or empty");

    m_bucket = m_app.getString(BUCKET_CONFIG_KEY);
    Preconditions.checkArgument(!Strings.isNullOrEmpty(m_bucket), BUCKET_CONFIG_KEY + " is null or empty");

    int maxConnections = m_app.getInt(MAX_CONNECTIONS_CONFIG_KEY);
    Preconditions.checkArgument(maxConnections > 0, MAX_CONNECTIONS_CONFIG_KEY + " <= 0");

    int maxThreads = m_app.getInt(MAX_THREADS_CONFIG_KEY);
    Preconditions.checkArgument(maxThreads > 0, MAX_THREADS_CONFIG_KEY + " <= 0");

    m_pageSize = m_app.getInt(PAGE_SIZE_CONFIG_KEY);
    Preconditions.checkArgument(m_pageSize > 0, PAGE_SIZE_CONFIG_KEY + " <= 0");

    // Remove the leading and trailing slash, if any.
    m_folder = m_app.getProperty(FOLDER_CONFIG_KEY, String.class).orElse("");
    if (!StringUtils.isBlank(m_folder)) {
        if (m_folder.startsWith(S3_KEY_SEPERATOR))
          m_folder = m_folder.substring(1);
        if (m_folder.endsWith(S3_KEY_SEPERATOR))
          m_folder = m_folder.substring(0,m_folder.length()-1);
        // Add the folder suffix before adding folder separator. 
        m_folder = m_folder + m_folderSuffix + S3_KEY_SEPERATOR;
    } else if (!StringUtils.isBlank(m_folderSuffix)) {
      // If s3Folder config value is empty, but we have suffix value, use suffix value as folder path.
      m_folder = m_folderSuffix + S3_KEY_SEPERATOR;
    }
    
    // A missing value stays null, which leaves the TransferManager's own default in place.
    Long minimumPartSize = m_app.getProperty(MIN_PART_SIZE_CONFIG_KEY, Long.class)
        .orElse(null);
    Long partThreshold = m_app.getProperty(PART_THRESHOLD_CONFIG_KEY, Long.class)
        .orElse(null);
    // 0 leaves the socket buffer size to the system. withSocketBufferSizeHints takes send then
    // receive, hence write before read.
    int readBuffer = m_app.getProperty(READ_BUFFER_HINT_CONFIG_KEY, Integer.class)
        .orElse(0);
    int writeBuffer = m_app.getProperty(WRITE_BUFFER_HINT_CONFIG_KEY, Integer.class)
        .orElse(0);
    boolean gzip = m_app.getProperty(GZIP_CONFIG_KEY, Boolean.class)
        .orElse(false);

    if (m_disabledGzip) {
      // When GZIP is disabled for this provider, the configured value is ignored.
      gzip = false;
    }

    // Setup the client configuration (number of connections to maintain and use of gzip)
    ClientConfiguration clientConfiguration = new ClientConfiguration()
        .withMaxConnections(maxConnections)
        .withGzip(gzip)
        .withSocketBufferSizeHints(writeBuffer, readBuffer);

    // The client will default to its retry strategy if not configured
    m_app.getProperty(RETRIES_CONFIG_KEY, Integer.class).ifPresent(x -> clientConfiguration.setMaxErrorRetry(x));

    // Setup the Transfer Manager
    m_client = TransferManagerBuilder.standard()
        .withMinimumUploadPartSize(minimumPartSize)
        .withMultipartUploadThreshold(partThreshold)
        .withS3Client(AmazonS3ClientBuilder.standard()
          .withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration(m_endPoint, null))
          .withClientConfiguration(clientConfiguration)
          .build())
        .withExecutorFactory(() -> Executors.newFixedThreadPool(maxThreads))
        .withShutDownThreadPools(true)
        .build();
  }

  @PreDestroy
  public void shutdown() {
    if (!isInited()) {
      // can't shut down a provider that was never initialized
      return;
    }

    // The true argument also shuts down the underlying S3 client.
    m_client.shutdownNow(true);
  }

  protected Map<Path, String> getSubPathToSubKeyMapping(ISosSiteContext siteContext, final String type, final String id,
      final Path folderPath) throws IOException {
    Map<Path, String> pathToKeyMap = new HashMap<>();

    // traverse the folder to get all subpath => sub-key map
    Files.walkFileTree(folderPath, new SimpleFileVisitor<Path>() {
      @Override
      public FileVisitResult visitFile(Path subPath, BasicFileAttributes attrs) {
        // Sub-keys are numbered in visit order from the map's current size, e.g. the third file
        // found becomes <item key>/2, so the map must start empty and be filled only here.
        // Directories are not passed to visitFile, so an empty folder yields an empty manifest.
        String subKey = resolve(siteContext.getSiteLuid().get(), type, id, pathToKeyMap.size());

        // Manifest paths are relative to the uploaded folder so they can be resolved under any
        // download destination.
        pathToKeyMap.put(folderPath.relativize(subPath), subKey);
        return FileVisitResult.CONTINUE;
      }
    });

    return pathToKeyMap;
  }

  @Override
  @Instrumented("sos.provider.s3v2.download.{type}")
  protected PathVisitResult onDownload(ISosSiteContext siteContext, String type, String id, File dest) {
    try {
      return onDownloadHelper(siteContext, type, id, dest);
    } catch (IOException e) {
      getLogger().error("failed to download", e);
      throw new RuntimeException(e);
    }
  }

  private PathVisitResult onDownloadHelper(ISosSiteContext siteContext, String type, String id, File dest) throws IOException {
    String key = resolve(siteContext.getSiteLuid().get(), type, id);

    try {
      // attempt to download the key
      // if we get a 404, then we know the key does not exist
      // otherwise, the key is going to be either a FOLDER or FILE
      // if it is a FILE, then we know it's complete download
      // if it is a FOLDER, then we need go on to reading the manifest
      Download download = downloadFile(key, dest);

      Kind kind = getKind(download.getObjectMetadata());
      if (kind == null) {
        download.abort();
        // the kind is invalid or not found, treat it like a 404
        return null;
      }

      download.waitForCompletion();

      if (kind == Kind.FILE) {
        // this is a FILE, we have nothing left to do
        return new PathVisitResult(dest.toPath(), 0, 1, dest.length());
      }

    } catch (InterruptedException e) {
      // Restores the interrupt flag; an interrupted download is reported the same as a missing
      // item.
      Thread.currentThread().interrupt();
      return null;
    } catch (AmazonServiceException ase) {
      if (ase.getStatusCode() == 404) {
        // this item was not found, so we do not log this
        return null;
      }
      getLogger().error("failed to download", ase);
      throw ase;
    }

    // if we get here, we need to continue to download the folder
    List<AbortableTransfer> downloads = new ArrayList<>();

    Path destPath = dest.toPath();
    String destCanonicalPath = getCanonicalPath(destPath);

    Map<Path, String> manifest;
    // The item key was downloaded into dest, so for a folder dest is the manifest file here. It is
    // deleted after reading so the same path can become the directory for the sub-files, which
    // downloadFile creates as their parent.
    try (FileInputStream stream = new FileInputStream(dest)) {
      manifest = readManifest(stream);
    }
    // we are done reading the manifest. Let's delete this now
    Files.delete(destPath);

    for (Map.Entry<Path, String> entry: manifest.entrySet()) {
      String subKey = entry.getValue();
      Path subPath = destPath.resolve(entry.getKey());

      String subCanonicalPath = getCanonicalPath(subPath);
      // Paths.startsWith compares whole name elements, so /a/bc is not taken as inside /a/b.
      // Canonical paths resolve ".." and symbolic links first, so an entry like ../x is rejected.
      if (!Paths.get(subCanonicalPath).startsWith(Paths.get(destCanonicalPath))) {
        // this is a sub-path attempting to break out of the folder
        String msg = String.format(
            "sub-item %s of %s/%s has an invalid path from the manifest",
            subKey, type, id);

        getLogger().warn(msg);
        throw new RuntimeException(msg);
      }

      File subFile = subPath.toFile();

      // Starting never throws here; a start failure is kept in the transfer and rethrown by
      // waitFor, and transfers started earlier are still awaited.
      AbortableTransfer transfer = new AbortableTransfer(new AbortableDownload(), subKey, subFile);
      downloads.add(transfer);

      if (transfer.isFailed()) {
        // if the last transfer failed to attempt, lets cancel everything
        break;
      }
    }

    return waitFor(downloads, destPath);
  }

  @Override
  @Instrumented("sos.provider.s3v2.upload.{type}")
  protected PathVisitResult onUpload(ISosSiteContext siteContext, String type, String id, File src) {
    String siteLuid = siteContext.getSiteLuid().get();
    String key = resolve(siteLuid, type, id);
    // Items are write-once: an existing key, whether a file or a folder manifest, fails the upload
    // instead of being overwritten.
    if (m_client.getAmazonS3Client().doesObjectExist(m_bucket, key)) {
      throw new ItemAlreadyExistsException(type, id);
    }

    Path srcPath = src.toPath();
    if (src.isFile()) {
      try {
        m_client.upload(new PutObjectRequest(m_bucket, key, src)
            .withMetadata(withMetadata(Kind.FILE, src.length()))).waitForCompletion();
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        return new PathVisitResult(srcPath, e);
      }

      return new PathVisitResult(srcPath, 0, 1, src.length());
    } else {
      // this is a folder
      // we have to traverse to find every file as writing this item
      // will write out a manifest which we need to know every value upfront,
      // so with parallelism we want to limit the amount of meta data "centralization"
      // that we enforce

      Map<Path, String> manifest = new HashMap<>();

      // we do everything in two passes:
      // 1. we start every single upload
      // 2. start to complete every single upload, waiting until they all come in
      // in the case of some kind of failure, we short-circuit the rest by calling
      // to cancel

      // here is part one
      List<AbortableTransfer> uploads = new ArrayList<>();

      try {
        Map<Path, String> fileToKeyMap = getSubPathToSubKeyMapping(siteContext, type, id, srcPath);
        for (Path subPath : fileToKeyMap.keySet()) {

          String fileKey = fileToKeyMap.get(subPath);
          manifest.put(subPath, fileKey);

          File file = srcPath.resolve(subPath).toFile();
          AbortableTransfer transfer = new AbortableTransfer(new AbortableUpload(), fileKey, file);
          uploads.add(transfer);

          if (transfer.isFailed()) {
            // if the last transfer failed to attempt, lets cancel everything
            break;
          }
        }
      } catch (IOException e) {
        getLogger().warn("failed to queue all uploads, cancelling", e);
        // a failure occurred, cancel all operations
        for (AbortableTransfer transfer : uploads) {
          try {
            transfer.abort();
          }
          catch (IOException ex) {
            // ignore
            getLogger().warn("failed to cancel {}", transfer.getPath(), ex);
          }
        }

        throw new RuntimeException(e);
      }

      // we now have a complete list, or at least a list that will coherently cancel

      // this will await on all the uploads to complete
      PathVisitResult result = waitFor(uploads, srcPath);

      // now, let's write the manifest
      try {
        // The manifest is written last and is the only object stored under the item key itself.
        // The item becomes visible to download, delete and lookup only after every sub-file upload
        // finished, since waitFor throws before this line on any failure.
        writeManifest(key, manifest, result.getSizeOfVisited());
      } catch (IOException e) {
        getLogger().warn("failed upload manifest", e);
        throw new RuntimeException(e);
      }

      return result;
    }
  }

  @Override
  @Instrumented("sos.provider.s3v2.getCreatedAt.{type}")
  protected Date onGetCreatedAt(ISosSiteContext siteContext, String type, String id) {
    String key = resolve(siteContext.getSiteLuid().get(), type, id);

    ObjectMetadata metadata = getObjectMetadata(key);
    if (metadata == null) {
      return null;
    }

    return metadata.getLastModified();
  }

  @Override
  @Instrumented("sos.provider.s3v2.delete.{type}")
  protected long onDelete(ISosSiteContext siteContext, String type, String id) {
    String siteLuid = siteContext.getSiteLuid().get();
    String key = resolve(siteLuid, type, id);

    ObjectMetadata metadata = getObjectMetadata(key);
    if (metadata == null) {
      return 0;
    }

    Kind kind = getKind(metadata);
    if (kind == null) {
      throw new IllegalArgumentException("kind is blank or null");
    }

    if (kind == Kind.FOLDER) {
      Map<Path, String> manifest = readManifest(key);
      List<String> expectedSubKeys = new ArrayList<>(manifest.values());

      String prefix = resolve(siteLuid, type, id, "");

      ListResult result = listItemsForPrefix(prefix, /*lastResult*/null, /*withDelimiter*/false);
      List<String> actualSubKeys = new ArrayList<>();
      while (result != null && !result.isEmpty()) {
        // Listed items have the prefix key + "/" stripped, so it is added back to get full keys
        // comparable with the manifest values.
        actualSubKeys.addAll(result.getItems().stream().map(x -> key + S3_KEY_SEPERATOR + x).collect(Collectors.toList()));
        result = listItemsForPrefix(prefix, result, /*withDelimiter*/false);
      }

      // The comparison only logs; every key actually found under the folder is deleted, including
      // ones absent from the manifest.
      compareListAndLogIfDifferent(expectedSubKeys, actualSubKeys, String.format(
              "Some files are not expected, type:%s, id:%s", type, id));
      try {
        // One request takes at most 1000 keys.
        for (List<String> batch : Lists.partition(actualSubKeys, 1000)) {
          DeleteObjectsRequest request = new DeleteObjectsRequest(m_bucket)
                  .withKeys(batch
                          .stream()
                          .map(x -> new DeleteObjectsRequest.KeyVersion(x))
                          .collect(Collectors.toList()))
                  .withQuiet(true);
          m_client.getAmazonS3Client().deleteObjects(request);
        }
        // Sub-objects are removed before the manifest key, so if any of them fails the item stays
        // findable and its deletion can be run again.
        m_client.getAmazonS3Client().deleteObject(m_bucket, key);
      } catch (MultiObjectDeleteException e) {
        String errors = e.getErrors()
                .stream()
                .map(x -> String.format("Object Key: %s,%s,%s", x.getKey(),
                        x.getCode(), x.getMessage()))
                .collect(Collectors.joining(",\n\t"));
        getLogger().error("files failed to delete: {}", errors, e);
        // Re-throw exception for accurate size calculation for not deleted files.
        throw new RuntimeException(e.getCause());
      }

    } else {
      m_client.getAmazonS3Client().deleteObject(m_bucket, key);
    }

    // The size is the "size" metadata read before deletion: the file length, or the folder total
    // stored with the manifest; -1 if missing or unparseable.
    return getSize(metadata);
  }

  @Override
  @Instrumented("sos.provider.s3v2.listFilesInFolder.{type}")
  protected ListResult onListFilesInFolder(ISosSiteContext siteContext, String type, String id, ListResult lastResult) {
    // The file names come from the folder's manifest, all in the first page; a later page, and an
    // item that is missing or not a folder, give an empty page.
    String key = resolve(siteContext.getSiteLuid().get(), type, id);
    ObjectMetadata metadata = lastResult == null ? getObjectMetadata(key) : null;
    if (metadata == null || getKind(metadata) != Kind.FOLDER) {
      return new ListResult(null);
    }
    return new ListResult(readManifest(key).keySet().stream().map(path -> path.getFileName().toString()).collect(Collectors.toList()));
  }

  @Override
  @Instrumented("sos.provider.s3v2.list.{type}")
  protected ListResultV2 onList(String type, ListResultV2 lastResult) {
    Preconditions.checkArgument(lastResult == null || lastResult instanceof CustomListResultV2,
        "lastResult is not from this provider");

    CustomListResultV2 clr = lastResult != null ? (CustomListResultV2) lastResult : CustomListResultV2.getNewResult();

    // The site list is fetched once, on the first call, and carried in every later result so pages
    // keep the same site order and indexes.
    List<String> listOfSitesLuids = clr.m_listOfSiteLuids != null ? clr.m_listOfSiteLuids : getAllSites();

    if (listOfSitesLuids.isEmpty()) {
      getLogger().warn("Can't get a list of sites");
      // No sites gives a final result with a null list, index -1 and no marker.
      return new CustomListResultV2(null, null, -1, null);
    }

    return listItemsForPrefixV2(listOfSitesLuids, type, clr, /*withDelimiter*/ true);
  }

  private List<String> getAllSites() {
    String prefix = resolve("");
    List<String> sitesLuids = new ArrayList<>();
    String continuationToken = null;
    ListObjectsV2Result result = null;

    do {
      result = requestContentForPrefix(prefix, /*withDelimiter*/true, continuationToken);

      // With prefix m_folder and delimiter "/", common prefixes are the first key segment, e.g.
      // "v2/abc/" becomes "abc", each one a site luid.
      sitesLuids.addAll(result.getCommonPrefixes().stream()
              .map(item -> removeSeparatorFromTheEnd(item).replace(prefix, ""))
              .collect(Collectors.toList()));

      continuationToken = result.getNextContinuationToken();
    } while (result.isTruncated());

    getLogger().info("Found {} sites", sitesLuids.size());

    return sitesLuids;
  }

  /** keyA/keyA/keyA/ -> keyA/keyA/keyA */
  private String removeSeparatorFromTheEnd(String key) {
    if (key != null && key.length() > 0 && key.charAt(key.length() - 1) == S3_KEY_SEPERATOR.charAt(0)) {
      key = key.substring(0, key.length() - 1);
    }
    return key;
  }

  private ListResult listItemsForPrefix(String prefix, ListResult lastResult, boolean withDelimiter) {
    Preconditions.checkArgument(lastResult == null || lastResult instanceof CustomListResult,
        "lastResult is not from this provider");

    CustomListResult clr = lastResult != null ? (CustomListResult) lastResult : null;
    // if lastResult is set and its nextMarker is blank, then we have reached the end of the list
    if (clr != null && clr.m_nextMarker == null) {
      return new CustomListResult(null, null);
    }

    String continuationToken = clr != null ? clr.m_nextMarker : null;

    ListObjectsV2Result result = requestContentForPrefix(prefix, withDelimiter, continuationToken);

    List<String> items = getItems(prefix, result);

    // The marker is kept only when the listing was truncated, e.g. 2500 keys with page size 1000
    // give markers after the first two pages and none after the third.
    return new CustomListResult(items,
            result.isTruncated() ? result.getNextContinuationToken() : null);
  }

  //TODO: Clean up with getting item list by prefix.
  private ListResultV2 listItemsForPrefixV2(List<String> listOfSitesLuids, String type, CustomListResultV2 lastResult,
                                      boolean withDelimiter) {
    if (lastResult.isNothingLeft())
      return new CustomListResultV2(null, null, -1, null);

    int siteIndex = lastResult.getNextSiteIndex();
    String siteLuid = listOfSitesLuids.get(siteIndex);
    // With the "/" delimiter only keys directly under site/type/ come back as object summaries.
    // Folder sub-items such as type/id/0 are grouped into common prefixes, so each listed item is
    // a file or a folder manifest.
    String prefix = resolve(siteLuid, type, "");

    ListObjectsV2Result listObjectsFromS3 = requestContentForPrefix(prefix, withDelimiter, lastResult.getNextContinuationToken());

    // An empty page is skipped: a truncated one (only common prefixes) carries its marker, so
    // getNextSiteIndex stays on this site; the last page of a site carries none and moves on to
    // siteIndex + 1. Each skipped page adds one level of recursion, and an empty last page of the
    // last site ends the listing through isNothingLeft.
    if (listObjectsFromS3.getObjectSummaries().isEmpty())
      return listItemsForPrefixV2(listOfSitesLuids, type, new CustomListResultV2(Collections.EMPTY_LIST,
          listObjectsFromS3.isTruncated() ? listObjectsFromS3.getNextContinuationToken() : null,
          siteIndex, listOfSitesLuids), withDelimiter);

    List<SosItemIdentifier> sosItems = listObjectsFromS3.getObjectSummaries().stream()
            .map(item -> new SosItemIdentifier(new SosSiteContext(siteLuid), item.getKey().replace(prefix, "")))
            .collect(Collectors.toList());

    return new CustomListResultV2(sosItems, listObjectsFromS3.isTruncated() ? listObjectsFromS3.getNextContinuationToken() : null,
                                  siteIndex, listOfSitesLuids);
  }

  private List<String> getItems(String prefix, ListObjectsV2Result result) {
    return result.getObjectSummaries().stream()
            .map(item -> item.getKey().replace(prefix, ""))
            .collect(Collectors.toList());
  }

  private ListObjectsV2Result requestContentForPrefix(String prefix, boolean withDelimiter, String continuationToken) {
    getLogger().info("Requesting content for prefix: {}", prefix);

    ListObjectsV2Request request = new ListObjectsV2Request()
            .withBucketName(m_bucket)
            .withPrefix(prefix)
            .withContinuationToken(continuationToken)
            .withMaxKeys(m_pageSize);

    if (withDelimiter) {
      request.setDelimiter(S3_KEY_SEPERATOR);
    }

    return m_client.getAmazonS3Client().listObjectsV2(request);
  }

  /**
   * Parts are joined with "/" after m_folder. An empty last part leaves a trailing slash, e.g.
   * resolve("s1", "t", "i", "") gives m_folder + "s1/t/i/", the prefix of that folder's sub-items.
   */
  protected String resolve(Object... parts) {
    return m_folder + Joiner.on(S3_KEY_SEPERATOR).join(parts);
  }

  @Override
  @Instrumented("sos.provider.s3v2.onResolveFolderLocation.{type}")
  protected String onResolveFolderLocation(ISosSiteContext siteContext, String type, String id) {
    return onResolvedFolderOrFileLocation(siteContext, type, id, /*expecting a folder*/true);
  }

  @Override
  @Instrumented("sos.provider.s3v2.onResolveFileLocation.{type}")
  protected String onResolveFileLocation(ISosSiteContext siteContext, String type, String id) {
    return onResolvedFolderOrFileLocation(siteContext, type, id, /*expecting a folder*/false);
  }

  protected String onResolvedFolderOrFileLocation(ISosSiteContext siteContext, String type, String id, boolean expectingFolder) {
    String key = resolve(siteContext.getSiteLuid().get(), type, id);
    ObjectMetadata metadata = getObjectMetadata(key);
    if (metadata == null) {
      return null;
    }

    Kind kind = getKind(metadata);
    if (kind == null) {
      throw new IllegalArgumentException("kind is blank or null for type:" + type + " id:" + id);
    }

    if (expectingFolder && kind != Kind.FOLDER) {
      throw new IllegalArgumentException("the item is a file, should be a folder, type:" + type + " id:" + id);
    }

    if (!expectingFolder && kind == Kind.FOLDER) {
      throw new IllegalArgumentException("the item is a folder, should be a file, type:" + type + " id:" + id);
    }

    return String.format("s3://%s/%s", m_bucket, key);
  }

  /**
   * Returns null for a missing or unrecognised kind. valueOf is case-sensitive and must match the
   * constant names written by withMetadata, so renaming a constant makes existing objects
   * unreadable.
   */
  protected Kind getKind(ObjectMetadata metadata) {
    String kind = metadata.getUserMetaDataOf(KIND_METADATA_KEY);
    if (kind == null) {
      // TODO return null for now, later we might want to retry or abandon the group
      getLogger().warn("kind is null");
      return null;
    }

    try {
      return Kind.valueOf(kind);
    } catch (IllegalArgumentException iae) {
      // TODO return null for now, later we might want to retry or abandon the group
      getLogger().warn("kind is an unknown value '{}'", kind);
      return null;
    }
  }

  /**
   * -1 marks a missing or unparseable size.
   */
  protected long getSize(ObjectMetadata metadata) {
    String sizeValue = metadata.getUserMetaDataOf(SIZE_METADATA_KEY);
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

  enum Kind {
    FILE,
    FOLDER,
  }

  static ObjectMetadata withMetadata(Kind kind, long size) {
    return withMetadata(kind.toString(), size);
  }

  static ObjectMetadata withMetadata(String kind, long size) {
    ObjectMetadata metadata = new ObjectMetadata();
    metadata.addUserMetadata(KIND_METADATA_KEY, kind);
    metadata.addUserMetadata(SIZE_METADATA_KEY, Long.toString(size));
    return metadata;
  }

  private static ObjectMetadata withKey(ObjectMetadata metadata, String key, String value) {
    metadata.addUserMetadata(key, value);
    return metadata;
  }

  ///////// manifest methods

  protected Map<Path, String> readManifest(String key) {
    try (S3Object object = m_client.getAmazonS3Client().getObject(m_bucket, key)) {
      return readManifest(object.getObjectContent());
    } catch (IOException e) {
      getLogger().error("failed to read manifest", e);
      throw new RuntimeException(e);
    }
  }

  private Map<Path, String> readManifest(InputStream stream) throws IOException {
    List<String> encoded = IOUtils.readLines(stream, StandardCharsets.UTF_8);
    Map<Path, String> manifest = new HashMap<>();

    // Each line is "path=key" with both sides URL-encoded, so a '=' or line break inside a name is
    // escaped and split yields exactly two parts. An empty manifest gives an empty map.
    for (String entry : encoded) {
      String[] parts = entry.split("=");
      if (parts.length != 2) {
        // though we roundtrip, if we hit this something is going wrong
        throw new RuntimeException("manifest improperly formatted");
      }

      String unescapedPath = URLDecoder.decode(parts[0], "UTF-8");
      String unescapedKey = URLDecoder.decode(parts[1], "UTF-8");

      manifest.put(Paths.get(unescapedPath), unescapedKey);
    }
    return manifest;
  }

  private void writeManifest(String key, Map<Path, String> manifest, long folderSize) throws IOException {
    StringBuilder encoded = new StringBuilder();

    for (Map.Entry<Path, String> entry : manifest.entrySet()) {
      // we do this to preserve the format semantics of the manifest
      String escapedPath = URLEncoder.encode(entry.getKey().toString(), "UTF-8");
      String escapedKey = URLEncoder.encode(entry.getValue().toString(), "UTF-8");

      // Lines end with the platform separator; readLines accepts both \n and \r\n.
      encoded.append(escapedPath)
        .append("=")
        .append(escapedKey)
        .append(System.getProperty("line.separator"));
    }

    byte[] payload = encoded.toString().getBytes(StandardCharsets.UTF_8);

    ObjectMetadata metadata = withMetadata(Kind.FOLDER, folderSize);
    // The content length is set because the payload is passed as a stream; without it the SDK
    // would have to buffer the stream to learn it.
    metadata.setContentLength(payload.length);
    metadata.setContentType("text/plain; charset=" + StandardCharsets.UTF_8);

    try (InputStream in = new ByteArrayInputStream(payload)) {
      m_client.getAmazonS3Client().putObject(m_bucket, key, in, metadata);
    }
  }

  ///////// S3 utility methods

  protected ObjectMetadata getObjectMetadata(String key) {
    try {
      return m_client.getAmazonS3Client().getObjectMetadata(m_bucket, key);
    } catch (AmazonServiceException ase) {
      // A 404 means the item does not exist and becomes null; other errors are logged and
      // rethrown.
      if (ase.getStatusCode() == 404) {
        // this item was not found, so we do not log this
        return null;
      }
      getLogger().error("failed to get object metadata", ase);
      throw ase;
    }
  }

  /**
   * Creating the parent directories also builds any nested directories named in a folder manifest.
   */
  private Download downloadFile(String key, File dest) throws IOException {
    // we need to always make sure that the base is made
    // we won't know if the item is a file or folder until we have tried downloading anyway
    Files.createDirectories(dest.toPath().getParent());

    // The Transfer Manager is configured in onInit()
    return m_client.download(m_bucket, key, dest);
  }

  ///////// parallel operation helpers

  /**
   * A transfer is fraught with problems in terms of being able to be started.
   * For example: we lost the connection to S3, or the remote folder doesn't exist.
   * This needs to be handled, specifically we need to handle the case of
   * cancelling all open sub-operations on the first exception.
   */
  private static class AbortableTransfer {
    private final IAbortableTransfer m_transfer;
    private final File m_file;
    private final String m_key;

    private final AmazonClientException m_ace;
    private final IOException m_ioe;

    /**
     * A start failure is caught and stored rather than thrown, so the caller can stop queuing and
     * waitFor rethrows it in order; m_transfer is null for such a transfer.
     */
    public AbortableTransfer(IAbortableTransfer transfer, String key, File file) {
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
      return m_ace != null || m_ioe != null;
    }

    // this can still throw; a transfer that failed to start has nothing to abort
    void abort() throws IOException {
      if (m_transfer != null) {
        m_transfer.abort();
      }
    }

    // rethrows the exception captured when the transfer failed to start
    long waitForCompletion() throws AmazonClientException, InterruptedException, IOException {
      if (m_ace != null) {
        throw m_ace;
      }
      if (m_ioe != null) {
        throw m_ioe;
      }

      m_transfer.asTransfer().waitForCompletion();
      // The local file length after completion is used as the transferred size.
      return m_file.length();
    }

    Path getPath() {
      return m_file.toPath();
    }
  }

  private interface IAbortableTransfer {
    // exceptions that are thrown are wrapped under AbortableTransfer
    void start(String key, File file) throws AmazonClientException, IOException;

    // this can still throw, but we can do nothing about that, we might want to rethrow it or ignore it
    void abort() throws IOException;

    // this will not throw
    Transfer asTransfer();
  }

  private class AbortableDownload implements IAbortableTransfer {
    private Download m_download;

    @Override
    public void start(String key, File file) throws AmazonClientException, IOException {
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

  private class AbortableUpload implements IAbortableTransfer {
    private Upload m_upload;

    @Override
    public void start(String key, File file) throws AmazonClientException {
      getLogger().debug("uploading {} into {}", file.toPath(), key);
      // Sub-files are uploaded without kind or size metadata; only the manifest written by
      // writeManifest carries them.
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

  /// utilities

  private PathVisitResult waitFor(List<AbortableTransfer> transfers, Path path) {
    // Transfers are handled in list order; after the first failure the rest are aborted, not
    // awaited, and abort errors are only logged. An empty list succeeds with count 0 and size 0.
    // Any failure ends in a RuntimeException, so a returned result always means success.
    PathVisitResult failure = null;
    long sizeOfVisited = 0;

    for (AbortableTransfer transfer : transfers) {
      if (failure != null) {
        try {
          // if we have failed, everything is aborted
          transfer.abort();
        } catch (IOException ex) {
          // ignore
          getLogger().warn("failed to cancel {}", transfer.getPath(), ex);
        }
      } else {
        try {
          sizeOfVisited += transfer.waitForCompletion();
        } catch (AmazonClientException | IOException e) {
          // it's possible that some destinations can't be written to
          getLogger().warn("failed to transfer {}", transfer.getPath(), e);
          failure = new PathVisitResult(transfer.getPath(), e);
        } catch (InterruptedException e) {
          // Restores the interrupt flag so callers can still see it.
          Thread.currentThread().interrupt();
          getLogger().warn("failed to transfer {}", transfer.getPath(), e);
          failure = new PathVisitResult(transfer.getPath(), e);
        }
      }
    }

    if (failure == null) {
      // every transfer completed
      return new PathVisitResult(path, 0, transfers.size(), sizeOfVisited);
    }

    throw new RuntimeException("failed in operation " + failure.getPath(), failure.getThrowable());
  }

  private String getCanonicalPath(Path input) {
    try {
      File file = input.toFile();
      return file.getCanonicalPath();
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  private void compareListAndLogIfDifferent(List<String> expected, List<String> actual, String logString) {
    // Sorts the caller's lists in place; the joined strings are then compared ignoring case.
    Collections.sort(expected);
    Collections.sort(actual);

    String expectedList = String.join(";", expected);
    String actualList = String.join(";", actual);

    if (!expectedList.equalsIgnoreCase(actualList)) {
      getLogger().error("{}, expectedList:{}, actualList:{}", logString, expectedList, actualList);
    }
  }

  @Override
  @Instrumented("sos.provider.s3v2.deleteSite")
  protected SiteDeletionStorageResult onDeleteSite(ISosSiteContext siteContext) {
    long deletedSize = 0;
    int count = 0;
    int errors = 0;

    String prefix = resolve(siteContext.getSiteLuid().get(), "");
    // Iterate over all keys under the site prefix
    List<String> keys = getAllKeys(prefix);
    List<String> notDeletedKeys = new ArrayList<>();

    for (String key : keys) {
      try {
        // Keys are relative to the site prefix: an item is "type/id", a folder sub-item
        // "type/id/n".
        String[] tokens = key.split(S3_KEY_SEPERATOR);
        // Skip sub-items of folders; they are deleted together with their folder.
        if (tokens.length > 2) {
          continue;
        }
        String type = tokens[0];
        String id = tokens[1];
        // Each item counts once whatever its kind; a failure records the key and the loop goes on
        // with the rest.
        deletedSize += delete(siteContext, type, id);
        count++;
      } catch (Exception ex) {
        notDeletedKeys.add(key);
        errors++;
        getLogger().warn("Failed to delete key " + key, ex);
      }
    }

    SiteDeletionStorageResult.Builder builder = SiteDeletionStorageResult.builder();
    // Check if AWS S3 does not have any object with site_id part of key
    if (errors == 0) {
      notDeletedKeys = getAllKeys(prefix);
      if (!notDeletedKeys.isEmpty()) {
        getLogger().warn("Failed to delete all items for the site");
        getLogger().warn("Not deleted keys: " + notDeletedKeys);
        errors++;
      }
    }

    if (!notDeletedKeys.isEmpty()) {
      builder.withNotDeletedItems(notDeletedKeys.stream().map(k -> {
        // For a leftover sub-item key the first two tokens name its folder item.
        String[] tokens = k.split(S3_KEY_SEPERATOR);
        String type = tokens[0];
        String id = tokens[1];
        return new SiteDeletionStorageResult.TypeAndId(type, id);
      }).collect(Collectors.toList()));
    }

    return builder.withSize(deletedSize)
        .withCount(count)
        .withErrors(errors)
        .build();
  }

  private List<String> getAllKeys(String prefix) {
    ListResult result = listItemsForPrefix(prefix, /*lastResult*/ null, /* withDelimiter */ false);
    List<String> keys = new ArrayList<>();
    // An empty first page yields no keys; the loop ends on the empty result returned after the
    // last page.
    while (!result.isEmpty()) {
      keys.addAll(result.getItems());
      // Don't modify prefix, response does not contain it and keys are not full keys.
      result = listItemsForPrefix(prefix, result, /* withDelimiter */ false);
    }
    return keys;
  }

  private static class CustomListResult extends ListResult {
    private final String m_nextMarker;

    CustomListResult(List<String> items, String nextMarker) {
      super(items);
      m_nextMarker = nextMarker;
    }
  }

  private static class CustomListResultV2 extends ListResultV2 {
    private final String m_nextMarker;
    private final List<String> m_listOfSiteLuids;
    private final int m_currentSiteIndex;
    private final boolean m_isNewResult;

    // Empty list result at the beginning of list job
    private CustomListResultV2() {
      super(null);
      m_nextMarker = null;
      m_listOfSiteLuids = null;
      m_currentSiteIndex = -1;
      m_isNewResult = true;
    }

    CustomListResultV2(List<SosItemIdentifier> items, String nextMarker, int siteIndex, List<String> listOfSitesLuids) {
      super(items);
      m_nextMarker = nextMarker;
      m_listOfSiteLuids = listOfSitesLuids;
      m_currentSiteIndex = siteIndex;
      m_isNewResult = false;
    }

    // This is the last site and this is the last page of listing objects for its prefix
    public boolean isNothingLeft() {
      // m_isNewResult is tested first because a fresh result has no site list; size() is only
      // reached for results built by the other constructor.
      return !m_isNewResult && m_nextMarker == null && m_currentSiteIndex == m_listOfSiteLuids.size() - 1;
    }

    /**
     * A fresh result holds index -1, so the first listing starts at site 0; a result with a marker
     * stays on the same site for its next page.
     */
    public int getNextSiteIndex() {
      // If nextMarker exists - we have to continue working with this site.
      return m_nextMarker == null ? m_currentSiteIndex + 1 : m_currentSiteIndex;
    }

    public static CustomListResultV2 getNewResult() {
      return new CustomListResultV2();
    }

    public String getNextContinuationToken() {
      return m_nextMarker;
    }
  }
}
