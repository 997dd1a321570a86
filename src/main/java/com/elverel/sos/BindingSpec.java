/*
 * A spec is made only through Builder. new Builder(type) starts with neither the primary nor the
 * secondaries wanted, wantPrimary() and wantSecondaries() each switch one on, and build() copies
 * the three values into an immutable spec. A spec with neither flag set can still be built.
 */
package com.elverel.sos;

/**
 * What a binding asks the registry for: a type's primary provider, its secondaries, or both.
 */
public class BindingSpec {
    private final String m_typeName;
    private final boolean m_wantPrimary;
    private final boolean m_wantSecondaries;

    private BindingSpec(Builder builder) {
        m_typeName = builder.m_typeName;
        m_wantPrimary = builder.m_wantPrimary;
        m_wantSecondaries = builder.m_wantSecondaries;
    }

    public String getTypeName() {
        return m_typeName;
    }

    public boolean wantsPrimary() {
        return m_wantPrimary;
    }

    public boolean wantsSecondaries() {
        return m_wantSecondaries;
    }

    public static class Builder {
        private final String m_typeName;
        private boolean m_wantPrimary;
        private boolean m_wantSecondaries;

        public Builder(String typeName) {
            m_typeName = typeName;
        }

        public Builder wantPrimary() {
            m_wantPrimary = true;
            return this;
        }

        public Builder wantSecondaries() {
            m_wantSecondaries = true;
            return this;
        }

        /**
         * Copies the builder's current values, so later calls on the same builder do not change
         * specs already built.
         */
        public BindingSpec build() {
            return new BindingSpec(this);
        }
    }
}
