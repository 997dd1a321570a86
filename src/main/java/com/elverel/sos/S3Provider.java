/*
 * Configures the shared S3 provider under the name s3 with gzip left on and an empty folder
 * suffix. Each download, upload, delete, created-at and list override only delegates to the
 * parent, adding instrumentation under a metric name that contains the item type. It also decides
 * how a folder's files map to object keys.
 */
package com.elverel.sos;

import com.tableau.core.config.IAppConfig;
import com.elverel.instrumentation.Instrumented;
import com.elverel.sos.interfaces.ISosSiteContext;
import com.elverel.sos.interfaces.ListResultV2;
import com.elverel.sos.interfaces.PathVisitResult;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * S3 provider with gzip enabled and no folder suffix on object keys.
 */
@Component
public class S3Provider extends AbstractS3Provider
{
    @Autowired
    public S3Provider(IAppConfig app)
    {
        super("s3", app);
        // These parent fields are assigned after super returns, so anything the parent constructor
        // does runs before they take these values.
        m_disabledGzip     = false;
        m_folderSuffix     = "";
    }

    @Override
    @Instrumented("sos.provider.hypers3.download.{type}")
    protected PathVisitResult onDownload(
        final ISosSiteContext siteContext,
        final String type,
        final String id,
        final File dest)
    {
        return super.onDownload(siteContext, type, id, dest);
    }

    @Override
    @Instrumented("sos.provider.hypers3.upload.{type}")
    protected PathVisitResult onUpload(
        final ISosSiteContext siteContext,
        final String type,
        final String id,
        final File src)
    {
        return super.onUpload(siteContext, type, id, src);
    }

    @Override
    @Instrumented("sos.provider.hypers3.delete.{type}")
    protected long onDelete(
        final ISosSiteContext siteContext,
        final String type,
        final String id)
    {
        return super.onDelete(siteContext, type, id);
    }

    @Override
    @Instrumented("sos.provider.hypers3.getCreatedAt.{type}")
    protected Date onGetCreatedAt(
        final ISosSiteContext siteContext,
        final String type,
        final String id)
    {
        return super.onGetCreatedAt(siteContext, type, id);
    }

    @Override
    @Instrumented("sos.provider.hypers3.list.{type}")
    protected ListResultV2 onList(
        final String type,
        final ListResultV2 lastResult)
    {
        return super.onList(type, lastResult);
    }

    @Override
    protected Map<Path, String> getSubPathToSubKeyMapping(
        String type, String id, final Path folderPath)
        throws IOException
    {
        final Map<Path, String> pathToKeyMap = new HashMap<>();
        // Each file the walk visits gets a key from resolve using the number of files mapped so
        // far, stored under its path relative to folderPath; a folder holding a.txt and sub/b.txt,
        // visited in that order, maps them to indexes 0 and 1. Directories get no key, and an
        // empty folder yields an empty map.
        Files.walkFileTree(folderPath, new SimpleFileVisitor<Path>()
        {
            @Override
            public FileVisitResult visitFile(Path subPath, BasicFileAttributes attrs)
            {
                String subkey = resolve(type, id, pathToKeyMap.size());
                pathToKeyMap.put(folderPath.relativize(subPath), subkey);
                return FileVisitResult.CONTINUE;
            }
        });
        return pathToKeyMap;
    }
}
