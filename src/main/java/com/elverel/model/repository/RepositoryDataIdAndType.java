package com.elverel.model.repository;

/**
 * The id projection of a site-scoped item with its type.
 */
public interface RepositoryDataIdAndType {
    Long getId();

    String getType();

    String getTrackingId();
}
