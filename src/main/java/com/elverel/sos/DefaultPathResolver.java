/*
 * Maps an object type and id to a location under a root directory, and lists either the ids stored
 * for a type or the files stored for one object. resolve places an object at root/type followed by
 * the path that DefaultIdToPathTransformer.folderIdToPath builds from the id; reverseResolve takes
 * an object path under root/type and hands the remainder to pathToFolderId. Listing creates a
 * ListOperation, which finds the directories to walk and then lazily walks each with a
 * CustimizedFileVisitor whose lambda decides which visited paths yield a name. Listing failures
 * are counted in an AtomicInteger returned with the result stream rather than thrown.
 */
package com.elverel.sos;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.io.IOException;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiFunction;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**************************
 * Default path resolver
 *
 **************************/
public class DefaultPathResolver implements IPathResolver
{
    private final Logger m_logger = LoggerFactory.getLogger(getClass());

    @Override
    public Path resolve(String type, String obj_id, Path root)
    {
        // Guava's checkArgument throws IllegalArgumentException with these messages when type or
        // obj_id is null or empty, or when root is null.
        Preconditions.checkArgument(!Strings.isNullOrEmpty(type), "type is null or empty");
        Preconditions.checkArgument(!Strings.isNullOrEmpty(obj_id), "id is null or empty");
        Preconditions.checkArgument(root != null, "root is null");
        String hashed_obj_id = DefaultIdToPathTransformer.folderIdToPath(obj_id);
        return root.resolve(type).resolve(hashed_obj_id);
    }

    @Override
    public Path resolve(String type, Path root) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(type), "type is null or empty");
        Preconditions.checkArgument(root != null, "root is null");
        return root.resolve(type);
    }

    @Override
    public ListResultStream list(String type, Path root)
    {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(type), "type is null or empty");
        Preconditions.checkArgument(root != null, "root is null");
        // The counter is passed to ListResultStream by reference. The walks run only when the
        // returned stream is consumed, so the count can keep rising until the stream is exhausted.
        ListOperation op = new ListOperation(m_logger, type);
        return new ListResultStream(op.list(root), op.errors());
    }

    @Override
    public ListResultStream listFilesInFolder(String type, String id, Path root)
    {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(type), "type is null or empty");
        Preconditions.checkArgument(!Strings.isNullOrEmpty(id), "id is null or empty");
        Preconditions.checkArgument(root != null, "root is null");
        ListOperation op = new ListOperation(m_logger, type, id);
        return new ListResultStream(op.list(root), op.errors());
    }

    protected final Logger getLogger()
    {
        return m_logger;
    }

    /**
     * Holds one listing request: with no object id it lists the ids of a type, and with one it
     * lists file names under that object's directory.
     */
    protected class ListOperation
    {
        protected final Logger m_logger;
        protected final String m_type;
        protected final String m_objectId;
        /**
         * Atomic because the per-child walks run on a parallel stream and add to it from several
         * threads.
         */
        protected final AtomicInteger m_errors = new AtomicInteger();

        public ListOperation(Logger logger, String type)
        {
            m_logger = logger;
            m_type = type;
            m_objectId = null;
        }

        public ListOperation(Logger logger, String type, String objectId)
        {
            m_logger = logger;
            m_type = type;
            m_objectId = objectId;
        }

        public AtomicInteger errors() { return m_errors; }

        public Stream<String> list(Path root)
        {
            List<Path> children = new ArrayList<>();
            // getRoots yields one root here. Each root whose listing fails counts one error and is
            // skipped, while the other roots still contribute.
            for (Path path : getRoots(root))
            {
                List<Path> result = listChildren(path);
                if (result == null) {
                    m_errors.incrementAndGet();
                } else {
                    children.addAll(result);
                }
            }
            // Example for a type listing: children root/type/x and root/type/y each become a
            // getIds walk, and their id lists are flattened in no set order.
            return children.parallelStream().unordered().flatMap(isTypeListOperation() ? p -> getIds(p).stream() : p -> getDescendants(p).stream());
        }

        private List<Path> listChildren(Path root)
        {
            Path listRoot;
            if (isTypeListOperation()) {
                listRoot = resolve(m_type, root);
            } else {
                listRoot = resolve(m_type, m_objectId, root);
            }

            if (Files.notExists(listRoot))
            {
                // perhaps no objects of this type have been uploaded yet, so we return an empty list
                return Collections.emptyList();
            }

            // Unlike a missing directory, a path that exists but is not a directory, or one that
            // cannot be opened, returns null so that list counts an error.
            if (!Files.isDirectory(listRoot))
            {
                m_logger.error("Root {} for type {} is not a directory", listRoot, m_type);
                return null;
            }

            try (Stream<Path> stream = Files.list(listRoot))
            {
                // Type listings keep only the subdirectories of root/type; object listings keep
                // every entry in the object's directory.
                return stream.filter(isTypeListOperation() ? file -> Files.isDirectory(file) : file -> true)
                        .collect(Collectors.toList());
            }
            catch (IOException e)
            {
                m_logger.error("Could not open root {} for listing {}", new Object[]{ listRoot, m_type, e });
                return null;
            }
        }

        protected List<String> getIds(Path path) {
            // Walks up to three levels below path, and an entry exactly two names below it yields
            // its own name as an id. Example: with path root/type/p, the entry root/type/p/q/obj
            // relativizes to q/obj and gives the id obj, while root/type/p/q alone has one name
            // and yields nothing.
            CustimizedFileVisitor fileVisitor = new CustimizedFileVisitor(
                    m_type,
                    ((file, fileAttrs) -> {
                        // convert to relative path first
                        final Path relativized = path.relativize(file);

                        // we should have name counts as 2, or it is not a valid file
                        if (relativized.getNameCount() != 2) {
                            return null;
                        }
                        // hashedPart only takes the second element in the path
                        final Path hashedPart = relativized.getName(1);

                        // its file name is the id
                        final String id = hashedPart.getFileName().toString();

                        return id;
                    }));
            try
            {
                // With depth 3, entries three levels down are passed to visitFile without being
                // opened, and because they have three names they yield no id.
                Files.walkFileTree(path, EnumSet.noneOf(FileVisitOption.class), 3, fileVisitor);
            }
            catch (IOException e)
            {
                m_errors.incrementAndGet();

                m_logger.error("Error listing {}, could not open directory {}", new Object[]{ m_type, path, e });
            }
            finally
            {
                // Per-entry failures that the visitor counted are added to the shared total
                // whether or not the walk threw.
                m_errors.getAndAdd(fileVisitor.getErrors());
                // ids collected so far are returned even if the walk failed
                return fileVisitor.getIds();
            }
        }

        protected List<String> getDescendants(Path path) {
            // Every non-directory reached within three levels yields its file name, so only names
            // are returned, not relative paths; a child that is a plain file yields its own name.
            CustimizedFileVisitor fileVisitor = new CustimizedFileVisitor(
                    m_type,
                    ((file, fileAttrs) -> {
                        if (Files.isDirectory(file)) {
                            return null;
                        } else {
                            return file.getFileName().toString();
                        }
                    }));
            try
            {
                Files.walkFileTree(path, EnumSet.noneOf(FileVisitOption.class), 3, fileVisitor);
            }
            catch (IOException e)
            {
                m_errors.incrementAndGet();

                m_logger.error("Error listing {}, could not open directory {}", new Object[]{ m_type, path, e });
            }
            finally
            {
                m_errors.getAndAdd(fileVisitor.getErrors());
                // ids collected so far are returned even if the walk failed
                return fileVisitor.getIds();
            }
        }

        protected List<Path> getRoots(Path root)
        {
            return new ArrayList<>(Arrays.asList(root));
        }

        private boolean isTypeListOperation() {
            return m_objectId == null;
        }
    }

    /**
     * Collects names into m_ids for one walk and counts failed entries; fileProcessFunc returns a
     * name to keep, or null to ignore the path.
     */
    protected class CustimizedFileVisitor extends SimpleFileVisitor<Path> {
        private final String m_type;
        private final AtomicInteger m_errors = new AtomicInteger();
        private final List<String> m_ids = new ArrayList<>();
        private final BiFunction<Path, BasicFileAttributes, String> m_fileProcessFunc;

        public CustimizedFileVisitor(String type, BiFunction<Path, BasicFileAttributes, String> fileProcessFunc) {
            m_type = type;
            m_fileProcessFunc = fileProcessFunc;
        }

        @Override
        public FileVisitResult visitFile(final Path file,
                                         final BasicFileAttributes attr)
            throws IOException {
            final String id = m_fileProcessFunc.apply(file, attr);
            if (id != null) {
                m_ids.add(id);
            }

            return FileVisitResult.CONTINUE;
        }

        @Override
        public FileVisitResult preVisitDirectory(final Path file,
                                                 final BasicFileAttributes attr)
                throws IOException {
            // A directory for which the function returns a name is recorded and its contents are
            // not walked; null lets the walk descend into it.
            final String id = m_fileProcessFunc.apply(file, attr);
            if (id != null) {
                m_ids.add(id);
                return FileVisitResult.SKIP_SUBTREE;
            } else {
                return FileVisitResult.CONTINUE;
            }
        }

        @Override
        public FileVisitResult visitFileFailed(final Path file, final IOException exc) throws IOException {
            try {
                // Attributes are unavailable for a failed entry, so the function gets null for
                // them. Any exception it throws is logged, and the entry still counts as one
                // error.
                final String id = m_fileProcessFunc.apply(file, null);
                if (id != null) {
                    m_ids.add(id);
                }
            } catch (Exception ex) {
                m_logger.error("Error vlisting {}, process file failed {}", new Object[]{ m_type, file, ex });
            }

            m_errors.incrementAndGet();
            m_logger.error("Error vlisting {}, visit file failed {}", new Object[]{ m_type, file, exc });

            // For a failed file visit, SKIP_SUBTREE acts like CONTINUE, so the walk goes on with
            // the next entry.
            return FileVisitResult.SKIP_SUBTREE;
        }

        public List<String> getIds() {
            return m_ids;
        }

        public int getErrors() {
            return m_errors.get();
        }
    }

    @Override
    public String reverseResolve(Path objectIdPath, final String type, Path root) {
        final Path typeRoot = resolve(type, root);
        // relativize throws IllegalArgumentException when objectIdPath and root/type differ in
        // being absolute or relative; the remaining relative path is what pathToFolderId receives.
        return DefaultIdToPathTransformer.pathToFolderId(typeRoot.relativize(objectIdPath));
    }
}
