package com.elverel.sos.providers;

import com.elverel.sos.interfaces.ListResultV2;

import org.aspectj.runtime.internal.AroundClosure;

/**
 * Forwards to listBody. The provider comes from args[0], and the type and cursor come from state
 * slots 1 and 2.
 */
public class DbSosBlobProviderV2$AjcClosure9 extends AroundClosure {
    public DbSosBlobProviderV2$AjcClosure9(Object[] args) {
        super(args);
    }

    @Override
    public Object run(Object[] args) {
        Object[] state = super.state;
        return DbSosBlobProviderV2.listBody(
                (DbSosBlobProviderV2)args[0],
                (String)state[1],
                (ListResultV2)state[2]);
    }
}
