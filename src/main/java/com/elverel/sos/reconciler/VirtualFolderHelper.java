package com.elverel.sos.reconciler;

import com.google.common.base.Preconditions;
import com.elverel.sos.DeleteListResult;
import com.elverel.sos.Type;
import com.elverel.sos.interfaces.AbstractCacheV2;
import com.elverel.sos.interfaces.AbstractProviderV2;
import com.elverel.sos.interfaces.ISosSiteContext;
import com.elverel.sos.interfaces.SosItemIdentifier;
import com.elverel.sos.virtualfolders.FolderIdentifierResponse;
import com.elverel.sos.virtualfolders.IVirtualFolderManager;

import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Deletes virtual folders for the reaper and the reconciler: the folder's record and the copies
 * the providers and the cache built of it, but not its files.
 */
public class VirtualFolderHelper {
    private final Logger m_logger;
    private final Type m_type;
    private final List<AbstractProviderV2> m_providers;
    private final AbstractCacheV2 m_cache;
    private final IVirtualFolderManager m_virtualFolderManager;

    /**
     * The cache may be null.
     */
    public VirtualFolderHelper(Type type, List<AbstractProviderV2> providers, AbstractCacheV2 cache,
                               IVirtualFolderManager virtualFolderManager) {
        Preconditions.checkArgument(type != null, "type is null");
        Preconditions.checkArgument(providers != null, "providers is null");
        Preconditions.checkArgument(virtualFolderManager != null, "virtualFolderManager is null");
        m_type = type;
        m_providers = providers;
        m_cache = cache;
        m_virtualFolderManager = virtualFolderManager;
        m_logger = LoggerFactory.getLogger(getClass().getName() + "." + type.getName());
    }

    /**
     * Deletes the folder's record, then asks every provider and the cache to drop the folder they
     * built, even when the record was missing. A folder whose context has no site id (the dummy
     * context) is found by id among the type's folders. Returns false, rather than throwing, when
     * the record could not be deleted.
     */
    public boolean deleteVirtualFolder(SosItemIdentifier folder) {
        Preconditions.checkArgument(folder != null, "folder is null");
        String type = m_type.getName();
        String id = folder.getId();
        ISosSiteContext siteContext = folder.getSiteContext();
        boolean deleteResult = false;
        try {
            Optional<Integer> siteId = siteContext.getSiteId();
            if (!siteId.isPresent()) {
                siteId = m_virtualFolderManager.listVirtualFolderIds(type).stream()
                        .filter(x -> id.equals(x.getId())).map(FolderIdentifierResponse::getSiteId).findFirst();
            }
            if (siteId.isPresent()) {
                deleteResult = m_virtualFolderManager.deleteVirtualFolder(type, id, siteId.get());
            }
            if (!deleteResult) {
                m_logger.info("the virtual folder has already been deleted, type:{}, id:{}", type, folder);
            }
        } catch (Exception ex) {
            m_logger.warn("failed to delete the virtual folder, type:{}, id:{}", type, folder, ex);
        } finally {
            for (AbstractProviderV2 provider : m_providers) {
                deleteBuiltFolder(provider.getName(), () -> provider.deleteVirtualFolder(siteContext, type, id), id);
            }
            if (m_cache != null) {
                deleteBuiltFolder(m_cache.getName(), () -> m_cache.deleteVirtualFolder(siteContext, type, id), id);
            }
        }
        return deleteResult;
    }

    private void deleteBuiltFolder(String storageName, Supplier<DeleteListResult> delete, String id) {
        try {
            DeleteListResult result = delete.get();
            if (result != null && result.getNumErrors() > 0) {
                m_logger.warn("{} errors in deleteVirtualFolder, storage:{}, type:{}, id:{}",
                        result.getNumErrors(), storageName, m_type.getName(), id);
            }
        } catch (Exception ex) {
            m_logger.warn("failed in deleteVirtualFolder, storage:{}, type:{}, id:{}", storageName, m_type.getName(), id, ex);
        }
    }
}
