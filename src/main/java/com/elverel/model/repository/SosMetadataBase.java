/*
 * Holds the columns that RepositoryData and SosMetadata share; each maps them into its own table,
 * because a mapped superclass is not an entity itself. The three-argument constructor sets type,
 * tracking id and kind and stamps the creation time. The setters are private, so outside the
 * persistence provider these values are fixed once the object is built.
 */
package com.elverel.model.repository;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * The columns every stored item's row has: its id, type, tracking id, kind and creation time.
 */
@MappedSuperclass
public abstract class SosMetadataBase implements ISosMetadata, RepositoryDataId {
    private Long m_id;
    private String m_type;
    private String m_trackingId;
    private String m_kind;
    private Date m_createdAt;

    protected SosMetadataBase() {
    }

    /**
     * The creation time comes from the local clock when the object is built, not when the row is
     * inserted.
     */
    protected SosMetadataBase(String type, String trackingId, String kind) {
        m_type = type;
        m_trackingId = trackingId;
        m_kind = kind;
        m_createdAt = new Date();
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Override
    public Long getId() {
        return m_id;
    }

    private void setId(Long id) {
        m_id = id;
    }

    @Column(name = "type", nullable = false)
    public String getType() {
        return m_type;
    }

    private void setType(String type) {
        m_type = type;
    }

    @Column(name = "tracking_id", nullable = false)
    @Override
    public String getTrackingId() {
        return m_trackingId;
    }

    private void setTrackingId(String trackingId) {
        m_trackingId = trackingId;
    }

    @Column(name = "kind", nullable = false)
    @Override
    public String getKind() {
        return m_kind;
    }

    private void setKind(String kind) {
        m_kind = kind;
    }

    /**
     * updatable = false keeps the first stored timestamp, even if a later merge carries a
     * different value.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "created_at", nullable = false, updatable = false)
    @Override
    public Date getCreatedAt() {
        return m_createdAt;
    }

    private void setCreatedAt(Date createdAt) {
        m_createdAt = createdAt;
    }
}
