/*
 * Unpacks the seven state slots stored by downloadContent, with the file list at index 4 and the
 * destination directory at index 5, and returns the possibly null list of visited files from
 * downloadContentBody.
 */
package com.elverel.sos.interfaces;

import java.io.File;
import java.util.List;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class AbstractProviderV2$DownloadContentClosure extends AroundClosure { 

    public AbstractProviderV2$DownloadContentClosure(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = super.state;
        return AbstractProviderV2.downloadContentBody((AbstractProviderV2) state[0],
            (ISosSiteContext) state[1], (String) state[2], (String) state[3], (List) state[4],
            (File) state[5], (JoinPoint) state[6]);
    }
}
