// Stand-in for the UMeng update SDK's UpdateResponse: the update stored on the device.
package com.umeng.update;

public class UpdateResponse {
    public final String version;
    public final String updateLog;

    UpdateResponse(String version, String updateLog) {
        this.version = version;
        this.updateLog = updateLog;
    }
}
