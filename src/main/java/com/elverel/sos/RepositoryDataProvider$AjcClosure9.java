package com.elverel.sos;

import com.elverel.sos.interfaces.ListResultV2;

import org.aspectj.runtime.internal.AroundClosure;

public class RepositoryDataProvider$AjcClosure9 extends AroundClosure {
   public RepositoryDataProvider$AjcClosure9(Object[] args) {
      super(args);
   }

   /**
    * Runs onList_aroundBody8 for the receiver in args[0], with type and lastResult from state
    * slots 1 and 2.
    */
   public Object run(Object[] args) {
      Object[] state = this.state;
      Object result;
      result = RepositoryDataProvider.onList_aroundBody8((RepositoryDataProvider)args[0], (String)state[1], (ListResultV2)state[2]);
      return result;
   }
}
