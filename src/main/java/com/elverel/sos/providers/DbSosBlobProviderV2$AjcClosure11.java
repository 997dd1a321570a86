package com.elverel.sos.providers;

import com.elverel.sos.interfaces.ISosSiteContext;

import org.aspectj.runtime.internal.AroundClosure;

/**
 * Forwards to listItemsForSiteBody. The provider comes from args[0], and the cursor and site
 * context come from state slots 1 and 2.
 */
public class DbSosBlobProviderV2$AjcClosure11 extends AroundClosure {
    public DbSosBlobProviderV2$AjcClosure11(Object[] args) {
        super(args);
    }

    @Override
    public Object run(Object[] args) {
        Object[] state = super.state;
        return DbSosBlobProviderV2.listItemsForSiteBody(
                (DbSosBlobProviderV2)args[0],
                (DbSosBlobProviderV2.CustomListResultWithType)state[1],
                (ISosSiteContext)state[2]);
    }
}
