package com.elverel.sos;

import java.nio.file.Path;

/**
 * Archives every configured type and the virtual folders into a zip file or a directory, and
 * restores such an archive.
 */
public interface IArchiver {
    ArchiveResult archive(String archiveLocation, String forceSyncHost);

    ArchiveResult archive(Path archiveLocation, ArchiverOptions options);

    RestoreResult restore(String archiveLocation);

    RestoreResult restore(Path archiveLocation);
}
