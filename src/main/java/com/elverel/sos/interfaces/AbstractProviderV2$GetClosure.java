/*
 * Casts the five state slots set by get, in parameter order, and returns getBody's File, which is
 * null under the default onGet.
 */
package com.elverel.sos.interfaces;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class AbstractProviderV2$GetClosure extends AroundClosure { 

    public AbstractProviderV2$GetClosure(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = super.state;
        return AbstractProviderV2.getBody((AbstractProviderV2) state[0], (ISosSiteContext) state[1],
            (String) state[2], (String) state[3], (JoinPoint) state[4]);
    }
}
