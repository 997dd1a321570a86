/*
 * Unpacks provider, site context, type, id, destination file and join point from the state array
 * in that order and calls downloadBody, then boxes its boolean result so that run can return an
 * Object.
 */
package com.elverel.sos.interfaces;

import java.io.File;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class AbstractProviderV2$DownloadClosure extends AroundClosure { 

    public AbstractProviderV2$DownloadClosure(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = super.state;
        return Conversions.booleanObject(AbstractProviderV2.downloadBody((AbstractProviderV2) state[0],
            (ISosSiteContext) state[1], (String) state[2], (String) state[3], (File) state[4],
            (JoinPoint) state[5]));
    }
}
