/*
 * Casts provider, type, ids and ArchiverOptions from the state array, with the join point last,
 * and returns filterForArchiveBody's list; no site context is carried because filterForArchive
 * takes none.
 */
package com.elverel.sos.interfaces;

import com.elverel.sos.ArchiverOptions;

import java.util.List;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class AbstractProviderV2$FilterForArchiveClosure extends AroundClosure { 

    public AbstractProviderV2$FilterForArchiveClosure(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = super.state;
        return AbstractProviderV2.filterForArchiveBody((AbstractProviderV2) state[0],
            (String) state[1], (List) state[2], (ArchiverOptions) state[3], (JoinPoint) state[4]);
    }
}
