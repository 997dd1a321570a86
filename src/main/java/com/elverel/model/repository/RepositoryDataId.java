package com.elverel.model.repository;

/**
 * The id projection of a stored item: its row id and tracking id.
 */
public interface RepositoryDataId {
    Long getId();

    String getTrackingId();
}
