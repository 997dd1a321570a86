/*
 * Copies every stored object of one type into an archive, either a plain directory or a zip file,
 * and uploads objects from such an archive back into storage. The public archive and restore
 * methods pass their arguments and a join point to the structured-logging aspect inside closures;
 * archiveBody and restoreBody take the same arguments and do the work. Both choose the directory
 * or zip layout by whether the location is an existing directory, and both keep objects under
 * sos/<typeName>. Archiving turns the type's ids into a filtered list through the primary and then
 * each secondary provider, and copies each object through the access. Restoring walks the type
 * directory, stages each top-level entry in a temporary directory and uploads it through the
 * primary provider, tallying successes and duplicates in a per-call State.
 */
package com.elverel.sos;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.elverel.sos.interfaces.AbstractProviderV2;
import com.elverel.sos.interfaces.ISosSiteContext;
import com.elverel.sos.interfaces.SiteIsolationHelper;
import com.elverel.sos.interfaces.SosItemIdentifier;
import com.elverel.sos.virtualfolders.FolderIdentifierResponse;
import com.elverel.sos.virtualfolders.IVirtualFolderManager;
import com.elverel.utils.logging.StructuredLogger;
import com.elverel.utils.logging.StructuredLoggerAspect;
import com.elverel.utils.logging.StructuredLogging;

import java.io.IOException;
import java.nio.file.FileSystem;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Archives or restores objects from/to a type.
 *
 */
public class TypeArchiver {

  /**
   * Gives archiving a local file or folder for each id through operateOnFile.
   */
  private final IAccess m_access;
  private final Type m_type;
  /**
   * Filters ids first when archiving and receives every upload when restoring.
   */
  private final AbstractProviderV2 m_primaryProvider;
  /**
   * Filters ids after the primary, in list order; an empty list leaves the primary's result as it
   * is.
   */
  private final List<AbstractProviderV2> m_secondaries;
  private final IVirtualFolderManager m_virtualFolderManager;

  private final Logger m_logger;
  /**
   * Site context passed with every upload during restore; ids built for filtering use their own
   * context from the same helper.
   */
  private final ISosSiteContext m_siteContext = SiteIsolationHelper.getDummySiteContext();

  /**
   * Every argument must be non-null or an IllegalArgumentException is thrown; the secondaries list
   * is kept as passed.
   */
  public TypeArchiver(IAccess access, Type type, AbstractProviderV2 primary, List<AbstractProviderV2> secondaries,
                      IVirtualFolderManager virtualFolderManager) {
    Preconditions.checkArgument(access != null, "access is null");
    Preconditions.checkArgument(type != null, "type is null");
    Preconditions.checkArgument(primary != null, "primary provider is null");
    Preconditions.checkArgument(secondaries != null, "secondaries is null");
    Preconditions.checkArgument(virtualFolderManager != null, "virtualFolderManager is null");

    m_access = access;
    m_type = type;
    m_primaryProvider = primary;
    m_secondaries = secondaries;
    m_virtualFolderManager = virtualFolderManager;
    // The logger name carries the type, e.g. "com.elverel.sos.TypeArchiver.<typeName>", so
    // logging can be tuned per type.
    m_logger = LoggerFactory.getLogger(getClass().getName() + "." + type.getName());
  }

  /**
   * Build a TypeArchiver that is ready to use. This TypeArchiver is bound to specific providers that
   * should not be swapped out while this archiver is in use.
   *
   * @param registry the registry that the TypeArchiver will be bound to.
   * @param typeName the type name.
   * @return the TypeArchiver.
   */
  public static TypeArchiver buildTypeArchiver(final IRegistry registry, final String typeName) {
    // A null or empty type name is rejected before the registry is touched.
    Preconditions.checkArgument(registry != null, "registry is null");
    Preconditions.checkArgument(!Strings.isNullOrEmpty(typeName), "typeName is null");

    // The registry binds a spec asking for both the primary and the secondaries, and the lambda
    // builds the archiver from the providers that binding hands it.
    return registry.bind(new BindingSpec.Builder(typeName)
        .wantPrimary().wantSecondaries().build(),
        binding -> new TypeArchiver(registry.getAccess(typeName), registry.getType(typeName),
            binding.getPrimary(), binding.getSecondaries(), registry.getVirtualFolderManager()));
  }

  /**
   * Yields false when the registry has no configuration for the type, so only an explicit
   * archive-disabled setting returns true.
   */
  public static boolean isArchiveDisabledForType(final IRegistry registry, final String type) {
    final TypeConfiguration tc = registry.getCompleteTypeConfiguration(type);
    return (tc != null && tc.isArchiveDisabled());
  }

  /**
   * Runs the archive through the logging aspect; the cast assumes the aspect returns what the
   * closure produced.
   */
  @StructuredLogging("sos.typearchiver.archive")
  public TypeArchiveResult archive(Path archiveLocation, ArchiverOptions options) {
    // The static part used here is set by initJoinPoints when the class is initialized, so it is
    // never null by the time an instance exists.
    JoinPoint jp = Factory.makeJP(archiveJoinPoint, this, this, archiveLocation, options);
    StructuredLoggerAspect aspect = StructuredLoggerAspect.aspectOf();
    return (TypeArchiveResult) aspect.runWithLogging(
        new TypeArchiver$ArchiveClosure(new Object[] {this, archiveLocation, options, jp}).linkClosureAndJoinPoint(69648));
  }

  /**
   * Assigned once in initJoinPoints and only read afterwards.
   */
  private static JoinPoint.StaticPart archiveJoinPoint;

  /**
   * For a directory the objects land in <archiveLocation>/sos/<typeName>, the same relative layout
   * used inside a zip.
   */
  private TypeArchiveResult archiveToDirectory(Path archiveLocation, ArchiverOptions options) throws IOException {
    return archiveToSosTypeDirectory(archiveLocation.resolve("sos").resolve(m_type.getName()), options);
  }

  private TypeArchiveResult archiveToZip(Path archiveLocation, ArchiverOptions options) throws IOException {
    m_logger.info("Preparing zip filesystem for {}.", archiveLocation);
    // The zip file system is closed as the try block ends, after archiving returns or throws.
    try (final FileSystem fs = SosUtils.getZipFileSystem(archiveLocation, true, true)) {
      return archiveToSosTypeDirectory(fs.getPath("sos", m_type.getName()), options);
    }
  }


  /**
   * Collects, filters and copies ids, returning the failed "type/id" entries, the number archived
   * and a flag that is true only when a provider's filtering threw.
   */
  private TypeArchiveResult archiveToSosTypeDirectory(Path typePath, ArchiverOptions options) throws IOException {
    final List<String> ids = m_type.list();
    // A null list aborts the whole archive with a RuntimeException; an empty list continues and
    // ends as "no objects found".
    if (ids == null) {
      throw new RuntimeException(m_type + " failed to return a list of items to archive.");
    }

    // A mutable copy is needed because removeAll and addAll change it.
    List<String> processedIds = new LinkedList<>(ids);

    final List<String> virtualFolderList = m_virtualFolderManager.listVirtualFolderIds(m_type.getName())
      .stream()
      .map(FolderIdentifierResponse::getId)
      .collect(Collectors.toList());

    // remove the virtual folder ids that we won't archive
    if (!virtualFolderList.isEmpty()) {
      m_logger.info("remove the virtual folder ids from archive list, type={}, count={}, ids={}",
        m_type.getName(), virtualFolderList.size(), String.join(",", virtualFolderList));
      // For example ids [a, vf1, b] with virtual folder vf1 holding files f1 and f2 become [a, b,
      // f1, f2]; folder files are added only when at least one folder id was found.
      processedIds.removeAll(virtualFolderList);

      // add the files in the virtual folders
      final List<String> fileList = m_virtualFolderManager.listVirtualFolderFileIds(m_type.getName())
        .stream()
        .map(x -> x.getId())
        .collect(Collectors.toList());

      m_logger.info("add the files in the virtual folders into the archive list, type={}, count={}",
        m_type.getName(), fileList.size());
      processedIds.addAll(fileList);
    }

    // Counted after the virtual folder swap and before provider filtering, so the log at the end
    // of filtering compares those two sizes.
    final int preFilterCount = processedIds.size();

    // Use the filterForArchive functionality to eliminate any ids from our list
    // that we don't want to save in the archive
    final List<SosItemIdentifier> processedItems = processedIds
      .stream()
      .map(x -> new SosItemIdentifier(SiteIsolationHelper.getDummySiteContext(), x))
      .collect(Collectors.toList());
    List<SosItemIdentifier> filteredIds = new ArrayList<>();
    try {
      // Each provider gets the previous provider's output, so an id dropped by any of them is gone
      // for the rest of the chain.
      filteredIds = m_primaryProvider.filterForArchive(m_type.getName(), processedItems, options);
    } catch (Exception ex) {
      m_logger.warn("filterForArchive failed for primary provider '{}': type:'{}', ids:'{}', options:'{}'",
          m_primaryProvider.getName(), m_type.getName(), filteredIds, options, ex);
      // A failing filter ends the archive at once with no failures, zero archived and the error
      // flag set.
      return new TypeArchiveResult(new LinkedList<>(), 0, true);
    }
    for (AbstractProviderV2 secondary : m_secondaries) {
      try {
        filteredIds = secondary.filterForArchive(m_type.getName(), filteredIds, options);
      } catch (Exception ex) {
        m_logger.warn("filterForArchive failed for secondary provider  '{}': type:'{}', ids:'{}', options:'{}'",
            secondary.getName(), m_type.getName(), filteredIds, options, ex);
        return new TypeArchiveResult(new LinkedList<>(), 0, true);
      }
    }

    // Nothing is created on disk when filtering leaves no ids; the result carries the error flag
    // as false.
    if (filteredIds.size() == 0) {
      m_logger.info("No objects found to archive for {}.", m_type.getName());
      return new TypeArchiveResult(new LinkedList<>(), 0, false);
    }

    // Created only now, and only once, so the per-object copies below can resolve paths inside it.
    Files.createDirectories(typePath);

    m_logger.info("Found {} objects to archive (filtered from {})", filteredIds.size(), preFilterCount);

    final List<String> failedIds = new LinkedList<>();
    // One-based position used in the progress logs, counted even for ids that fail.
    int count = 0;
    int numArchived = 0;
    for (SosItemIdentifier id : filteredIds) {
      count++;
      try {
        // A false return means the access could not supply the object; an exception from the
        // callback is caught below, so one bad object never stops the others.
        boolean archived = m_access.operateOnFile(id.getId(), file -> {
          // The id becomes the entry name, so an object is stored at sos/<typeName>/<id>.
          final Path pathInZip = typePath.resolve(id.getId());
          try {
            copyFileOrFolderToPath(file.toPath(), pathInZip);
          } catch (IOException e) {
            // Rethrows the IOException unchecked so it leaves the callback and reaches the catch
            // below.
            Throwables.propagate(e);
          }
        });
        if (archived) {
          m_logger.debug("{}/{} Successfully added object with id {} to the archive", count, filteredIds.size(), id.getId());
          numArchived++;
        } else {
          m_logger.error("{}/{} Unable to retrieve object with id {} from access, skipping",
              count, filteredIds.size(), id.getId());
          // Failures are reported as "type/id" so results from several types can be merged.
          failedIds.add(m_type.getName() + "/" + id.getId());
        }
      } catch (Exception e) {
        m_logger.error("{}/{} Error encountered when trying to add object with id {}." +
            " It was not added to the archive.", count, filteredIds.size(), id.getId(), e);
        failedIds.add(m_type.getName() + "/" + id.getId());
      }
    }

    m_logger.info("Finished creating archive for {} at {}", m_type.getName(), typePath);

    return new TypeArchiveResult(failedIds, numArchived, false);
  }

  /**
   * Runs the restore through the logging aspect in the same way archive does.
   */
  @StructuredLogging("sos.typearchiver.restore")
  public TypeRestoreResult restore(Path archiveLocation) {
    JoinPoint jp = Factory.makeJP(restoreJoinPoint, this, this, archiveLocation);
    StructuredLoggerAspect aspect = StructuredLoggerAspect.aspectOf();
    return (TypeRestoreResult) aspect.runWithLogging(
        new TypeArchiver$RestoreClosure(new Object[] {this, archiveLocation, jp}).linkClosureAndJoinPoint(69648));
  }

  private static JoinPoint.StaticPart restoreJoinPoint;

  private TypeRestoreResult restoreFromZip(Path archiveLocation) {
    m_logger.info("Preparing zip filesystem for {}.", archiveLocation);
    try  {
      // Opened with the default arguments and closed after the restore; any error, including a
      // missing sos/<typeName> entry's read failure, becomes a RuntimeException naming the type.
      try (final FileSystem fs = SosUtils.getZipFileSystem(archiveLocation)) {
        return restoreFromSosTypeDirectory(fs.getPath("sos", m_type.getName()));
      }
    }  catch (Exception e) {
      throw new RuntimeException("An error occurred while attempting to restore " + m_type.getName(), e);
    }
  }

  private TypeRestoreResult restoreFromDirectory(Path archiveLocation) {
    try {
      // Any exception, checked or not, is wrapped with the type name.
      return restoreFromSosTypeDirectory(archiveLocation.resolve("sos").resolve(m_type.getName()));
    }  catch (Exception e) {
      throw new RuntimeException("An error occurred while attempting to restore " + m_type.getName(), e);
    }
  }

  /**
   * A missing type directory is not an error: it yields no duplicates and zero restored objects.
   */
  public TypeRestoreResult restoreFromSosTypeDirectory(Path typeDirectory) throws IOException {
    final State state = new State();
    if (!Files.exists(typeDirectory)) {
      m_logger.info("No entry in the archive for {}", m_type.getName());
      return new TypeRestoreResult(state.m_duplicates, state.m_numObjectsSuccessful);
    }
    // Objects are staged here because upload takes a java.io.File, which entries inside a zip
    // cannot provide.
    final Path tempDir = Files.createTempDirectory("ArchiverRestoreTemp");
    try {
      stageTypeDirectoryAndUploadObjects(typeDirectory, tempDir, state);
    } finally {
      // Removed even when staging or an upload throws, so staged copies never outlive the call.
      FileUtils.deleteQuietly(tempDir.toFile());
    }
    m_logger.info("Finished restore for {} from {} ", m_type.getName(), typeDirectory);
    return new TypeRestoreResult(state.m_duplicates, state.m_numObjectsSuccessful);
  }

  /**
   * The root is entered; every other directory is one object whose id is its name, and files met
   * directly are objects too.
   */
  private void stageTypeDirectoryAndUploadObjects(final Path start, final Path tempDir, State state) throws IOException {
    Files.walkFileTree(start, new SimpleFileVisitor<Path>() {
      @Override
      public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
        // Compares by file identity rather than by path text, so the root passes on to its
        // children instead of being uploaded.
        if (start.getFileSystem().provider().isSameFile(start, dir)) {
          return FileVisitResult.CONTINUE;
        }
        String id = dir.getFileName().toString();
        // Strips one trailing separator so the id matches the name used when archiving.
        if (id.endsWith(dir.getFileSystem().getSeparator())) {
          id = id.substring(0, id.length() - 1);
        }
        final Path tempFile = tempDir.resolve(id);
        // The whole folder is copied out before upload so the provider receives a local folder.
        TypeArchiver.this.copyFileOrFolderToPath(dir,  tempFile);

        try {
          m_primaryProvider.upload(m_siteContext, m_type.getName(), id, tempFile.toFile());
          m_logger.debug("Successfully extracted {} and added it to SOS", dir);
          state.m_numObjectsSuccessful++;
        } catch (ItemAlreadyExistsException e) {
          m_logger.debug("File with id {} already in SOS.", id);
          state.m_duplicates.add(m_type.getName() + "/" + id);
        }
        // Skipping the subtree stops the folder's own files from being uploaded again as separate
        // objects.
        return FileVisitResult.SKIP_SUBTREE;
      }
      @Override
      public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
        String id = file.getFileName().toString();
        final Path tempFile = tempDir.resolve(id);
        Files.copy(file, tempFile);
        try {
          m_primaryProvider.upload(m_siteContext, m_type.getName(), id, tempFile.toFile());
          m_logger.debug("Successfully Extracted {} and added it to SOS", file);
          state.m_numObjectsSuccessful++;
        } catch (ItemAlreadyExistsException e) {
          m_logger.debug("File with id {} already in SOS.", id);
          state.m_duplicates.add(m_type.getName() + "/" + id);
        }
        return FileVisitResult.CONTINUE;
      }
      @Override
      public FileVisitResult visitFileFailed(Path file, IOException exc) throws IOException {
        // Any unreadable entry aborts the restore instead of being skipped.
        throw exc;
      }
    });
  }

  /**
   * Recreates src at dest: a folder keeps its relative structure, and a single file is copied to
   * dest itself.
   */
  private void copyFileOrFolderToPath(final Path src, final Path dest) throws IOException {
    Files.walkFileTree(src, new SimpleFileVisitor<Path>() {
      @Override
      public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
        final Path pathFromSrc = src.relativize(dir);
        // Resolving by string lets src and dest sit on different file systems, such as a zip and
        // the default disk, which resolving one Path against another would not allow.
        final Path pathInDest = dest.resolve(pathFromSrc.toString());

        Files.createDirectories(pathInDest);
        return FileVisitResult.CONTINUE;
      }

      @Override
      public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
        final Path pathFromSrc = src.relativize(file);
        final Path pathInDest;
        // The empty relative path occurs when src is itself a file, so the file is written to dest
        // directly.
        if (!"".equals(pathFromSrc.toString())) {
          pathInDest = dest.resolve(pathFromSrc.toString());
        } else {
          pathInDest = dest;
        }

        // No copy options are given, so an existing target makes the copy throw; in archiving that
        // object is recorded as failed.
        Files.copy(file, pathInDest);
        return FileVisitResult.CONTINUE;
      }
    });
  }

  /**
   * Null arguments throw IllegalArgumentException; a location that is not an existing directory,
   * including one that does not exist, is treated as a zip file.
   */
  static final TypeArchiveResult archiveBody(final TypeArchiver archiver, Path archiveLocation, ArchiverOptions options, JoinPoint jp) {
    Preconditions.checkArgument(archiveLocation != null, "archiveLocation is null");
    Preconditions.checkArgument(options != null, "options is null");
    StructuredLogger.addData("type", archiver.m_type.getName());
    StructuredLogger.addData("archiveLocation", archiveLocation);
    StructuredLogger.addData("options", options);

    try {
      return Files.isDirectory(archiveLocation) ? archiver.archiveToDirectory(archiveLocation, options) : archiver.archiveToZip(archiveLocation, options);
    } catch (IOException e) {
      // IO errors reach the caller unchecked, with the type name in the message.
      throw new RuntimeException("An error occurred while attempting to archive " + archiver.m_type.getName(), e);
    }

  }

  static final TypeRestoreResult restoreBody(final TypeArchiver archiver, final Path archiveLocation, JoinPoint jp) {
    Preconditions.checkArgument(archiveLocation != null, "archiveLocation is null");
    // Unlike archiving, restore requires the location to exist already.
    Preconditions.checkArgument(archiveLocation.toFile().exists(), "archiveLocation does not exist");
    StructuredLogger.addData("type", archiver.m_type.getName());
    StructuredLogger.addData("archiveLocation", archiveLocation);

    return Files.isDirectory(archiveLocation) ? archiver.restoreFromDirectory(archiveLocation) : archiver.restoreFromZip(archiveLocation);

  }

  /**
   * Holds the counters mutated from inside the anonymous visitor, which cannot assign to the
   * enclosing method's local variables.
   */
  private class State {
    int m_numObjectsSuccessful;
    /**
     * Entries are "type/id" strings, the same form as failed ids in archive results.
     */
    List<String> m_duplicates =  new LinkedList<>();
  }

  /** Sets the join point static parts that archive and restore pass to the logging aspect. */

  static {
    initJoinPoints();
  }

  /**
   * Each static part records the method name, declaring class, parameter types and names, and
   * return type of one public entry point.
   */
  private static void initJoinPoints() {
    Factory factory = new Factory("TypeArchiver.java", TypeArchiver.class);
    archiveJoinPoint = factory.makeSJP("method-execution",
        factory.makeMethodSig("1", "archive",
            "com.elverel.sos.TypeArchiver",
            "java.nio.file.Path:com.elverel.sos.ArchiverOptions",
            "archiveLocation:options", "",
            "com.elverel.sos.TypeArchiveResult"),
        117);
    restoreJoinPoint = factory.makeSJP("method-execution",
        factory.makeMethodSig("1", "restore",
            "com.elverel.sos.TypeArchiver",
            "java.nio.file.Path", "archiveLocation", "",
            "com.elverel.sos.TypeRestoreResult"),
        256);
  }
}
