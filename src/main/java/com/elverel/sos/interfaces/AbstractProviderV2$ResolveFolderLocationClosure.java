/*
 * Casts provider, site context, type, id and join point from the state array and returns
 * resolveFolderLocationBody's string; by default run ends with the NotImplementedException from
 * onResolveFolderLocation.
 */
package com.elverel.sos.interfaces;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class AbstractProviderV2$ResolveFolderLocationClosure extends AroundClosure { 

    public AbstractProviderV2$ResolveFolderLocationClosure(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = super.state;
        return AbstractProviderV2.resolveFolderLocationBody((AbstractProviderV2) state[0],
            (ISosSiteContext) state[1], (String) state[2], (String) state[3], (JoinPoint) state[4]);
    }
}
