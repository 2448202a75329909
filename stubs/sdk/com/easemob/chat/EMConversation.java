// Stand-in for the Easemob chat SDK's EMConversation: the messages the logged-in user sees with
// one user or in one group, read from those EMChatManager keeps.
package com.easemob.chat;

import java.util.List;

public class EMConversation {
    private final String id;

    EMConversation(String id) {
        this.id = id;
    }

    public List<EMMessage> getAllMessages() {
        return EMChatManager.getInstance().messagesWith(id);
    }
}
