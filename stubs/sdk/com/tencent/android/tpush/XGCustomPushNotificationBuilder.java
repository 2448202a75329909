// Stand-in for the XGPush SDK's XGCustomPushNotificationBuilder: keeps the settings it is given.
package com.tencent.android.tpush;

/**
 * Keeps notification layout ids, icons and flags in public fields; nothing here builds a
 * notification.
 */
public class XGCustomPushNotificationBuilder {
    public int layoutId;
    public int layoutTitleId;
    public int layoutTextId;
    public int layoutIconId;
    public int layoutIconDrawableId;
    public int notificationLargeIcon;
    public Integer icon;
    public int flags;

    public void setLayoutId(int id) {
        layoutId = id;
    }

    public void setLayoutTitleId(int id) {
        layoutTitleId = id;
    }

    public void setLayoutTextId(int id) {
        layoutTextId = id;
    }

    public void setLayoutIconId(int id) {
        layoutIconId = id;
    }

    public void setLayoutIconDrawableId(int id) {
        layoutIconDrawableId = id;
    }

    public void setNotificationLargeIcon(int id) {
        notificationLargeIcon = id;
    }

    public void setIcon(Integer id) {
        icon = id;
    }

    public void setFlags(int newFlags) {
        flags = newFlags;
    }
}
