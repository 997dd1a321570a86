/*
 * Unpacks the archiver, archive path and join point from the closure state in that order and runs
 * Archiver.restoreImpl, ignoring the args given to run.
 */
package com.elverel.sos;

import java.nio.file.Path;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

class RestoreClosure extends AroundClosure {
    public RestoreClosure(Object[] closureState) {
        super(closureState);
    }

    public Object run(Object[] args) {
        Object[] restoreArgs = this.state;
        Archiver theArchiver = (Archiver) restoreArgs[0];
        Path archivePath = (Path) restoreArgs[1];
        JoinPoint joinPoint = (JoinPoint) restoreArgs[2];
        return Archiver.restoreImpl(theArchiver, archivePath, joinPoint);
    }
}
