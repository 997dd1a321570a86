package com.elverel.sos.interfaces.type;

import com.elverel.sos.interfaces.SosItemIdentifier;

import java.util.Collection;

/**
 * A type that names its stale items, each with its site, for the reaper to remove.
 */
public interface ISupportsListToDeleteItems {
    /** The items to remove; never null. */
    Collection<SosItemIdentifier> listToDeleteItems();
}
