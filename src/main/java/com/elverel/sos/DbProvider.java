/*
 * Stores repository object contents as database blobs held in each entry's content, by overriding
 * the storage hooks and lookups of RepositoryDataProvider. onInit reads the owner-update flag and
 * the maximum object size from configuration. uploadData depends on both, so before onInit runs
 * the fields hold false and 0, and any non-empty file would be rejected. Uploads stream a file
 * into a new blob, merge and flush the entry, then refresh it; downloads copy the blob back to a
 * file. Archive filtering pages through this provider's listing and keeps only the given items
 * that the listing never returned.
 */
package com.elverel.sos;

import com.tableau.core.config.IAppConfig;
import com.elverel.instrumentation.Instrumented;
import com.elverel.model.repository.RepositoryData;
import com.elverel.model.repository.RepositoryDataId;
import com.elverel.model.repository.RepositoryException;
import com.elverel.model.repository.dao.IRepositoryDataDao;
import com.elverel.sos.interfaces.ISosSiteContext;
import com.elverel.sos.interfaces.ListResultV2;
import com.elverel.sos.interfaces.PathVisitResult;
import com.elverel.sos.interfaces.SosItemIdentifier;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.hibernate.LobHelper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**************************
 * SOS Provider which stores data in relational database
 *
 **************************/
@Component
public class DbProvider extends RepositoryDataProvider
{
    /**
     * Passed as the last argument to both DAO lookups in this class.
     */
    private static final String FOREIGN_KEY_NAME = "content";
    private static final String UPDATE_LO_OWNER_CONFIG_KEY = "sos.provider.db.updateloowner";
    private static final String MAX_FILE_SIZE_CONFIG_KEY = "sos.provider.db.maxdatasizebyte";
    private static final long LARGE_FILE_SIZE = 2147483648L; // 2 * 1024 * 1024 * 1024, lobs of this size or larger are copied with IOUtils.copyLarge
    /**
     * The maximum of 2147483648 bytes that applies when configuration gives no value.
     */
    private static final long DEFAULT_MAX_FILE_SIZE_BYTE = LARGE_FILE_SIZE;
    private boolean m_shouldUpdateLoOwner;
    private long m_maxFileSize;

    @Autowired
    public DbProvider(IAppConfig app, IRepositoryDataDao dao)
    {
        super("db", app, dao);
    }

    @Override
    protected void onInit()
    {
        super.onInit();
        // A missing setting defaults to true, so the owner update runs unless configuration turns
        // it off.
        m_shouldUpdateLoOwner = m_app.getProperty(UPDATE_LO_OWNER_CONFIG_KEY, Boolean.class).orElse(true);
        getLogger().info("configuration -k {} -v {}", UPDATE_LO_OWNER_CONFIG_KEY, m_shouldUpdateLoOwner);

        m_maxFileSize = m_app.getProperty(MAX_FILE_SIZE_CONFIG_KEY, Long.class).orElse(DEFAULT_MAX_FILE_SIZE_BYTE);
        getLogger().info("configuration -k {} -v {}", MAX_FILE_SIZE_CONFIG_KEY, m_maxFileSize);
    }

    @Override
    protected void downloadData(RepositoryData entry, File dest) throws Exception
    {
        // Both streams close when the block ends; FileOutputStream creates or truncates dest, so
        // any earlier contents of that file are replaced.
        try (
                InputStream data = entry.getContent().getBinaryStream();
                OutputStream out = new FileOutputStream(dest))
        {
            // IOUtils.copy cannot report byte counts of 2 GB or more, so such content goes through copyLarge
            if (entry.getContent().length() < LARGE_FILE_SIZE)
            {
                IOUtils.copy(data, out);
            }
            else
            {
                IOUtils.copyLarge(data, out);
            }
            m_dao.flush();
        }
    }

    @Override
    protected void uploadData(RepositoryData entry, File src) throws Exception
    {
        // Only sizes strictly greater than the limit are rejected. With the default limit, a file
        // of exactly 2147483648 bytes is accepted, and one of 2147483649 bytes throws
        // RepositoryException before anything is read.
        if (src.length() > m_maxFileSize)
        {
            getLogger().error("Attempting to store object larger than {} bytes in database -- exceeds max size allowed by SOS, object size:{}",
                    m_maxFileSize, src.length());
            throw new RepositoryException(String.format("Cannot store object of size %d -- too large", src.length()));
        }
        try (FileInputStream in = new FileInputStream(src))
        {
            // the file is streamed into the blob instead of being loaded into memory
            LobHelper helper = m_dao.getLobHelper();
            // The blob is built from the open stream and the file length, so the merge and flush
            // that write it stay inside the try, before the stream is closed.
            Blob blob = helper.createBlob(in, src.length());
            entry.setContent(blob);
            m_dao.merge(entry);
            m_dao.flush();
        }
        // Reload the stored entry and, if configured, set the owner of its large object.
        m_dao.refresh(entry);
        // m_shouldUpdateLoOwner comes from onInit; when it is false, the entry is stored without
        // the owner call.
        if (m_shouldUpdateLoOwner)
        {
            m_dao.setLargeObjectOwner(entry.getId());
        }
    }

    @Override
    protected long deleteData(RepositoryData entry) throws Exception
    {
        // The byte count reported is the blob's current length; nothing else is touched here.
        try
        {
            return entry.getContent().length();
        }
        catch (SQLException ignored)
        {
            // Unreadable content is counted as zero bytes.
            return 0L;
        }
    }

    @Override
    @Instrumented("sos.provider.db.download.{type}")
    protected PathVisitResult onDownload(ISosSiteContext siteContext, String type, String obj_id, File dest)
    {
        return super.onDownload(siteContext, type, obj_id, dest);
    }

    @Override
    @Instrumented("sos.provider.db.upload.{type}")
    protected PathVisitResult onUpload(ISosSiteContext siteContext, String type, String obj_id, File src)
    {
        return super.onUpload(siteContext, type, obj_id, src);
    }

    @Override
    @Instrumented("sos.provider.db.delete.{type}")
    protected long onDelete(ISosSiteContext siteContext, String type, String obj_id)
    {
        return super.onDelete(siteContext, type, obj_id);
    }

    @Override
    @Instrumented("sos.provider.db.getCreatedAt.{type}")
    protected Date onGetCreatedAt(ISosSiteContext siteContext, String type, String obj_id)
    {
        return super.onGetCreatedAt(siteContext, type, obj_id);
    }

    @Override
    @Instrumented("sos.provider.db.list.{type}")
    protected ListResultV2 onList(String type, ListResultV2 last)
    {
        return super.onList(type, last);
    }

    @Override
    protected List<SosItemIdentifier> onFilterForArchive(String type, List<SosItemIdentifier> items, ArchiverOptions opts) {
        // Items are keyed by id, so two input items with the same id collapse to the later one,
        // and the result's order follows the HashMap rather than the input.
        Map<String, SosItemIdentifier> filteredIds = new HashMap<>();
        items.stream().forEach(item -> {filteredIds.put(item.getId(), item);});
        // Paging starts from a null cursor, and each page is fed back to list until it returns
        // null or an empty result. Example: input ids a, b and c with pages [a], then [c], then
        // empty leaves only b.
        ListResultV2 lastResult = list(type, null);
        while (lastResult != null && !lastResult.isEmpty())
        {
            lastResult.getItems().forEach(item -> {filteredIds.remove(item.getId());});
            getLogger().debug("fetching more items to filter for {}", type);
            lastResult = list(type, lastResult);
        }
        return new LinkedList<>(filteredIds.values());
    }

    @Override
    protected List<RepositoryDataId> findByType(String type, Long afterId, int maxLimit)
    {
        // Uses the same FOREIGN_KEY_NAME as findByTypeAndTrackingId, so both lookups are keyed on
        // this provider's content property.
        return m_dao.findByType(type, afterId, maxLimit, FOREIGN_KEY_NAME);
    }

    @Override
    protected RepositoryData findByTypeAndTrackingId(String type, String tableauId)
    {
        return m_dao.findByTypeAndTrackingId(type, tableauId, FOREIGN_KEY_NAME);
    }
}
