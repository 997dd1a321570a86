package com.elverel.sos;

import java.util.ArrayList;
import java.util.List;

/** A test type that lists the ids the test adds to it. */
class ListedType extends Type {
    final List<String> m_ids = new ArrayList<>();

    ListedType(String name) {
        super(name);
    }

    @Override
    public List<String> list() {
        return m_ids;
    }
}
