/*
 * Holds the receiver and arguments of the four-argument constructVirtualFolder call so the logging
 * aspect can run it later.
 */
package com.elverel.sos.interfaces;

import java.util.Map;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class AbstractCacheV2$ConstructVirtualFolderClosure extends AroundClosure {
   public AbstractCacheV2$ConstructVirtualFolderClosure(Object[] args) {
      super(args);
   }

   public Object run(Object[] args) {
      Object[] state = super.state;
      // Slot order must match the array built by constructVirtualFolder; the run arguments are
      // ignored.
      return AbstractCacheV2.constructVirtualFolderImpl((AbstractCacheV2)state[0], (ISosSiteContext)state[1], (String)state[2], (String)state[3], (Map)state[4], (JoinPoint)state[5]);
   }
}
