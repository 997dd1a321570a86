/*
 * Calls uploadBody with the six state slots set by AbstractProviderV2.upload, cast in order.
 */
package com.elverel.sos.interfaces;

import java.io.File;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class AbstractProviderV2$UploadClosure extends AroundClosure { 

    public AbstractProviderV2$UploadClosure(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = super.state;
        AbstractProviderV2.uploadBody((AbstractProviderV2) state[0], (ISosSiteContext) state[1],
            (String) state[2], (String) state[3], (File) state[4], (JoinPoint) state[5]);
        // uploadBody returns nothing, so run yields null to satisfy its Object return type.
        return null;
    }
}
