// Stand-in for the XGPush SDK's XGPushTextMessage: a delivered message; the receiver reads its
// content through toString().
package com.tencent.android.tpush;

public class XGPushTextMessage {
    private final String title;
    private final String content;
    private final String customContent;

    XGPushTextMessage(String title, String content, String customContent) {
        this.title = title;
        this.content = content;
        this.customContent = customContent;
    }

    public String getTitle() {
        return title;
    }

    public String getCustomContent() {
        return customContent;
    }

    @Override
    public String toString() {
        return content;
    }
}
