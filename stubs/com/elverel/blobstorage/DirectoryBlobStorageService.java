// Stand-in for the blob storage service, which can't be had: an IBlobStorageService that keeps
// each blob as a file under the folder of the setting sos.blobstorage.dir, at the path of its key.
package com.elverel.blobstorage;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.tableau.core.config.IAppConfig;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

public class DirectoryBlobStorageService implements IBlobStorageService {
    private static final String DIR_CONFIG_KEY = "sos.blobstorage.dir";

    private final IAppConfig m_app;

    public DirectoryBlobStorageService(IAppConfig app) {
        m_app = app;
    }

    private Path resolve(String key) {
        String dir = m_app.getString(DIR_CONFIG_KEY);
        Preconditions.checkArgument(!Strings.isNullOrEmpty(dir), DIR_CONFIG_KEY + " is not set");
        return Paths.get(dir).resolve(key);
    }

    @Override
    public BlobStorageResultInfo get(String key, OutputStream out) {
        try {
            Files.copy(resolve(key), out);
            return succeeded();
        } catch (Exception ex) {
            return failed(key, ex);
        }
    }

    @Override
    public BlobStorageResultInfo put(String key, File src) {
        try {
            Path target = resolve(key);
            Files.createDirectories(target.getParent());
            // Written beside the target and moved over it, so a reader never sees half a blob.
            Path temp = Files.createTempFile(target.getParent(), ".put", null);
            try {
                Files.copy(src.toPath(), temp, StandardCopyOption.REPLACE_EXISTING);
                Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } finally {
                Files.deleteIfExists(temp);
            }
            return succeeded();
        } catch (Exception ex) {
            return failed(key, ex);
        }
    }

    @Override
    public BlobStorageResultInfo delete(String key) {
        try {
            Files.delete(resolve(key));
            return succeeded();
        } catch (Exception ex) {
            return failed(key, ex);
        }
    }

    private static BlobStorageResultInfo succeeded() {
        return new BlobStorageResultInfo(BlobStorageResultInfo.Status.SUCCEEDED, null, null);
    }

    private static BlobStorageResultInfo failed(String key, Exception ex) {
        return new BlobStorageResultInfo(BlobStorageResultInfo.Status.FAILED, "key " + key + ": " + ex, ex);
    }
}
