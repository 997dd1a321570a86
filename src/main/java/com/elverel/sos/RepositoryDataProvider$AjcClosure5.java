package com.elverel.sos;

import com.elverel.sos.interfaces.ISosSiteContext;

import java.io.File;

import org.aspectj.runtime.internal.AroundClosure;

public class RepositoryDataProvider$AjcClosure5 extends AroundClosure {
   public RepositoryDataProvider$AjcClosure5(Object[] args) {
      super(args);
   }

   /**
    * Runs onUpload_aroundBody4 for the receiver in args[0], taking context, type, id and src from
    * state slots 1 to 4.
    */
   public Object run(Object[] args) {
      Object[] state = this.state;
      Object result;
      result = RepositoryDataProvider.onUpload_aroundBody4((RepositoryDataProvider)args[0], (ISosSiteContext)state[1], (String)state[2], (String)state[3], (File)state[4]);
      return result;
   }
}
