/*
 * Casts the five state slots set by AbstractProviderV2.delete back to their types and calls
 * deleteBody, then boxes its long result with Conversions.longObject so that run can return an
 * Object.
 */
package com.elverel.sos.interfaces;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class AbstractProviderV2$DeleteClosure extends AroundClosure { 

    public AbstractProviderV2$DeleteClosure(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = super.state;
        return Conversions.longObject(AbstractProviderV2.deleteBody((AbstractProviderV2) state[0],
            (ISosSiteContext) state[1], (String) state[2], (String) state[3], (JoinPoint) state[4]));
    }
}
