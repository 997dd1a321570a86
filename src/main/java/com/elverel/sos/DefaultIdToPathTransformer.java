package com.elverel.sos;

import com.google.common.hash.Hashing;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

/**
 * Spreads ids over folders: id "abcdef" lives at "<h1>/<h2>/abcdef", where h1 and h2 are the first
 * two bytes of the id's hash in hex.
 */
public final class DefaultIdToPathTransformer {
    private DefaultIdToPathTransformer() {
    }

    public static String folderIdToPath(String id) {
        String hash = Hashing.sha256().hashString(id, StandardCharsets.UTF_8).toString();
        return hash.substring(0, 2) + "/" + hash.substring(2, 4) + "/" + id;
    }

    public static String pathToFolderId(Path relativeToTypeRoot) {
        return relativeToTypeRoot.getFileName().toString();
    }
}
