package com.elverel.sos;

import com.elverel.sos.core.SiteDeletionStorageResult;

/**
 * An item of an archive that was not restored because the store already holds its id.
 */
public class RestoreFailure extends SiteDeletionStorageResult.TypeAndId {
    public RestoreFailure(String type, String id) {
        super(type, id);
    }

    /** From the "type/id" form the type archiver records. */
    static RestoreFailure fromTypeAndId(String typeAndId) {
        int slash = typeAndId.indexOf('/');
        return new RestoreFailure(typeAndId.substring(0, slash), typeAndId.substring(slash + 1));
    }
}
