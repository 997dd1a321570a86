/*
 * Provider that, when built with local working enabled, hands out a fresh temporary path as each
 * item's working destination instead of the one its parent class computes; otherwise it behaves
 * exactly as its parent.
 */
package com.elverel.sos;

import com.elverel.sos.interfaces.ISosSiteContext;

import java.io.File;

public class RemoteProvider extends AbstractProvider
{
    //
    // Data members
    //
    private boolean m_supportsLocalWorking;

    public RemoteProvider()
    {
        this("remote");
    }
    public RemoteProvider(String name)
    {
        super(name);
    }
    public RemoteProvider(String name, boolean supportsLocalWorking)
    {
        super(name);
        // Only this constructor can turn local working on; the other two leave it false.
        m_supportsLocalWorking = supportsLocalWorking;
    }

    @Override
    public File onGetWorkingDest(ISosSiteContext siteContext, String type, String id, boolean folder)
    {
        if (m_supportsLocalWorking)
        {
            return createTemporaryPath(folder, "RemoteProvider").toFile();
        }
        return super.onGetWorkingDest(siteContext, type, id, folder);
    }
}
