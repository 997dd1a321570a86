package com.elverel.blobstorage;

import java.io.File;
import java.io.OutputStream;

/**
 * A store of byte blobs by key. A failure comes back as the result's status, not as an exception.
 */
public interface IBlobStorageService {
    /** Writes the blob of key to out; the caller closes out. */
    BlobStorageResultInfo get(String key, OutputStream out);

    /** Stores the bytes of src under key, replacing any blob there. */
    BlobStorageResultInfo put(String key, File src);

    BlobStorageResultInfo delete(String key);
}
