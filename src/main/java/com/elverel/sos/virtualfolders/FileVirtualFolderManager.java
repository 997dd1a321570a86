/*
 * Stores and reads virtual folder records, one JSON file each, for the IVirtualFolderManager
 * operations. Each lookup builds the record's path from type, site id and folder id with
 * recordPath, then reads it into a Record with the shared Jackson mapper. Each change rewrites the
 * whole file through write. Public methods that touch the files are synchronized on the instance,
 * so calls through one manager never interleave. Backup and restore walk a tree for .json files
 * and rewrite each record at the path its own fields give.
 */
package com.elverel.sos.virtualfolders;

import com.elverel.sos.core.SosSiteContext;
import com.elverel.sos.interfaces.SosItemIdentifier;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.tableau.core.config.IAppConfig;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps each virtual folder's record as one JSON file, {@code <dir>/<type>/<siteId>/<id>.json},
 * so the records survive a restart. The directory comes from the setting sos.virtualfolders.dir.
 */
public class FileVirtualFolderManager implements IVirtualFolderManager {
    public static final String DIR_KEY = "sos.virtualfolders.dir";
    private static final String NAME = "file";
    private static final String EXTENSION = ".json";
    private static final Logger s_logger = LoggerFactory.getLogger(FileVirtualFolderManager.class);
    /**
     * One mapper shared by every instance; it is only used to read and write, never reconfigured.
     */
    private static final ObjectMapper s_mapper = new ObjectMapper();

    private final Path m_dir;

    public FileVirtualFolderManager(IAppConfig app) {
        // An unset or empty setting fails here with a NullPointerException that names the key,
        // before any directory is made.
        this(Paths.get(Preconditions.checkNotNull(Strings.emptyToNull(app.getString(DIR_KEY)), DIR_KEY + " is not set")));
    }

    public FileVirtualFolderManager(Path dir) {
        Preconditions.checkArgument(dir != null, "dir is null");
        try {
            // Creates missing parent directories and succeeds when the directory already exists.
            // The returned path becomes the root for every record.
            m_dir = Files.createDirectories(dir);
        } catch (IOException e) {
            throw new UncheckedIOException("cannot create the virtual folder directory " + dir, e);
        }
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public synchronized FolderResponseMetadata getVirtualFolder(String type, String id, int siteId) {
        // Throws VirtualFolderNotFoundException when no record file exists for this type, site and
        // id.
        Record record = read(type, id, siteId);
        List<FileResponseMetadata> files = record.m_files.stream()
            .map(f -> new FileResponseMetadata(f.m_id, Paths.get(f.m_relativePath)))
            .collect(Collectors.toList());
        return new FolderResponseMetadata(files, new Date(record.m_lastUpdatedAt));
    }

    @Override
    public synchronized void createVirtualFolder(String type, FolderRequestMetadata folder) {
        // The id becomes the record's file name, so an empty id is refused before anything is
        // written.
        Preconditions.checkArgument(!Strings.isNullOrEmpty(folder.getId()), "id is null or empty");
        Record record = new Record();
        record.m_type = type;
        record.m_id = folder.getId();
        record.m_siteId = folder.getSiteId();
        record.m_siteLuid = folder.getSiteLuid();
        // A record already at this type, site and id is replaced whole, with no merge of its
        // files.
        record.m_lastUpdatedAt = System.currentTimeMillis();
        for (FileRequestMetadata file : folder.getFiles()) {
            record.m_files.add(new FileRecord(file.getId(), file.getRelativePath()));
        }
        write(m_dir, record);
    }

    @Override
    public synchronized boolean updateVirtualFolder(String type, String id, int siteId, String siteLuid,
                                                    Set<FileRequestMetadata> toDelete, Set<FileRequestMetadata> toAdd) {
        Record record;
        try {
            record = read(type, id, siteId);
        } catch (VirtualFolderNotFoundException e) {
            return false;
        }
        // A file added at a path already in the folder replaces the one there.
        Set<String> removed = Stream.concat(toDelete.stream(), toAdd.stream())
            .map(f -> FileRecord.toString(f.getRelativePath())).collect(Collectors.toSet());
        record.m_files.removeIf(f -> removed.contains(f.m_relativePath));
        for (FileRequestMetadata file : toAdd) {
            record.m_files.add(new FileRecord(file.getId(), file.getRelativePath()));
        }
        if (record.m_siteLuid == null) {
            record.m_siteLuid = siteLuid;
        }
        // Strictly later than the previous update, so a copy taken at that time is seen as stale.
        record.m_lastUpdatedAt = Math.max(System.currentTimeMillis(), record.m_lastUpdatedAt + 1);
        write(m_dir, record);
        return true;
    }

    @Override
    public synchronized boolean deleteVirtualFolder(String type, String id, int siteId) {
        try {
            // Returns false when no record exists. The now-empty type and site directories are
            // left in place.
            return Files.deleteIfExists(recordPath(m_dir, type, siteId, id));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public synchronized List<FolderIdentifierResponse> listVirtualFolderIds(String type) {
        // Covers every site, since readAll walks all site directories under the type.
        return readAll(type).stream()
            .map(r -> new FolderIdentifierResponse(r.m_id, r.m_siteId, new Date(r.m_lastUpdatedAt)))
            .collect(Collectors.toList());
    }

    @Override
    public synchronized List<SosItemIdentifier> listVirtualFolderFileIds(String type) {
        List<SosItemIdentifier> result = new ArrayList<>();
        for (Record record : readAll(type)) {
            SosSiteContext siteContext = new SosSiteContext(record.m_siteId, record.m_siteLuid);
            record.m_files.forEach(f -> result.add(new SosItemIdentifier(siteContext, f.m_id)));
        }
        return result;
    }

    @Override
    public synchronized List<String> listFileIdsInVirtualFolder(String type, String folderId, int siteId) {
        return read(type, folderId, siteId).m_files.stream().map(f -> f.m_id).collect(Collectors.toList());
    }

    @Override
    public synchronized boolean backUpToArchive(Path dir) {
        try {
            Files.createDirectories(dir);
            for (Path file : recordFiles(m_dir)) {
                write(dir, s_mapper.readValue(Files.readAllBytes(file), Record.class));
            }
            return true;
        } catch (IOException | RuntimeException e) {
            s_logger.error("failed to back up the virtual folders to {}", dir, e);
            return false;
        }
    }

    @Override
    public synchronized boolean restoreFromArchive(Path dir) {
        if (!Files.isDirectory(dir)) {
            s_logger.info("no virtual folders to restore at {}", dir);
            return true;
        }
        try {
            for (Path file : recordFiles(dir)) {
                write(m_dir, s_mapper.readValue(Files.readAllBytes(file), Record.class));
            }
            return true;
        } catch (IOException | RuntimeException e) {
            s_logger.error("failed to restore the virtual folders from {}", dir, e);
            return false;
        }
    }

    @Override
    public String toString() {
        return "FileVirtualFolderManager(" + m_dir + ")";
    }

    private Record read(String type, String id, int siteId) {
        Path path = recordPath(m_dir, type, siteId, id);
        if (!Files.isRegularFile(path)) {
            throw new VirtualFolderNotFoundException(type, id, siteId);
        }
        try {
            return s_mapper.readValue(Files.readAllBytes(path), Record.class);
        } catch (IOException e) {
            throw new UncheckedIOException("cannot read virtual folder record " + path, e);
        }
    }

    private List<Record> readAll(String type) {
        // The walk is recursive, so records of every site under this type are read. A type with no
        // directory gives an empty list.
        Path typeDir = m_dir.resolve(type);
        List<Record> records = new ArrayList<>();
        try {
            if (Files.isDirectory(typeDir)) {
                for (Path file : recordFiles(typeDir)) {
                    records.add(s_mapper.readValue(Files.readAllBytes(file), Record.class));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException("cannot list the virtual folders of " + type, e);
        }
        return records;
    }

    /** Written to a temp file beside the record and moved over it, so a record is never half written. */
    private static void write(Path root, Record record) {
        Path path = recordPath(root, record.m_type, record.m_siteId, record.m_id);
        try {
            Files.createDirectories(path.getParent());
            // The temp name ends in .json.tmp, so recordFiles skips a leftover one.
            Path temp = path.resolveSibling(path.getFileName() + ".tmp");
            Files.write(temp, s_mapper.writeValueAsBytes(record));
            Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException("cannot write virtual folder record " + path, e);
        }
    }

    private static Path recordPath(Path root, String type, int siteId, String id) {
        // For example, root /d, type wb, site 5 and id abc give /d/wb/5/abc.json.
        return root.resolve(type).resolve(Integer.toString(siteId)).resolve(id + EXTENSION);
    }

    private static List<Path> recordFiles(Path root) throws IOException {
        // The walk stream holds open directory handles, so it is closed before the list is
        // returned.
        try (Stream<Path> walk = Files.walk(root)) {
            return walk.filter(p -> Files.isRegularFile(p) && p.getFileName().toString().endsWith(EXTENSION))
                .collect(Collectors.toList());
        }
    }

    @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE,
        getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE)
    private static class Record {
        @JsonProperty("type")
        String m_type;
        @JsonProperty("id")
        String m_id;
        @JsonProperty("siteId")
        int m_siteId;
        @JsonProperty("siteLuid")
        String m_siteLuid;
        @JsonProperty("lastUpdatedAt")
        long m_lastUpdatedAt;
        @JsonProperty("files")
        List<FileRecord> m_files = new ArrayList<>();
    }

    @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE,
        getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE)
    private static class FileRecord {
        @JsonProperty("id")
        String m_id;
        /** Names joined by '/', whatever the file system. */
        @JsonProperty("relativePath")
        String m_relativePath;

        /**
         * Used by Jackson to create an instance when reading a record.
         */
        FileRecord() {
        }

        FileRecord(String id, Path relativePath) {
            m_id = id;
            m_relativePath = toString(relativePath);
        }

        /**
         * Joins the path's names with '/', so a Windows path a\b and a Unix path a/b both become
         * a/b. This keeps records portable and path matching in updateVirtualFolder consistent.
         */
        static String toString(Path relativePath) {
            List<String> names = new ArrayList<>();
            relativePath.forEach(name -> names.add(name.toString()));
            return String.join("/", names);
        }
    }
}
