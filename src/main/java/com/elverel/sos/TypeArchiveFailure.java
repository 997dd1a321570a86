package com.elverel.sos;

import com.elverel.sos.core.SiteDeletionStorageResult;

/**
 * An item of a type that could not be written to an archive.
 */
public class TypeArchiveFailure extends SiteDeletionStorageResult.TypeAndId {
    public TypeArchiveFailure(String type, String id) {
        super(type, id);
    }

    /** From the "type/id" form the type archiver records. */
    static TypeArchiveFailure fromTypeAndId(String typeAndId) {
        int slash = typeAndId.indexOf('/');
        return new TypeArchiveFailure(typeAndId.substring(0, slash), typeAndId.substring(slash + 1));
    }
}
