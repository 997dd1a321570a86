package com.elverel.model.repository;

import java.sql.Blob;
import java.util.Date;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * A stored item of the global tables. The bytes are in one of three places, by provider: a large
 * object in {@code content}, a {@code sos_blob_data} row in {@code sosBlobData}, or (neither set)
 * a blob store under the row's id.
 */
@Entity
@Table(name = "repository_data")
public class RepositoryData implements ISosMetadata, RepositoryDataId {
    private Long m_id;
    private String m_type;
    private String m_trackingId;
    private String m_kind;
    private Date m_createdAt;
    private Blob m_content;
    private SosBlobData m_sosBlobData;

    protected RepositoryData() {
    }

    public RepositoryData(String type, String trackingId, String kind) {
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

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "created_at", nullable = false, updatable = false)
    @Override
    public Date getCreatedAt() {
        return m_createdAt;
    }

    private void setCreatedAt(Date createdAt) {
        m_createdAt = createdAt;
    }

    @Lob
    @Column(name = "content")
    public Blob getContent() {
        return m_content;
    }

    public void setContent(Blob content) {
        m_content = content;
    }

    @ManyToOne(fetch = FetchType.LAZY, cascade = CascadeType.MERGE)
    @JoinColumn(name = "sos_blob_data_id")
    @Override
    public SosBlobData getSosBlobData() {
        return m_sosBlobData;
    }

    @Override
    public void setSosBlobData(ISosBlobData sosBlobData) {
        m_sosBlobData = (SosBlobData) sosBlobData;
    }
}
