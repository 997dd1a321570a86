/*
 * Lets the logging aspect run a batch delete, with the receiver, type, id list and join point held
 * in the state array.
 */
package com.elverel.sos.interfaces;

import java.util.List;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class AbstractCacheV2$DeleteListClosure extends AroundClosure {
   public AbstractCacheV2$DeleteListClosure(Object[] args) {
      super(args);
   }

   public Object run(Object[] args) {
      Object[] state = super.state;
      // No site context is stored, since each list item carries its own.
      return AbstractCacheV2.deleteListImpl((AbstractCacheV2)state[0], (String)state[1], (List)state[2], (JoinPoint)state[3]);
   }
}
