package com.elverel.sos.core;

import com.elverel.sos.ItemAlreadyExistsException;
import com.elverel.sos.ListResultStream;
import com.elverel.sos.interfaces.IPathResolverV2;
import com.elverel.sos.interfaces.ISosSiteContext;
import com.elverel.sos.interfaces.ListResultStreamV2;
import com.elverel.sos.interfaces.PathVisitResult;
import com.elverel.sos.interfaces.SosItemIdentifier;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.channels.FileChannel;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;

/**
 * The site-aware file store under one root folder: it stores, finds, lists and deletes the items
 * of each site at the places its path resolver gives. No method throws a checked exception.
 */
public class InternalFileTrackerV2
{
    private final Logger m_logger;
    private final Path m_root;
    private final IPathResolverV2 m_resolver;
    private final boolean m_overrideReadonly;
    private final boolean m_deleteUpToRoot;

    /**
     * overrideReadonly makes read-only files and folders writable before they are deleted;
     * deleteUpToRoot also removes the folders an item leaves empty, up to (not including) root.
     */
    public InternalFileTrackerV2(Logger logger, Path root, IPathResolverV2 resolver, boolean overrideReadonly,
        boolean deleteUpToRoot)
    {
        m_logger = logger;
        m_root = root;
        m_resolver = resolver;
        m_overrideReadonly = overrideReadonly;
        m_deleteUpToRoot = deleteUpToRoot;
    }

    /**
     * Copies src, a file or a folder's contents, to the item's place. A blockSizeForCopy above 0
     * copies through a buffer of that size, fsyncForCopy forces each file to disk, and a failed copy
     * is removed and tried again up to retriesForCopy more times before it throws.
     */
    public PathVisitResult put(String siteLuid, String type, String id, File src, int blockSizeForCopy,
        boolean fsyncForCopy, int retriesForCopy)
    {
        Path dest = resolve(siteLuid, type, id);
        if (Files.exists(dest)) {
            throw new ItemAlreadyExistsException(type, id);
        }
        for (int attempt = 0; ; attempt++) {
            try {
                return copy(src.toPath(), dest, blockSizeForCopy, fsyncForCopy);
            } catch (IOException e) {
                FileUtils.deleteQuietly(dest.toFile());
                if (attempt >= retriesForCopy) {
                    throw new UncheckedIOException("failed to store " + type + "/" + id + " at " + dest, e);
                }
                m_logger.warn("failed to store {}/{} at {}, retrying", type, id, dest, e);
            }
        }
    }

    private PathVisitResult copy(Path src, Path dest, int blockSize, boolean fsync) throws IOException
    {
        if (!Files.isDirectory(src)) {
            Files.createDirectories(dest.getParent());
            return new PathVisitResult(dest, 0, 1, copyFile(src, dest, blockSize, fsync));
        }
        AtomicInteger dirs = new AtomicInteger();
        AtomicInteger files = new AtomicInteger();
        AtomicLong size = new AtomicLong();
        Files.walkFileTree(src, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                Files.createDirectories(dest.resolve(src.relativize(dir).toString()));
                if (!dir.equals(src)) {
                    dirs.incrementAndGet();
                }
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                size.addAndGet(copyFile(file, dest.resolve(src.relativize(file).toString()), blockSize, fsync));
                files.incrementAndGet();
                return FileVisitResult.CONTINUE;
            }
        });
        return new PathVisitResult(dest, dirs.get(), files.get(), size.get());
    }

    private static long copyFile(Path src, Path dest, int blockSize, boolean fsync) throws IOException
    {
        if (blockSize <= 0) {
            Files.copy(src, dest);
        } else {
            byte[] block = new byte[blockSize];
            try (InputStream in = Files.newInputStream(src);
                 OutputStream out = Files.newOutputStream(dest, StandardOpenOption.CREATE_NEW)) {
                int read;
                while ((read = in.read(block)) >= 0) {
                    out.write(block, 0, read);
                }
            }
        }
        if (fsync) {
            try (FileChannel channel = FileChannel.open(dest, StandardOpenOption.WRITE)) {
                channel.force(true);
            }
        }
        return Files.size(dest);
    }

    /** The stored item, or null when there is none. */
    public File get(String siteLuid, String type, String id)
    {
        Path path = resolve(siteLuid, type, id);
        return Files.exists(path) ? path.toFile() : null;
    }

    /** Deletes the item and counts what went; a missing item gives zero counts. */
    public PathVisitResult delete(String siteLuid, String type, String id)
    {
        Path path = resolve(siteLuid, type, id);
        if (Files.notExists(path)) {
            return new PathVisitResult(path, 0, 0, 0);
        }
        AtomicInteger dirs = new AtomicInteger();
        AtomicInteger files = new AtomicInteger();
        AtomicLong size = new AtomicLong();
        try {
            Files.walkFileTree(path, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
                    makeWritable(dir);
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                    makeWritable(file);
                    Files.delete(file);
                    files.incrementAndGet();
                    size.addAndGet(attrs.size());
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                    if (exc != null) {
                        throw exc;
                    }
                    Files.delete(dir);
                    dirs.incrementAndGet();
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException e) {
            throw new UncheckedIOException("failed to delete " + type + "/" + id + " at " + path, e);
        }
        if (m_deleteUpToRoot) {
            deleteEmptyFolders(path.getParent());
        }
        return new PathVisitResult(path, dirs.get(), files.get(), size.get());
    }

    private void makeWritable(Path path)
    {
        if (m_overrideReadonly && !Files.isWritable(path)) {
            path.toFile().setWritable(true);
        }
    }

    private void deleteEmptyFolders(Path folder)
    {
        while (folder != null && folder.startsWith(m_root) && !folder.equals(m_root)) {
            try {
                Files.delete(folder);
            } catch (DirectoryNotEmptyException e) {
                return;
            } catch (IOException e) {
                m_logger.debug("could not delete folder {}", folder, e);
                return;
            }
            folder = folder.getParent();
        }
    }

    /**
     * Orders items by the place they are stored at, so items sharing a folder are deleted one
     * after another. Items with no site LUID or id come first.
     */
    public List<SosItemIdentifier> sortItemsIdentifiers(String type, List<SosItemIdentifier> ids)
    {
        List<SosItemIdentifier> sorted = new ArrayList<>(ids);
        sorted.sort(Comparator.comparing((SosItemIdentifier item) -> placeOf(type, item)));
        return sorted;
    }

    private String placeOf(String type, SosItemIdentifier item)
    {
        String siteLuid = item.getSiteContext() == null ? null : item.getSiteContext().getSiteLuid().orElse(null);
        if (siteLuid == null || siteLuid.isEmpty() || item.getId() == null || item.getId().isEmpty()) {
            return "";
        }
        return resolve(siteLuid, type, item.getId()).toString();
    }

    /** The item's place, whether or not it exists yet. */
    public Path resolve(String siteLuid, String type, String id)
    {
        return m_resolver.resolve(type, id, resolve(siteLuid));
    }

    /** The folder holding the site's items. */
    public Path resolve(String siteLuid)
    {
        return m_resolver.resolveSite(siteLuid, m_root);
    }

    /** The folder holding the built instances of the item's virtual folder. */
    public Path resolveVirtualFolder(String siteLuid, String type, String id)
    {
        return m_resolver.resolve(type, id, resolveVirtualFolder(siteLuid));
    }

    /** The folder holding the site's virtual folders. */
    public Path resolveVirtualFolder(String siteLuid)
    {
        return m_resolver.resolveVirtualFolderSite(siteLuid, m_root);
    }

    /** The names of the files in a folder item. */
    public ListResultStream list(String siteLuid, String type, String folderId)
    {
        return m_resolver.listFilesInFolder(type, folderId, resolve(siteLuid));
    }

    /**
     * Every item of the type in every site. The error count is complete once the stream has been
     * drained.
     */
    public ListResultStreamV2 list(String type)
    {
        AtomicInteger errors = new AtomicInteger();
        List<ISosSiteContext> sites;
        try {
            sites = m_resolver.listSites(m_root);
        } catch (IOException e) {
            m_logger.error("could not list the sites under {}", m_root, e);
            errors.incrementAndGet();
            sites = Collections.emptyList();
        }
        Stream<SosItemIdentifier> stream = sites.parallelStream().flatMap(site -> {
            ListResultStream ids = m_resolver.list(type, resolve(site.getSiteLuid().get()));
            List<String> siteIds = ids.getStream().collect(Collectors.toList());
            errors.addAndGet(ids.getErrors());
            return siteIds.stream().map(id -> new SosItemIdentifier(site, id));
        });
        return new ListResultStreamV2(stream, errors);
    }

    /** Every item of the site, of any type. */
    public Stream<SiteDeletionStorageResult.TypeAndId> listFilesForSite(String siteLuid)
    {
        return listTypeAndIds(resolve(siteLuid));
    }

    /** Every item of the site that has a virtual folder, of any type. */
    public Stream<SiteDeletionStorageResult.TypeAndId> listVirtualFoldersForSite(String siteLuid)
    {
        return listTypeAndIds(resolveVirtualFolder(siteLuid));
    }

    private Stream<SiteDeletionStorageResult.TypeAndId> listTypeAndIds(Path siteRoot)
    {
        if (Files.notExists(siteRoot)) {
            return Stream.empty();
        }
        List<String> types;
        try (Stream<Path> stream = Files.list(siteRoot)) {
            types = stream.filter(Files::isDirectory).map(p -> p.getFileName().toString()).collect(Collectors.toList());
        } catch (IOException e) {
            throw new UncheckedIOException("could not list the types under " + siteRoot, e);
        }
        return types.parallelStream().flatMap(type -> m_resolver.list(type, siteRoot).getStream()
                .map(id -> new SiteDeletionStorageResult.TypeAndId(type, id)));
    }
}
