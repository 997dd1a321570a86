package com.elverel.sos.providers;

import com.elverel.sos.interfaces.ISosSiteContext;

import java.io.File;

import org.aspectj.runtime.internal.AroundClosure;

/**
 * Forwards to downloadBody. The provider comes from args[0]; the context, type, id and destination
 * come from state slots 1 through 4.
 */
public class DbSosBlobProviderV2$AjcClosure3 extends AroundClosure {
    public DbSosBlobProviderV2$AjcClosure3(Object[] args) {
        super(args);
    }

    @Override
    public Object run(Object[] args) {
        Object[] state = super.state;
        return DbSosBlobProviderV2.downloadBody(
                (DbSosBlobProviderV2)args[0],
                (ISosSiteContext)state[1],
                (String)state[2],
                (String)state[3],
                (File)state[4]);
    }
}
