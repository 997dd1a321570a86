/*
 * Lets the logging aspect run a virtual folder deletion, with the receiver, site context, type, id
 * and join point held in the state array.
 */
package com.elverel.sos.interfaces;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class AbstractCacheV2$DeleteVirtualFolderClosure extends AroundClosure {
   public AbstractCacheV2$DeleteVirtualFolderClosure(Object[] args) {
      super(args);
   }

   public Object run(Object[] args) {
      Object[] state = super.state;
      // Slot order must match the array built in deleteVirtualFolder.
      return AbstractCacheV2.deleteVirtualFolderImpl((AbstractCacheV2)state[0], (ISosSiteContext)state[1], (String)state[2], (String)state[3], (JoinPoint)state[4]);
   }
}
