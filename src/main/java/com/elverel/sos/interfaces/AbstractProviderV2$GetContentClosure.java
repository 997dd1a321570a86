/*
 * Rebuilds getContent's arguments from the state array, with file names at index 4 and the
 * destination at index 5, and returns the copied-file list from getContentBody, which may be null.
 */
package com.elverel.sos.interfaces;

import java.io.File;
import java.util.List;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class AbstractProviderV2$GetContentClosure extends AroundClosure { 

    public AbstractProviderV2$GetContentClosure(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = super.state;
        return AbstractProviderV2.getContentBody((AbstractProviderV2) state[0],
            (ISosSiteContext) state[1], (String) state[2], (String) state[3], (List) state[4],
            (File) state[5], (JoinPoint) state[6]);
    }
}
