package com.elverel.sos;

/**
 * An item of a type that could not be written to an archive.
 */
public class TypeArchiveFailure {
    private final String m_type;
    private final String m_id;

    public TypeArchiveFailure(String type, String id) {
        m_type = type;
        m_id = id;
    }

    /** From the "type/id" form the type archiver records. */
    static TypeArchiveFailure fromTypeAndId(String typeAndId) {
        int slash = typeAndId.indexOf('/');
        return new TypeArchiveFailure(typeAndId.substring(0, slash), typeAndId.substring(slash + 1));
    }

    public String getType() {
        return m_type;
    }

    public String getId() {
        return m_id;
    }

    @Override
    public String toString() {
        return m_type + "/" + m_id;
    }
}
