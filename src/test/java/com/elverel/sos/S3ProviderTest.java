/*
 * Runs the shared S3 provider tests on S3Provider, storing every item under the dummy site context
 * and giving Access no type configuration.
 */
package com.elverel.sos;

import com.amazonaws.services.s3.model.ObjectMetadata;
import com.tableau.core.config.IAppConfig;
import com.tableau.siteisolation.ThreadSiteContextProviderService;
import com.elverel.sos.interfaces.ISosSiteContext;
import com.elverel.sos.interfaces.SiteIsolationHelper;

class S3ProviderTest extends S3ProviderTestBase<S3Provider> {
    @Override
    S3Provider create(IAppConfig app) {
        return new S3Provider(app);
    }

    @Override
    ISosSiteContext site() {
        return SiteIsolationHelper.getDummySiteContext();
    }

    @Override
    ObjectMetadata metadata(S3Provider provider, String type, String id) {
        // The object is looked up from type and id alone, with no site part.
        return provider.getObjectMetadata(provider.resolve(type, id));
    }

    @Override
    void shutdown(S3Provider provider) {
        provider.shutdown();
    }

    @Override
    TypeConfiguration accessConfiguration(ThreadSiteContextProviderService sites) {
        // site isolation off
        return null;
    }
}
