/*
 * Joins the parts of an incoming SMS and hands the first stand-alone four-digit number to the
 * listener; SMSContentObserver reuses getCode, so both paths match codes the same way.
 */
package cn.valmevex.mydoctor.utils.tools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import cn.valmevex.mydoctor.utils.SMSUtils;

/**
 * Registered for android.provider.Telephony.SMS_RECEIVED: hands the 4-digit verification code of
 * an incoming SMS to the listener.
 */
public class SMSBroadcastReceiver extends BroadcastReceiver {
    /**
     * The lookarounds reject digits on either side, so in "ref 123456, code 4821" the six-digit
     * run is skipped and 4821 is found.
     */
    private static final Pattern CODE = Pattern.compile("(?<!\\d)\\d{4}(?!\\d)");
    private final SMSUtils.SMSBodyListener listener;

    public SMSBroadcastReceiver(SMSUtils.SMSBodyListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        SmsMessage[] messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
        if (messages == null) {
            return;
        }
        // A long SMS arrives as several parts; joining them first lets a code that lands in a
        // later part still be found.
        StringBuilder body = new StringBuilder();
        for (SmsMessage message : messages) {
            if (message != null) {
                body.append(message.getMessageBody());
            }
        }
        String code = getCode(body.toString());
        if (code != null && listener != null) {
            listener.backFill(code);
        }
    }

    /** The first group of exactly 4 digits in the text, or null. */
    static String getCode(String body) {
        // A null body matches nothing and yields null rather than throwing.
        Matcher matcher = CODE.matcher(body == null ? "" : body);
        return matcher.find() ? matcher.group() : null;
    }
}
