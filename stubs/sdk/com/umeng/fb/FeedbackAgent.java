// Stand-in for the UMeng feedback SDK's FeedbackAgent: the conversation and the user's details are
// kept on the device (updateUserInfo stores them in pref file "umeng_fb", key "user_info").
package com.umeng.fb;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.umeng.fb.model.Conversation;
import com.umeng.fb.model.UserInfo;

public class FeedbackAgent {
    private final Context context;
    private final SharedPreferences prefs;
    private UserInfo userInfo;

    public FeedbackAgent(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("umeng_fb", Context.MODE_PRIVATE);
    }

    public Conversation getDefaultConversation() {
        return new Conversation(context);
    }

    public UserInfo getUserInfo() {
        if (userInfo == null) {
            userInfo = new Gson().fromJson(prefs.getString("user_info", null), UserInfo.class);
        }
        return userInfo;
    }

    public void setUserInfo(UserInfo info) {
        userInfo = info;
    }

    public void updateUserInfo() {
        prefs.edit().putString("user_info", new Gson().toJson(userInfo)).apply();
    }
}
