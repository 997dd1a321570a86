package com.elverel.sos.interfaces;

/**
 * Thrown when a site context does not meet what the operation needs.
 */
public class SiteIsolationViolationException extends IllegalArgumentException {
    public SiteIsolationViolationException(String message) {
        super(message);
    }
}
