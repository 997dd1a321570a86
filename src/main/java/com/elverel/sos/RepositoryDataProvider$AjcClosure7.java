package com.elverel.sos;

import com.elverel.sos.interfaces.ISosSiteContext;

import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class RepositoryDataProvider$AjcClosure7 extends AroundClosure {
   public RepositoryDataProvider$AjcClosure7(Object[] args) {
      super(args);
   }

   public Object run(Object[] args) {
      Object[] state = this.state;
      Object result;
      // run returns Object, so the long byte count from onDelete_aroundBody6 is boxed through
      // Conversions.longObject.
      result = Conversions.longObject(RepositoryDataProvider.onDelete_aroundBody6((RepositoryDataProvider)args[0], (ISosSiteContext)state[1], (String)state[2], (String)state[3]));
      return result;
   }
}
