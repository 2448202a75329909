package cn.valmevex.mydoctor.listener;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

/**
 * Turns call-state changes into the steps of one call: ringing, a ringing call answered, an
 * outgoing call (off the hook without ringing first), off the hook, and back to idle.
 */
public class PhoneCallListener extends PhoneStateListener {

    public interface OnPhoneStateChangedListener {
        /** Back to idle after a call: hung up. */
        void onOutHospitality();

        void onOnRinging(String incomingNumber);

        /** Off the hook, for either direction. */
        void onOffHospitality();

        void onOutgoing(String outgoingNumber);

        /** A ringing call was answered. */
        void onIncomingTime();
    }

    /** The listener of the last dial, from any screen: the next dial stops it, so only the last dial hears the call. */
    private static PhoneCallListener last;

    /** Stops the last dial's listener, of whichever screen, and makes next the last. */
    public static void replaceLast(TelephonyManager manager, PhoneCallListener next) {
        if (last != null) {
            manager.listen(last, LISTEN_NONE);
        }
        last = next;
    }

    private final OnPhoneStateChangedListener listener;
    private int lastState = TelephonyManager.CALL_STATE_IDLE;

    public PhoneCallListener(OnPhoneStateChangedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCallStateChanged(int state, String number) {
        switch (state) {
        case TelephonyManager.CALL_STATE_RINGING:
            listener.onOnRinging(number);
            break;
        case TelephonyManager.CALL_STATE_OFFHOOK:
            if (lastState == TelephonyManager.CALL_STATE_RINGING) {
                listener.onIncomingTime();
            } else if (lastState == TelephonyManager.CALL_STATE_IDLE) {
                listener.onOutgoing(number);
            }
            listener.onOffHospitality();
            break;
        case TelephonyManager.CALL_STATE_IDLE:
            if (lastState != TelephonyManager.CALL_STATE_IDLE) {
                listener.onOutHospitality();
            }
            break;
        }
        lastState = state;
    }
}
