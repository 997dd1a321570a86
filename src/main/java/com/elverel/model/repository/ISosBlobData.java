package com.elverel.model.repository;

/**
 * A row holding an item's bytes.
 */
public interface ISosBlobData {
    Long getId();

    byte[] getData();

    void setData(byte[] data);
}
