package com.elverel.sos.virtualfolders;

import com.elverel.sos.interfaces.SosItemIdentifier;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;

/**
 * Keeps the records of virtual folders: folders whose files are stored as items of their own and
 * listed by relative path.
 */
public interface IVirtualFolderManager {
    String getName();

    /** The folder's record; throws VirtualFolderNotFoundException when there is none. */
    FolderResponseMetadata getVirtualFolder(String type, String id, int siteId);

    void createVirtualFolder(String type, FolderRequestMetadata folder);

    /**
     * Removes the files at the relative paths of toDelete, then adds toAdd; false when the folder
     * does not exist.
     */
    boolean updateVirtualFolder(String type, String id, int siteId, String siteLuid,
                                Set<FileRequestMetadata> toDelete, Set<FileRequestMetadata> toAdd);

    /** False when the folder does not exist. */
    boolean deleteVirtualFolder(String type, String id, int siteId);

    /** The type's folders; empty, never null. */
    List<FolderIdentifierResponse> listVirtualFolderIds(String type);

    /** The files of all the type's folders, each with its folder's site; never null. */
    List<SosItemIdentifier> listVirtualFolderFileIds(String type);

    List<String> listFileIdsInVirtualFolder(String type, String folderId, int siteId);

    /** Writes every record below dir, which may be inside a zip file system. */
    boolean backUpToArchive(Path dir);

    /** Reads back the records backUpToArchive wrote below dir; true when dir does not exist. */
    boolean restoreFromArchive(Path dir);
}
