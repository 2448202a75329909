// Stand-in for the OneDrive SDK's IOneDriveClient.
package com.onedrive.sdk.extensions;

import com.onedrive.sdk.authentication.MSAAuthenticator;

public interface IOneDriveClient {
    IDriveRequestBuilder getDrive();

    MSAAuthenticator getAuthenticator();
}
