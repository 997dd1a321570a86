/*
 * Rebuilds the arguments of the useLinks overload of constructVirtualFolder from the state array
 * and calls constructVirtualFolderWithLinksBody; the useLinks flag in slot 5 is unboxed with
 * Conversions.booleanValue, so that slot must hold a Boolean.
 */
package com.elverel.sos.interfaces;

import java.util.Map;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class AbstractProviderV2$ConstructVirtualFolderWithLinksClosure extends AroundClosure { 

    public AbstractProviderV2$ConstructVirtualFolderWithLinksClosure(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = super.state;
        return AbstractProviderV2.constructVirtualFolderWithLinksBody((AbstractProviderV2) state[0],
            (ISosSiteContext) state[1], (String) state[2], (String) state[3], (Map) state[4],
            Conversions.booleanValue(state[5]), (JoinPoint) state[6]);
    }
}
