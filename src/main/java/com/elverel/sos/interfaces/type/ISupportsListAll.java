package com.elverel.sos.interfaces.type;

import com.elverel.sos.interfaces.SosItemIdentifier;

import java.util.Collection;

/**
 * A type that lists all its items at once, each with its site.
 */
public interface ISupportsListAll {
    Collection<SosItemIdentifier> listAll();
}
