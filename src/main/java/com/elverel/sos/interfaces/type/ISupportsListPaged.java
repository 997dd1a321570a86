package com.elverel.sos.interfaces.type;

import com.elverel.sos.interfaces.SosItemIdentifier;

import java.util.List;

/**
 * A type that lists its items page by page, each with its site. A page shorter than pageSize is
 * the last.
 */
public interface ISupportsListPaged {
    List<SosItemIdentifier> listPaged(int offset, int pageSize);
}
