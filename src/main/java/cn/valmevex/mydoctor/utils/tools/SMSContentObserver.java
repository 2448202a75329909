/*
 * Reacts to any change under the SMS provider by reading the newest inbox message and, when
 * SMSBroadcastReceiver.getCode finds a four-digit code in it, posting that code to the handler.
 */
package cn.valmevex.mydoctor.utils.tools;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

/**
 * Watches content://sms/: when a message arrives, sends the handler a Message with what 1 and the
 * 4-digit code of the newest inbox SMS under "code".
 */
public class SMSContentObserver extends ContentObserver {
    private final Context context;
    private final Handler handler;

    public SMSContentObserver(Context context, Handler handler) {
        // Passing the handler to super makes onChange run on the handler's thread.
        super(handler);
        this.context = context;
        this.handler = handler;
    }

    @Override
    public void onChange(boolean selfChange) {
        // Sorting by date descending and reading only the first row takes the newest message; only
        // the body column is fetched.
        Cursor cursor = context.getContentResolver().query(Uri.parse("content://sms/inbox"),
                new String[]{"body"}, null, null, "date desc");
        if (cursor == null) {
            return;
        }
        String code = cursor.moveToFirst() ? SMSBroadcastReceiver.getCode(cursor.getString(0)) : null;
        // The cursor is closed whether or not a code was found, before any message is sent.
        cursor.close();
        if (code != null) {
            Message msg = handler.obtainMessage(1);
            Bundle data = new Bundle();
            data.putString("code", code);
            msg.setData(data);
            msg.sendToTarget();
        }
    }
}
