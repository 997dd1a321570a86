package com.elverel.sos;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.elverel.sos.virtualfolders.IVirtualFolderManager;
import com.elverel.utils.logging.StructuredLogger;
import com.elverel.utils.logging.StructuredLogging;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The Archiver backs up and restores all Tableau Server objects configured for archiving. */
public final class Archiver implements IArchiver {
    /**
     * Source of type configurations, type archivers and the virtual folder manager; set once and
     * never null after construction.
     */
    private final IRegistry m_registry;

    /**
     * These are the character sets we will try to read zip entries with, in order, until one
     * decodes all entry names without a malformed input error.
     */
    private static final List<Charset> CHARSETS;
    private static final Logger LOGGER;
    private static final String PATH_ROOT = "sos";
    private static final String VIRTUAL_FOLDER_PATH = "virtualfolder";

    static {
        LOGGER = LoggerFactory.getLogger(Archiver.class);

        // The LinkedHashSet will preserve insertion order but guarantee uniqueness,
        // so we don't try to read with the same charset twice.
        final Set<Charset> charsets = new LinkedHashSet<>();
        // UTF-8 is added first so it is always the first charset tried when reading zip entry
        // names.
        charsets.add(StandardCharsets.UTF_8);

        // If the default charset is also UTF-8, the set keeps only the first entry, so no charset
        // is tried twice.
        charsets.add(Charset.defaultCharset());

        // Now get the encoding used for file names.
        final String systemEncoding = System.getProperty("sun.jnu.encoding");
        // The property may be unset, and Charset.forName rejects a null or empty name, so only a
        // non-empty value is added.
        if (!Strings.isNullOrEmpty(systemEncoding)) {
            charsets.add(Charset.forName(systemEncoding));
        }

        // Frozen as an ordered read-only list so the retry order in getTypesInArchiveFromZip stays
        // fixed.
        CHARSETS = Collections.unmodifiableList(new ArrayList<>(charsets));
    }

    /**
     * Constructs a new Archiver.
     *
     * <p>The provided {@link IRegistry} is used to look up metadata about the data to be archived.
     *
     * @param registry An object which is capable of providing metadata about the data to be stored.
     *     Must not be null.
     */
    public Archiver(final IRegistry registry) {
        Preconditions.checkArgument(registry != null);
        m_registry = registry;
    }

    @Override
    public ArchiveResult archive(final String archiveLocation, final String forceSyncHost) {

        Preconditions.checkArgument(
                !Strings.isNullOrEmpty(archiveLocation), "archiveLocation is null or empty");
        Preconditions.checkArgument(
                !Strings.isNullOrEmpty(forceSyncHost), "forceSyncHost is null or empty");

        final Path location = Paths.get(archiveLocation);

        return archive(location, new ArchiverOptions(forceSyncHost));
    }

    /**
     * Carries the structured logging annotation; the work is in archiveImpl so ArchiveClosure can
     * run the same body. No join point exists here, so null is passed.
     */
    @Override
    @StructuredLogging("sos.archiver.archive")
    public ArchiveResult archive(final Path archiveLocation, final ArchiverOptions options) {

        return archiveImpl(this, archiveLocation, options, null);
    }

    /**
     * Virtual folders are written first, then each configured type in registry order. joinPoint is
     * not read in this body.
     */
    static final ArchiveResult archiveImpl(
            final Archiver archiver,
            final Path archiveLocation,
            final ArchiverOptions options,
            JoinPoint joinPoint) {
        Preconditions.checkArgument(archiveLocation != null, "archiveLocation is null");
        Preconditions.checkArgument(options != null, "options is null");

        // back up the virtual folders before any of the types.
        if (!archiver.archiveVirtualFolder(archiveLocation)) {
            // A false return aborts the whole archive before any type is written.
            throw new RuntimeException("Failed to archive virtual folders. Archive Aborted.");
        }

        final Collection<String> types = archiver.m_registry.getTypeConfigurations().keySet();

        // Recorded before the empty check so a run with zero types still logs its count and
        // options.
        StructuredLogger.addData("typecount", types.size());
        StructuredLogger.addData("options", options);

        if (types.size() == 0) {
            LOGGER.info("No types configured for backup, the file was not created.");
            return new ArchiveResult(new LinkedList<>(), 0, 0, new HashSet<>());
        }

        final List<TypeArchiveFailure> typeFailedIDs = new LinkedList<>();
        final Set<String> failedFilterForTypes = new HashSet<>();
        int totalArchived = 0;
        int totalErrors = 0;
        // archive each type configured in the registry
        for (final String typeName : types) {
            final TypeArchiver typeArchiver =
                    TypeArchiver.buildTypeArchiver(archiver.m_registry, typeName);
            // A configured type that yields no archiver aborts the whole archive, whereas restore
            // skips such a type.
            if (typeArchiver == null) {
                throw new RuntimeException("failed to build archiver for " + typeName);
            }

            // Checked after building, so a disabled type must still build or the archive aborts.
            if (TypeArchiver.isArchiveDisabledForType(archiver.m_registry, typeName)) {
                LOGGER.info(
                        "Archiving is disabled for type '{}'. Skipping archive for this type. ",
                        typeName);
                continue;
            }

            TypeArchiveResult res = typeArchiver.archive(archiveLocation, options);
            totalArchived += res.getNumObjectsArchived();
            // Each failed ID counts as one error. For example, 3 failed IDs plus a failed filter
            // give 4 errors for that type.
            totalErrors += res.getFailedIdsWithType().size();

            typeFailedIDs.addAll(res.getFailedIdsWithType());

            // A failed filter adds exactly one error per type, independent of its failed IDs, and
            // the type name is reported separately.
            if (res.didFilterFail()) {
                failedFilterForTypes.add(typeName);
                ++totalErrors;
            }
        }

        StructuredLogger.addData("totalArchived", totalArchived);
        StructuredLogger.addData("totalErrors", totalErrors);
        StructuredLogger.addData("failedFilterForTypes", failedFilterForTypes);

        return new ArchiveResult(typeFailedIDs, totalArchived, totalErrors, failedFilterForTypes);
    }

    /**
     * Writes the virtual folders under sos/virtualfolder, either inside the directory or inside
     * the zip. Any exception, including one raised while closing the zip file system, is wrapped
     * rather than turned into false.
     */
    private boolean archiveVirtualFolder(final Path archiveLocation) {
        final IVirtualFolderManager vfs =
                this.m_registry.getVirtualFolderManager();

        if (vfs == null) {
            throw new RuntimeException(
                    "Failed to restore virtual folder: the virtual folder manager is null.");
        }

        // Any path that is not an existing directory, including a missing one, is handled as a zip
        // file.
        if (Files.isDirectory(archiveLocation)) {
            // if the archive is just a folder, back up into it directly
            return vfs.backUpToArchive(archiveLocation.resolve(PATH_ROOT).resolve(VIRTUAL_FOLDER_PATH));
        } else {
            // otherwise the archive is a zip file
            try (final FileSystem fs =
                    SosUtils.getZipFileSystem(archiveLocation, true, true)) {
                return vfs.backUpToArchive(fs.getPath(PATH_ROOT).resolve(VIRTUAL_FOLDER_PATH));
            } catch (final Exception ex) {
                throw new RuntimeException(
                        "An error occurred while attempting to backup virtual folders", ex);
            }
        }
    }

    // restores the virtual folders from the archive
    private boolean restoreVirtualFolder(final Path archiveLocation) {
        final IVirtualFolderManager vfs =
                this.m_registry.getVirtualFolderManager();

        if (vfs == null) {
            throw new RuntimeException(
                    "Failed to restore virtual folder: the virtual folder manager is null.");
        }

        if (Files.isDirectory(archiveLocation)) {
            // if the archive is just a folder, restore from it directly
            return vfs.restoreFromArchive(archiveLocation.resolve(PATH_ROOT).resolve(VIRTUAL_FOLDER_PATH));
        } else {
            // otherwise the archive is a zip file
            try (final FileSystem fs = SosUtils.getZipFileSystem(archiveLocation)) {
                // Resolves to the same sos/virtualfolder path that archiveVirtualFolder writes to.
                return vfs.restoreFromArchive(fs.getPath(PATH_ROOT, VIRTUAL_FOLDER_PATH));
            } catch (final Exception ex) {
                throw new RuntimeException(
                        "An error occurred while attempting to restore virtual folders", ex);
            }
        }
    }

    /**
     * The empty check runs before Paths.get, which would otherwise accept an empty string.
     */
    @Override
    public RestoreResult restore(final String archiveLocation) {

        Preconditions.checkArgument(
                !Strings.isNullOrEmpty(archiveLocation), "archiveLocation is null or empty");

        final Path location = Paths.get(archiveLocation);

        return restore(location);
    }

    @Override
    @StructuredLogging("sos.archiver.restore")
    public RestoreResult restore(final Path archiveLocation) {
        return restoreImpl(this, archiveLocation, null);
    }

    /**
     * The archive must exist. Virtual folders are restored first, then every type found in the
     * archive, not every type in the registry.
     */
    static final RestoreResult restoreImpl(
            final Archiver archiver, final Path archiveLocation, JoinPoint joinPoint) {

        Preconditions.checkArgument(archiveLocation != null, "archiveLocation is null");
        // toFile() only works for paths on the default file system, so the location must be a
        // local path.
        Preconditions.checkArgument(archiveLocation.toFile().exists(), "archiveLocation doesn't exist");

        // restore the virtual folders before any of the types.
        if (!archiver.restoreVirtualFolder(archiveLocation)) {
            throw new RuntimeException("Failed to restore virtual folders. Restore Aborted.");
        }

        // A type configured but absent from the archive is not restored; a type present but
        // unconfigured is skipped below.
        final List<String> typesInArchive = archiver.getTypesInArchive(archiveLocation);

        StructuredLogger.addData("numTypes", typesInArchive.size());

        // instrument useful info about the restored file
        StructuredLogger.addData("archiveLocation", archiveLocation);

        final List<RestoreFailure> duplicates = new LinkedList<RestoreFailure>();
        int totalNumRestored = 0;
        int totalDuplicates = 0;

        // restore each type found in the archive
        for (final String typeInArchive : typesInArchive) {

            // Checked before building, unlike archive, so a disabled type is skipped even if it
            // cannot be built.
            if (TypeArchiver.isArchiveDisabledForType(archiver.m_registry, typeInArchive)) {
                LOGGER.info(
                        "Archiving is disabled for type '{}'. Skipping restore for this type. ",
                        typeInArchive);
                continue;
            }

            final TypeArchiver typeArchiver =
                    TypeArchiver.buildTypeArchiver(archiver.m_registry, typeInArchive);

            // types that are not configured are skipped
            if (typeArchiver == null) {
                LOGGER.info(
                        "The type {} is not configured in sos, it was not restored.", typeInArchive);
                continue;
            }

            final TypeRestoreResult result = typeArchiver.restore(archiveLocation);

            duplicates.addAll(result.getDuplicatesWithType());
            totalNumRestored += result.getNumRestoredObjects();
            // Each duplicate counts once, so at the end totalDuplicates equals duplicates.size().
            totalDuplicates += result.getDuplicatesWithType().size();
        }
        StructuredLogger.addData("totalNumRestored", totalNumRestored);
        StructuredLogger.addData("totalDuplicates", totalDuplicates);

        return new RestoreResult(duplicates, totalNumRestored, totalDuplicates);
    }

    /** gets all of the types in the archive, excluding the virtual folder */
    private List<String> getTypesInArchive(final Path archiveLocation) {
        List<String> typeList = null;
        if (Files.isDirectory(archiveLocation)) {
            typeList = getTypesInArchiveFromSosDirectory(archiveLocation.resolve(PATH_ROOT));
        } else {
            typeList = getTypesInArchiveFromZip(archiveLocation);
        }

        // Virtual folders are restored separately, so their folder is not treated as a type. Both
        // branches return mutable lists with unique names, so one removal suffices.
        if (typeList.contains(VIRTUAL_FOLDER_PATH)) {
            typeList.remove(VIRTUAL_FOLDER_PATH);
        }

        return typeList;
    }

    /**
     * Given a path to a zip file, retrieves all of the top level folders inside.
     *
     * <p>Attempts to open the zip file with different character sets until one works in order to
     * avoid malformed exceptions.
     *
     * @param archiveLocation location of the zip file
     * @return the list of top level folders
     */
    private List<String> getTypesInArchiveFromZip(final Path archiveLocation) {
        // Shared across charset attempts; the set keeps each type name once.
        final Set<String> files = new HashSet<>();
        for (final Charset charset : CHARSETS) {
            // Reset for each charset; set when any entry name of this charset fails to decode.
            boolean failed = false;
            try (final ZipFile zipfile =
                    new ZipFile(
                            archiveLocation.toFile(),
                            ZipFile.OPEN_READ,
                            // provide a charset to decode the byte encoding of archived file names.
                            charset)) {

                final Enumeration<? extends ZipEntry> zipEntries = zipfile.entries();
                while (zipEntries.hasMoreElements()) {
                    // Caught per entry, so the remaining entries are still read after one fails.
                    try {
                        final ZipEntry entry = zipEntries.nextElement();

                        // collect the top level folder names
                        final String entryName = entry.getName();
                        // Only direct children of sos count. For example, "sos/DataConnection/"
                        // has 2 names and yields "DataConnection", while
                        // "sos/DataConnection/a.tde" has 3 and is ignored.
                        if (entryName.startsWith(PATH_ROOT)) {
                            // we only want the direct children of sos
                            if (Paths.get(entryName).getNameCount() == 2) {
                                // e.g. sos/DataConnection
                                files.add(Paths.get(entryName).getFileName().toString());
                            }
                        }
                    } catch (final IllegalArgumentException iae) {

                        // Only the decoding error message marks a charset failure; any other
                        // IllegalArgumentException propagates.
                        if (iae.getMessage().equals("MALFORMED")) {
                            // if this charset failed, try again with the next charset
                            failed = true;
                        } else {
                            throw iae;
                        }
                    }
                }
            } catch (final IOException e) {
                // An I/O error aborts at once, without trying the remaining charsets.
                throw new RuntimeException(
                        "Unable to retrieve list of types from archive. Restore Aborted.", e);
            }

            // If every charset fails, the loop ends after the last one and the names collected so
            // far are returned.
            if (!failed) {
                // no failures with this charset, so no need to try the others
                break;
            }
        }
        return new ArrayList<String>(files);
    }

    /**
     * Given a path to the root of a sos directory, retrieves all of the top level folders under the
     * root.
     *
     * @param sosDirectory - the root sos directory
     * @return list of types in the sos directory
     */
    private List<String> getTypesInArchiveFromSosDirectory(final Path sosDirectory) {
        final List<String> typesInArchive = new LinkedList<>();
        // A directory archive without an sos folder yields no types, so restore does only the
        // virtual folders.
        if (!Files.exists(sosDirectory)) {
            LOGGER.debug("No sos directory found in archive. Nothing to restore");
            return typesInArchive;
        }

        try {
            Files.walkFileTree(
                    sosDirectory,
                    new SimpleFileVisitor<Path>() {

                        /**
                         * Records each direct child directory of the sos root as a type and skips
                         * its subtree.
                         */
                        @Override
                        public FileVisitResult preVisitDirectory(final Path dir, final BasicFileAttributes attrs)
                                throws IOException {
                            // The walk visits its start directory first; the root must not be
                            // recorded as a type.
                            if (sosDirectory
                                    .getFileSystem()
                                    .provider()
                                    .isSameFile(sosDirectory, dir)) {
                                // the root itself is not a type
                                return FileVisitResult.CONTINUE;
                            }

                            // the directory name is the type name
                            String filenameStr = dir.getFileName().toString();

                            // remove any trailing separator from the name.
                            if (filenameStr.endsWith(sosDirectory.getFileSystem().getSeparator())) {
                                filenameStr =
                                        filenameStr.substring(0, dir.getFileName().toString().length() - 1);
                            }

                            typesInArchive.add(filenameStr);

                            // Skipping the subtree limits results to direct children of the root.
                            // Plain files under the root go to the default visitFile and are not
                            // recorded.
                            return FileVisitResult.SKIP_SUBTREE;
                        }
                    });
            return typesInArchive;
        } catch (final IOException e) {
            throw new RuntimeException("Unable to retrieve list of types from archive. Restore Aborted", e);
        }
    }
}

/**
 * State layout is [0] Archiver, [1] Path, [2] ArchiverOptions, [3] JoinPoint; run ignores its args
 * and reads only this stored state.
 */
class ArchiveClosure extends AroundClosure {
    public ArchiveClosure(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = this.state;
        Archiver theArchiver = (Archiver) state[0];
        Path archiveLocation = (Path) state[1];
        ArchiverOptions options = (ArchiverOptions) state[2];
        JoinPoint joinPoint = (JoinPoint) state[3];

        return Archiver.archiveImpl(theArchiver, archiveLocation, options, joinPoint);
    }
}
