// Stand-in for the OneDrive SDK's ClientException: a failed drive call.
package com.onedrive.sdk.core;

public class ClientException extends RuntimeException {
    public ClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
