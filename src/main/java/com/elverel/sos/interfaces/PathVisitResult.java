package com.elverel.sos.interfaces;

import com.elverel.instrumentation.Instrumentation;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Stream;

/**
 * The result of a visit, copy or transfer of a file or folder: the counts of what was visited, or
 * the failure that stopped it.
 */
public class PathVisitResult {
    private final Path m_path;
    private final int m_numDirs;
    private final int m_numFiles;
    private final long m_sizeOfVisited;
    private final Throwable m_throwable;
    private final List<String> m_listOfFilesVisited;

    public PathVisitResult(Path path, int numDirs, int numFiles, long sizeOfVisited) {
        this(path, numDirs, numFiles, sizeOfVisited, Collections.emptyList());
    }

    public PathVisitResult(Path path, int numDirs, int numFiles, long sizeOfVisited, List<String> listOfFilesVisited) {
        m_path = path;
        m_numDirs = numDirs;
        m_numFiles = numFiles;
        m_sizeOfVisited = sizeOfVisited;
        m_throwable = null;
        m_listOfFilesVisited = listOfFilesVisited;
    }

    public PathVisitResult(Path path, Throwable throwable) {
        m_path = path;
        m_numDirs = 0;
        m_numFiles = 0;
        m_sizeOfVisited = 0;
        m_throwable = throwable;
        m_listOfFilesVisited = Collections.emptyList();
    }

    /** False for null and for a failure. */
    public static boolean isSuccessful(PathVisitResult result) {
        return result != null && result.m_throwable == null;
    }

    /** Counts the result under counterPrefix.success or counterPrefix.failure; null is a failure. */
    public static void recordResult(PathVisitResult result, String counterPrefix) {
        Instrumentation.meter(counterPrefix + (isSuccessful(result) ? ".success" : ".failure"));
    }

    /**
     * Copies the regular files under srcDir that filter accepts, by their path relative to srcDir,
     * to the same relative place under destDir; null when srcDir is not a directory, as when
     * nothing was downloaded there.
     */
    public static PathVisitResult copyFilteredFilesFromDirectory(Path srcDir, Path destDir, Predicate<Path> filter) {
        if (!Files.isDirectory(srcDir)) {
            return null;
        }
        List<String> copied = new ArrayList<>();
        long size = 0;
        try (Stream<Path> walk = Files.walk(srcDir)) {
            List<Path> files = new ArrayList<>();
            walk.filter(Files::isRegularFile).forEach(files::add);
            for (Path file : files) {
                Path relative = srcDir.relativize(file);
                if (filter.test(relative)) {
                    Path target = destDir.resolve(relative.toString());
                    Files.createDirectories(target.getParent());
                    Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
                    copied.add(relative.toString());
                    size += Files.size(file);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return new PathVisitResult(destDir, 0, copied.size(), size, copied);
    }

    public Path getPath() {
        return m_path;
    }

    public int getNumDirsVisited() {
        return m_numDirs;
    }

    public int getNumFilesVisited() {
        return m_numFiles;
    }

    public long getSizeOfVisited() {
        return m_sizeOfVisited;
    }

    public Throwable getThrowable() {
        return m_throwable;
    }

    public List<String> getListOfFilesVisited() {
        return m_listOfFilesVisited;
    }

    /** True when the visit found at least one file or folder. */
    public boolean hasContent() {
        return m_numFiles + m_numDirs > 0;
    }

    @Override
    public String toString() {
        return m_throwable == null
            ? m_path + ": " + m_numDirs + " dirs, " + m_numFiles + " files, " + m_sizeOfVisited + " bytes"
            : m_path + ": failed with " + m_throwable;
    }
}
