package cn.valmevex.mydoctor.utils;

public class SMSUtils {

    /** Gets the verification code read from an incoming SMS. */
    public interface SMSBodyListener {
        void backFill(String code);
    }
}
