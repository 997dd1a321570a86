package com.elverel.sos.interfaces;

import com.elverel.sos.IPathResolver;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

/**
 * Maps a site, a type and an id to a place under a root folder. Each site has one folder for its
 * items and one for its virtual folders; below either, a type and an id are placed as
 * IPathResolver places them under its root.
 */
public interface IPathResolverV2 extends IPathResolver {
    /** The folder holding every item of the site. */
    Path resolveSite(String siteLuid, Path root);

    /** The folder holding every virtual folder of the site. */
    Path resolveVirtualFolderSite(String siteLuid, Path root);

    /** The sites holding items under root, each as the context its items are listed under. */
    List<ISosSiteContext> listSites(Path root) throws IOException;
}
