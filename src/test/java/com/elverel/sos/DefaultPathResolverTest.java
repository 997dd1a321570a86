/*
 * Checks DefaultPathResolver's layout on disk. resolve places an item at type, then two folders of
 * two hex digits, then the id, and reverseResolve maps that path back to the id. list finds a
 * type's items whether they are files or folders, and listFilesInFolder returns bare file names
 * from every level of a folder item. A missing type lists nothing without error, while a type path
 * that is a plain file counts one error.
 */
package com.elverel.sos;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DefaultPathResolverTest {
    private final DefaultPathResolver m_resolver = new DefaultPathResolver();

    @TempDir
    Path m_root;

    @Test
    void resolvePutsAnIdUnderTwoHashFoldersOfItsType() {
        // The relative path must have exactly four names: type, two hash folders and the id.
        Path relative = m_root.relativize(m_resolver.resolve("t", "item-1", m_root));
        assertEquals(4, relative.getNameCount());
        assertEquals("t", relative.getName(0).toString());
        assertTrue(relative.getName(1).toString().matches("[0-9a-f]{2}"));
        assertTrue(relative.getName(2).toString().matches("[0-9a-f]{2}"));
        assertEquals("item-1", relative.getFileName().toString());
        assertEquals("item-1", m_resolver.reverseResolve(m_root.resolve(relative), "t", m_root));
        assertThrows(IllegalArgumentException.class, () -> m_resolver.resolve("t", "", m_root));
    }

    @Test
    void listFindsFolderAndFileItemsAndListFilesInFolderTheirFileNames() throws Exception {
        // The folder item gets y.txt one level down in "sub" and x.txt directly inside it; both
        // names are listed without their folders.
        Path folder = Files.createDirectories(m_resolver.resolve("t", "folder", m_root).resolve("sub"));
        Files.write(folder.resolve("y.txt"), new byte[1]);
        Files.write(folder.getParent().resolve("x.txt"), new byte[1]);
        // The file item is created as a plain file at its resolved path, so list must report it
        // too.
        Path file = m_resolver.resolve("t", "file", m_root);
        Files.createDirectories(file.getParent());
        Files.write(file, new byte[1]);

        ListResultStream items = m_resolver.list("t", m_root);
        assertEquals(Set.of("folder", "file"), items.getStream().collect(Collectors.toSet()));
        assertEquals(0, items.getErrors());

        ListResultStream files = m_resolver.listFilesInFolder("t", "folder", m_root);
        assertEquals(Set.of("x.txt", "y.txt"), files.getStream().collect(Collectors.toSet()));
    }

    @Test
    void aMissingTypeListsEmptyAndANonFolderTypeCountsAnError() throws Exception {
        // A type with no folder on disk yields an empty stream and no errors.
        ListResultStream missing = m_resolver.list("none", m_root);
        assertEquals(0, missing.getStream().count());
        assertEquals(0, missing.getErrors());

        Files.write(m_root.resolve("plain"), new byte[1]);
        // "plain" is a regular file where a type folder would be, so nothing is listed and one
        // error is counted.
        ListResultStream broken = m_resolver.list("plain", m_root);
        assertEquals(0, broken.getStream().count());
        assertEquals(1, broken.getErrors());
    }
}
