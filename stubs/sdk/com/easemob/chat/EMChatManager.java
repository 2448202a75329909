// Stand-in for the Easemob chat SDK's EMChatManager: no chat server; accounts are kept in memory.
// createAccountOnServer fails with -1015 for an existing name, login checks the password
// (-1005 for an unknown name or a wrong password) and answers at once.
package com.easemob.chat;

import com.easemob.EMCallBack;
import com.easemob.exceptions.EaseMobException;

import java.util.HashMap;
import java.util.Map;

public class EMChatManager {
    private static final int USER_ALREADY_EXISTS = -1015;
    private static final int INVALID_PASSWORD_USERNAME = -1005;

    private static final EMChatManager INSTANCE = new EMChatManager();

    private final Map<String, String> accounts = new HashMap<String, String>();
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
}
