package com.elverel.model.repository;

import java.util.Date;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * A stored item of a site type: a row of {@code sos_metadata} scoped by its site's LUID, its bytes
 * in a {@code sos_blob_data_v2} row.
 */
@Entity
@Table(name = "sos_metadata")
public class SosMetadata implements ISosMetadata, RepositoryDataIdV2, RepositoryDataIdAndType {
    private Long m_id;
    private String m_siteLuid;
    private String m_type;
    private String m_trackingId;
    private String m_kind;
    private Date m_createdAt;
    private long m_dataSize;
    private SosBlobDataV2 m_sosBlobData;

    protected SosMetadata() {
    }

    public SosMetadata(String siteLuid, String type, String trackingId, String kind) {
        m_siteLuid = siteLuid;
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

    @Column(name = "site_luid", nullable = false, updatable = false)
    @Override
    public String getSiteLuid() {
        return m_siteLuid;
    }

    private void setSiteLuid(String siteLuid) {
        m_siteLuid = siteLuid;
    }

    @Column(name = "type", nullable = false)
    @Override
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

    /** The item's size: the file's, or a folder's unzipped size. */
    @Column(name = "data_size", nullable = false)
    public long getDataSize() {
        return m_dataSize;
    }

    public void setDataSize(long dataSize) {
        m_dataSize = dataSize;
    }

    @ManyToOne(fetch = FetchType.LAZY, cascade = CascadeType.MERGE)
    @JoinColumn(name = "sos_blob_data_id")
    @Override
    public SosBlobDataV2 getSosBlobData() {
        return m_sosBlobData;
    }

    @Override
    public void setSosBlobData(ISosBlobData sosBlobData) {
        m_sosBlobData = (SosBlobDataV2) sosBlobData;
    }
}
