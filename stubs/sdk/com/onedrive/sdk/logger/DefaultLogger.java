// Stand-in for the OneDrive SDK's logger: keeps the level it is given (the stand-in logs nothing).
package com.onedrive.sdk.logger;

public class DefaultLogger {
    public LoggerLevel level;

    public void setLoggingLevel(LoggerLevel newLevel) {
        level = newLevel;
    }
}
