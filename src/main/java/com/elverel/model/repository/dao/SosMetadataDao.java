/*
 * Runs ISosMetadataDao's queries on the current session. checkScope runs before every query and
 * before persist and merge, so a site's rows are touched only inside a SiteQueryScope that allows
 * that site, and an all-site listing only inside a cross-site scope. Each finder keeps only rows
 * that have a sos_blob_data_v2 row and orders them by id, so callers page with the last id seen.
 * refresh and flush run without a check.
 */
package com.elverel.model.repository.dao;

import com.elverel.model.repository.RepositoryDataId;
import com.elverel.model.repository.RepositoryDataIdAndType;
import com.elverel.model.repository.SosMetadata;
import com.google.common.base.Preconditions;
import com.tableau.siteisolation.SiteQueryScope;

import java.util.List;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * Hibernate implementation of ISosMetadataDao on the current transaction's session. Each query
 * checks that the thread's site query scope allows it.
 */
@Repository
public class SosMetadataDao implements ISosMetadataDao {
    /**
     * Null is accepted as well, and it selects the same rows, because every query here filters on
     * sosBlobData whatever name is passed.
     */
    private static final String FOREIGN_KEY_NAME = "sosBlobData";

    private final SessionFactory m_sessionFactory;

    @Autowired
    public SosMetadataDao(SessionFactory sessionFactory) {
        m_sessionFactory = sessionFactory;
    }

    private Session session() {
        return m_sessionFactory.getCurrentSession();
    }

    /**
     * A null siteLuid stands for all sites and needs a cross-site scope; otherwise the scope must
     * allow that site. A bad key name throws IllegalArgumentException and a scope mismatch throws
     * IllegalStateException, both before any database work.
     */
    private static void checkScope(String siteLuid, String foreignKeyName) {
        Preconditions.checkArgument(foreignKeyName == null || FOREIGN_KEY_NAME.equals(foreignKeyName),
            "unknown foreign key %s", foreignKeyName);
        Preconditions.checkState(siteLuid == null ? SiteQueryScope.isCrossSite() : SiteQueryScope.allows(siteLuid),
            "query of site %s outside its site query scope", siteLuid == null ? "(all)" : siteLuid);
    }

    @Override
    public void persist(SosMetadata entry) {
        // The check uses the entity's own site LUID, so an item of a site outside the current
        // scope fails before it reaches the session.
        checkScope(entry.getSiteLuid(), null);
        session().persist(entry);
    }

    @Override
    public SosMetadata merge(SosMetadata entry) {
        checkScope(entry.getSiteLuid(), null);
        return (SosMetadata) session().merge(entry);
    }

    @Override
    public void refresh(SosMetadata entry) {
        session().refresh(entry);
    }

    @Override
    public void flush() {
        session().flush();
    }

    @Override
    public List<RepositoryDataIdAndType> findBySite(String siteLuid, Long afterId, int limit, String foreignKeyName) {
        checkScope(siteLuid, foreignKeyName);
        // Rows of every type in the site come back; with limit 50 and afterId set to the previous
        // page's last id, each call yields the next 50 in id order.
        return session().createQuery("select m from SosMetadata m where m.siteLuid = :siteLuid and m.id > :afterId"
                + " and m.sosBlobData is not null order by m.id", RepositoryDataIdAndType.class)
            .setParameter("siteLuid", siteLuid)
            .setParameter("afterId", afterId)
            .setMaxResults(limit)
            .getResultList();
    }

    @Override
    public SosMetadata findByTypeAndTrackingId(String siteLuid, String type, String trackingId, String foreignKeyName) {
        checkScope(siteLuid, foreignKeyName);
        // Returns the lowest-id match when several rows share the key, and null when none does.
        return session().createQuery("select m from SosMetadata m where m.siteLuid = :siteLuid and m.type = :type"
                + " and m.trackingId = :trackingId and m.sosBlobData is not null order by m.id", SosMetadata.class)
            .setParameter("siteLuid", siteLuid)
            .setParameter("type", type)
            .setParameter("trackingId", trackingId)
            .setMaxResults(1)
            .uniqueResult();
    }

    @Override
    public List<RepositoryDataId> findByType(String type, Long afterId, int limit, String foreignKeyName) {
        // The null site LUID makes the check demand a cross-site scope, since this query reads
        // every site's rows.
        checkScope(null, foreignKeyName);
        return session().createQuery("select m from SosMetadata m where m.type = :type and m.id > :afterId"
                + " and m.sosBlobData is not null order by m.id", RepositoryDataId.class)
            .setParameter("type", type)
            .setParameter("afterId", afterId)
            .setMaxResults(limit)
            .getResultList();
    }

    @Override
    public void removeSosBlobDataById(String siteLuid, Long id) {
        checkScope(siteLuid, null);
        // Matching on both site LUID and id means an id from another site deletes nothing.
        session().createQuery("delete from SosBlobDataV2 b where b.siteLuid = :siteLuid and b.id = :id")
            .setParameter("siteLuid", siteLuid)
            .setParameter("id", id)
            .executeUpdate();
    }

    @Override
    public void deleteById(String siteLuid, Long id) {
        checkScope(siteLuid, null);
        // The same site-and-id match applies here; the item's sos_blob_data_v2 row is not deleted
        // by this call.
        session().createQuery("delete from SosMetadata m where m.siteLuid = :siteLuid and m.id = :id")
            .setParameter("siteLuid", siteLuid)
            .setParameter("id", id)
            .executeUpdate();
    }
}
