/*
 * Binds an appointment to its row, turning the two known states into local strings and the day and
 * slot into one line. On a tap it registers a call-state listener and opens the dialer on the
 * hospital's number. When the hang-up callback fires, the listener removes itself and broadcasts a
 * Cancel with the appointment as JSON. The listener is registered before the dialer starts, so the
 * call's state changes reach it.
 */
package cn.valmevex.mydoctor.cell;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.valmevex.mydoctor.R;
import cn.valmevex.mydoctor.framework.Entity;
import cn.valmevex.mydoctor.framework.JSON;
import cn.valmevex.mydoctor.framework.ListViewCell;
import cn.valmevex.mydoctor.listener.PhoneCallListener;
import cn.valmevex.mydoctor.model.YGAppointment;
import cn.valmevex.mydoctor.receiver.PhoneStateReceiver;
import cn.valmevex.mydoctor.utils.DateUtils;

/**
 * One appointment: doctor, state, hospital, department, and the day with its part (time 1, 2, 3:
 * morning, afternoon, evening). A tap calls the hospital; the hang-up is broadcast as a cancel of
 * this appointment, which the list then offers.
 */
public class AppointmentCell extends ListViewCell<YGAppointment> {

    private final Context context;
    /**
     * Overwritten by every setup, since one cell serves many rows in turn.
     */
    private YGAppointment appointment;
    /**
     * A field so the callback can unregister this same listener from inside itself.
     */
    private PhoneCallListener callListener;

    public AppointmentCell(Context context) {
        this.context = context;
    }

    @Override
    public void setup(Entity item, View view, int position) {
        appointment = (YGAppointment) item;
        ((TextView) view.findViewById(R.id.tv_doctor_name)).setText(appointment.doctorName);
        String state = appointment.state;
        // Only "confirm" and "canceled" are translated; any other state is shown as the raw
        // string.
        if ("confirm".equals(state)) {
            state = context.getString(R.string.appointment_state_confirm);
        } else if ("canceled".equals(state)) {
            state = context.getString(R.string.appointment_state_canceled);
        }
        ((TextView) view.findViewById(R.id.tv_appointment_state)).setText(state);
        ((TextView) view.findViewById(R.id.tv_hospital_name)).setText(appointment.hospitalName);
        ((TextView) view.findViewById(R.id.tv_department_name)).setText(appointment.departmentName);
        // A null date gives an empty day. Slot 3 appends a space and the evening string; slots
        // outside 1..3 add nothing.
        String date = appointment.date == null ? "" : DateUtils.dateFormat(appointment.date, "yyyy-MM-dd");
        int[] parts = {R.string.morning, R.string.afternoon, R.string.evening};
        if (appointment.time >= 1 && appointment.time <= 3) {
            date += " " + context.getString(parts[appointment.time - 1]);
        }
        ((TextView) view.findViewById(R.id.tv_appointment_date)).setText(date);
    }

    @Override
    public void onItemClick() {
        // With no hospital or no phone number the tap does nothing: no listener, no dialer.
        if (appointment.hospital == null || TextUtils.isEmpty(appointment.hospital.phoneNumber)) {
            return;
        }
        // Captured now, so the broadcast names the tapped appointment even if setup rebinds the
        // cell during the call.
        final YGAppointment called = appointment;
        final TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        callListener = new PhoneCallListener(new PhoneCallListener.OnPhoneStateChangedListener() {
            @Override
            public void onOutHospitality() {
                // Removing itself first means one call yields one broadcast.
                telephonyManager.listen(callListener, PhoneStateListener.LISTEN_NONE);
                Intent hangUp = new Intent(PhoneStateReceiver.HANG_UP_ACTION);
                hangUp.putExtra(PhoneStateReceiver.INTENT_APPOINTMENT_KEY, PhoneStateReceiver.AppointmentType.Cancel.toString());
                hangUp.putExtra(PhoneStateReceiver.INTENT_ENTITY_KEY, PhoneStateReceiver.EntityType.APPOINTMENT_TYPE);
                hangUp.putExtra(PhoneStateReceiver.INTENT_JSON_KEY, JSON.toJSONWithTime(called));
                context.sendBroadcast(hangUp);
            }

            @Override
            public void onOnRinging(String incomingNumber) {
            }

            @Override
            public void onOffHospitality() {
            }

            @Override
            public void onOutgoing(String outgoingNumber) {
            }

            @Override
            public void onIncomingTime() {
            }
        });
        // Runs before the new listener starts listening.
        PhoneCallListener.replaceLast(telephonyManager, callListener);
        telephonyManager.listen(callListener, PhoneStateListener.LISTEN_CALL_STATE);
        // ACTION_DIAL only opens the dialer with the number filled in; the user places the call.
        context.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + called.hospital.phoneNumber)));
    }
}
