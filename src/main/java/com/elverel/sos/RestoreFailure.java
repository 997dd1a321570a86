package com.elverel.sos;

/**
 * An item of an archive that was not restored because the store already holds its id.
 */
public class RestoreFailure {
    private final String m_type;
    private final String m_id;

    public RestoreFailure(String type, String id) {
        m_type = type;
        m_id = id;
    }

    /** From the "type/id" form the type archiver records. */
    static RestoreFailure fromTypeAndId(String typeAndId) {
        int slash = typeAndId.indexOf('/');
        return new RestoreFailure(typeAndId.substring(0, slash), typeAndId.substring(slash + 1));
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
