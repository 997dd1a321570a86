/*
 * Holds the forced-sync host of one archive run; within this class, only toString reads it.
 */
package com.elverel.sos;

/**
 * Options of one archive run.
 */
public class ArchiverOptions {
    private final String m_forceSyncHost;

    public ArchiverOptions(String forceSyncHost) {
        m_forceSyncHost = forceSyncHost;
    }

    @Override
    public String toString() {
        return "ArchiverOptions(forceSyncHost=" + m_forceSyncHost + ")";
    }
}
