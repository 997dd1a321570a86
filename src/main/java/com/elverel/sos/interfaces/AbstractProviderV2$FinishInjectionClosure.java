/*
 * Calls finishInjectionBody with the six slots stored by finishInjection and boxes its boolean
 * through Conversions.booleanObject, since run must return an Object that the caller unboxes again
 * with Conversions.booleanValue.
 */
package com.elverel.sos.interfaces;

import java.io.File;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class AbstractProviderV2$FinishInjectionClosure extends AroundClosure { 

    public AbstractProviderV2$FinishInjectionClosure(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = super.state;
        return Conversions.booleanObject(AbstractProviderV2.finishInjectionBody(
            (AbstractProviderV2) state[0], (ISosSiteContext) state[1], (String) state[2],
            (String) state[3], (File) state[4], (JoinPoint) state[5]));
    }
}
