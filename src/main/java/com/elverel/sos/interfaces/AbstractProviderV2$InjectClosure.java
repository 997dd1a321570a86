/*
 * Unpacks inject's arguments from the state array and unboxes the folder flag in slot 4 with
 * Conversions.booleanValue, then returns the location from injectBody, which is null by default.
 */
package com.elverel.sos.interfaces;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class AbstractProviderV2$InjectClosure extends AroundClosure { 

    public AbstractProviderV2$InjectClosure(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = super.state;
        return AbstractProviderV2.injectBody((AbstractProviderV2) state[0],
            (ISosSiteContext) state[1], (String) state[2], (String) state[3], Conversions.booleanValue(state[4]),
            (JoinPoint) state[5]);
    }
}
