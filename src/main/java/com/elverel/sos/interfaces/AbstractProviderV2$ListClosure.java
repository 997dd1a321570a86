/*
 * Casts provider, type, previous page and join point from the state array and returns listBody's
 * next page; the previous page is null on the first call.
 */
package com.elverel.sos.interfaces;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class AbstractProviderV2$ListClosure extends AroundClosure { 

    public AbstractProviderV2$ListClosure(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = super.state;
        return AbstractProviderV2.listBody((AbstractProviderV2) state[0], (String) state[1],
            (ListResultV2) state[2], (JoinPoint) state[3]);
    }
}
