/*
 * Runs Reconciler on the file-backed storages from Storages, with SITE as its only known site,
 * through the reconcile helper. Two local types supply the live items: PlainType lists plain ids
 * and records the legacy reference ids it is asked to import, and PagedType serves site-tagged
 * identifiers one page at a time. Each test checks the counts in ReconcileResult and then which
 * items each provider still holds. The cases cover copying to the primary, orphan deletion, the
 * per-run budget, virtual folders and site handling.
 */
package com.elverel.sos.reconciler;

import static com.elverel.sos.reconciler.Storages.has;
import static com.elverel.sos.reconciler.Storages.item;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elverel.sos.ISupportsLegacyImport;
import com.elverel.sos.Type;
import com.elverel.sos.core.SosSiteContext;
import com.elverel.sos.interfaces.AbstractProviderV2;
import com.elverel.sos.interfaces.ISosSiteContext;
import com.elverel.sos.interfaces.SiteIsolationHelper;
import com.elverel.sos.interfaces.SosItemIdentifier;
import com.elverel.sos.interfaces.type.ISupportsListPaged;
import com.elverel.sos.virtualfolders.FolderIdentifierResponse;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class ReconcilerTest {
    private static final ISosSiteContext DUMMY = SiteIsolationHelper.getDummySiteContext();
    private static final ISosSiteContext SITE = new SosSiteContext(11, "site11");
    private static final ISosSiteContext OTHER_SITE = new SosSiteContext(12, "site12");
    /**
     * One day in milliseconds, 86,400,000; as an age offset it moves an item's last-modified time
     * a day ahead.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    @TempDir
    Path m_dir;

    private Storages m_storages;

    @BeforeEach
    void setUp() {
        m_storages = new Storages(m_dir);
    }

    /** Lists plain ids; imports legacy references by storing them on the given provider. */
    private class PlainType extends Type implements ISupportsLegacyImport {
        private final List<String> m_ids;
        private final List<Integer> m_legacy;
        /**
         * Holds the reference ids in the order importLegacy received them; the budget test
         * compares this list with 7 and 8.
         */
        private final List<Integer> m_imported = new ArrayList<>();

        PlainType(List<String> ids, Integer... legacy) {
            super("plain");
            m_ids = ids;
            m_legacy = Arrays.asList(legacy);
        }

        @Override
        public List<String> list() {
            return m_ids;
        }

        @Override
        public List<Integer> listLegacyReferenceIds() {
            return m_legacy;
        }

        @Override
        public void importLegacy(int referenceId) {
            m_imported.add(referenceId);
        }
    }

    private static class PagedType extends Type implements ISupportsListPaged {
        private final List<SosItemIdentifier> m_items;

        PagedType(SosItemIdentifier... items) {
            super("paged");
            m_items = Arrays.asList(items);
        }

        @Override
        public List<String> list() {
            return m_items.stream().map(SosItemIdentifier::getId).collect(Collectors.toList());
        }

        @Override
        public List<SosItemIdentifier> listPaged(int offset, int pageSize) {
            // Both ends are clamped to the list size, so a page past the end is empty: with four
            // items, offset 2 and size 2 give items 2 and 3, and offset 4 gives none.
            return m_items.subList(Math.min(offset, m_items.size()), Math.min(offset + pageSize, m_items.size()));
        }
    }

    /**
     * The grace date is one minute ahead. An item put with DAY is modified after it and is kept
     * even though the type does not list it, while items put with offset 0 fall before it.
     */
    private ReconcileResult reconcile(Type type, List<AbstractProviderV2> providers, long batchSize, int numOfBuckets,
                                      boolean deleteFromSecondary, boolean writeToSecondaries) {
        Date gracePeriod = new Date(System.currentTimeMillis() + 60_000);
        return new Reconciler(type, providers, m_storages.m_cache, m_storages.m_folders).reconcile(
                Collections.singletonList(SITE), batchSize, gracePeriod, numOfBuckets, 2, deleteFromSecondary,
                writeToSecondaries);
    }

    /**
     * Runs with one bucket and with three buckets; the counts and the final contents must be the
     * same either way.
     */
    @ParameterizedTest
    @ValueSource(ints = {1, 3})
    void reconcileCopiesToPrimaryAndDeletesOrphansAndReconciledCopies(int numOfBuckets) throws Exception {
        AbstractProviderV2 primary = m_storages.m_primary;
        AbstractProviderV2 secondary = m_storages.m_secondary;
        // The null id is not counted, so the item count below is 3, for a, b and c.
        PlainType type = new PlainType(Arrays.asList("a", "b", "c", null));
        // a is only on the secondary, b is on both with the same content, c is on both with
        // different content, orphan is only on the primary, and new is only on the secondary.
        m_storages.put(secondary, DUMMY, "plain", "a", "a", 0);
        m_storages.put(primary, DUMMY, "plain", "b", "b", 0);
        m_storages.put(secondary, DUMMY, "plain", "b", "b", 0);
        m_storages.put(primary, DUMMY, "plain", "c", "c", 0);
        m_storages.put(secondary, DUMMY, "plain", "c", "c changed", 0);
        m_storages.put(primary, DUMMY, "plain", "orphan", "o", 0);
        // newer than the grace period, so kept though the type does not list it
        m_storages.put(secondary, DUMMY, "plain", "new", "n", DAY);

        ReconcileResult result = reconcile(type, Arrays.asList(primary, secondary), 100, numOfBuckets, true, false);

        assertEquals(3, result.getItemCount());
        // a is copied up from the secondary; b and c, which are on both providers, count as
        // reconciled and as conflicts.
        assertEquals(1, result.getNumUploaded());
        assertEquals(2, result.getNumReconciled());
        assertEquals(2, result.getNumConflicts());
        // the orphan from the primary, a and b from the secondary
        assertEquals(3, result.getNumDeleted());
        assertEquals(0, result.getNumErrors());
        assertTrue(has(primary, DUMMY, "plain", "a") && has(primary, DUMMY, "plain", "b") && has(primary, DUMMY, "plain", "c"));
        assertFalse(has(primary, DUMMY, "plain", "orphan"));
        assertFalse(has(secondary, DUMMY, "plain", "a") || has(secondary, DUMMY, "plain", "b"));
        // The secondary copies of a and b are gone, but c, whose secondary copy differs, stays
        // there.
        assertTrue(has(secondary, DUMMY, "plain", "c") && has(secondary, DUMMY, "plain", "new"));
    }

    /**
     * Two ids exist only on the secondary, along with three legacy references, and the type is
     * reconciled twice with both secondary flags set.
     */
    @Test
    void budgetLimitsUploadsAndImportsAndWriteToSecondariesKeepsCopies() throws Exception {
        AbstractProviderV2 primary = m_storages.m_primary;
        AbstractProviderV2 secondary = m_storages.m_secondary;
        PlainType type = new PlainType(Arrays.asList("a", "b"), 7, 8, 9);
        m_storages.put(secondary, DUMMY, "plain", "a", "a", 0);
        m_storages.put(secondary, DUMMY, "plain", "b", "b", 0);

        // A budget of 1 allows one upload and no import. Which of a and b goes first is not fixed,
        // so the check only asks that exactly one of them is on the primary.
        ReconcileResult first = reconcile(type, Arrays.asList(primary, secondary), 1, 1, true, true);

        assertEquals(1, first.getNumUploaded());
        assertEquals(0, first.getNumImported());
        assertTrue(has(primary, DUMMY, "plain", "a") != has(primary, DUMMY, "plain", "b"));

        // With a budget of 3, the item already on the primary costs nothing, the other upload uses
        // 1 and two imports use the other 2, which leaves 9 unimported.
        ReconcileResult second = reconcile(type, Arrays.asList(primary, secondary), 3, 1, true, true);

        // the copy already on the primary is skipped without cost; the rest of the budget imports
        assertEquals(1, second.getNumUploaded());
        assertEquals(2, second.getNumImported());
        assertEquals(Arrays.asList(7, 8), type.m_imported);
        assertTrue(has(primary, DUMMY, "plain", "a") && has(primary, DUMMY, "plain", "b"));
        // With writeToSecondaries set, both secondary copies remain even though
        // deleteFromSecondary is also true.
        assertTrue(has(secondary, DUMMY, "plain", "a") && has(secondary, DUMMY, "plain", "b"));
    }

    /**
     * The listed id vf is also a virtual folder that holds a; the primary bucket is still
     * reconciled, so the unlisted orphan is deleted and a is kept.
     */
    @Test
    void typeIdAlsoInAVirtualFolderStillReconcilesItsBucket() throws Exception {
        AbstractProviderV2 primary = m_storages.m_primary;
        m_storages.put(primary, DUMMY, "plain", "a", "a", 0);
        m_storages.put(primary, DUMMY, "plain", "orphan", "o", 0);
        m_storages.createFolder("plain", "vf", SITE, "a");

        ReconcileResult result = reconcile(new PlainType(Arrays.asList("a", "vf")), Collections.singletonList(primary),
                10, 1, false, false);

        assertEquals(1, result.getNumDeleted());
        assertFalse(has(primary, DUMMY, "plain", "orphan"));
        assertTrue(has(primary, DUMMY, "plain", "a"));
    }

    /**
     * fsv2 holds a, orphan, f1 and f2 for SITE and m for OTHER_SITE, the secondary holds s with no
     * site, and folders vf1 and vf2 hold f1 and f2.
     */
    @Test
    void reconcileWithSitesDeletesOrphanFolderAndKeepsItemsOfUnlistedSites() throws Exception {
        AbstractProviderV2 fsv2 = m_storages.m_fsv2;
        for (String id : Arrays.asList("a", "orphan", "f1", "f2")) {
            m_storages.put(fsv2, SITE, "paged", id, id, 0);
        }
        m_storages.put(fsv2, OTHER_SITE, "paged", "m", "m", 0);
        m_storages.put(m_storages.m_secondary, DUMMY, "paged", "s", "s", 0);
        m_storages.createFolder("paged", "vf1", SITE, "f1");
        m_storages.createFolder("paged", "vf2", SITE, "f2");
        // paged two at a time; m belongs to a site missing from the reconciler's list
        Type type = new PagedType(item(new SosSiteContext("site11"), "a"), item(SITE, "vf2"), item(OTHER_SITE, "m"),
                item(SITE, "s"));

        ReconcileResult result = reconcile(type, Arrays.asList(fsv2, m_storages.m_secondary), 10, 1, false, false);

        // Four listed items. Two folders are seen: vf1 is unlisted and is deleted along with its
        // file f1, and f2 is the one file in the kept vf2. s is copied to fsv2 under SITE.
        assertEquals(4, result.getItemCount());
        assertEquals(2, result.getNumVirtualFolders());
        assertEquals(1, result.getNumVirtualFoldersDeleted());
        assertEquals(1, result.getNumFilesInVirtualFolder());
        assertEquals(1, result.getNumUploaded());
        assertEquals(Collections.singletonList("vf2"), m_storages.m_folders.listVirtualFolderIds("paged").stream()
                .map(FolderIdentifierResponse::getId).collect(Collectors.toList()));
        assertFalse(has(fsv2, SITE, "paged", "orphan") || has(fsv2, SITE, "paged", "f1"));
        assertTrue(has(fsv2, SITE, "paged", "a") && has(fsv2, SITE, "paged", "f2") && has(fsv2, SITE, "paged", "s"));
        // m is kept because OTHER_SITE is not among the reconciler's sites, and s stays on the
        // secondary because deleteFromSecondary is false here.
        assertTrue(has(fsv2, OTHER_SITE, "paged", "m"));
        assertTrue(has(m_storages.m_secondary, DUMMY, "paged", "s"));
    }
}
