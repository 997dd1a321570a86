/*
 * Lets the logging aspect run a whole-site deletion, with the receiver, site context and join
 * point kept in three state slots.
 */
package com.elverel.sos.interfaces;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class AbstractCacheV2$DeleteSiteClosure extends AroundClosure {
   public AbstractCacheV2$DeleteSiteClosure(Object[] args) {
      super(args);
   }

   public Object run(Object[] args) {
      Object[] state = super.state;
      // The run arguments are ignored, and the stored slots drive the call.
      return AbstractCacheV2.deleteSiteImpl((AbstractCacheV2)state[0], (ISosSiteContext)state[1], (JoinPoint)state[2]);
   }
}
