/*
 * Carries a get call through the aspect wrapper. run unpacks the cache, site context, two strings
 * and join point from state, in that order, and returns getImpl's result.
 */
package com.elverel.sos.interfaces;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class AbstractCacheV2$GetClosure extends AroundClosure {
   public AbstractCacheV2$GetClosure(Object[] args) {
      super(args);
   }

   public Object run(Object[] args) {
      Object[] state = super.state;
      return AbstractCacheV2.getImpl((AbstractCacheV2)state[0], (ISosSiteContext)state[1], (String)state[2], (String)state[3], (JoinPoint)state[4]);
   }
}
