package com.elverel.sos;

import java.nio.file.Path;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class TypeArchiver$AjcClosure1 extends AroundClosure {

    public TypeArchiver$AjcClosure1(java.lang.Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = ((Object[]) this.state);
        // Array order must match archive(): archiver, archive location, options, join point.
        return com.elverel.sos.TypeArchiver.archive_aroundBody0(((TypeArchiver) state[0]), ((Path) state[1]),
            ((ArchiverOptions) state[2]), ((JoinPoint) state[3]));
    }
}
