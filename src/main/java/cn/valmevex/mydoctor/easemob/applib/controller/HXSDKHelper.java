package cn.valmevex.mydoctor.easemob.applib.controller;

import android.content.Context;

import com.easemob.chat.EMChatManager;

/**
 * Holds the chat SDK's set-up for the app: one instance, made by the application.
 */
public class HXSDKHelper {

    private static HXSDKHelper me;

    protected Context appContext;

    public HXSDKHelper() {
        me = this;
    }

    public static HXSDKHelper getInstance() {
        return me;
    }

    /**
     * True the first time only, when the chat SDK is set up for this context.
     */
    public synchronized boolean onInit(Context context) {
        if (appContext != null) {
            return false;
        }
        appContext = context;
        return true;
    }

    /** The chat account that is logged in, or null. */
    public String getHXId() {
        return EMChatManager.getInstance().getCurrentUser();
    }
}
