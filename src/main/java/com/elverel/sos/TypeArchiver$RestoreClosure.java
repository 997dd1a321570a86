/*
 * Packs the arguments of a TypeArchiver restore call so around advice can run the restore body
 * when it proceeds.
 */
package com.elverel.sos;

import java.nio.file.Path;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class TypeArchiver$RestoreClosure extends AroundClosure {

    public TypeArchiver$RestoreClosure(Object[] args) {
        super(args);
    }

    /**
     * The args parameter is ignored; run uses only the state captured at construction.
     */
    public Object run(Object[] args) {
        Object[] state = this.state;
        // Array order must match restore(): archiver, archive location, join point.
        return TypeArchiver.restoreBody((TypeArchiver) state[0], (Path) state[1], (JoinPoint) state[2]);
    }
}
