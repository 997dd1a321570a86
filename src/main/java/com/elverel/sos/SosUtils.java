package com.elverel.sos;

import com.elverel.sos.core.SiteDeletionStorageResult;
import com.elverel.sos.interfaces.ISosSiteContext;
import com.elverel.sos.interfaces.PathVisitResult;
import com.elverel.sos.interfaces.SiteIsolationHelper;
import com.elverel.sos.interfaces.SosItemIdentifier;
import com.elverel.utils.logging.StructuredLogger;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helpers shared by the providers, the caches and Access.
 */
public final class SosUtils {
    private static final Logger s_logger = LoggerFactory.getLogger(SosUtils.class);

    /** Names of the caches that keep entries per site and need a real site context. */
    public static final Set<String> S_V2_CACHES = Collections.unmodifiableSet(new HashSet<>());

    /** Names of the providers that keep items per site and need a real site context. */
    public static final Set<String> S_V2_PROVIDERS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
        "s3v2", "dbblobv2", "fsv2")));

    private SosUtils() {
    }

    public static void addDataInStructuredLogger(ISosSiteContext siteContext) {
        StructuredLogger.addData("siteId", siteContext == null ? null : siteContext.getSiteId().orElse(null),
            "siteLuid", siteContext == null ? null : siteContext.getSiteLuid().orElse(null));
    }

    public static void addDataInStructuredLogger(SiteDeletionStorageResult result) {
        StructuredLogger.addData("deletedSize", result == null ? null : result.getSize(),
            "deletedCount", result == null ? null : result.getCount(),
            "errors", result == null ? null : result.getErrors());
    }

    public static void addDataInStructuredLogger(String type, String id) {
        StructuredLogger.addData("type", type, "id", id);
    }

    public static void addDataInStructuredLogger(String type, int numFiles) {
        StructuredLogger.addData("type", type, "numFiles", numFiles);
    }

    public static void addDataInStructuredLogger(String type, int siteId, String id) {
        StructuredLogger.addData("type", type, "siteId", siteId, "id", id);
    }

    public static void addDataInStructuredLogger(String type, String id, File file) {
        StructuredLogger.addData("type", type, "id", id, "file", file);
    }

    public static void addDataInStructuredLogger(String type, int siteId, String id, File file) {
        StructuredLogger.addData("type", type, "siteId", siteId, "id", id, "file", file);
    }

    /** Wraps plain ids with the dummy site context. */
    public static List<SosItemIdentifier> convertIDsToItemIdentifier(List<String> ids) {
        return ids.stream().map(id -> new SosItemIdentifier(SiteIsolationHelper.getDummySiteContext(), id))
            .collect(Collectors.toList());
    }

    /**
     * Copies a file to dest, or a directory's contents into dest, across file systems (a zip file
     * system included), creating dest. A file copied onto an existing directory lands inside it.
     */
    public static PathVisitResult copyPath(Path src, Path dest) throws IOException {
        if (!Files.isDirectory(src)) {
            Path target = Files.isDirectory(dest) ? dest.resolve(src.getFileName().toString()) : dest;
            Files.copy(src, target, StandardCopyOption.REPLACE_EXISTING);
            return new PathVisitResult(dest, 0, 1, Files.size(target));
        }
        AtomicInteger dirs = new AtomicInteger();
        AtomicInteger files = new AtomicInteger();
        AtomicLong size = new AtomicLong();
        Files.createDirectories(dest);
        Files.walkFileTree(src, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                if (!dir.equals(src)) {
                    Files.createDirectories(dest.resolve(src.relativize(dir).toString()));
                    dirs.incrementAndGet();
                }
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                Files.copy(file, dest.resolve(src.relativize(file).toString()), StandardCopyOption.REPLACE_EXISTING);
                files.incrementAndGet();
                size.addAndGet(attrs.size());
                return FileVisitResult.CONTINUE;
            }
        });
        return new PathVisitResult(dest, dirs.get(), files.get(), size.get());
    }

    /** Counts the folders, files and bytes under path, or the one file at path. */
    public static PathVisitResult scanPath(Path path) {
        if (!Files.isDirectory(path)) {
            return new PathVisitResult(path, 0, 1, path.toFile().length());
        }
        try (Stream<Path> walk = Files.walk(path)) {
            int[] counts = new int[2];
            long size = walk.filter(p -> !p.equals(path)).mapToLong(p -> {
                if (Files.isDirectory(p)) {
                    counts[0]++;
                    return 0;
                }
                counts[1]++;
                return p.toFile().length();
            }).sum();
            return new PathVisitResult(path, counts[0], counts[1], size);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The newest modification time of path or anything under it. */
    public static Date newestLastModified(Path path) {
        try (Stream<Path> walk = Files.walk(path)) {
            return new Date(walk.mapToLong(p -> p.toFile().lastModified()).max().orElse(0));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Builds a folder at location holding each file of fileList at its relative path, as a hard
     * link where useLinks is set and the link can be made, otherwise as a copy.
     */
    public static void constructFolder(File location, Map<Path, File> fileList, boolean useLinks) throws IOException {
        Path root = location.toPath();
        Files.createDirectories(root);
        for (Map.Entry<Path, File> entry : fileList.entrySet()) {
            Path target = root.resolve(entry.getKey().toString());
            Files.createDirectories(target.getParent());
            Path source = entry.getValue().toPath();
            if (useLinks) {
                try {
                    Files.createLink(target, source);
                    continue;
                } catch (IOException | UnsupportedOperationException e) {
                    s_logger.debug("could not link {} to {}, copying instead", target, source, e);
                }
            }
            Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Deletes every built instance below an object's virtual folder, then the folder itself once
     * all are gone. An instance that cannot be deleted counts as an error.
     */
    public static DeleteListResult countAndDeleteVirtualFolderInstances(File objectVirtualFolder, String description) {
        long deleted = 0;
        long size = 0;
        long errors = 0;
        File[] instances = objectVirtualFolder.listFiles();
        if (instances != null) {
            for (File instance : instances) {
                long instanceSize = FileUtils.sizeOf(instance);
                try {
                    FileUtils.forceDelete(instance);
                    deleted++;
                    size += instanceSize;
                } catch (IOException e) {
                    s_logger.warn("failed to delete virtual folder instance {} of {}", instance, description, e);
                    errors++;
                }
            }
        }
        if (errors == 0) {
            FileUtils.deleteQuietly(objectVirtualFolder);
        }
        return new DeleteListResult(deleted, size, errors, description);
    }

    /**
     * Opens the zip file at zip as a file system. With create, a missing zip is created; an
     * existing one is opened as it is, never truncated. useTempFile makes the zip file system
     * stage its changes in a temporary file.
     */
    public static FileSystem getZipFileSystem(Path zip, boolean create, boolean useTempFile) throws IOException {
        Map<String, Object> env = new HashMap<>();
        env.put("create", String.valueOf(create && Files.notExists(zip)));
        env.put("useTempFile", useTempFile);
        return FileSystems.newFileSystem(zip, env);
    }

    /** Opens an existing zip file for reading. */
    public static FileSystem getZipFileSystem(Path zip) throws IOException {
        return getZipFileSystem(zip, false, false);
    }
}
