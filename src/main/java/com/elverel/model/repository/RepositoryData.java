package com.elverel.model.repository;

import java.sql.Blob;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * A stored item of the global tables. The bytes are in one of three places, by provider: a large
 * object in {@code content}, a {@code sos_blob_data} row in {@code sosBlobData}, or (neither set)
 * a blob store under the row's id.
 */
@Entity
@Table(name = "repository_data")
public class RepositoryData extends SosMetadataBase {
    private Blob m_content;
    private SosBlobData m_sosBlobData;

    protected RepositoryData() {
    }

    public RepositoryData(String type, String trackingId, String kind) {
        super(type, trackingId, kind);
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
