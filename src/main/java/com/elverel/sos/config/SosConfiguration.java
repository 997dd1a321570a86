/*
 * Builds the library's Spring beans from one properties file. appConfig is built first from the
 * file, and every provider, the cache and the folder manager take it. Each provider bean checks
 * one key and is built only when that key is set. The registry then receives the Type, provider
 * and cache beans in Spring's order, together with the folder manager, site context service and
 * executor. The archiver works over that registry.
 */
package com.elverel.sos.config;

import com.tableau.core.config.IAppConfig;
import com.tableau.core.config.PropertiesAppConfig;
import com.tableau.siteisolation.ICrossSiteQueryHandler;
import com.tableau.siteisolation.ISingleSiteQueryHandler;
import com.tableau.siteisolation.ThreadSiteContextProviderService;
import com.elverel.blobstorage.IBlobStorageService;
import com.elverel.model.repository.dao.IRepositoryDataDao;
import com.elverel.model.repository.dao.ISosMetadataDao;
import com.elverel.sos.Archiver;
import com.elverel.sos.BlobStorageProvider;
import com.elverel.sos.DbProvider;
import com.elverel.sos.DbSosBlobProvider;
import com.elverel.sos.IArchiver;
import com.elverel.sos.IRegistry;
import com.elverel.sos.Registry;
import com.elverel.sos.RemoteProvider;
import com.elverel.sos.S3Provider;
import com.elverel.sos.S3ProviderV2;
import com.elverel.sos.Type;
import com.elverel.sos.core.FileSystemCache;
import com.elverel.sos.interfaces.AbstractCacheV2;
import com.elverel.sos.interfaces.AbstractProviderV2;
import com.elverel.sos.providers.DbSosBlobProviderV2;
import com.elverel.sos.providers.FileSystemProviderV2;
import com.elverel.sos.virtualfolders.FileVirtualFolderManager;
import com.elverel.sos.virtualfolders.IVirtualFolderManager;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.core.env.Environment;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.support.PropertiesLoaderUtils;

/**
 * The start of the library: the settings from the properties file named by the environment
 * property sos.config, the providers, the cache, the virtual folder manager, the site context
 * provider, an executor, the registry that gives each of the application's types (its Type
 * beans) its Access, and the archiver over that registry.
 *
 * <p>A provider is created only when its settings are present; otherwise its bean is null, which
 * Spring leaves out of every list of providers.
 */
@Configuration
@Import(SosDatabaseConfiguration.class)
public class SosConfiguration {
    /**
     * Environment property holding the file-system path of the properties file.
     */
    public static final String CONFIG_LOCATION_KEY = "sos.config";

    @Bean
    public IAppConfig appConfig(Environment environment) throws IOException {
        // getRequiredProperty throws when the key is absent, so the context fails to start without
        // it.
        String location = environment.getRequiredProperty(CONFIG_LOCATION_KEY);
        // The value is a file path, not a classpath location; an unreadable file throws
        // IOException and stops startup.
        return new PropertiesAppConfig(PropertiesLoaderUtils.loadProperties(new FileSystemResource(location)));
    }

    @Bean
    public FileSystemProviderV2 fileSystemProviderV2(IAppConfig app) {
        // Only a null from getString leaves the provider out; any other value, even one the
        // provider later rejects, creates it.
        return app.getString("sos.provider.fsv2.dir") == null ? null : new FileSystemProviderV2(app);
    }

    @Bean
    public RemoteProvider remoteProvider(IAppConfig app) {
        if (app.getString("sos.provider.remote.dir") == null) {
            return null;
        }
        // Unlike the other providers, RemoteProvider gets its config through a setter after
        // construction.
        RemoteProvider provider = new RemoteProvider();
        provider.setAppConfig(app);
        return provider;
    }

    @Bean
    public S3Provider s3Provider(IAppConfig app) {
        // s3Provider and s3ProviderV2 test the same endpoint key, so setting it creates both
        // beans.
        return app.getString("sos.provider.s3.endpoint") == null ? null : new S3Provider(app);
    }

    @Bean
    public S3ProviderV2 s3ProviderV2(IAppConfig app) {
        return app.getString("sos.provider.s3.endpoint") == null ? null : new S3ProviderV2(app);
    }

    @Bean
    public DbProvider dbProvider(IAppConfig app, IRepositoryDataDao dao) {
        // Each database-backed provider uses its own pageSize key as its on-switch, so providers
        // sharing the DAO are enabled independently.
        return app.getString("sos.provider.db.pageSize") == null ? null : new DbProvider(app, dao);
    }

    @Bean
    public DbSosBlobProvider dbSosBlobProvider(IAppConfig app, IRepositoryDataDao dao) {
        return app.getString("sos.provider.dbblob.pageSize") == null ? null : new DbSosBlobProvider(app, dao);
    }

    @Bean
    public BlobStorageProvider blobStorageProvider(IAppConfig app, IRepositoryDataDao dao,
                                                   IBlobStorageService blobStorageService) {
        return app.getString("sos.provider.blobStorage.pageSize") == null ? null
            : new BlobStorageProvider(app, dao, blobStorageService);
    }

    @Bean
    public DbSosBlobProviderV2 dbSosBlobProviderV2(IAppConfig app, IRepositoryDataDao daoGlobal,
                                                   ISosMetadataDao daoSiteIsolation,
                                                   ICrossSiteQueryHandler crossSiteQueryHandler,
                                                   ISingleSiteQueryHandler singleSiteQueryHandler) {
        // This provider also needs both site query handlers from SosDatabaseConfiguration besides
        // the two DAOs.
        return app.getString("sos.provider.dbblobv2.pageSize") == null ? null
            : new DbSosBlobProviderV2(app, daoGlobal, daoSiteIsolation, crossSiteQueryHandler, singleSiteQueryHandler);
    }

    @Bean
    public FileSystemCache fileSystemCache(IAppConfig app) {
        // The cache is created unconditionally, unlike the providers.
        return new FileSystemCache(app);
    }

    @Bean
    public IVirtualFolderManager virtualFolderManager(IAppConfig app) {
        return new FileVirtualFolderManager(app);
    }

    @Bean
    public ThreadSiteContextProviderService siteContextProviderService() {
        return new ThreadSiteContextProviderService();
    }

    /**
     * When the context closes, Spring calls shutdown, so the executor takes no new tasks while
     * tasks already submitted still run.
     */
    @Bean(destroyMethod = "shutdown")
    public ExecutorService sosExecutorService() {
        // A cached pool creates threads on demand and reuses idle ones, with no fixed upper bound.
        return Executors.newCachedThreadPool();
    }

    @Bean
    public IRegistry registry(IAppConfig app, ObjectProvider<Type> types, ObjectProvider<AbstractProviderV2> providers,
                              ObjectProvider<AbstractCacheV2> caches, IVirtualFolderManager virtualFolderManager,
                              ThreadSiteContextProviderService siteContextProviderService,
                              ExecutorService sosExecutorService) {
        // Each ObjectProvider is drained once, here, into a fixed list, so the Registry sees only
        // the beans present when it is created.
        return new Registry(app, types.orderedStream().collect(Collectors.toList()),
            providers.orderedStream().collect(Collectors.toList()), caches.orderedStream().collect(Collectors.toList()),
            virtualFolderManager, siteContextProviderService, sosExecutorService);
    }

    @Bean
    public IArchiver archiver(IRegistry registry) {
        return new Archiver(registry);
    }
}
