package com.elverel.blobstorage;

/**
 * The outcome of one blob store call: its status, and for a failure the reason and the cause (may
 * be null).
 */
public class BlobStorageResultInfo {
    public enum Status {
        SUCCEEDED,
        FAILED
    }

    private final Status m_status;
    private final String m_reason;
    private final Throwable m_cause;

    public BlobStorageResultInfo(Status status, String reason, Throwable cause) {
        m_status = status;
        m_reason = reason;
        m_cause = cause;
    }

    public Status getStatus() {
        return m_status;
    }

    public String getReason() {
        return m_reason;
    }

    public Throwable getCause() {
        return m_cause;
    }
}
