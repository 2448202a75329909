/*
 * Extends the chat SDK helper with a per-app UserProfileManager, created lazily on first request.
 * The manager is built from appContext, which HXSDKHelper sets in onInit, so onInit must run first
 * or the manager gets a null context.
 */
package cn.valmevex.mydoctor.easemob;

import cn.valmevex.mydoctor.easemob.applib.controller.HXSDKHelper;

/**
 * The app's chat SDK helper.
 */
public class DemoHXSDKHelper extends HXSDKHelper {

    private UserProfileManager userProfileManager;

    /**
     * Synchronized so two threads asking at once cannot create two managers.
     */
    public synchronized UserProfileManager getUserProfileManager() {
        if (userProfileManager == null) {
            userProfileManager = new UserProfileManager(appContext);
        }
        return userProfileManager;
    }
}
