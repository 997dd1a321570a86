package com.elverel.sos;

import com.elverel.sos.core.DefaultPathResolverV2;
import com.elverel.sos.interfaces.IPathResolverV2;
import com.elverel.sos.interfaces.ISosSiteContext;
import com.elverel.sos.interfaces.SiteIsolationHelper;
import com.elverel.sos.providers.AbstractFileSystemProviderV2;
import com.tableau.core.config.IAppConfig;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

/**
 * A local file-system provider that is not site-isolated: every item is kept in one place whatever
 * the site, at <dir>/items/<type>/<hashed id> in DefaultPathResolver's layout (dir being the setting
 * sos.provider.<name>.dir), and is listed under the dummy site context. Its working destination is the item's own location. The
 * program that creates it hands in the settings with setAppConfig() before the first operation.
 */
public abstract class AbstractProvider extends AbstractFileSystemProviderV2
{
    private final HandedInAppConfig m_settings;

    protected AbstractProvider(String name)
    {
        this(name, new HandedInAppConfig());
    }

    private AbstractProvider(String name, HandedInAppConfig settings)
    {
        super(name, name, settings);
        m_settings = settings;
    }

    /**
     * The settings read at init; without them, or without sos.provider.<name>.dir, init fails.
     */
    public void setAppConfig(IAppConfig app)
    {
        m_settings.m_app = app;
    }

    @Override
    protected IPathResolverV2 createPathResolver()
    {
        return new SharedPathResolver();
    }

    /**
     * A new temporary folder, or a new empty temporary file, on every call.
     */
    protected static Path createTemporaryPath(boolean folder, String prefix)
    {
        try {
            return folder ? Files.createTempDirectory(prefix) : Files.createTempFile(prefix, null);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Places every site in the same items folder, so items are found whatever the site context.
     */
    private static class SharedPathResolver extends DefaultPathResolverV2
    {
        @Override
        public Path resolveSite(String siteLuid, Path root)
        {
            return root.resolve(S_ITEMS_FOLDER);
        }

        @Override
        public Path resolveVirtualFolderSite(String siteLuid, Path root)
        {
            return root.resolve(S_VIRTUAL_FOLDERS_FOLDER);
        }

        @Override
        public List<ISosSiteContext> listSites(Path root)
        {
            return Collections.singletonList(SiteIsolationHelper.getDummySiteContext());
        }
    }

    /**
     * Reads the settings handed in through setAppConfig(); until then no setting is set.
     */
    private static class HandedInAppConfig implements IAppConfig
    {
        private volatile IAppConfig m_app;

        @Override
        public String getString(String key)
        {
            return m_app == null ? null : m_app.getString(key);
        }

        @Override
        public int getInt(String key)
        {
            if (m_app == null) {
                throw new IllegalArgumentException("setting " + key + " is not set");
            }
            return m_app.getInt(key);
        }

        @Override
        public <T> Optional<T> getProperty(String key, Class<T> type)
        {
            return m_app == null ? Optional.empty() : m_app.getProperty(key, type);
        }
    }
}
