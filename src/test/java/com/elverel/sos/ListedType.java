package com.elverel.sos;

import com.elverel.sos.interfaces.SosItemIdentifier;
import com.elverel.sos.interfaces.type.ISupportsListAll;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * A test type that lists the ids the test adds to it. It also takes part in site isolation, with
 * no items listed by site.
 */
class ListedType extends Type implements ISupportsListAll {
    final List<String> m_ids = new ArrayList<>();

    ListedType(String name) {
        super(name);
    }

    @Override
    public List<String> list() {
        return m_ids;
    }

    @Override
    public Collection<SosItemIdentifier> listAll() {
        return Collections.emptyList();
    }
}
