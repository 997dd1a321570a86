package com.elverel.sos;

import java.nio.file.Path;

/**
 * Maps a type and an id to a place under a root folder, and back.
 */
public interface IPathResolver {
    Path resolve(String type, String id, Path root);

    Path resolve(String type, Path root);

    ListResultStream list(String type, Path root);

    ListResultStream listFilesInFolder(String type, String id, Path root);

    String reverseResolve(Path objectIdPath, String type, Path root);
}
