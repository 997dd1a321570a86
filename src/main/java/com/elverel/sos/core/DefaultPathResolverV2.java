package com.elverel.sos.core;

import com.elverel.sos.DefaultPathResolver;
import com.elverel.sos.interfaces.IPathResolverV2;
import com.elverel.sos.interfaces.ISosSiteContext;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Items of a site live at root/items/<site luid>/<type>/<hashed id>, and its virtual folders at
 * root/virtualfolders/<site luid>/<type>/<hashed id>, each below the site folder in
 * DefaultPathResolver's layout.
 */
public class DefaultPathResolverV2 extends DefaultPathResolver implements IPathResolverV2
{
    public static final String S_ITEMS_FOLDER = "items";
    public static final String S_VIRTUAL_FOLDERS_FOLDER = "virtualfolders";

    @Override
    public Path resolveSite(String siteLuid, Path root)
    {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(siteLuid), "site luid is null or empty");
        return root.resolve(S_ITEMS_FOLDER).resolve(siteLuid);
    }

    @Override
    public Path resolveVirtualFolderSite(String siteLuid, Path root)
    {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(siteLuid), "site luid is null or empty");
        return root.resolve(S_VIRTUAL_FOLDERS_FOLDER).resolve(siteLuid);
    }

    /**
     * Every site folder holding items; its items are listed under a context with the site's LUID
     * alone.
     */
    @Override
    public List<ISosSiteContext> listSites(Path root) throws IOException
    {
        Path sites = root.resolve(S_ITEMS_FOLDER);
        if (Files.notExists(sites)) {
            return Collections.emptyList();
        }
        try (Stream<Path> stream = Files.list(sites)) {
            return stream.filter(Files::isDirectory)
                    .map(site -> new SosSiteContext(site.getFileName().toString()))
                    .collect(Collectors.toList());
        }
    }
}
