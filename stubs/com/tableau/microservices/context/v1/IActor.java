// Stand-in for the platform's actor-context library, which can't be had: the interface that
// SosActor implements.
package com.tableau.microservices.context.v1;

public interface IActor {
    int getUserId();

    String getUserLuid();

    int getSiteId();

    String getSiteLuid();

    String getSessionId();

    String getUsername();
}
