package com.elverel.sos.providers;

import com.elverel.sos.interfaces.ISosSiteContext;

import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class DbSosBlobProviderV2$AjcClosure7 extends AroundClosure {
    public DbSosBlobProviderV2$AjcClosure7(Object[] args) {
        super(args);
    }

    @Override
    public Object run(Object[] args) {
        Object[] state = super.state;
        // deleteBody returns a primitive long, which is boxed here because run must return an
        // Object.
        return Conversions.longObject(DbSosBlobProviderV2.deleteBody(
                (DbSosBlobProviderV2)args[0],
                (ISosSiteContext)state[1],
                (String)state[2],
                (String)state[3]));
    }
}
