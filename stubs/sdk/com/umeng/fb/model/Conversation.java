// Stand-in for the UMeng feedback SDK's Conversation: no feedback server; the replies are kept on
// the device (pref file "umeng_fb", key "conversation", a JSON array of Reply). sync marks the
// user's replies sent and hands over the developer replies stored there since the last load (a
// run answers the user by storing a "dev_reply").
package com.umeng.fb.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.umeng.fb.SyncListener;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class Conversation {
    private final SharedPreferences prefs;
    private final List<Reply> replies = new ArrayList<Reply>();

    public Conversation(Context context) {
        prefs = context.getSharedPreferences("umeng_fb", Context.MODE_PRIVATE);
        load();
    }

    private void load() {
        List<Reply> stored = new Gson().fromJson(prefs.getString("conversation", "[]"),
                new TypeToken<List<Reply>>() {
                }.getType());
        replies.clear();
        replies.addAll(stored);
    }

    private void save() {
        prefs.edit().putString("conversation", new Gson().toJson(replies)).apply();
    }

    public List<Reply> getReplyList() {
        return replies;
    }

    public void addUserReply(String content) {
        addUserReply(content, UUID.randomUUID().toString(), "text_reply", -1.0F);
    }

    public void addUserReply(String content, String replyId, String contentType, float audioDuration) {
        Reply reply = new Reply();
        reply.type = "user_reply";
        reply.status = "not_sent";
        reply.content = content;
        reply.content_type = contentType;
        reply.reply_id = replyId;
        reply.created_at = System.currentTimeMillis();
        replies.add(reply);
        save();
    }

    public void sync(final SyncListener listener) {
        Set<String> known = new HashSet<String>();
        for (Reply r : replies) {
            known.add(r.reply_id);
        }
        load();
        final List<Reply> sent = new ArrayList<Reply>();
        final List<Reply> received = new ArrayList<Reply>();
        for (Reply r : replies) {
            if ("dev_reply".equals(r.type)) {
                if (!known.contains(r.reply_id)) {
                    received.add(r);
                }
            } else if (!"sent".equals(r.status)) {
                r.status = "sent";
                sent.add(r);
            }
        }
        save();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onSendUserReply(sent);
                listener.onReceiveDevReply(received);
            }
        });
    }
}
