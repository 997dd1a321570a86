/*
 * Reconciles one content type's item ids against its storage providers and deletes what the type
 * no longer lists. First it lists the type's ids, the type's virtual folders and every provider's
 * items into bucket storage. Storage is kept in memory or, with two or more buckets, as JSON-lines
 * temp files chosen by a hash of the id. It then walks the buckets twice. The first pass, run only
 * if virtual folders exist, deletes folders the type doesn't list, then appends virtual-folder
 * file ids to the type's ids. The second pass checks every secondary provider and then the
 * primary. A shared State carries counters, the operation budget and the current bucket's id map
 * across these calls, and the temp files are removed when the run ends.
 */
package com.elverel.sos.reconciler;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.elverel.sos.DeleteListResult;
import com.elverel.sos.ISupportsLegacyImport;
import com.elverel.sos.SosUtils;
import com.elverel.sos.Type;
import com.elverel.sos.interfaces.AbstractCacheV2;
import com.elverel.sos.interfaces.AbstractProviderV2;
import com.elverel.sos.interfaces.ISosSiteContext;
import com.elverel.sos.interfaces.ListResultV2;
import com.elverel.sos.interfaces.SiteIsolationHelper;
import com.elverel.sos.interfaces.SiteIsolationViolationException;
import com.elverel.sos.interfaces.SosItemIdentifier;
import com.elverel.sos.interfaces.type.ISupportsListAll;
import com.elverel.sos.interfaces.type.ISupportsListPaged;
import com.elverel.sos.virtualfolders.FolderIdentifierResponse;
import com.elverel.sos.virtualfolders.IVirtualFolderManager;
import com.elverel.utils.logging.StructuredLogger;
import com.elverel.utils.logging.StructuredLogging;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The first provider in the list is the primary and the rest are secondaries. Items the type still
 * lists are copied or compared from a secondary to the primary. Items the type doesn't list and
 * that are past the grace period are deleted from whichever provider holds them.
 */
public final class Reconciler {
	private final Logger                     m_logger;
	private final Type                       m_type;
	private final List<AbstractProviderV2> m_providers;
	private final AbstractCacheV2 m_cache;
	private final IVirtualFolderManager      m_virtualFolderManager;
	private final VirtualFolderHelper        m_virtualFolderHelper;
	/**
	 * Cap on pages fetched per listing, applied by StorageHelper to the type's paged listing and
	 * to each provider listing; tests lower it through setMaxNumberOfPages.
	 */
	private int                              m_maxNumberOfPages = 1000000;

	public Reconciler(final Type type, final List<AbstractProviderV2> providers, final AbstractCacheV2 cache,
					  final IVirtualFolderManager virtualFolderManager
	) {
		Preconditions.checkArgument(type != null, "type is null");
		Preconditions.checkArgument(providers != null, "providers is null");
		Preconditions.checkArgument(!providers.isEmpty(), "providers is empty");
		Preconditions.checkArgument(virtualFolderManager != null, "virtualFolderManager is null");
		// A type that implements neither paged nor list-all listing is accepted only if the cache
		// is null or its name is not in the v2 cache set, and no provider name is in the v2
		// provider set.
		Preconditions.checkArgument(
				type instanceof ISupportsListPaged || type instanceof ISupportsListAll ||
						((cache == null || (cache != null && !SosUtils.S_V2_CACHES.contains(cache.getName()))) &&
								!providers.stream().filter(
										x -> SosUtils.S_V2_PROVIDERS.contains(x.getName())).findAny().isPresent()),
				"invalid type configuration, type must implement ISupportsListPaged or ISupportsListAll" +
						" to use v2 cache or providers.");
		m_type = type;
		m_providers = providers;
		m_cache = cache;
		m_virtualFolderManager = virtualFolderManager;
		// Built from the same collaborators; used only to delete virtual folders marked in the
		// first bucket pass.
		m_virtualFolderHelper =
				new VirtualFolderHelper(m_type, m_providers, m_cache, m_virtualFolderManager);
		// The logger name ends with the type name, so each type's reconciler logs under its own
		// category.
		m_logger = LoggerFactory.getLogger(getClass().getName() + "." + type.getName());
	}
	
	/**
	 * top level entry point to reconcile the given type
	 *
	 * @param siteContextList list of site context that the reconciler is working on
	 * @param batchSize the maximum amount of operations to perform
	 * @param gracePeriod do not delete items created after this date
	 * @param numOfBuckets number of buckets to hold type and provider items
	 * @param listPageSize page size of type list items to retrieve for each page
	 * @param deleteFromSecondary allow deleting items from secondary
	 * @param writeToSecondaries when set, nothing is deleted from secondaries
	 * @return the reconciler result
	 *
	 */
	@StructuredLogging("sos.reconcile")
	public ReconcileResult reconcile(
		final Collection<ISosSiteContext> siteContextList,
		final long batchSize,
		final Date gracePeriod,
		final int numOfBuckets,
		final int listPageSize,
		boolean deleteFromSecondary,
		final boolean writeToSecondaries
	) {
		// A batchSize of 0 leaves the budget depleted from the start (0 >= 0), so no item is
		// copied to the primary and no legacy import runs. Deletions still happen because
		// deleteList is not counted against the budget.
		Preconditions.checkArgument(batchSize >= 0, "batchSize < 0");
		Preconditions.checkArgument(gracePeriod != null, "gracePeriod is null");
		Preconditions.checkArgument(numOfBuckets >= 0, "numOfBuckets < 0");
		Preconditions.checkArgument(listPageSize >= 0, "listPageSize < 0");
		Preconditions.checkArgument(siteContextList != null && !siteContextList.isEmpty(),
				"siteList is null or siteList is empty");
		// A failed sanity test is only logged; that provider still takes part in the run.
		for (AbstractProviderV2 provider : m_providers) {
			try {
				provider.runSanityTest();
			} catch (Exception ex) {
				m_logger.error("Sanity test failed for provider {} in Reconciler.", provider.getName(), ex);
			}
		}
		m_logger.info("performing {} operations; numOfBuckets:{}, listPageSize:{}, gracePeriod:{}",
				batchSize, numOfBuckets, listPageSize, gracePeriod);
		// Writing to secondaries overrides the caller's delete flag, so secondaries keep items
		// that were reconciled onto the primary.
		if (writeToSecondaries) {
			deleteFromSecondary = false;
		}
		StructuredLogger.addData("type", m_type.getName());
		StructuredLogger.addData("batchSize", batchSize);
		StructuredLogger.addData("numOfBuckets", numOfBuckets);
		StructuredLogger.addData("listPageSize", listPageSize);
		StructuredLogger.addData("gracePeriod", gracePeriod);
		StructuredLogger.addData("deleteFromSecondary", deleteFromSecondary);
		StructuredLogger.addData("writeToSecondaries", writeToSecondaries);
		StructuredLogger.addData("numOfSites", siteContextList.size());

		// The first provider becomes the primary; reconcileBucket later points state.m_provider at
		// each provider in turn.
		State state = new State(m_providers.get(0), batchSize, gracePeriod, deleteFromSecondary);
		SiteContextMapper siteContextMapper = new SiteContextMapper(siteContextList, m_type.getName());
		StorageHelper storageHelper = new StorageHelper(numOfBuckets, m_type.getName(),
				m_providers.stream().map(AbstractProviderV2::getName).collect(Collectors.toList()),
				m_maxNumberOfPages);
		ReconcileResult result = null;
		int itemCount = 0;
		int numVirtualFolders = 0;
		int numFilesInVirtualFolder = 0;
		// The type's listing style decides both how its ids are stored and whether sites are
		// compared in the later checks.
		TypeListHelper typeListHelper = new TypeListHelper(m_type, listPageSize);
		try {
			if (typeListHelper.isV2Type()) {
				itemCount = storageHelper.storeTypeWithSiteIsolation(typeListHelper, siteContextMapper);
			} else {
				itemCount = storageHelper.storeType(m_type, listPageSize);
			}
			StructuredLogger.addData("itemCount", itemCount);
			// Virtual folders and provider items are stored after the type ids, so every storage
			// holds a full listing before any bucket is read.
			numVirtualFolders = storageHelper.storeVirtualFolders(m_virtualFolderManager, m_type.getName());
			// Each provider may add up to three to this count: for hitting the page cap, for items
			// dropped by site validation, and for list errors with no items returned.
			state.m_numProviderListFailure = storageHelper.storeProviders(m_providers);
			StructuredLogger.addData("providerListFailure", state.m_numProviderListFailure);
			// The first pass reads type ids from before the append below, so folders are judged
			// against the type's own listing. appendType then adds files in virtual folders to the
			// type ids, and resetBucket rewinds the cursor to bucket 0 for the second pass.
			if (numVirtualFolders > 0) {
				StructuredLogger.addData("virtualFolderCount", numVirtualFolders);
				while (storageHelper.hasMoreData()) {
					reconcileVirtualFolderInBucket(storageHelper, state, siteContextMapper, typeListHelper.isV2Type());
					storageHelper.moveToNext();
				}
				numFilesInVirtualFolder = storageHelper.appendType(m_type, m_virtualFolderManager, siteContextMapper);
				StructuredLogger.addData("numFilesInVirtualFolder", numFilesInVirtualFolder);
				StructuredLogger.addData("numVirtaulFoldersDeleted", state.m_numVirtaulFoldersDeleted);
				StructuredLogger.addData("numVirtualFolderErrors", state.m_numVirtualFolderErrors);
				storageHelper.resetBucket();
			}
			// Second pass: per bucket, each secondary and then the primary.
			while (storageHelper.hasMoreData()) {
				reconcileBucket(storageHelper, state, siteContextMapper, typeListHelper.isV2Type());
				storageHelper.moveToNext();
			}
			// Legacy import uses whatever budget the bucket passes left.
			if (!state.budgetDepleted()) {
				importLegacy(state);
			}
			result = new ReconcileResult(itemCount, state.m_numReconciled, state.m_numConflicts, state.m_numUploaded,
					state.m_sizeOfUploaded, state.m_numDeleted, state.m_sizeOfDeleted, state.m_numImported,
					state.m_numErrors, false, state.m_numProviderListFailure, numVirtualFolders,
					numFilesInVirtualFolder, state.m_numVirtaulFoldersDeleted, state.m_numVirtualFolderErrors);
		} catch (InterruptedException ex) {
			m_logger.warn("reconcilation is interrupted");
			result = new ReconcileResult(itemCount, state.m_numReconciled, state.m_numConflicts, state.m_numUploaded,
					state.m_sizeOfUploaded, state.m_numDeleted, state.m_sizeOfDeleted, state.m_numImported,
					state.m_numErrors, true, state.m_numProviderListFailure, numVirtualFolders,
					numFilesInVirtualFolder, state.m_numVirtaulFoldersDeleted, state.m_numVirtualFolderErrors);
			return result;
		} finally {
			// Runs on every exit so the bucket temp directories never outlive the call.
			storageHelper.cleanUp();
			if (result != null) {
				result.logResult();
			}
		}
		return result;
	}
	
	@VisibleForTesting
	void setMaxNumberOfPages(int maxNumberOfPages) {
		m_maxNumberOfPages = maxNumberOfPages;
	}
	
	private void reconcileBucket(
		final StorageHelper storageHelper,
		final State state,
		final SiteContextMapper siteContextMapper,
		boolean isV2Type
	) throws InterruptedException {
		// A null map means the bucket's type ids could not be read. The whole bucket is then
		// skipped, so nothing in it is deleted against a partial id list.
		state.m_workingIds = storageHelper.readTypeIds(isV2Type);
		if (state.m_workingIds == null) {
			return;
		}
		// Secondaries run first, indexes 1 to n-1, and the primary runs last. Since
		// state.m_provider is compared to state.m_primary by reference, the primary takes only the
		// delete path.
		if (m_providers.size() > 1) {
			for (int i = 1; i < m_providers.size(); i++) {
				state.m_provider = m_providers.get(i);
				reconcileProvider(storageHelper, state, siteContextMapper, isV2Type );
			}
		}
		state.m_provider=state.m_primary;
		reconcileProvider(storageHelper, state, siteContextMapper, isV2Type);
	}
	
	private void reconcileVirtualFolderInBucket(
		final StorageHelper storageHelper,
		final State state,
		final SiteContextMapper siteContextMapper,
		boolean isV2Type
	) throws InterruptedException {
		// The map is read again from bucket storage here. The type ids in this pass don't yet
		// include the virtual-folder file ids appended later.
		state.m_workingIds = storageHelper.readTypeIds(isV2Type);
		if (state.m_workingIds == null) {
			return;
		}
		if (Thread.currentThread().isInterrupted()){
			m_logger.info("reconcileVirtualFolders is interrupted.");
			throw new InterruptedException();
		}
		Stream<FolderIdentifierResponse> virtualFolders = null;
		List<SosItemIdentifier> toBeDeleted = new ArrayList<>();
		try {
			virtualFolders = storageHelper.readVirtualFolderIds();
			if (virtualFolders == null) {
				return;
			}
			// A folder the type doesn't list is kept when its last update is unknown or newer than
			// the grace period. For a type with sites, it is also kept when its id is listed under
			// a site that the mapper doesn't know. Any other such folder is collected for
			// deletion.
			virtualFolders.forEach((item) -> {
				ISosSiteContext vfSiteContext = siteContextMapper.populateSiteContext(item.getSiteId());
				SosItemIdentifier vfSosId = new SosItemIdentifier(vfSiteContext, item.getId());
				// Passing true for the provider flag makes a type with sites compare the full
				// identifier, id plus site. A folder whose id the type lists under another site
				// therefore counts as not found and reaches the new-site check.
				if (itemNotFoundInType(state, isV2Type, true, vfSosId)) {
					if (item.getLastUpdatedAt() == null || item.getLastUpdatedAt().after(state.m_gracePeriod)) {
						m_logger.info("virtual folder {} is too new to delete", vfSosId);
					} else if (fromNewSite(state, siteContextMapper, isV2Type, true, vfSosId.getId())) {
						m_logger.info(
								"Found sos guid only match for virtual folder, could be a new site,keep the virtualfolder " +
										"{}, matching type id {}",
								vfSosId, state.m_workingIds.get(item.getId()));
					} else {
						m_logger.info("virtual folder {} shouldn't exist; marking for delete", vfSosId);
						toBeDeleted.add(vfSosId);
					}
				}
			});
		} catch(IOException e) {
			// A read failure counts as one folder error for the bucket. Folders collected before
			// the failure are still deleted below.
			m_logger.warn("reconciling with virtualfolders/bucket-{} failed; continuing", storageHelper.getCurrentBucketId(), e);
			state.m_numVirtualFolderErrors++;
		} finally {
			if(virtualFolders != null) {
				// The stream may be backed by an open bucket file, so it is closed before the
				// deletions run.
				virtualFolders.close();
			}
		}

		// Deletions run after the stream is closed; each folder adds one to either the deleted
		// count or the error count.
		for(SosItemIdentifier virtualFolder:toBeDeleted){
			if(m_virtualFolderHelper.deleteVirtualFolder(virtualFolder)){
				state.m_numVirtaulFoldersDeleted++;
			}else{
				state.m_numVirtualFolderErrors++;
			}
		}
	}
	
	@StructuredLogging("sos.reconcile.provider")
	private void reconcileProvider(final StorageHelper storageHelper,
								   final State state,
								   final SiteContextMapper siteContextMapper,
								   final boolean isV2Type
	) throws InterruptedException {
		// Checked once per provider and bucket; the exception is thrown before the try, so it
		// reaches reconcile instead of the catch below.
		if (Thread.currentThread().isInterrupted()){
			m_logger.info("reconcileProvider is interrupted.");
			throw new InterruptedException();
		}
		StructuredLogger.addData("type", m_type.getName());
		StructuredLogger.addData("name", state.m_provider.getName());
		StructuredLogger.addData("bucket", storageHelper.getCurrentBucketId());

		// The sets are shared in State and hold only the current provider's bucket results.
		state.m_toBeDeleted.clear();
		state.m_toBeReconciled.clear();
		Stream<SosItemIdentifier> itemsInPrimary = null;
		Stream<SosItemIdentifier> itemsInSecondary = null;

		try {
			itemsInSecondary = storageHelper.readProviderItems(state.m_provider.getName());
			if (itemsInSecondary == null) {
				return;
			}
			// Both storages use the same bucket count and id hash, so any id held by both
			// providers lands in the same bucket number on each side.
			itemsInPrimary = storageHelper.readProviderItems(state.m_primary.getName());
			int count = reconcileItems(state, itemsInPrimary, itemsInSecondary, siteContextMapper, isV2Type);
			List<SosItemIdentifier> toBeDeleted = new ArrayList<>(state.m_toBeDeleted);
			// Items that the primary now holds, or already held identically, are removed from the
			// current provider only in delete mode. For the primary this set is always empty,
			// because shouldSkipReconcile never lets the primary reach reconcileWithPrimary. Items
			// the type doesn't list are deleted in every mode.
			if (state.m_provider == state.m_primary || state.m_deleteFromSecondary) {
				toBeDeleted.addAll(state.m_toBeReconciled);
			} else {
				m_logger.info("{}/bucket-{} is in no delete mode, ignoring items to be reconciled",
						state.m_provider, storageHelper.getCurrentBucketId());
			}
			// Called even when the list is empty; the provider's counts are added to the run
			// totals.
			DeleteListResult dlr = state.m_provider.deleteList(m_type.getName(), toBeDeleted);
			state.m_numDeleted += dlr.getNumDeleted();
			state.m_sizeOfDeleted += dlr.getSizeOfDeleted();
			state.m_numErrors += dlr.getNumErrors();
			m_logger.info("{}/bucket-{} has {} items deleted, {} in size, and {} errors",
					state.m_provider, storageHelper.getCurrentBucketId(),
					dlr.getNumDeleted(), dlr.getSizeOfDeleted(), dlr.getNumErrors());

			StructuredLogger.addData("itemCount", count);
			StructuredLogger.addData("toBeDeleted", state.m_toBeDeleted.size());
			StructuredLogger.addData("toBeReconciled", state.m_toBeReconciled.size());
			StructuredLogger.addData("numDeleted", dlr.getNumDeleted());
			StructuredLogger.addData("sizeOfDeleted", dlr.getSizeOfDeleted());
			StructuredLogger.addData("numErrors", dlr.getNumErrors());
		} catch (Exception e) {
			m_logger.warn("reconciling with {}/bucket-{} failed; continuing", state.m_provider, storageHelper.getCurrentBucketId(), e);
			state.m_numErrors++;
		} finally {
			if (itemsInPrimary != null) {
				itemsInPrimary.close();
			}
			if (itemsInSecondary != null) {
				itemsInSecondary.close();
			}
		}
	}
	
	private int reconcileItems(final State state, final Stream<SosItemIdentifier> providerItemsInPrimary, final Stream<SosItemIdentifier> providerItems, final SiteContextMapper siteContextMapper, final boolean isV2Type) {
		// Primary items are indexed by id; if an id repeats, the later item replaces the earlier
		// one in the map.
		Map<String, SosItemIdentifier> primItemsIds = new HashMap<>();
		if (providerItemsInPrimary != null) {
			providerItemsInPrimary.forEach(x -> primItemsIds.put(x.getId(), x));
		}
		AtomicInteger count = new AtomicInteger(0);
		boolean isV2Provider = isProviderV2(state.m_provider.getName());
		boolean isV2PrimaryProvider = isProviderV2(state.m_primary.getName());
		providerItems.forEach(item -> {
			count.getAndIncrement();
			// Items from a v2 provider are rebuilt with the mapper's site context so they can
			// equal the type's identifiers, which were built through the same mapper.
			SosItemIdentifier providerItem = isV2Provider ?
					new SosItemIdentifier(siteContextMapper.populateSiteContext(item.getSiteContext()), item.getId()) : item;
			// Unlisted items younger than the grace period are kept. Items whose id the type lists
			// under an unknown site are kept. All others are marked for deletion. Listed items go
			// on to the skip checks and may be copied.
			if (itemNotFoundInType(state, isV2Type, isV2Provider, providerItem)) {
				if (isNewItem(state, providerItem)) {
					return;
				}
				if (fromNewSite(state, siteContextMapper, isV2Type, isV2Provider, providerItem.getId())) {
					m_logger.info(
							"Found item with sos guid only match, could be a new site, keep the item {}, matching type id {}",
							providerItem, state.m_workingIds.get(item.getId()));
				} else {
					m_logger.info("{} has {} which shouldn't exist; marking for delete", state.m_provider, item);
					state.m_toBeDeleted.add(providerItem);
				}
				return;
			}
			if (shouldSkipReconcile( state, primItemsIds, siteContextMapper, isV2Type, isV2Provider,
					isV2PrimaryProvider, item)) {
				return;
			}
			try{
				// An item from a provider without sites has no real site, so it is swapped for the
				// type's identifier with the same id. The download and upload then use the type's
				// site.
				if(isV2Type && !isV2Provider){
					providerItem = state.m_workingIds.get(providerItem.getId());
				}
				reconcileWithPrimary(state, providerItem);
			} catch (Exception e){
				m_logger.warn("reconciling {} with {} failed; continuing", item, state.m_provider, e);
				state.m_numErrors++;
			}
		});
		// Counts every provider item seen in the bucket, whether kept, deleted, skipped or copied.
		return count.get();
	}

	private boolean shouldSkipReconcile(State state, Map<String, SosItemIdentifier> primaryItemsIds, SiteContextMapper siteContextMapper,
										boolean isV2Type, boolean isV2Provider,
										boolean isV2PrimaryProvider, SosItemIdentifier item) {
		// The primary never copies to itself, so its pass only deletes items the type doesn't
		// list.
		if(state.m_provider == state.m_primary) {
			return true;
		}
		if (state.budgetDepleted()) {
			return true;
		}
		// For a type with sites and a provider without them, the item is skipped when the type
		// lists its id under a site that the mapper doesn't know.
		if (!isV2Provider && fromNewSiteInType(state, siteContextMapper, isV2Type, item.getId())) {
			return true;
		}
		// This check applies only when secondaries are kept. An id already on the primary is then
		// skipped, unless both providers carry sites and the sites differ. In delete mode, shared
		// ids go on to the comparison so identical copies can be removed from the secondary.
		if (!state.m_deleteFromSecondary && (!primaryItemsIds.isEmpty() && primaryItemsIds.keySet().contains(item.getId()))) {
			//item with same guid present, but with site guid must match.
			SosItemIdentifier primaryItem = primaryItemsIds.get(item.getId());
			boolean isSame = true;
			if (isV2PrimaryProvider && isV2Provider && !primaryItem.equals(item)) {
				m_logger.warn(
						"item({}) shares the same guid but different site on providers," + "site on primary provider {} = {}, site on provider {} = {}",
						item.getId(),
						state.m_primary.getName(), primaryItem.getSiteContext(), state.m_provider.getName(),
						item.getSiteContext()
				);
				isSame = false;
			}
			if(isSame) {
				m_logger.warn("{} is already present on the primary; skipping", item);
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Downloads the item from the current provider and from the primary into one temp directory.
	 * If the primary lacks the item, the copy is uploaded there. If both hold it, the two copies
	 * are compared file by file. Items uploaded or found identical join m_toBeReconciled.
	 */
	private void reconcileWithPrimary(final State state, final SosItemIdentifier item) {
		m_logger.info("reconciling {} from {} to {}", item.getId(), state.m_provider, state.m_primary);
		// The grace check runs again with the current provider's creation date, since
		// reconcileItems applies it only to unlisted items.
		if (isNewItem(state, item)) {
			m_logger.info("item {} is too new to move from {} to {}", item.getId(), state.m_provider, state.m_primary);
			return;
		}

		// The budget is charged before any download, so a skipped or failed download still uses
		// one operation.
		state.m_numOperations++;

		Path tempLoc ;
		try {
			tempLoc = Files.createTempDirectory(m_type.getName() + "_" + item.getId() + "_");
		} catch (IOException e) {
			// Wrapped as unchecked so reconcileItems counts it as an item error.
			throw new RuntimeException(e);
		}
		try {
			Path secondaryLoc = tempLoc.resolve(state.m_provider.getName());
			File secondaryData = secondaryLoc.toFile();
			// Each provider downloads into a subpath named after itself, so the two copies don't
			// collide inside tempLoc.
			if (!state.m_provider.download(item.getSiteContext(), m_type.getName(), item.getId(), secondaryLoc.toFile())) {
				m_logger.warn("{} said it had {}, but didn't; skipping", state.m_provider, item.getId());
				return;
			}
			Path primaryLoc = tempLoc.resolve(state.m_primary.getName());
			File primaryData = primaryLoc.toFile();
			boolean dataPresentOnPrimary = state.m_primary.download(item.getSiteContext(), m_type.getName(), item.getId(), primaryLoc.toFile());
			if (!dataPresentOnPrimary) {
				m_logger.info("{} doesn't have {}; uploading", state.m_primary, item.getId());
				state.m_primary.upload(item.getSiteContext(), m_type.getName(), item.getId(), secondaryData);

				state.m_toBeReconciled.add(item);
				state.m_numReconciled++;
				state.m_numUploaded++;
				state.m_sizeOfUploaded += sizeOf(secondaryData);
			} else {
				m_logger.info("{} and {} both have {}; comparing", state.m_primary, state.m_provider, item.getId());
				// The set is shared by both walks. The reverse walk skips every path the forward
				// walk already matched, so it only finds paths that exist on the secondary alone.
				// The reverse walk runs only if the forward walk passed.
				Set<Path> visited = new HashSet<>();
				boolean left = compare(primaryData, secondaryData, visited);
				boolean right = left && compare(secondaryData, primaryData, visited);
				if (left && right) {
					m_logger.info("{} already had {}, but it was identical", state.m_primary, item.getId());
					state.m_toBeReconciled.add(item);
					state.m_numReconciled++;
				} else {
					m_logger.warn("{} and {} have a different copies of {}; skipping", state.m_primary, state.m_provider, item.getId());
				}
				// Counts every item both providers held, whether the copies matched or not.
				state.m_numConflicts++;
			}
		} finally {
			try {
				// Files are deleted as visited and each directory after its children, so the tree
				// empties bottom-up. A failure is only logged.
				Files.walkFileTree(tempLoc, new SimpleFileVisitor<Path>() {
					@Override
					public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
						Files.delete(file);
						return FileVisitResult.CONTINUE;
					}
					@Override
					public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
						Files.delete(dir);
						return FileVisitResult.CONTINUE;
					}
				});
			} catch (IOException e) {
				m_logger.info("unable to delete {}", tempLoc, e);
			}
		}
	}
	
	private void importLegacy(final State state) throws InterruptedException {
		// Only types that support legacy import take part; the rest skip this step.
		if (!(m_type instanceof ISupportsLegacyImport)) {
			return;
		}
		
		ISupportsLegacyImport sli = (ISupportsLegacyImport)m_type;
		try {
			List<Integer> referenceIds = sli.listLegacyReferenceIds();
			if ((referenceIds == null) || referenceIds.isEmpty()) {
				return;
			}
			m_logger.debug("{} importable items in total", referenceIds.size());
			
			// The loop stops once the budget is used up. Each attempt costs one operation, whether
			// it succeeds or not.
			for (int i = 0; i < referenceIds.size() && !state.budgetDepleted(); i++) {
				if (Thread.currentThread().isInterrupted()){
					m_logger.info("importLegacy is interrupted.");
					throw new InterruptedException();
				}
				int importable = referenceIds.get(i);
				try {
					sli.importLegacy(importable);
					state.m_numImported++;
				} catch (Exception e) {
					m_logger.warn("importing '{}' with {} failed; continuing", importable, m_type, e);
					state.m_numErrors++;
				}
				state.m_numOperations++;
			}
		} catch (Exception e) {
			m_logger.warn("importing with {} failed; continuing", m_type, e);
			state.m_numErrors++;
		}
	}
	
	/**
	 * Returns true only if every path under left exists under right with the same kind and the
	 * same file content. When left is a single file, its relative path is empty, so right itself
	 * is checked. The walk stops at the first mismatch.
	 */
	private boolean compare(final File left, final File right, final Set<Path> visited) {
		Path leftPath = left.toPath();
		Path rightPath = right.toPath();
		
		final AtomicBoolean passed = new AtomicBoolean(true);
		try {
			Files.walkFileTree(leftPath, new SimpleFileVisitor<Path>() {
				@Override
				public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
					if (!compareFiles(leftPath, rightPath, file, visited)) {
						passed.set(false);
						return FileVisitResult.TERMINATE;
					}
					return FileVisitResult.CONTINUE;
				}
				
				@Override
				public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
					if (!compareDirectories(leftPath, rightPath, dir, visited)) {
						passed.set(false);
						return FileVisitResult.TERMINATE;
					}
					return FileVisitResult.CONTINUE;
				}
			});
		} catch (IOException e) {
			// IO failures during the walk become unchecked and are counted by reconcileItems as an
			// item error.
			throw new RuntimeException(e);
		}
		return passed.get();
	}
	
	private boolean compareFiles(final Path left, final Path right, final Path inLeft, final Set<Path> visited) {
		Path relativized = left.relativize(inLeft);
		// A path already checked in either direction counts as matching.
		if (!visited.add(relativized)) {
			return true;
		}
		
		Path inRight = right.resolve(relativized);
		File rightFile = inRight.toFile();
		if (!rightFile.exists()) {
			m_logger.info("{} doesn't exist", relativized);
			return false;
		}
		if (!rightFile.isFile()) {
			m_logger.info("{} isn't a file", relativized);
			return false;
		}
		try {
			// Compares the two files' bytes in full.
			if (!FileUtils.contentEquals(inLeft.toFile(), rightFile)) {
				m_logger.info("{} has different content", relativized);
				return false;
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return true;
	}
	
	private boolean compareDirectories(final Path left, final Path right, final Path inLeft, final Set<Path> visited) {
		// The walk's root relativizes to an empty path and resolves to the right root, so the
		// roots are checked against each other first.
		Path relativized = left.relativize(inLeft);
		if (!visited.add(relativized)) {
			return true;
		}
		
		Path inRight = right.resolve(relativized);
		File rightFile = inRight.toFile();
		if (!rightFile.exists()) {
			m_logger.info("{} doesn't exist", relativized);
			return false;
		}
		if (!rightFile.isDirectory()) {
			m_logger.info("{} isn't a directory", relativized);
			return false;
		}
		return true;
	}

	/**
	 * Sums the lengths of all regular files under target; a single file gives its own length.
	 */
	private long sizeOf(final File target) {
		final AtomicLong size = new AtomicLong(0);
		try {
			Files.walkFileTree(target.toPath(), new SimpleFileVisitor<Path>() {
				@Override
				public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
					size.addAndGet(file.toFile().length());
					return FileVisitResult.CONTINUE;
				}
			});
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return size.get();
	}
	
	/**
	 * Uses the current provider's creation date. A null date counts as new, so an item with an
	 * unknown age is never deleted or copied.
	 */
	private boolean isNewItem(final State state, final SosItemIdentifier item) {
		Date createAt = state.m_provider.getCreatedAt(item.getSiteContext(), m_type.getName(), item.getId());
		if (createAt == null || createAt.after(state.m_gracePeriod)) {
			return true;
		}
		return false;
	}

	private boolean isProviderV2(final String providerName) {
		return SosUtils.S_V2_PROVIDERS.contains(providerName);
	}

	/**
	 * Operator precedence groups this as two alternatives. With a type and provider that both
	 * carry sites, the whole identifier must match a map value. Otherwise only the id must match a
	 * map key. Example: the type lists id x under site A; a site-aware provider's x under site B
	 * is not found, while a provider without sites finds x.
	 */
	private boolean itemNotFoundInType(final State state, final boolean isV2Type, final boolean isV2Provider,
									   final SosItemIdentifier item){
		return isV2Type && isV2Provider && !state.m_workingIds.values().contains(item)
				|| (!isV2Type || !isV2Provider) && !state.m_workingIds.keySet().contains(item.getId());
	}

	/**
	 * The id must be a key of m_workingIds, since the result of get is dereferenced. fromNewSite
	 * checks this first, and shouldSkipReconcile reaches this only for ids the type lists.
	 */
	private boolean fromNewSiteInType(final State state, final SiteContextMapper siteContextMapper,
									  final boolean isV2Type, final String sosGuidId) {
		return isV2Type &&
				!siteContextMapper.existsSiteContext(state.m_workingIds.get(sosGuidId).getSiteContext());
	}

	/**
	 * True only for a site-aware provider whose item id the type lists under a site that the
	 * mapper doesn't know, in a type with sites. Callers reach it only after the full identifier
	 * failed to match.
	 */
	private boolean fromNewSite(final State state, final SiteContextMapper siteContextMapper,
								final boolean isV2Type, final boolean isV2Provider, final String sosGuidId){
		return isV2Provider && state.m_workingIds.keySet().contains(sosGuidId) &&
				fromNewSiteInType(state, siteContextMapper, isV2Type, sosGuidId);
	}

	/**
	 * Holds every item in one list recorded as bucket 0; the factory uses it for fewer than two
	 * buckets, and StorageHelper then reads only bucket 0.
	 */
	private static class MemoryItemStorage<T> extends ItemStorage<T> {
		private final List<T> m_items = new ArrayList<>();

		public MemoryItemStorage(String name) {
			super(name);
		}

		@Override
		protected void storeListInternal(List<T> items) throws IOException {
			m_items.addAll(items);
			m_buckets.add(0);
		}

		@Override
		protected Stream<T> readListInternal(int bucketId) {
			Preconditions.checkArgument(bucketId == 0, "bucketId must be 0");
			return m_items.stream();
		}
	}

	/**
	 * Writes each item as one JSON line into the file of its bucket, inside a temp directory owned
	 * by this storage. Writers stay open between initStoreList or openStoreListForAppend and
	 * finishStoreList.
	 */
	private static class FileItemStorage<T> extends ItemStorage<T> {
		/**
		 * Keeps the low 16 bits of the hash so the value is non-negative before the modulo.
		 * Example: a hash of -5 masks to 65531, which gives bucket 3 of 4.
		 */
		private static final int HASH_MASK = 0xFFFF;
		protected final int m_numOfBuckets;
		private   final List<BufferedWriter> m_bufferedWriters = new ArrayList<>();
		private  final Function<T, String> m_getIdFunc;
		private   Path m_rootDir;
		private   ObjectMapper m_objectMapper;
		private   Class<T> m_typeOfT;

		public FileItemStorage(int numOfBuckets, String name, Function<T, String> getIdFunc, Class<T> typeOfT) {
			super(name);
			this.m_numOfBuckets = numOfBuckets;
			this.m_getIdFunc = getIdFunc;
			this.m_typeOfT = typeOfT;
			m_objectMapper = new ObjectMapper();
		}

		@Override
		public void initStoreList() throws IOException {
			// Open writers mean the storage is already in use. It is wiped and the call fails
			// rather than write over the open files.
			if (!m_bufferedWriters.isEmpty()) {
				cleanUp();
				throw new RuntimeException("the storage has been initialized");
			}

			try {
				m_rootDir = Files.createTempDirectory("reconciler_" + m_name);
				for (int i = 0; i < m_numOfBuckets; i++) {
					// Append is false, so each bucket file starts empty.
					m_bufferedWriters.add(i, new BufferedWriter(new FileWriter(m_rootDir.resolve(m_name + i).toFile(), false)));
				}

			} catch (IOException e) {
				handleException(String.format("failed to initialize storage for %s", m_name), e);
			}
		}

		@Override
		public void openStoreListForAppend() throws IOException {
			// Reuses the directory from initStoreList, so init and finishStoreList must both have
			// run first. Append is true, so the new lines follow the existing ones.
			if (!m_bufferedWriters.isEmpty()) {
				cleanUp();
				throw new RuntimeException("the storage is in use, can not append now");
			}

			try {
				for (int i = 0; i < m_numOfBuckets; i++) {
					m_bufferedWriters.add(i, new BufferedWriter(new FileWriter(m_rootDir.resolve(m_name + i).toFile(), true)));
				}

			} catch (IOException e) {
				handleException(String.format("failed to reopen storage for %s", m_name), e);
			}
		}

		@Override
		public void finishStoreList() throws IOException {
			// Flushing before close makes every line visible to later reads. Clearing the list
			// lets openStoreListForAppend reopen the files.
			m_bufferedWriters.forEach( fw -> {
				try {
					fw.flush();
					fw.close();
				} catch (IOException e) {
					handleException("failed to close files", e);
				}
			});
			m_bufferedWriters.clear();
		}
		@Override
		public void cleanUp() {
			if (m_rootDir != null) {
				// The whole directory and its bucket files are removed; the outcome is logged.
				boolean result = FileUtils.deleteQuietly(m_rootDir.toFile());
				m_logger.info("clean up for {} on {} {}", m_name, m_rootDir,result ? "succeeded" : "failed");
			}
		}

		@Override
		protected void storeListInternal(List<T> items ) {
			items.forEach( item -> {
				try {
					// Recording the bucket lets readList return an empty stream for buckets with
					// no file content, without opening their files.
					int bucketId = calculateBucketId(m_getIdFunc.apply(item), m_numOfBuckets);
					String itemJson  = m_objectMapper.writeValueAsString(item);
					m_buckets.add(bucketId);
					m_bufferedWriters.get(bucketId).write(itemJson);
					m_bufferedWriters.get(bucketId).newLine();
				} catch (Exception e) {
					handleException(String.format("failed to write list for %s", m_name), e);
				}
			});
		}

		@Override
		protected Stream<T> readListInternal(int bucketId) {
			Stream<T> result = Stream.empty();
			try{
				 // Files.lines reads lazily and holds the file open until the stream is closed.
				 // JSON parse errors appear as unchecked exceptions while the stream is read, not
				 // in the catch here.
				 result=Files.lines(m_rootDir.resolve(m_name + bucketId)).map(x->{
					 try {
						 return m_objectMapper.readValue(x,m_typeOfT);
					 } catch (Exception e) {
						throw  new RuntimeException(e);
					}
				 });
			} catch (IOException | RuntimeException e){
				handleException(String.format("failed to read list %s, bucket id %d", m_name,
						bucketId), e);
			}
			return result;
		}

		/**
		 * Any storage failure deletes the whole directory before rethrowing, so the storage can't
		 * be read afterwards.
		 */
		private void handleException(String errMessage, Exception e) {
			cleanUp();
			m_logger.warn(errMessage);
			throw new RuntimeException(e);
		}

		/**
		 * Example with 4 buckets: an id whose hash masks to 65531 goes to bucket 3.
		 */
		private static int calculateBucketId(String guid, int numOfBuckets) {
			Preconditions.checkArgument(guid != null, "guid is null");
			return (guid.hashCode() & HASH_MASK) % numOfBuckets;
		}
	}

	private static abstract class ItemStorage<T> {
		protected final Logger m_logger;
		/**
		 * Accumulates over every storeList call, including the virtual-folder append, so it is the
		 * total number of items stored.
		 */
		private int m_itemCount=0;
		/**
		 * Buckets that received at least one item; the rest read as empty.
		 */
		protected final Set<Integer> m_buckets = new HashSet<>();
		protected final String m_name;

		public ItemStorage(String name) {
			m_logger = LoggerFactory.getLogger(getClass().getName() + "." + name);
			m_name=name;
		}

		public int getItemCount() {
			return m_itemCount;
		}

		public void initStoreList() throws IOException {
		}

		public void openStoreListForAppend() throws IOException {
		}

		public void finishStoreList() throws IOException {
		}

		public void cleanUp() {
		}

		public void storeList(List<T> ids) throws IOException {
			Preconditions.checkArgument(ids != null, "ids is null");
			m_logger.debug("store {} ids in type list", ids.size());
			m_itemCount +=ids.size();
			storeListInternal(ids);
		}

		public Stream<T> readList(int bucketId) throws IOException {
			m_logger.debug("read type ids for bucket {}", bucketId);
			// An empty bucket returns an empty stream without calling the subclass.
			if (isBucketEmpty(bucketId)) {
				m_logger.debug("there is no id in type for bucket {}", bucketId);
				return Stream.empty();
			}
			return readListInternal(bucketId);
		}

		public boolean isBucketEmpty(int bucketId) {
			return !m_buckets.contains(bucketId);
		}

		protected abstract void storeListInternal(List<T> items) throws IOException;

		protected abstract Stream<T> readListInternal(int bucketId) throws IOException;

		/**
		 * Fewer than two buckets means everything fits in memory. Two or more use temp files.
		 */
		public static <T> ItemStorage<T> createItemStorage(int numOfBuckets, String name, Function<T, String> getIdFunc, Class<T> typeOfT) {
			if (numOfBuckets < 2) {
				return new MemoryItemStorage<>(name);
			} else {
				return new FileItemStorage<>(numOfBuckets, name, getIdFunc, typeOfT);
			}
		}
	}

	static class StorageHelper {
		protected final Logger m_logger;
		private final ItemStorage<SosItemIdentifierWrapper> m_typeIdStorage;
		private final ItemStorage<FolderIdentifierResponseWrapper>  m_virtualFolderIdStorage;
		private final HashMap<String, ItemStorage<SosItemIdentifierWrapper>>
				m_providerItemStorages = new HashMap<>();
		/**
		 * Maps each provider name to its storage key, which is the type name followed by the
		 * provider name.
		 */
		private final HashMap<String, String> m_storageName = new HashMap<>();
		private final String m_typeName;
		private final int m_numOfBuckets;
		/**
		 * Site context given to ids from a listing without sites, in storeType.
		 */
		private final ISosSiteContext m_siteContext = SiteIsolationHelper.getDummySiteContext();
		private int m_currBucketId;
		private final int m_maxPagesToFetch;

		StorageHelper(int numOfBuckets, final String typeName, List<String> providerNames, int maxPagesToFetch) {
			m_logger = LoggerFactory.getLogger(getClass().getName());
			m_typeName = typeName;
			// A bucket count of 0 is treated as 1, so the in-memory storage and bucket 0 are used.
			this.m_numOfBuckets = numOfBuckets==0?1:numOfBuckets;
			this.m_currBucketId = 0;
			m_maxPagesToFetch = maxPagesToFetch;
			m_typeIdStorage=ItemStorage.createItemStorage(m_numOfBuckets, typeName, SosItemIdentifierWrapper::getId, SosItemIdentifierWrapper.class);
			for (String provider : providerNames) {
				m_storageName.put(provider, typeName + provider);
				m_providerItemStorages.put(m_storageName.get(provider), ItemStorage.createItemStorage(
						m_numOfBuckets, m_storageName.get(provider), SosItemIdentifierWrapper::getId, SosItemIdentifierWrapper.class));
			}
			m_virtualFolderIdStorage = ItemStorage.createItemStorage(
					m_numOfBuckets, "virtualfolders", FolderIdentifierResponseWrapper::getId, FolderIdentifierResponseWrapper.class);
		}

		int storeType(Type type, int listPageSize) throws InterruptedException{
			try {
				m_typeIdStorage.initStoreList();
				Type.TypeListResult typeListResult = new Type.TypeListResult();
				// Each call takes the previous result as its cursor; a negative next start id ends
				// the paging.
				do {
					typeListResult = Type.list(type, typeListResult, listPageSize);
					// A missing page fails the whole run, since reconcile catches only interrupts.
					if (typeListResult == null) {
						throw new RuntimeException(type.getName() + " failed to return a list of items");
					}
					if (Thread.currentThread().isInterrupted()){
						m_logger.info("storeType is interrupted.");
						throw new InterruptedException();
					}
					List<String> ids = typeListResult.getStringIds();
					// Null ids are dropped before they are wrapped, because each id is needed to
					// pick a bucket.
					ids =  Reaper.cleanNullsFromList(ids, m_logger);
					List<SosItemIdentifierWrapper> items = ids.stream().map(x -> new SosItemIdentifierWrapper(m_siteContext, x)).collect(Collectors.toList());
					m_typeIdStorage.storeList(items);
					m_logger.info("find {} items in so far.", m_typeIdStorage.getItemCount());
				} while (typeListResult.getNextStartId() >= 0);
				m_logger.info("{} items in total", m_typeIdStorage.getItemCount());
			} catch (IOException e) {
				m_logger.error("failed to store the ids for type {}", type.getName());
				throw new RuntimeException(e);
			}finally {
				try {
					m_typeIdStorage.finishStoreList();
				}catch (IOException e) {
					m_logger.error("failed to store the ids for type {}", type.getName());
					m_typeIdStorage.cleanUp();
					throw new RuntimeException(e);
				}
			}
			return m_typeIdStorage.getItemCount();
		}

		int storeTypeWithSiteIsolation(TypeListHelper typeListHelper, SiteContextMapper siteContextMapper) throws InterruptedException{
			try {
				m_typeIdStorage.initStoreList();
				// Global types store every id under the global site context; other types map each
				// item's site through the mapper.
				boolean isGlobal = SiteIsolationHelper.isGlobalType(m_typeName);
				int numOfPages = 0;
				Iterator<Collection<SosItemIdentifier>> iter = typeListHelper.getV2Iterator();
				while (numOfPages < m_maxPagesToFetch && iter.hasNext()) {
					numOfPages++;
					Collection<SosItemIdentifier> ids = iter.next();
					if (Thread.currentThread().isInterrupted()) {
						m_logger.info("storeType is interrupted.");
						throw new InterruptedException();
					}
					List<SosItemIdentifierWrapper> items =
							ids.stream().map(x -> isGlobal ?
									new SosItemIdentifierWrapper(SiteIsolationHelper.getGlobalSiteContext(),
											x.getId()) : new SosItemIdentifierWrapper
											(siteContextMapper.populateSiteContext(x.getSiteContext()), x.getId()))
									.collect(Collectors.toList());
					m_typeIdStorage.storeList(items);
					m_logger.info("found {} items in so far.", m_typeIdStorage.getItemCount());
				}
				// Reaching the cap fails the run even if the iterator had just run out. Example:
				// with a cap of 3 and exactly 3 pages, this throws.
				if (numOfPages >= m_maxPagesToFetch) {
					m_logger.error("the type {} list contains too many pages, maxPagestoFetch:{}", m_typeName, m_maxPagesToFetch);
					throw new RuntimeException("the type list contains too many pages, maxPagestoFetch:" + m_maxPagesToFetch);
				}
				m_logger.info("{} items in total", m_typeIdStorage.getItemCount());
			} catch (IOException e) {
				m_logger.error("failed to store the ids for type {}", m_typeName);
				throw new RuntimeException(e);
			}finally {
				try {
					m_typeIdStorage.finishStoreList();
				}catch (IOException e) {
					m_logger.error("failed to store the ids for type {}", m_typeName);
					m_typeIdStorage.cleanUp();
					throw new RuntimeException(e);
				}
			}
			return m_typeIdStorage.getItemCount();
		}

		/**
		 * Appends the type's virtual-folder file ids to the type storage, so the second pass
		 * treats them as listed. Returns the number of ids the manager listed.
		 */
		int appendType(Type type, IVirtualFolderManager virtualFolderManager, SiteContextMapper siteContextMapper){
			int count = 0;
			try {
				// Requires storeType or storeTypeWithSiteIsolation to have run, so the bucket
				// files exist to append to.
				m_typeIdStorage.openStoreListForAppend();
				List<SosItemIdentifier> fileIdsInVirtualFolder = virtualFolderManager.listVirtualFolderFileIds(type.getName());
				count = fileIdsInVirtualFolder.size();
				List<SosItemIdentifierWrapper> items =
						fileIdsInVirtualFolder.stream().map(x -> new SosItemIdentifierWrapper(
								siteContextMapper.populateSiteContext(x.getSiteContext()),x.getId())).
								filter(x->null!=x).collect(Collectors.toList());
				m_typeIdStorage.storeList(items);
				m_logger.info("find {} files in virtual folders", count);
			} catch (Exception e)  {
				m_logger.error("failed to store the virtual file ids for type {}", type.getName());
				throw new RuntimeException(e);
			}finally {
				try {
					m_typeIdStorage.finishStoreList();
				}catch (IOException e) {
					m_logger.error("failed to store the ids for type {}", type.getName());
					m_typeIdStorage.cleanUp();
					throw new RuntimeException(e);
				}
			}
			return count;
		}

		/**
		 * Stores the type's virtual folders with id, site id and last-update time, so the first
		 * pass can apply the grace period. Any failure here fails the run.
		 */
		int storeVirtualFolders(IVirtualFolderManager virtualFolderManager, String typeName) throws InterruptedException{
			try {
				m_virtualFolderIdStorage.initStoreList();
				List<FolderIdentifierResponse>
						virtualfolders=virtualFolderManager.listVirtualFolderIds(typeName);
				m_virtualFolderIdStorage.storeList(virtualfolders.stream().map(x->new FolderIdentifierResponseWrapper(x.getId(),
						x.getSiteId(), x.getLastUpdatedAt())).collect(Collectors.toList()));
				m_logger.info("{} virtual folders in total", m_virtualFolderIdStorage.getItemCount());
			} catch (Exception e) {
				m_logger.error("failed to store the ids for virtual folders {}", typeName);
				throw new RuntimeException(e);
			}finally {
				try {
					m_virtualFolderIdStorage.finishStoreList();
				}catch (IOException e) {
					m_logger.error("failed to store the ids for type {} virtual folders", typeName);
					m_virtualFolderIdStorage.cleanUp();
					throw new RuntimeException(e);
				}
			}
			return m_virtualFolderIdStorage.getItemCount();
		}

		/**
		 * Lists every provider in turn. One provider's failure is counted and logged, and the next
		 * provider still runs. Returns the failure count that reconcile records.
		 */
		int storeProviders(List<AbstractProviderV2> providers) throws InterruptedException {
			int failedProviderCount = 0;
			for (AbstractProviderV2 provider : providers) {
				long listErrors = 0;
				int itemCount = 0;
				m_logger.info("list items from {}", provider);
				ItemStorage<SosItemIdentifierWrapper> providerStorage = m_providerItemStorages.get(m_storageName.get(provider.getName()));
				try {
					providerStorage.initStoreList();
					// The first page counts as page 1. The loop stores the current page and then
					// fetches the next. Example: with a cap of 3, pages 1 and 2 are stored, page 3
					// is fetched but not stored, and the cap is reported.
					int numOfPages = 1;
					ListResultV2 result = provider.list(m_typeName, null);
					if (result == null || result.isEmpty()) {
						m_logger.info("{} has no items", provider);
					}
					List<SosItemIdentifier> filteredList = new ArrayList<>();
					while (result != null && !result.isEmpty() && numOfPages < m_maxPagesToFetch) {
						numOfPages++;
						listErrors += result.getErrors();
						itemCount += result.getItems().size();
						if (Thread.currentThread().isInterrupted()) {
							m_logger.info("{} is interrupted", provider);
							throw new InterruptedException();
						}
						// Items whose site fails validation are left out of storage and collected,
						// so they are counted as list errors below.
						providerStorage.storeList(result.getItems().stream().filter(x -> {
							try {
								SiteIsolationHelper.validateSiteContext(x.getSiteContext(), m_typeName, x.getId());
								return true;
							}catch (SiteIsolationViolationException ex) {
								m_logger.warn("Dropped item from provider list, item:{}, error:{}", x, ex.getMessage());
								filteredList.add(x);
								return false;
							}
						}).map(x -> new SosItemIdentifierWrapper(x)).collect(Collectors.toList()));
						m_logger.debug("fetching more from {}", provider);
						result = provider.list(m_typeName, result);
					}
					if(result!=null) {
						// The last fetched result isn't stored in the loop, but its errors still
						// count.
						listErrors += result.getErrors();
					}
					if (numOfPages >= m_maxPagesToFetch) {
						m_logger.error("the provider list contains too many pages, max number of pages:{}", m_maxPagesToFetch);
						failedProviderCount++;
					}

					if (filteredList.size() > 0) {
						listErrors += filteredList.size();
						failedProviderCount++;
						m_logger.error("provider {} list has {} invalid items filtered", provider, filteredList.size());
					}

				} catch (Exception e) {
					m_logger.warn("listing provider {} items failed; continuing", provider, e);
					listErrors++;
				} finally {
					m_logger.info("{} has total {} items, and {} errors during list", provider, providerStorage.getItemCount(), listErrors);
					// A provider that reports errors and no items counts as failed. This way an
					// empty listing caused by errors can't pass as an empty provider.
					if (listErrors > 0 && itemCount == 0) {
						failedProviderCount++;
						m_logger.error("provider {} list failed with {} errors and 0 items returned", provider, listErrors);
					}
					try {
						// A failure to close is only logged; the provider's stored items may then
						// be incomplete.
						providerStorage.finishStoreList();
					} catch (Exception e) {
						m_logger.warn("writing provider {} items failed in finish; continuing", provider, e);
					}
				}
			}
			return failedProviderCount;
		}

		/**
		 * The cursor runs from 0 to m_numOfBuckets - 1; every read below uses the current bucket.
		 */
		boolean hasMoreData(){
			return m_currBucketId<m_numOfBuckets;
		}

		void moveToNext(){
			m_currBucketId++;
		}

		int getCurrentBucketId(){
			return m_currBucketId;
		}

		void resetBucket(){
			m_currBucketId=0;
		}

		/**
		 * Returns an empty map for an empty bucket and null when the read fails. Each value keeps
		 * the item's site, so site-aware checks can compare whole identifiers.
		 */
		Map<String, SosItemIdentifier> readTypeIds(boolean isV2Type){
			try {
				if(m_typeIdStorage.isBucketEmpty(m_currBucketId)){
					return new HashMap<>();
				}
				// An id listed twice, for example a virtual-folder file id that is also in the
				// type listing, is kept once. Only a type with sites compares the sites: the map
				// holds one site per id, so an id under two sites fails the read, and the caller
				// skips the whole bucket rather than delete the other site's item.
				return m_typeIdStorage.readList(m_currBucketId).map(x->x.transformIdentifier()).
						collect(Collectors.toMap(SosItemIdentifier::getId, Function.identity(), (first, second) -> {
							Preconditions.checkState(!isV2Type || first.equals(second), "id %s is listed under two sites", first.getId());
							return first;
						}));
			} catch (Exception e) {
				m_logger.warn("failed to read the ids for type {}, bucket {}, skip it", m_typeName, m_currBucketId, e);
				return null;
			}
		}

		/**
		 * The name must be one passed to the constructor. The returned stream may hold a bucket
		 * file open, so callers close it.
		 */
		Stream<SosItemIdentifier> readProviderItems(String providerName) throws IOException {
			return m_providerItemStorages.get(m_storageName.get(providerName)).
					readList(m_currBucketId).map(x->x.transformIdentifier());
		}

		Stream<FolderIdentifierResponse> readVirtualFolderIds() throws IOException {
			return m_virtualFolderIdStorage.readList(m_currBucketId).map(x->x.transformResponse());
		}

		/**
		 * Removes the temp directories of the type, virtual-folder and provider storages.
		 */
		void  cleanUp() {
			m_logger.info("clean up folders");
			m_typeIdStorage.cleanUp();
			m_virtualFolderIdStorage.cleanUp();
			m_providerItemStorages.values().forEach((p)->p.cleanUp() );
		}
   }

	/**
	 * Mutable state for one reconcile run. Counters accumulate across buckets and providers, while
	 * the sets and m_workingIds are replaced or cleared per provider and per bucket.
	 */
	static class State {
		/**
		 * Items the type doesn't list, to be deleted from the current provider.
		 */
		final Set<SosItemIdentifier>	m_toBeDeleted = new HashSet<>();
		/**
		 * Items that the primary now holds, or already held identically; deleted from the current
		 * provider only in delete mode.
		 */
		final Set<SosItemIdentifier>	m_toBeReconciled = new HashSet<>();
		final long	m_batchSize;
		final Date	m_gracePeriod;
		//to be assign for current bucket
		Map<String, SosItemIdentifier>	m_workingIds = null;
		/**
		 * Counts copy attempts that pass the grace check and legacy import attempts; deletions are
		 * not counted.
		 */
		long		m_numOperations = 0;
		long		m_numReconciled = 0;
		long		m_numDeleted = 0;
		long		m_sizeOfDeleted = 0;
		long		m_numUploaded = 0;
		long		m_sizeOfUploaded = 0;
		long		m_numConflicts = 0;
		long		m_numImported = 0;
		long		m_numErrors = 0;
		boolean		m_deleteFromSecondary;
		int			m_numProviderListFailure = 0;
		int			m_numVirtaulFoldersDeleted = 0;
		int			m_numVirtualFolderErrors = 0;
		AbstractProviderV2 m_primary;
		//to be assign
		AbstractProviderV2 m_provider;

		State(final AbstractProviderV2 primary, final long batchSize, final Date gracePeriod, final boolean deleteFromSecondary) {
			m_primary = primary;
			m_batchSize = batchSize;
			m_gracePeriod = gracePeriod;
			m_deleteFromSecondary = deleteFromSecondary;
		}

		/**
		 * The budget is exhausted once the operation count reaches the batch size, so a batch size
		 * of 0 starts out depleted.
		 */
		boolean budgetDepleted() {
			return m_numOperations >= m_batchSize;
		}
	}
}
