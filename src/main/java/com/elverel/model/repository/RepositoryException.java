package com.elverel.model.repository;

/**
 * An item the repository tables refuse to store.
 */
public class RepositoryException extends Exception {
    public RepositoryException(String message) {
        super(message);
    }
}
