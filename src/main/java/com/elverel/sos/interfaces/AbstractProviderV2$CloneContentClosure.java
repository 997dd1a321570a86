/*
 * Unpacks the state array built by AbstractProviderV2.cloneContent (provider, site context, type,
 * origId, file list, newId, join point, in that order), casts each slot and passes it to
 * cloneContentBody.
 */
package com.elverel.sos.interfaces;

import java.util.List;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class AbstractProviderV2$CloneContentClosure extends AroundClosure { 

    public AbstractProviderV2$CloneContentClosure(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = super.state;
        return AbstractProviderV2.cloneContentBody((AbstractProviderV2) state[0],
            (ISosSiteContext) state[1], (String) state[2], (String) state[3], (List) state[4],
            (String) state[5], (JoinPoint) state[6]);
    }
}
