/*
 * Deletes the stale items of one type. reap first gets the stale identifiers from the type,
 * through listToDeleteItems or reapItems, and fills in their site contexts. reapVirtualFolders
 * then deletes every listed item that is a virtual folder and adds the files it held to the delete
 * list. That list is cut into blocks of ID_BLOCK_SIZE, and each block goes to every provider in
 * parallel, one thread per provider, before the block's keys are removed from the cache.
 * Per-provider and total counts are summed across blocks and returned as a ReapResult.
 */
package com.elverel.sos.reconciler;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.elverel.sos.DeleteListResult;
import com.elverel.sos.ISupportsReaping;
import com.elverel.sos.Type;
import com.elverel.sos.interfaces.AbstractCacheV2;
import com.elverel.sos.interfaces.AbstractProviderV2;
import com.elverel.sos.interfaces.ISosSiteContext;
import com.elverel.sos.interfaces.SiteIsolationHelper;
import com.elverel.sos.interfaces.SosItemIdentifier;
import com.elverel.sos.interfaces.type.ISupportsListToDeleteItems;
import com.elverel.sos.virtualfolders.FolderIdentifierResponse;
import com.elverel.sos.virtualfolders.IVirtualFolderManager;
import com.elverel.utils.logging.StructuredLogger;
import com.elverel.utils.logging.StructuredLogging;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * The Reaper manages building a list of stale items and removing them.
 */
public final class Reaper
{

    /**
     * Named after the class plus the type name, so the log lines of each reaped type can be told
     * apart.
     */
    private final Logger m_logger;
    private final Type m_type;
    /**
     * Every provider receives every block, and the list size also sets the thread count of each
     * block's pool.
     */
    private final List<AbstractProviderV2> m_providers;
    private final AbstractCacheV2 m_cache;
    /**
     * Number of identifiers per provider call; for example, 250 identifiers give blocks of 100,
     * 100 and 50.
     */
    private static final int ID_BLOCK_SIZE = 100;
    private final IVirtualFolderManager m_virtualFolderManager;
    /**
     * Built from the same type, providers, cache and manager; reapVirtualFolders uses it to delete
     * one virtual folder at a time.
     */
    private final VirtualFolderHelper m_virtualFolderHelper;

    /**
     * Preconditions throws IllegalArgumentException for a null type, cache or manager, or for a
     * null or empty provider list, so reap can rely on at least one provider.
     */
    public Reaper( Type type, List<AbstractProviderV2> providers, AbstractCacheV2 cache, IVirtualFolderManager virtualFolderManager )
    {
        Preconditions.checkArgument( type != null, "type is null" );
        Preconditions.checkArgument( CollectionUtils.isNotEmpty( providers ), "providers is null or empty" );
        Preconditions.checkArgument( cache != null, "cache is null" );
        Preconditions.checkArgument( virtualFolderManager != null, "virtualFolderManager is null" );

        this.m_type = type;
        this.m_providers = providers;
        this.m_cache = cache;
        this.m_virtualFolderManager = virtualFolderManager;
        this.m_virtualFolderHelper = new VirtualFolderHelper( m_type, m_providers, m_cache, m_virtualFolderManager );
        this.m_logger = LoggerFactory.getLogger( this.getClass().getName() + "." + type.getName() );
    }

    /**
     * Reap the corresponding type and return the result.
     *
     * @return Result of reaping action
     */
    @StructuredLogging( "sos.reap" )
    public ReapResult reap( Collection<ISosSiteContext> siteContextList )
    {
        // getItems casts to ISupportsReaping in its fallback branch, so a type with neither
        // interface must return here with an empty result.
        if( !( m_type instanceof ISupportsReaping ) && !(m_type instanceof ISupportsListToDeleteItems ) )
        {
            m_logger.debug( "type does not support reaping" );

            return new ReapResult();
        }

        // A failed sanity test is only logged; that provider still takes part in every delete
        // below.
        for( AbstractProviderV2 provider : m_providers )
        {
            try
            {
                provider.runSanityTest();
            }
            catch( Exception ex )
            {
                m_logger.error( "Sanity test failed for provider {} in Reaper.", provider.getName(), ex );
            }
        }

        StructuredLogger.addData( "type", m_type.getName() );

        // Throws RuntimeException when the type returns a null list, which ends the reap before
        // anything is deleted.
        List<SosItemIdentifier> items = getItems( siteContextList, m_type.getName() );

        // This count and the reported item total use the list from before virtual folders are
        // expanded, so they can differ from the number actually sent to providers.
        m_logger.info( "reaped {} items", items.size() );

        StructuredLogger.addData( "reapItemCount", items.size() );

        // Its delete list replaces items from here on: folders are swapped for the files they
        // held, and the other items pass through unchanged.
        ReapVirtualFolderResult virtualFolderResult = reapVirtualFolders( items );
        if(virtualFolderResult.getNumVirtualFolders() > 0) {
            virtualFolderResult.logResult();
            m_logger.info("{} virtual folders in total, deleted {} virtual folders, {} errors and {} items to delete",
                    virtualFolderResult.getNumVirtualFolders(),
                    virtualFolderResult.getNumVirtualFolderDeleted(),
                    virtualFolderResult.getNumErrors(),
                    virtualFolderResult.getToDeleteIds().size());
        }

        // Loop through the list of items and delete them in blocks of ID_BLOCK_SIZE
        // so the provider can batch the deletes. Then remove the items from the cache.

        long numDeleted = 0;
        long sizeOfDeleted = 0;
        long numErrors = 0;
        // Keyed by the provider name each DeleteListResult reports, so the totals of one provider
        // add up across blocks.
        Map<String, Long> numDeletedByProvider = new HashMap<>();
        Map<String, Long> sizeOfDeletedByProvider = new HashMap<>();
        Map<String, Long> numErrorsByProvider = new HashMap<>();

        // Update the list of item IDs
        List<SosItemIdentifier> itemIds = virtualFolderResult.getToDeleteIds();
        // Gives consecutive sublists, and the last one may be shorter; an empty list gives no
        // blocks, so no provider or cache delete happens.
        List<List<SosItemIdentifier>> lists = Lists.partition( itemIds, ID_BLOCK_SIZE );
        for( List<SosItemIdentifier> idList : lists )
        {
            // A new executor per block, shut down when the block is done
            ExecutorService executor = Executors.newFixedThreadPool( m_providers.size() );
            
            // Get the MDC Context Map here (which was informed from our current thread)
            // to tell our new threads to use that instead (thus, our new threads
            // are now in the context of this calling thread and have everything
            // setup correctly.
            final Map<String, String> loggingContext = MDC.getCopyOfContextMap();
            
            try 
            {
                long numDeletedForList = 0;
                long sizeOfDeletedForList = 0;
                long numErrorsForList = 0;

                // One task per provider, run together with invokeAll.
                List<Callable<DeleteListResult>> tasks = new ArrayList<>();
                
                for( final AbstractProviderV2 provider : m_providers )
                {
                    // Each task captures its own provider and the shared block, so all providers
                    // are asked to delete the same identifiers.
                    tasks.add((() -> {
                        if( loggingContext != null )
                        {
                            // Pool threads do not inherit the caller's MDC, so each task copies it
                            // in before logging through the provider.
                            MDC.setContextMap( loggingContext );
                        }
                        return provider.deleteList( m_type.getName(), idList );
                    })) ;
                }

                List<Future<DeleteListResult>> futures = new ArrayList<>();
                try {
                    // On interrupt the reap stops: this block adds no counts, and its cache keys
                    // and those of later blocks stay, as the providers may not have deleted them.
                    futures = executor.invokeAll( tasks );
                } catch ( InterruptedException ie ) {
                    executor.shutdownNow();
                    Thread.currentThread().interrupt();
                    m_logger.error( "reap is interrupted", ie );
                    break;
                } catch ( RejectedExecutionException re ) {
                    m_logger.error( "All reaper tasks could not be executed.", re );
                    // The block is skipped, counted nowhere, and because continue jumps past the
                    // cache delete, its keys stay in the cache.
                    continue;
                }

                for( Future<DeleteListResult> f : futures )
                {
                    // Stays empty if get throws, so the failure logs below print an empty provider
                    // name.
                    String providerName = "";
                    try
                    {
                        DeleteListResult providerResult = f.get();

                        providerName = providerResult.getProviderName();

                        // These hold only the current provider's values for this block; they are
                        // not running totals.
                        numDeletedForList = providerResult.getNumDeleted();
                        sizeOfDeletedForList = providerResult.getSizeOfDeleted();
                        numErrorsForList = providerResult.getNumErrors();

                        // For example, if a provider deletes 100 items in the first block and 50
                        // in the second, its entry ends at 150.
                        numDeletedByProvider.put( providerName, numDeletedByProvider.getOrDefault( providerName, new Long( 0 ) ) + numDeletedForList );
                        sizeOfDeletedByProvider.put( providerName, sizeOfDeletedByProvider.getOrDefault( providerName, new Long( 0 ) ) + sizeOfDeletedForList );
                        numErrorsByProvider.put( providerName, numErrorsByProvider.getOrDefault( providerName, new Long( 0 ) ) + numErrorsForList );

                        numDeleted += numDeletedForList;
                        sizeOfDeleted += sizeOfDeletedForList;
                        numErrors += numErrorsForList;
                    }
                    catch( InterruptedException ie )
                    {
                        executor.shutdownNow();
                        // The interrupt flag is set again so the ReapResult reports it. The loop
                        // goes on with the other futures, and this block's cache keys are still
                        // deleted.
                        Thread.currentThread().interrupt();
                        m_logger.info( "reap is interrupted for {} : {}", m_type, providerName );
                    }
                    catch( CancellationException ce )
                    {
                        m_logger.error( "reap cancelled for {} : {}", m_type, providerName );
                        // Rethrowing ends the whole reap: later blocks are neither sent to
                        // providers nor removed from the cache, and no ReapResult is returned.
                        throw ce;
                    }
                    catch( ExecutionException ee )
                    {
                        m_logger.error( "reap failed for {} : {}", m_type, providerName );
                        // Any exception thrown inside a provider's deleteList ends the reap the
                        // same way, wrapped with the task's original cause.
                        throw new RuntimeException( ee.getCause() );
                    }
                }
            } finally {
                // Runs on every exit from the block, including break, continue and the exceptions
                // rethrown above, so no pool is left running.
                executor.shutdown();
            }

            // Delete keys from the cache
            m_cache.deleteList( m_type.getName(), idList );
        }

        // Looked up by getName(), while the maps were filled with the names from the results. A
        // provider with no entry is logged with zeros.
        for( AbstractProviderV2 p : m_providers )
        {
            String providerName = p.getName();

            m_logger.info(
                    "event=sos.provider.reap.end providerName={} type={} numDeleted={} sizeOfDeleted={} numErrors={}",
                    providerName,
                    m_type.getName(),
                    numDeletedByProvider.getOrDefault( providerName, new Long( 0 ) ),
                    sizeOfDeletedByProvider.getOrDefault( providerName, new Long( 0 ) ),
                    numErrorsByProvider.getOrDefault( providerName, new Long( 0 ) ) );
        }
        // The interrupted flag is read from the current thread, which the interrupt handlers above
        // set again.
        ReapResult result = new ReapResult( items.size(), numDeleted, sizeOfDeleted, numErrors, Thread.currentThread().isInterrupted(),
                virtualFolderResult.getNumVirtualFolders(), virtualFolderResult.getNumVirtualFolderDeleted(), virtualFolderResult.getNumErrors());
        result.logResult();

        return result;
    }

    /**
     * Returns the same list when it holds no null. Otherwise it returns a new list without null or
     * empty entries, logging each dropped entry with the last kept identifier before it.
     */
    static List<String> cleanNullsFromList(List<String> ids, Logger logger) {
        //Only copy the list one item at a time if the 'contains null' test
        //indicates a null IS there.
        try {
            // A list whose contains rejects a null query throws, and the catch below then takes
            // the same copying path. For example, ["a", null, "", "b"] becomes ["a", "b"] with two
            // warnings, both naming "a".
            if (ids.contains(null)) throw new IllegalArgumentException();
        } catch (RuntimeException e) {
            List<String> nonNullIds = new ArrayList<>();
            String previousItem = "(no previous item)";
            for (String item : ids) {
                // Empty strings are removed only on this path, that is, only when the list also
                // holds a null.
                if (item == null || item.isEmpty()) {
                    logger.warn("ID list contains an unexpected null. The immediately previous ID in the list was {}.",
                            previousItem);
                } else {
                    previousItem = item;
                    nonNullIds.add(item);
                }
            }
            ids = nonNullIds;
        }
        return ids;
    }


    /**
     * Builds the stale-item list with site contexts. When the type implements both interfaces,
     * listToDeleteItems is used.
     */
    private List<SosItemIdentifier> getItems(Collection<ISosSiteContext> siteContextList, String typeName) {
        List<SosItemIdentifier> items;

        if (m_type instanceof ISupportsListToDeleteItems) {
            Collection<SosItemIdentifier> ids = ((ISupportsListToDeleteItems)m_type).listToDeleteItems();

            if (ids == null) {
                throw new RuntimeException(m_type + " failed to return a list of items");
            }

            TypeListHelper typeListHelper = new TypeListHelper(m_type, 0);
            SiteContextMapper siteContextMapper = new SiteContextMapper(siteContextList, typeName);
            // For a global type, every item gets the global site context, whatever site it
            // reported.
            boolean isGlobalType = SiteIsolationHelper.isGlobalType( typeName );

            Collection<SosItemIdentifier> validItems =
                    typeListHelper.cleanInvalidIdFromList(ids);
            // Each identifier keeps its own id, but its partial site context is replaced by the
            // full one from the mapper when the site is known.
            items = validItems.stream()
                    .map(id -> new SosItemIdentifier(
                            isGlobalType ? SiteIsolationHelper.getGlobalSiteContext() : siteContextMapper.populateSiteContext(id.getSiteContext()),
                            id.getId()))
                    .collect(Collectors.toList());
        } else {
            List<String> ids = ((ISupportsReaping)m_type).reapItems();

            if (ids == null) {
                throw new RuntimeException(m_type + " failed to return a list of items");
            }

            ids = cleanNullsFromList(ids, m_logger);


            // reapItems gives bare strings, so each item gets the dummy site context; this
            // instance is what reapVirtualFolders compares against to skip its site check.
            items = ids.stream()
                    .map(id -> new SosItemIdentifier(SiteIsolationHelper.getDummySiteContext(), id))
                    .collect(Collectors.toList());
        }

        return items;
    }


    /**
     * Folder ids are removed from the returned list and the files of each deleted folder are added
     * instead. Items that match no folder pass through unchanged, in the same order.
     */
    private ReapVirtualFolderResult reapVirtualFolders(List<SosItemIdentifier> ids)
    {
        List<SosItemIdentifier> toDeleteIds = new ArrayList<>();
        long numErrors = 0;
        long numVirtualFolderDeleted = 0;
        List<FolderIdentifierResponse> virtualFolders = null;
        Map< String, FolderIdentifierResponse> virtualFolderMap = new HashMap<>();
        try
        {
            virtualFolders = m_virtualFolderManager.listVirtualFolderIds( m_type.getName() );
        }
        catch(Exception ex)
        {
            m_logger.error( "Failed to get list of virtual folders, type:{}", m_type.getName(), ex);
            // The reap goes on with the unchanged list, reporting zero folders and one error.
            return new ReapVirtualFolderResult(0,0,1, ids); // assumes the failure is result of 1 failed call to vfm
        }

        if (virtualFolders != null && !virtualFolders.isEmpty())
        {
            // Collectors.toMap throws IllegalStateException if two folders share an id.
            virtualFolderMap = virtualFolders.stream().collect(Collectors.toMap( x -> x.getId(), x -> x));

            for(SosItemIdentifier id: ids)
            {
                if(virtualFolderMap.containsKey(id.getId()))
                {
                    int siteId = virtualFolderMap.get( id.getId() ).getSiteId();
                    // The dummy context is compared by reference, so only that exact instance
                    // skips the check. A mismatch throws and ends the reap before any provider
                    // delete.
                    if(id.getSiteContext() != SiteIsolationHelper.getDummySiteContext() &&
                        id.getSiteContext().getSiteId().get() != siteId)
                    {
                        m_logger.error( "the site id from type does not match what is in virtual folder,site id in type:{} and site id in virtual folder:{}", id.getSiteContext().getSiteId().get(), siteId );
                        throw new RuntimeException( "the site id from type does not match what is in virtual folder!" );
                    }

                    List<String> fileIds = null;
                    try
                    {
                        // If listing fails, the error is counted but the folder is still deleted,
                        // and its files are then not queued for deletion.
                        fileIds = m_virtualFolderManager.listFileIdsInVirtualFolder( m_type.getName(), id.getId(), siteId );
                    }
                    catch (Exception ex)
                    {
                        m_logger.error( "failed to get list of files under the virtual folder, type:{} id:{} siteId:{}", m_type.getName(), id.getId(), siteId, ex);
                        numErrors ++;
                    }

                    // On failure, the folder's files are not queued and one more error is counted.
                    if(m_virtualFolderHelper.deleteVirtualFolder( id ))
                    {
                        numVirtualFolderDeleted++;

                        if(fileIds != null && !fileIds.isEmpty())
                        {   // the files of the deleted virtual folder are deleted along with the other items
                            List<SosItemIdentifier> fileItemList = fileIds.stream().map(x ->
                                    new SosItemIdentifier( id.getSiteContext(), x ) ).collect( Collectors.toList());
                            toDeleteIds.addAll(fileItemList);
                            m_logger.info( "To be deleted files in virtual folder id:{}, file ids:{}",  id, String.join( ",", fileIds ) );
                        }

                    }
                    else
                    {
                        numErrors ++;
                    }
                }
                // an orphan file
                else
                {
                    // A non-folder item is kept for the provider and cache deletes.
                    toDeleteIds.add(id);
                }
            }
            // The first count is every folder listed for the type, not only those found among the
            // items.
            return new ReapVirtualFolderResult(virtualFolders.size(), numVirtualFolderDeleted, numErrors,toDeleteIds);
        }
        else
        {
            return new ReapVirtualFolderResult(0,0,0, ids);
        }
    }


    /**
     * Carries the folder counts and the final delete list from reapVirtualFolders to reap.
     */
    private class ReapVirtualFolderResult
    {
        private long m_numVirtualFolderDeleted =0;
        private long m_numErrors = 0;
        private long m_numVirtualFolders = 0;
        private List<SosItemIdentifier> m_toDeleteIds = new ArrayList<>();

        public ReapVirtualFolderResult(long numVirtualFolders, long numVirtualFolderDeleted, long numErrors, List<SosItemIdentifier> toDeleteIds)
        {
            this.m_numVirtualFolders = numVirtualFolders;
            this.m_numVirtualFolderDeleted = numVirtualFolderDeleted;
            this.m_numErrors = numErrors;
            this.m_toDeleteIds = toDeleteIds;
        }

        public long getNumVirtualFolderDeleted() {
            return m_numVirtualFolderDeleted;
        }

        public long getNumErrors() {
            return m_numErrors;
        }

        public long getNumVirtualFolders() {
            return m_numVirtualFolders;
        }

        public List<SosItemIdentifier> getToDeleteIds() {
            return m_toDeleteIds;
        }

        /**
         * The file count logged here is the size of the whole delete list, which includes the
         * items that were not in a folder.
         */
        public void logResult( ) {
            StructuredLogger.addData( "numVirtualFolders", m_numVirtualFolders);
            StructuredLogger.addData( "numVirtaulFoldersDeleted", m_numVirtualFolderDeleted);
            StructuredLogger.addData( "numFilesInVirtualFolderToDelete", m_toDeleteIds.size());
            StructuredLogger.addData( "numVirtaulFolderErrors", m_numErrors);
        }
    }
}
