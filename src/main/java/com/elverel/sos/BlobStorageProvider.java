/*
 * Stores repository data in blob storage by extending RepositoryDataProvider. The download, upload
 * and delete hooks turn each RepositoryData into a key (the configured prefix plus its id) and
 * call the storage service's get, put or delete. Any status other than SUCCEEDED becomes a
 * RuntimeException. The on* overrides only pass through to the base class while adding
 * @Instrumented metric names, and the lookup methods forward to the DAO. The key prefix config is
 * built in onInit, so onInit must run before any data transfer.
 */
package com.elverel.sos;

import com.tableau.core.config.IAppConfig;
import com.elverel.blobstorage.BlobStorageResultInfo;
import com.elverel.blobstorage.IBlobStorageService;
import com.elverel.instrumentation.Instrumented;
import com.elverel.model.repository.RepositoryData;
import com.elverel.model.repository.RepositoryDataId;
import com.elverel.model.repository.dao.IRepositoryDataDao;
import com.elverel.model.repository.service.impl.BlobStorageBasedRepositoryServiceConfig;
import com.elverel.sos.interfaces.ISosSiteContext;
import com.elverel.sos.interfaces.ListResultV2;
import com.elverel.sos.interfaces.PathVisitResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class BlobStorageProvider extends RepositoryDataProvider {

    @Autowired
    public BlobStorageProvider(IAppConfig config
            , IRepositoryDataDao dao
            , IBlobStorageService blobStorageService) {
        super("blobStorage", config, dao);

        this.m_storage = blobStorageService;
    }

    @Override
    protected void onInit() {
        super.onInit();
        // The config is built here rather than in the constructor, so resolve, and with it every
        // download, upload and delete, fails on a null m_config if called before onInit.
        this.m_config = new BlobStorageBasedRepositoryServiceConfig(this.m_app);
    }

    @Override
    protected void downloadData(final RepositoryData meta, final File dest) throws Exception {
        final String key = resolve(meta);

        BlobStorageResultInfo result;

        // The stream is closed before the status check, so a failed read still leaves whatever
        // bytes were written in dest.
        try (final OutputStream out = new FileOutputStream(dest)) {
            result = m_storage.get(key, out);
        }

        // Only SUCCEEDED counts as success; any other status is reported with the key, status,
        // reason and the service's cause.
        if (result.getStatus() == BlobStorageResultInfo.Status.SUCCEEDED) {
            return;
        }

        String msg = String.format(
                "Failed to read data from repository with id \"%d\" and key \"%s\". Response from blob storage: Status=%s Reason=%s"
                , meta.getId()
                , key, result.getStatus(), result.getReason());

        throw new RuntimeException(msg, result.getCause());
    }

    @Override
    protected void uploadData(final RepositoryData meta, final File src) throws Exception {
        final String key = resolve(meta);

        // The source file is handed straight to the service, with no stream opened here.
        BlobStorageResultInfo result = m_storage.put(key, src);

        if (result.getStatus() == BlobStorageResultInfo.Status.SUCCEEDED) {
            return;
        }

        String msg = String.format(
                "Failed to insert \"%s\" data in repository with id \"%d\" and key \"%s\"."
                , src.toPath().toString()
                , meta.getId(), key);

        throw new RuntimeException(msg, result.getCause());
    }

    @Override
    protected long deleteData(final RepositoryData meta) throws Exception {
        final String key = resolve(meta);

        BlobStorageResultInfo result = m_storage.delete(key);

        if (result.getStatus() == BlobStorageResultInfo.Status.SUCCEEDED) {
            // On success this always returns 0; there is no other return path, since failure
            // throws.
            return 0;
        }

        String msg = String.format("Failed to delete key \"%s\" from Blob Storage", key);
        throw new RuntimeException(msg, result.getCause());
    }

    @Override
    @Instrumented("sos.provider.blobStorage.download.{type}")
    protected PathVisitResult onDownload(final ISosSiteContext siteContext, final String type
            , final String trackingId, final File dest) {
        return super.onDownload(siteContext, type, trackingId, dest);
    }

    @Override
    @Instrumented("sos.provider.blobStorage.upload.{type}")
    protected PathVisitResult onUpload(final ISosSiteContext siteContext, final String type
            , final String trackingId, final File src) {
        return super.onUpload(siteContext, type, trackingId, src);
    }

    @Override
    @Instrumented("sos.provider.blobStorage.delete.{type}")
    protected long onDelete(final ISosSiteContext siteContext, final String type
            , final String trackingId) {
        return super.onDelete(siteContext, type, trackingId);
    }

    @Override
    @Instrumented("sos.provider.blobStorage.getCreatedAt.{type}")
    protected Date onGetCreatedAt(final ISosSiteContext siteContext, final String type
            , final String trackingId) {
        return super.onGetCreatedAt(siteContext, type, trackingId);
    }

    @Override
    @Instrumented("sos.provider.blobStorage.list.{type}")
    protected ListResultV2 onList(final String type, final ListResultV2 lastResult) {
        return super.onList(type, lastResult);
    }

    private String resolve(final RepositoryData meta) {
        // The key is the prefix and the numeric id concatenated with no separator, e.g. prefix p/
        // and id 42 give p/42.
        return this.m_config.getBlobStorageKeyPrefix() + meta.getId();
    }

    @Override
    protected List<RepositoryDataId> findByType(final String type
            , final Long afterId, final int limit) {
        // afterId and limit pass unchanged to the DAO, so paging behaviour is whatever findByType
        // implements.
        return this.m_dao.findByType(type, afterId, limit);
    }

    @Override
    protected RepositoryData findByTypeAndTrackingId(final String type, final String trackingId) {
        return this.m_dao.findByTypeAndTrackingId(type, trackingId);
    }

    private final IBlobStorageService m_storage;
    /**
     * Not final because it is assigned in onInit, after construction.
     */
    private BlobStorageBasedRepositoryServiceConfig m_config;
}
