// Stand-in for the XGPush SDK's XGPushClickedResult: a clicked notification's title and custom content.
package com.tencent.android.tpush;

public class XGPushClickedResult {
    private final String title;
    private final String customContent;

    XGPushClickedResult(String title, String customContent) {
        this.title = title;
        this.customContent = customContent;
    }

    public String getTitle() {
        return title;
    }

    public String getCustomContent() {
        return customContent;
    }
}
