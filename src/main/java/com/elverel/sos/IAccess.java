/*
 * Declares what one type's Access offers: the put methods store a file, folder, bytes or string
 * and return a String id, the get and copy methods read an item back by that id, and the inject
 * methods hand out an Injection whose upload() calls upload(Injection) here. Registry builds one
 * Access for each configured type and hands it out through getAccess.
 */
package com.elverel.sos;

import com.elverel.sos.interfaces.ISosSiteContext;

import java.io.File;
import java.nio.file.Path;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Storage of one data type: files, folders, bytes, strings and virtual folders, read back by id.
 */
public interface IAccess {
    File getFile(String id);

    File copyFile(String id);

    boolean copyFile(String id, File dest);

    List<String> copyFilesFromFolder(String id, List<String> filesToCopy, File dest);

    File getFolder(String id);

    File copyFolder(String id);

    boolean copyFolder(String id, File dest);

    CloneResult cloneFolder(String origId, List<String> filesToCopy);

    byte[] getBytes(String id);

    String getString(String id);

    boolean operateOnFile(String id, Consumer<File> itemOperation);

    String putFile(File src);

    String putFolder(File src);

    String putBytes(byte[] src);

    String putString(String src);

    /**
     * The returned Injection's upload() passes itself to upload below, so content written at its
     * working location is stored only once that call is made.
     */
    Injection injectFile();

    Injection injectFolder();

    void delete(String id);

    List<String> listFilesInFolder(String id);

    /**
     * Each deprecated overload takes a numeric site id and has a counterpart without it; for
     * export and import, the counterparts take an ISosSiteContext instead.
     */
    @Deprecated
    File getVirtualFolder(int siteId, String id);

    File getVirtualFolder(String id);

    @Deprecated
    Date copyVirtualFolder(int siteId, String id, File dest, Date lastCopyUpdatedAt);

    Date copyVirtualFolder(String id, File dest, Date lastCopyUpdatedAt);

    @Deprecated
    boolean copyVirtualFolder(int siteId, String id, File dest);

    boolean copyVirtualFolder(String id, File dest);

    @Deprecated
    File copyVirtualFolder(int siteId, String id);

    File copyVirtualFolder(String id);

    @Deprecated
    String putVirtualFolder(int siteId, File src);

    String putVirtualFolder(File src);

    @Deprecated
    boolean updateVirtualFolder(int siteId, String id, List<Path> filesToDelete, Map<Path, File> filesToAdd);

    boolean updateVirtualFolder(String id, List<Path> filesToDelete, Map<Path, File> filesToAdd);

    @Deprecated
    boolean deleteVirtualFolder(int siteId, String id);

    boolean deleteVirtualFolder(String id);

    @Deprecated
    File exportItem(int siteId, String id, ItemType itemType);

    /**
     * itemType picks which kind of item is moved: FILE, FOLDER or VIRTUAL_FOLDER.
     */
    File exportItemWithSiteContext(ISosSiteContext siteContext, String id, ItemType itemType);

    @Deprecated
    String importItem(int siteId, File src, ItemType itemType);

    String importItemWithSiteContext(ISosSiteContext siteContext, File src, ItemType itemType);

    String resolveFolderLocation(String id);

    String resolveFileLocation(String id);

    /** Commits the content written at an injection's working location. */
    void upload(Injection injection);
}
