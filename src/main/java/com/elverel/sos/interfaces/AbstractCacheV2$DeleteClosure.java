/*
 * Lets the logging aspect run a single cache delete, with the receiver, site context, type, id and
 * join point in state slots 0 to 4.
 */
package com.elverel.sos.interfaces;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class AbstractCacheV2$DeleteClosure extends AroundClosure {
   public AbstractCacheV2$DeleteClosure(Object[] args) {
      super(args);
   }

   public Object run(Object[] args) {
      Object[] state = super.state;
      AbstractCacheV2.deleteImpl((AbstractCacheV2)state[0], (ISosSiteContext)state[1], (String)state[2], (String)state[3], (JoinPoint)state[4]);
      // deleteImpl returns nothing, so the aspect always receives null.
      return null;
   }
}
