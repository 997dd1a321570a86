package com.elverel.sos.providers;

import com.tableau.core.config.IAppConfig;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Keeps each site's items in the local folder set by sos.provider.fsv2.dir.
 */
@Component
public class FileSystemProviderV2 extends AbstractFileSystemProviderV2
{
    @Autowired
    public FileSystemProviderV2(IAppConfig app)
    {
        super("fsv2", "fsv2", app);
    }
}
