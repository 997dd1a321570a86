/*
 * Tests FileVirtualFolderManager on a JUnit temp folder. A record written by one instance must be
 * readable by a new instance on the same folder, updates remove and add files by relative path,
 * and records are backed up into a zip archive and restored into another folder. The create helper
 * records the folder under type t, with the site luid "luid" plus the site id and with each file
 * id "id-" plus its relative path.
 */
package com.elverel.sos.virtualfolders;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elverel.sos.SosUtils;
import com.elverel.sos.core.SosSiteContext;
import com.elverel.sos.interfaces.SosItemIdentifier;

import java.nio.file.FileSystem;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileVirtualFolderManagerTest {
    @TempDir
    Path m_temp;

    private static void create(IVirtualFolderManager manager, String id, int siteId, String... files) {
        FolderRequestMetadata.Builder folder = FolderRequestMetadata.builder().withId(id).withSiteId(siteId)
            .withSiteLuid("luid" + siteId);
        List<FileRequestMetadata> list = new java.util.ArrayList<>();
        for (String file : files) {
            list.add(FileRequestMetadata.builder().withId("id-" + file).withRelativePath(Paths.get(file)).build());
        }
        manager.createVirtualFolder("t", folder.withFiles(list).build());
    }

    @Test
    void recordsSurviveRestartAndUpdatesReplaceByPath() {
        // The folder is created through one instance and read through another, so the record must
        // come from disk.
        create(new FileVirtualFolderManager(m_temp), "f1", 7, "a/b.txt", "c.txt");
        FileVirtualFolderManager manager = new FileVirtualFolderManager(m_temp);
        Date created = manager.getVirtualFolder("t", "f1", 7).getLastUpdatedAt();
        // The same folder id under site 8 is not found, because the lookup takes type, id and site
        // id together.
        assertThrows(VirtualFolderNotFoundException.class, () -> manager.getVirtualFolder("t", "f1", 8));

        // Removes c.txt, matched by path with no id, and adds id new at a/b.txt, replacing the old
        // entry at that path; one file remains.
        assertTrue(manager.updateVirtualFolder("t", "f1", 7, "luid7",
            Collections.singleton(FileRequestMetadata.builder().withRelativePath(Paths.get("c.txt")).build()),
            Collections.singleton(FileRequestMetadata.builder().withId("new").withRelativePath(Paths.get("a/b.txt")).build())));
        // An unknown folder gives false rather than throwing.
        assertFalse(manager.updateVirtualFolder("t", "nope", 7, null, Collections.emptySet(), Collections.emptySet()));

        // A third instance reads the update from disk.
        FolderResponseMetadata folder = new FileVirtualFolderManager(m_temp).getVirtualFolder("t", "f1", 7);
        assertEquals(1, folder.getFiles().size());
        assertEquals("new", folder.getFiles().get(0).getId());
        assertEquals(Paths.get("a", "b.txt"), folder.getFiles().get(0).getRelativePath());
        assertTrue(folder.getLastUpdatedAt().after(created));
        // File ids come back tagged with the folder's site, id 7 and luid luid7.
        assertEquals(Collections.singletonList(new SosItemIdentifier(new SosSiteContext(7, "luid7"), "new")),
            manager.listVirtualFolderFileIds("t"));
    }

    @Test
    void backUpToZipAndRestore() throws Exception {
        FileVirtualFolderManager source = new FileVirtualFolderManager(m_temp.resolve("src"));
        create(source, "f1", 7, "x.txt");
        create(source, "f2", 9, "y.txt", "z/w.txt");
        Path zip = m_temp.resolve("archive.zip");
        // Closing the zip file system writes out the archive, so the backup is only read after
        // this block.
        try (FileSystem fs = SosUtils.getZipFileSystem(zip, true, true)) {
            assertTrue(source.backUpToArchive(fs.getPath("sos").resolve("virtualfolder")));
        }

        FileVirtualFolderManager target = new FileVirtualFolderManager(m_temp.resolve("dst"));
        // Restoring from a path that does not exist still reports success.
        assertTrue(target.restoreFromArchive(m_temp.resolve("absent")));
        try (FileSystem fs = SosUtils.getZipFileSystem(zip)) {
            assertTrue(target.restoreFromArchive(fs.getPath("sos", "virtualfolder")));
        }
        assertEquals(2, target.listVirtualFolderIds("t").size());
        // File ids keep the order in which they were created.
        assertEquals(Arrays.asList("id-y.txt", "id-z/w.txt"), target.listFileIdsInVirtualFolder("t", "f2", 9));
        assertTrue(target.deleteVirtualFolder("t", "f2", 9));
        // A second delete of the same folder reports false.
        assertFalse(target.deleteVirtualFolder("t", "f2", 9));
        assertEquals(Collections.emptyList(), target.listVirtualFolderIds("other"));
    }
}
