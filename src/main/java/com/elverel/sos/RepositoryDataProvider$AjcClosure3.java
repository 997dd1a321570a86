package com.elverel.sos;

import com.elverel.sos.interfaces.ISosSiteContext;

import java.io.File;

import org.aspectj.runtime.internal.AroundClosure;

public class RepositoryDataProvider$AjcClosure3 extends AroundClosure {
   /**
    * Captured call state is held by the AroundClosure base class.
    */
   public RepositoryDataProvider$AjcClosure3(Object[] args) {
      super(args);
   }

   /**
    * Runs onDownload_aroundBody2 for the receiver in args[0], taking context, type, id and dest
    * from state slots 1 to 4.
    */
   public Object run(Object[] args) {
      Object[] state = this.state;
      Object result;
      result = RepositoryDataProvider.onDownload_aroundBody2((RepositoryDataProvider)args[0], (ISosSiteContext)state[1], (String)state[2], (String)state[3], (File)state[4]);
      return result;
   }
}
