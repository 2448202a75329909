// Stand-in for the Easemob chat SDK's EMChatManager. The chat accounts live at the app's API
// server (<Urls.getMopHostUrl()>/chat/users to create, /chat/login to check a password): the server
// answers -1015 for an existing name and -1005 for an unknown name or a wrong password; -1001 when
// it cannot be reached. login answers on a worker thread. Sent messages are kept in memory, for
// every screen that opens their conversation.
package com.easemob.chat;

import cn.valmevex.mydoctor.common.Urls;

import com.easemob.EMCallBack;
import com.easemob.exceptions.EaseMobException;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

public class EMChatManager {
    private static final int NETWORK_ERROR = -1001;
    private static final int INVALID_PASSWORD_USERNAME = -1005;
    private static final int NOT_LOGGED_IN = -1003;

    private static final EMChatManager INSTANCE = new EMChatManager();

    private final List<EMMessage> messages = new ArrayList<EMMessage>();
    private String currentUser;

    public static EMChatManager getInstance() {
        return INSTANCE;
    }

    public void createAccountOnServer(String username, String password) throws EaseMobException {
        int code = post("/chat/users", username, password);
        if (code != 0) {
            throw new EaseMobException(code, "account not created: " + username);
        }
    }

    public void login(final String username, final String password, final EMCallBack callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                int code = post("/chat/login", username, password);
                if (code == 0) {
                    synchronized (EMChatManager.this) {
                        currentUser = username;
                    }
                    callback.onSuccess();
                } else {
                    callback.onError(code, "login failed");
                }
            }
        }).start();
    }

    /** 0 when the server takes the account, else its error code. */
    private static int post(String path, String username, String password) {
        if (username == null || username.isEmpty()) {
            return INVALID_PASSWORD_USERNAME;
        }
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(Urls.getMopHostUrl() + path).openConnection();
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = conn.getOutputStream();
            out.write(("username=" + URLEncoder.encode(username, "UTF-8") + "&password="
                    + URLEncoder.encode(password == null ? "" : password, "UTF-8")).getBytes("UTF-8"));
            out.close();
            if (conn.getResponseCode() == 200) {
                return 0;
            }
            String body = new Scanner(conn.getErrorStream(), "UTF-8").useDelimiter("\\A").next();
            return new JSONObject(body).getJSONObject("error").getInt("code");
        } catch (Exception e) {
            return NETWORK_ERROR;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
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
