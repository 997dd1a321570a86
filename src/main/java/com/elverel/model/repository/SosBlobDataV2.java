/*
 * Maps one row of sos_blob_data_v2 with an identity id, the owning site's LUID and the bytes. The
 * public constructor sets the site LUID, and the column refuses updates.
 */
package com.elverel.model.repository;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A site-scoped item's bytes as one {@code bytea} row of {@code sos_blob_data_v2}.
 */
@Entity
@Table(name = "sos_blob_data_v2")
public class SosBlobDataV2 implements ISosBlobData {
    private Long m_id;
    private String m_siteLuid;
    private byte[] m_data;

    /**
     * No-argument constructor for the persistence provider, which fills the fields through the
     * private setters because the mapping annotations sit on the getters.
     */
    protected SosBlobDataV2() {
    }

    public SosBlobDataV2(String siteLuid) {
        m_siteLuid = siteLuid;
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

    /**
     * updatable = false keeps the site of a stored row fixed, so deletes that match on site LUID
     * and id stay with the site that created the row.
     */
    @Column(name = "site_luid", nullable = false, updatable = false)
    public String getSiteLuid() {
        return m_siteLuid;
    }

    private void setSiteLuid(String siteLuid) {
        m_siteLuid = siteLuid;
    }

    @Column(name = "data", nullable = false)
    @Override
    public byte[] getData() {
        return m_data;
    }

    @Override
    public void setData(byte[] data) {
        m_data = data;
    }
}
