package com.elverel.model.repository.dao;

import com.elverel.model.repository.RepositoryData;
import com.elverel.model.repository.RepositoryDataId;

import java.util.List;

import org.hibernate.LobHelper;

/**
 * The global item tables. A foreign-key name ("content" or "sosBlobData") picks the rows whose
 * bytes are held there; the forms without one pick the rows that hold neither.
 */
public interface IRepositoryDataDao extends ISosMetadataCommonDao<RepositoryData> {
    /** Rows of type with id greater than afterId, ascending by id, at most limit. */
    List<RepositoryDataId> findByType(String type, Long afterId, int limit, String foreignKeyName);

    List<RepositoryDataId> findByType(String type, Long afterId, int limit);

    /** The row of type and trackingId, or null. */
    RepositoryData findByTypeAndTrackingId(String type, String trackingId, String foreignKeyName);

    RepositoryData findByTypeAndTrackingId(String type, String trackingId);

    /** Deletes the rows and unlinks their large objects. */
    void deleteListOfIds(List<Long> ids);

    void removeSosBlobDataById(Long id);

    /** Gives the large object of the row repositoryDataId to the owner of the table. */
    void setLargeObjectOwner(Long repositoryDataId);

    LobHelper getLobHelper();
}
