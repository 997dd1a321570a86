/*
 * Casts provider, type, ids list and join point out of the state array in the order deleteList
 * stored them, and returns deleteListBody's DeleteListResult unchanged.
 */
package com.elverel.sos.interfaces;

import java.util.List;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class AbstractProviderV2$DeleteListClosure extends AroundClosure { 

    public AbstractProviderV2$DeleteListClosure(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = super.state;
        return AbstractProviderV2.deleteListBody((AbstractProviderV2) state[0], (String) state[1],
            (List) state[2], (JoinPoint) state[3]);
    }
}
