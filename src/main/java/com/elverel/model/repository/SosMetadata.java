package com.elverel.model.repository;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * A stored item of a site type: a row of {@code sos_metadata} scoped by its site's LUID, its bytes
 * in a {@code sos_blob_data_v2} row.
 */
@Entity
@Table(name = "sos_metadata")
public class SosMetadata extends SosMetadataBase implements RepositoryDataIdV2, RepositoryDataIdAndType {
    private String m_siteLuid;
    private long m_dataSize;
    private SosBlobDataV2 m_sosBlobData;

    protected SosMetadata() {
    }

    public SosMetadata(String siteLuid, String type, String trackingId, String kind) {
        super(type, trackingId, kind);
        m_siteLuid = siteLuid;
    }

    @Column(name = "site_luid", nullable = false, updatable = false)
    @Override
    public String getSiteLuid() {
        return m_siteLuid;
    }

    private void setSiteLuid(String siteLuid) {
        m_siteLuid = siteLuid;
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
