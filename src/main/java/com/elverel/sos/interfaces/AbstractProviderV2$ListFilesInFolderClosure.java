/*
 * Casts the six slots stored by listFilesInFolder, including the previous page's ListResult at
 * index 4, which may be null, and returns listFilesInFolderBody's next ListResult.
 */
package com.elverel.sos.interfaces;

import com.elverel.sos.ListResult;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class AbstractProviderV2$ListFilesInFolderClosure extends AroundClosure { 

    public AbstractProviderV2$ListFilesInFolderClosure(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = super.state;
        return AbstractProviderV2.listFilesInFolderBody((AbstractProviderV2) state[0],
            (ISosSiteContext) state[1], (String) state[2], (String) state[3], (ListResult) state[4],
            (JoinPoint) state[5]);
    }
}
