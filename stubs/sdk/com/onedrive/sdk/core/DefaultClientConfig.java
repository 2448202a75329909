// Stand-in for the OneDrive SDK's DefaultClientConfig.
package com.onedrive.sdk.core;

import com.onedrive.sdk.authentication.MSAAuthenticator;
import com.onedrive.sdk.logger.DefaultLogger;

/**
 * Unlike the real config, this one holds only an authenticator and a logger, with no HTTP
 * provider.
 */
public class DefaultClientConfig implements IClientConfig {
    private final MSAAuthenticator authenticator;
    private final DefaultLogger logger = new DefaultLogger();

    private DefaultClientConfig(MSAAuthenticator authenticator) {
        this.authenticator = authenticator;
    }

    public static IClientConfig createWithAuthenticator(MSAAuthenticator authenticator) {
        return new DefaultClientConfig(authenticator);
    }

    @Override
    public MSAAuthenticator getAuthenticator() {
        return authenticator;
    }

    @Override
    public DefaultLogger getLogger() {
        return logger;
    }
}
