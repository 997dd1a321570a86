package com.elverel.model.repository.dao;

import com.elverel.model.repository.ISosMetadata;

/**
 * Session operations shared by the global and the site-scoped metadata DAOs. They run on the
 * current transaction's session.
 */
public interface ISosMetadataCommonDao<T extends ISosMetadata> {
    void persist(T entry);

    T merge(T entry);

    void refresh(T entry);

    void flush();
}
