/*
 * Packs the arguments of a TypeArchiver archive call so around advice can run the archive body
 * later, when it proceeds.
 */
package com.elverel.sos;

import java.nio.file.Path;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class TypeArchiver$ArchiveClosure extends AroundClosure {

    public TypeArchiver$ArchiveClosure(Object[] args) {
        super(args);
    }

    /**
     * The args parameter is not read; run always uses the values captured at construction.
     */
    public Object run(Object[] args) {
        Object[] state = this.state;
        // Array order must match archive(): archiver, archive location, options, join point.
        return TypeArchiver.archiveBody((TypeArchiver) state[0], (Path) state[1],
            (ArchiverOptions) state[2], (JoinPoint) state[3]);
    }
}
