/*
 * Passes the three state slots (provider, site context and join point) to deleteSiteBody; an
 * exception from the body, such as the default UnsupportedOperationException, propagates out of
 * run.
 */
package com.elverel.sos.interfaces;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class AbstractProviderV2$DeleteSiteClosure extends AroundClosure { 

    public AbstractProviderV2$DeleteSiteClosure(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = super.state;
        return AbstractProviderV2.deleteSiteBody((AbstractProviderV2) state[0],
            (ISosSiteContext) state[1], (JoinPoint) state[2]);
    }
}
