// Stand-in for the OneDrive SDK's IClientConfig: the authenticator and logger a client is built with.
package com.onedrive.sdk.core;

import com.onedrive.sdk.authentication.MSAAuthenticator;
import com.onedrive.sdk.logger.DefaultLogger;

public interface IClientConfig {
    MSAAuthenticator getAuthenticator();

    DefaultLogger getLogger();
}
