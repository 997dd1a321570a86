/*
 * Stores each object's bytes in a SosBlobData entity attached to its repository entry, by
 * overriding the storage hooks and lookups of RepositoryDataProvider. Uploads go through
 * createNewSosBlobData, which rejects files over MAX_FILE_SIZE and reads the whole file into a
 * byte array; the entry is then merged, flushed and refreshed. Downloads write those bytes to a
 * file, and deletes remove the blob row by id. Archive filtering pages through this provider's
 * listing and keeps the given items whose ids the listing never returned.
 */
package com.elverel.sos;

import com.tableau.core.config.IAppConfig;
import com.elverel.instrumentation.Instrumented;
import com.elverel.model.repository.RepositoryData;
import com.elverel.model.repository.RepositoryDataId;
import com.elverel.model.repository.RepositoryException;
import com.elverel.model.repository.SosBlobData;
import com.elverel.model.repository.dao.IRepositoryDataDao;
import com.elverel.sos.interfaces.ISosSiteContext;
import com.elverel.sos.interfaces.ListResultV2;
import com.elverel.sos.interfaces.PathVisitResult;
import com.elverel.sos.interfaces.SosItemIdentifier;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**************************
 * SOS Provider which stores data in relational database in the sos_blob_data table
 *
 **************************/
@Component
public class DbSosBlobProvider extends RepositoryDataProvider
{
    /**
     * Passed as the last argument to both DAO lookups, in place of the content key that DbProvider
     * uses.
     */
    private static final String FOREIGN_KEY_NAME = "sosBlobData";
    /**
     * Evaluated in int arithmetic as 1073741824, which fits below Integer.MAX_VALUE before it is
     * widened to long.
     */
    protected static final long MAX_FILE_SIZE = 1024 * 1024 * 1024;

    @Autowired
    public DbSosBlobProvider(IAppConfig app, IRepositoryDataDao dao)
    {
        super("dbblob", app, dao);
    }

    @Override
    protected void downloadData(RepositoryData entry, File dest) throws Exception
    {
        // The whole stored array is already in memory; it is wrapped in a stream only so that
        // IOUtils.copy can write it to dest, which is created or truncated.
        try (InputStream data = new ByteArrayInputStream(entry.getSosBlobData().getData());
             OutputStream out = new FileOutputStream(dest))
        {
            IOUtils.copy(data, out);
            m_dao.flush();
        }
    }

    protected SosBlobData createNewSosBlobData(File src) throws Exception
    {
        SosBlobData sosBlobData = new SosBlobData();

        // Objects larger than 1 GB are rejected before being read into memory.
        if (src.length() > MAX_FILE_SIZE)
        {
            // The check is strict: a file of exactly 1073741824 bytes passes, and one byte more
            // logs and throws RepositoryException.
            getLogger().error("Attempting to store object larger than 1 GB in database -- exceeds max size allowed by sos_blob_data");
            throw new RepositoryException(String.format("Cannot store object of size %d -- too large", src.length()));
        }

        try (FileInputStream in = new FileInputStream(src))
        {
            // Reads the complete file into a single array, which is why the size limit is checked
            // first.
            byte[] data = IOUtils.toByteArray(in);
            sosBlobData.setData(data);
        }

        return sosBlobData;
    }

    @Override
    protected void uploadData(RepositoryData entry, File src) throws Exception
    {
        // Any exception from createNewSosBlobData propagates before the entry is changed, so a
        // rejected file leaves the entry's blob as it was.
        SosBlobData sosBlobData = createNewSosBlobData(src);
        entry.setSosBlobData(sosBlobData);
        m_dao.merge(entry);
        m_dao.flush();
        m_dao.refresh(entry);
    }

    @Override
    protected long deleteData(RepositoryData entry) throws Exception
    {
        SosBlobData sosBlobData = entry.getSosBlobData();
        // The length is taken before the blob row is removed, and it is the value returned.
        long length = sosBlobData.length();
        m_dao.removeSosBlobDataById(sosBlobData.getId());
        return length;
    }

    @Override
    @Instrumented("sos.provider.dbblob.download.{type}")
    protected PathVisitResult onDownload(ISosSiteContext siteContext, String type, String obj_id, File dest)
    {
        return super.onDownload(siteContext, type, obj_id, dest);
    }

    @Override
    @Instrumented("sos.provider.dbblob.upload.{type}")
    protected PathVisitResult onUpload(ISosSiteContext siteContext, String type, String obj_id, File src)
    {
        return super.onUpload(siteContext, type, obj_id, src);
    }

    @Override
    @Instrumented("sos.provider.dbblob.delete.{type}")
    protected long onDelete(ISosSiteContext siteContext, String type, String obj_id)
    {
        return super.onDelete(siteContext, type, obj_id);
    }

    @Override
    @Instrumented("sos.provider.dbblob.getCreatedAt.{type}")
    protected Date onGetCreatedAt(ISosSiteContext siteContext, String type, String obj_id)
    {
        return super.onGetCreatedAt(siteContext, type, obj_id);
    }

    @Override
    @Instrumented("sos.provider.dbblob.list.{type}")
    protected ListResultV2 onList(String type, ListResultV2 last)
    {
        return super.onList(type, last);
    }

    @Override
    protected List<SosItemIdentifier> onFilterForArchive(String type, List<SosItemIdentifier> items, ArchiverOptions opts) {
        // Same filtering as DbProvider. Ids are keyed in a HashMap, so duplicate ids collapse and
        // input order is lost. Then every id returned by the successive list pages, from a null
        // cursor until a null or empty page, is removed.
        Map<String, SosItemIdentifier> filteredIds = new HashMap<>();
        items.stream().forEach(item -> {filteredIds.put(item.getId(), item);});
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
        return m_dao.findByType(type, afterId, maxLimit, FOREIGN_KEY_NAME);
    }

    @Override
    protected RepositoryData findByTypeAndTrackingId(String type, String tableauId)
    {
        return m_dao.findByTypeAndTrackingId(type, tableauId, FOREIGN_KEY_NAME);
    }
}
