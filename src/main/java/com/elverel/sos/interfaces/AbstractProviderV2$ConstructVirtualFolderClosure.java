/*
 * Turns the state array built by the four-argument constructVirtualFolder back into typed
 * arguments, provider first and join point last, and returns what constructVirtualFolderBody
 * gives, a File or null.
 */
package com.elverel.sos.interfaces;

import java.util.Map;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class AbstractProviderV2$ConstructVirtualFolderClosure extends AroundClosure { 

    public AbstractProviderV2$ConstructVirtualFolderClosure(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = super.state;
        return AbstractProviderV2.constructVirtualFolderBody((AbstractProviderV2) state[0],
            (ISosSiteContext) state[1], (String) state[2], (String) state[3], (Map) state[4],
            (JoinPoint) state[5]);
    }
}
