package com.elverel.model.repository;

/**
 * The id projection of a site-scoped item, with the LUID of its site.
 */
public interface RepositoryDataIdV2 extends RepositoryDataId {
    String getSiteLuid();
}
