package com.elverel.model.repository.service.impl;

import com.tableau.core.config.IAppConfig;

/**
 * Settings of the repository kept in a blob store: the prefix of every key
 * (sos.provider.blobStorage.keyPrefix, empty when unset).
 */
public class BlobStorageBasedRepositoryServiceConfig {
    private static final String KEY_PREFIX_CONFIG_KEY = "sos.provider.blobStorage.keyPrefix";

    private final String m_blobStorageKeyPrefix;

    public BlobStorageBasedRepositoryServiceConfig(IAppConfig app) {
        m_blobStorageKeyPrefix = app.getProperty(KEY_PREFIX_CONFIG_KEY, String.class).orElse("");
    }

    public String getBlobStorageKeyPrefix() {
        return m_blobStorageKeyPrefix;
    }
}
