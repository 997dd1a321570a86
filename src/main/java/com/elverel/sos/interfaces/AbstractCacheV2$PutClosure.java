/*
 * Lets the logging aspect run a cache store, with the receiver, site context, type, id, source
 * file and join point kept in six state slots.
 */
package com.elverel.sos.interfaces;

import java.io.File;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class AbstractCacheV2$PutClosure extends AroundClosure {
   public AbstractCacheV2$PutClosure(Object[] args) {
      super(args);
   }

   public Object run(Object[] args) {
      Object[] state = super.state;
      AbstractCacheV2.putImpl((AbstractCacheV2)state[0], (ISosSiteContext)state[1], (String)state[2], (String)state[3], (File)state[4], (JoinPoint)state[5]);
      // putImpl is void, so null is returned.
      return null;
   }
}
