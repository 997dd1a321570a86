package com.elverel.sos;

import java.util.List;

/**
 * A type that names its stale items, by id, for the reaper to remove from every provider and the
 * cache.
 */
public interface ISupportsReaping {
    /** The ids of the items to remove; never null. */
    List<String> reapItems();
}
