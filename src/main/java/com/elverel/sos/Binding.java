package com.elverel.sos;

import com.elverel.sos.interfaces.AbstractProviderV2;

import java.util.Collections;
import java.util.List;

/**
 * The providers a BindingSpec asked for; what it did not ask for is null (primary) or empty
 * (secondaries).
 */
public class Binding {
    private final AbstractProviderV2 m_primary;
    private final List<AbstractProviderV2> m_secondaries;

    public Binding(AbstractProviderV2 primary, List<AbstractProviderV2> secondaries) {
        m_primary = primary;
        m_secondaries = secondaries == null ? Collections.emptyList() : secondaries;
    }

    public AbstractProviderV2 getPrimary() {
        return m_primary;
    }

    public List<AbstractProviderV2> getSecondaries() {
        return m_secondaries;
    }
}
