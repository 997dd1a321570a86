/*
 * Maps one row of sos_blob_data: an id generated by the database and a non-null byte array, whose
 * size length() reports.
 */
package com.elverel.model.repository;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * An item's bytes as one {@code bytea} row of {@code sos_blob_data}, held wholly in memory.
 */
@Entity
@Table(name = "sos_blob_data")
public class SosBlobData implements ISosBlobData {
    private Long m_id;
    private byte[] m_data;

    public SosBlobData() {
    }

    /**
     * The id comes from the table's identity column on insert, so it stays null on an object not
     * yet stored.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Override
    public Long getId() {
        return m_id;
    }

    private void setId(Long id) {
        m_id = id;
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

    /**
     * Reads the array's length, so it throws NullPointerException while no data has been set.
     */
    public long length() {
        return m_data.length;
    }
}
