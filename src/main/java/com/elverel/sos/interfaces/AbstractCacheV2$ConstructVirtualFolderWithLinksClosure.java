/*
 * Holds the receiver and arguments of the constructVirtualFolder overload that takes a useLinks
 * flag, so the structured logging aspect can invoke it through run.
 */
package com.elverel.sos.interfaces;

import java.util.Map;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class AbstractCacheV2$ConstructVirtualFolderWithLinksClosure extends AroundClosure {
   public AbstractCacheV2$ConstructVirtualFolderWithLinksClosure(Object[] args) {
      super(args);
   }

   public Object run(Object[] args) {
      Object[] state = super.state;
      // state[5] holds the flag boxed by Conversions.booleanObject, and Conversions.booleanValue
      // turns it back into a primitive for the call.
      return AbstractCacheV2.constructVirtualFolderWithLinksImpl((AbstractCacheV2)state[0], (ISosSiteContext)state[1], (String)state[2], (String)state[3], (Map)state[4], Conversions.booleanValue(state[5]), (JoinPoint)state[6]);
   }
}
