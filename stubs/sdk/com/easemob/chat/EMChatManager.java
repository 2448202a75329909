// Stand-in for the Easemob chat SDK's EMChatManager: no chat server; accounts are kept in memory.
// createAccountOnServer fails with -1015 for an existing name, login checks the password
// (-1005 for an unknown name or a wrong password) and answers at once. Sent messages are kept in
// memory too, for every screen that opens their conversation.
package com.easemob.chat;

import com.easemob.EMCallBack;
import com.easemob.exceptions.EaseMobException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EMChatManager {
    private static final int USER_ALREADY_EXISTS = -1015;
    private static final int INVALID_PASSWORD_USERNAME = -1005;
    private static final int NOT_LOGGED_IN = -1003;

    private static final EMChatManager INSTANCE = new EMChatManager();

    private final Map<String, String> accounts = new HashMap<String, String>();
    private final List<EMMessage> messages = new ArrayList<EMMessage>();
    private String currentUser;

    public static EMChatManager getInstance() {
        return INSTANCE;
    }

    public synchronized void createAccountOnServer(String username, String password) throws EaseMobException {
        if (accounts.containsKey(username)) {
            throw new EaseMobException(USER_ALREADY_EXISTS, "user already exists: " + username);
        }
        accounts.put(username, password);
    }

    public void login(String username, String password, EMCallBack callback) {
        boolean ok;
        synchronized (this) {
            ok = password != null && password.equals(accounts.get(username));
            if (ok) {
                currentUser = username;
            }
        }
        if (ok) {
            callback.onSuccess();
        } else {
            callback.onError(INVALID_PASSWORD_USERNAME, "invalid user name or password");
        }
    }

    public synchronized void logout() {
        currentUser = null;
    }

    public synchronized String getCurrentUser() {
        return currentUser;
    }

    synchronized boolean isLoggedIn() {
        return currentUser != null;
    }

    public EMConversation getConversation(String id) {
        return new EMConversation(id);
    }

    public void sendMessage(EMMessage message, EMCallBack callback) {
        boolean ok;
        synchronized (this) {
            ok = currentUser != null;
            if (ok) {
                message.from = currentUser;
                messages.add(message);
            }
        }
        if (ok) {
            callback.onSuccess();
        } else {
            callback.onError(NOT_LOGGED_IN, "not logged in");
        }
    }

    /** A group's messages, or those between the logged-in user and the user id. */
    synchronized List<EMMessage> messagesWith(String id) {
        List<EMMessage> list = new ArrayList<EMMessage>();
        for (EMMessage m : messages) {
            boolean sent = id.equals(m.to) && m.from.equals(currentUser);
            boolean received = id.equals(m.from) && m.to != null && m.to.equals(currentUser);
            if (m.chatType == EMMessage.ChatType.GroupChat ? id.equals(m.to) : sent || received) {
                list.add(m);
            }
        }
        return list;
    }
}
