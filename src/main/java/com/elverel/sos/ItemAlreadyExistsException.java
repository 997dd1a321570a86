package com.elverel.sos;

/**
 * Thrown when an item is uploaded under an id that a provider already holds.
 */
public class ItemAlreadyExistsException extends RuntimeException {
    public ItemAlreadyExistsException(String type, String id) {
        super("item " + type + "/" + id + " already exists");
    }
}
