/*
 * Runs IRepositoryDataDao's queries on the current session, so each call must run inside a
 * transaction bound to it. Each finder builds its HQL from a fixed prefix plus a where clause that
 * picks rows by where their bytes are: a checked foreign-key name, or S_NO_FOREIGN_KEY for rows
 * with neither column set. Results come in ascending id order, so a caller pages by passing the
 * last id it has seen as afterId.
 */
package com.elverel.model.repository.dao;

import com.elverel.model.repository.RepositoryData;
import com.elverel.model.repository.RepositoryDataId;

import java.util.List;

import org.hibernate.LobHelper;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

/**
 * Hibernate implementation of IRepositoryDataDao on the current transaction's session.
 */
@Repository
public class RepositoryDataDao implements IRepositoryDataDao {
    /**
     * These are the only names hasForeignKey accepts, because the name is concatenated into the
     * query text rather than bound as a parameter.
     */
    private static final ImmutableSet<String> S_FOREIGN_KEY_NAMES = ImmutableSet.of("content", "sosBlobData");
    private static final String S_NO_FOREIGN_KEY = "r.content is null and r.sosBlobData is null";

    private final SessionFactory m_sessionFactory;

    @Autowired
    public RepositoryDataDao(SessionFactory sessionFactory) {
        m_sessionFactory = sessionFactory;
    }

    private Session session() {
        return m_sessionFactory.getCurrentSession();
    }

    /**
     * For "content" this returns "r.content is not null"; any name outside the set throws
     * IllegalArgumentException before a query is built.
     */
    private static String hasForeignKey(String foreignKeyName) {
        Preconditions.checkArgument(S_FOREIGN_KEY_NAMES.contains(foreignKeyName), "unknown foreign key %s", foreignKeyName);
        return "r." + foreignKeyName + " is not null";
    }

    @Override
    public void persist(RepositoryData entry) {
        session().persist(entry);
    }

    @Override
    public RepositoryData merge(RepositoryData entry) {
        return (RepositoryData) session().merge(entry);
    }

    @Override
    public void refresh(RepositoryData entry) {
        session().refresh(entry);
    }

    @Override
    public void flush() {
        session().flush();
    }

    @Override
    public List<RepositoryDataId> findByType(String type, Long afterId, int limit, String foreignKeyName) {
        return listByType(type, afterId, limit, hasForeignKey(foreignKeyName));
    }

    @Override
    public List<RepositoryDataId> findByType(String type, Long afterId, int limit) {
        return listByType(type, afterId, limit, S_NO_FOREIGN_KEY);
    }

    /**
     * With limit 100 and afterId set to the largest id of the previous page, each call returns the
     * next 100 rows of the type without repeats.
     */
    private List<RepositoryDataId> listByType(String type, Long afterId, int limit, String where) {
        return session().createQuery("select r from RepositoryData r where r.type = :type and r.id > :afterId and "
                + where + " order by r.id", RepositoryDataId.class)
            .setParameter("type", type)
            .setParameter("afterId", afterId)
            .setMaxResults(limit)
            .getResultList();
    }

    @Override
    public RepositoryData findByTypeAndTrackingId(String type, String trackingId, String foreignKeyName) {
        return findOne(type, trackingId, hasForeignKey(foreignKeyName));
    }

    @Override
    public RepositoryData findByTypeAndTrackingId(String type, String trackingId) {
        return findOne(type, trackingId, S_NO_FOREIGN_KEY);
    }

    /**
     * setMaxResults(1) with the id ordering makes uniqueResult return the lowest-id row when
     * several share type and tracking id, and null when none match.
     */
    private RepositoryData findOne(String type, String trackingId, String where) {
        return session().createQuery("select r from RepositoryData r where r.type = :type and r.trackingId = :trackingId and "
                + where + " order by r.id", RepositoryData.class)
            .setParameter("type", type)
            .setParameter("trackingId", trackingId)
            .setMaxResults(1)
            .uniqueResult();
    }

    @Override
    public void deleteListOfIds(List<Long> ids) {
        // The large objects are unlinked while the rows still name them; deleting the rows first
        // would leave nothing pointing to those objects. lo_unlink is called through a select, so
        // the query is run with getResultList.
        session().createNativeQuery("select lo_unlink(content) from repository_data where id in (:ids) and content is not null")
            .setParameterList("ids", ids)
            .getResultList();
        session().createQuery("delete from RepositoryData r where r.id in (:ids)")
            .setParameterList("ids", ids)
            .executeUpdate();
    }

    @Override
    public void removeSosBlobDataById(Long id) {
        // Only the sos_blob_data row with that id is deleted; no repository_data row is changed.
        session().createQuery("delete from SosBlobData b where b.id = :id")
            .setParameter("id", id)
            .executeUpdate();
    }

    @Override
    public void setLargeObjectOwner(Long repositoryDataId) {
        // The database function is called through a select, and its result is discarded.
        session().createNativeQuery("select sos_set_large_object_owner(:id)")
            .setParameter("id", repositoryDataId)
            .getResultList();
    }

    @Override
    public LobHelper getLobHelper() {
        return session().getLobHelper();
    }
}
