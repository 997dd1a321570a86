package com.elverel.model.repository.dao;

import com.elverel.model.repository.RepositoryDataId;
import com.elverel.model.repository.RepositoryDataIdAndType;
import com.elverel.model.repository.SosMetadata;

import java.util.List;

/**
 * The site-scoped item tables. A query of one site runs in that site's single-site query scope;
 * the listing of a type across sites runs in a cross-site one.
 */
public interface ISosMetadataDao extends ISosMetadataCommonDao<SosMetadata> {
    /** Rows of the site with id greater than afterId, ascending by id, at most limit. */
    List<RepositoryDataIdAndType> findBySite(String siteLuid, Long afterId, int limit, String foreignKeyName);

    /** The site's row of type and trackingId, or null. */
    SosMetadata findByTypeAndTrackingId(String siteLuid, String type, String trackingId, String foreignKeyName);

    /** Rows of type in every site with id greater than afterId, ascending by id, at most limit. */
    List<RepositoryDataId> findByType(String type, Long afterId, int limit, String foreignKeyName);

    void removeSosBlobDataById(String siteLuid, Long id);

    void deleteById(String siteLuid, Long id);
}
