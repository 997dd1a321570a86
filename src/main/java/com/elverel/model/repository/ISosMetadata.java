package com.elverel.model.repository;

import java.util.Date;

/**
 * A stored item's metadata row: its id, kind, creation time and the blob holding its bytes.
 */
public interface ISosMetadata {
    Long getId();

    String getKind();

    Date getCreatedAt();

    ISosBlobData getSosBlobData();

    void setSosBlobData(ISosBlobData sosBlobData);
}
