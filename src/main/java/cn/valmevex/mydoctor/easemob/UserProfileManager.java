package cn.valmevex.mydoctor.easemob;

import android.content.Context;
import android.net.Uri;

import com.easemob.chat.EMChatManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The chat profile of the logged-in chat account: its avatar is kept in the app's files, one per
 * account.
 */
public class UserProfileManager {
    private final Context context;

    UserProfileManager(Context context) {
        this.context = context;
    }

    /** Stores the avatar of the logged-in account; returns its address, or null when none is logged in or it fails. */
    public String uploadUserAvatar(byte[] data) {
        String user = EMChatManager.getInstance().getCurrentUser();
        if (user == null) {
            return null;
        }
        File file = new File(new File(context.getFilesDir(), "chat_avatar"), user + ".png");
        file.getParentFile().mkdirs();
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            out.write(data);
            return Uri.fromFile(file).toString();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
