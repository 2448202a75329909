/*
 * Builds a schedule, hospital and department only from the intent's extras and shows them as the
 * booking to read out. It then listens to the call state through the telephony service. The
 * hang-up callback packs the three models as JSON into one broadcast, each with its entity type
 * and with the date and time beside them, and then finishes. onDestroy stops the listening that
 * onCreate started.
 */
package cn.valmevex.mydoctor.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import cn.valmevex.mydoctor.R;
import cn.valmevex.mydoctor.framework.BaseActivity;
import cn.valmevex.mydoctor.framework.JSON;
import cn.valmevex.mydoctor.listener.PhoneCallListener;
import cn.valmevex.mydoctor.model.YGDepartment;
import cn.valmevex.mydoctor.model.YGDoctor;
import cn.valmevex.mydoctor.model.YGHospital;
import cn.valmevex.mydoctor.model.YGSchedule;
import cn.valmevex.mydoctor.receiver.PhoneStateReceiver;
import cn.valmevex.mydoctor.utils.DateUtils;

import java.util.ArrayList;

/**
 * Shown during a booking call: the doctor, hospital, department, day and time to tell the
 * hospital. When the call ends it broadcasts the hang-up with that booking, so the doctor screen
 * can offer to record the appointment, and closes.
 */
public class OrderNumberActivity extends BaseActivity {

    /**
     * Kept as fields so onDestroy can unregister the same listener from the same manager.
     */
    private TelephonyManager telephonyManager;
    private PhoneCallListener callListener;

    @Override
    protected int getLayoutID() {
        return R.layout.activity_order_number;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        navigationBar.showBackButton();
        navigationBar.setTitle(getString(R.string.doctors_order_title));
        Intent intent = getIntent();
        final String date = intent.getStringExtra("date");
        // The slot number: 1, 2 and 3 stand for morning, afternoon and evening; 0 when the extra
        // is missing.
        final int time = intent.getIntExtra("time", 0);
        // No network call is made: each field comes straight from an extra. The schedule holds one
        // time, this call's slot.
        final YGSchedule schedule = new YGSchedule();
        schedule.id = intent.getStringExtra("scheduleId");
        schedule.doctor = new YGDoctor();
        schedule.doctor._type = "Doctor";
        schedule.doctor.id = intent.getStringExtra("docId");
        schedule.doctor.name = intent.getStringExtra("docName");
        // The date extra must be in yyyy-MM-dd form, the pattern used to parse it here.
        schedule.date = DateUtils.getDateFromStr(date, "yyyy-MM-dd");
        schedule.time = new ArrayList<Integer>();
        schedule.time.add(time);
        final YGHospital hospital = new YGHospital();
        hospital._type = "Hospital";
        hospital.id = intent.getStringExtra("hospitalID");
        hospital.name = intent.getStringExtra("hospitalName");
        hospital.shortName = intent.getStringExtra("shortName");
        final YGDepartment department = new YGDepartment();
        department._type = "Department";
        department.id = intent.getStringExtra("deptId");
        department.name = intent.getStringExtra("deptName");

        // Slot 2 picks slotNames[1], the afternoon text; any value outside 1..3, such as the
        // missing-extra 0, leaves the slot text empty.
        int[] slotNames = {R.string.morning, R.string.afternoon, R.string.evening};
        ((TextView) findViewById(R.id.tv_doctor)).setText(getString(R.string.doctors_order_doctor, schedule.doctor.name));
        ((TextView) findViewById(R.id.tv_hospital)).setText(getString(R.string.doctors_order_hospital, hospital.shortName));
        ((TextView) findViewById(R.id.tv_department)).setText(getString(R.string.doctors_order_department, department.name));
        ((TextView) findViewById(R.id.tv_date)).setText(getString(R.string.doctors_order_date, date,
                time >= 1 && time <= 3 ? getString(slotNames[time - 1]) : ""));

        // Of the callbacks, only onOutHospitality does anything; the others are left empty.
        callListener = new PhoneCallListener(new PhoneCallListener.OnPhoneStateChangedListener() {
            @Override
            public void onOutHospitality() {
                // The Create type tells the receiver this call was for a new booking. The raw date
                // string and slot go along with the JSON.
                Intent hangUp = new Intent(PhoneStateReceiver.HANG_UP_ACTION);
                hangUp.putExtra(PhoneStateReceiver.INTENT_APPOINTMENT_KEY, PhoneStateReceiver.AppointmentType.Create.toString());
                hangUp.putExtra(PhoneStateReceiver.INTENT_DATE_KEY, date);
                hangUp.putExtra(PhoneStateReceiver.INTENT_DETAIL_TIME_KEY, time);
                hangUp.putExtra(PhoneStateReceiver.INTENT_ENTITY_KEY, PhoneStateReceiver.EntityType.SCHEDULE_TYPE);
                hangUp.putExtra(PhoneStateReceiver.INTENT_JSON_KEY, JSON.toJSONWithTime(schedule));
                hangUp.putExtra(PhoneStateReceiver.INTENT_DEPARTMENT_ENTITY_KEY, PhoneStateReceiver.EntityType.DEPARTMENT_TYPE);
                hangUp.putExtra(PhoneStateReceiver.INTENT_APPOINTMENT_DEPARTMENT_KEY, JSON.toJSONWithTime(department));
                hangUp.putExtra(PhoneStateReceiver.INTENT_HOSPITAL_ENTITY_KEY, PhoneStateReceiver.EntityType.HOSPITAL_TYPE);
                hangUp.putExtra(PhoneStateReceiver.INTENT_APPOINTMENT_HOSPITAL_KEY, JSON.toJSONWithTime(hospital));
                // The broadcast is sent before finish, so the booking still goes out as the screen
                // closes.
                sendBroadcast(hangUp);
                finish();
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
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Registered only after the views and models are ready, since the callback captures
        // schedule, department and hospital.
        telephonyManager.listen(callListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    @Override
    protected void onDestroy() {
        // Pairs with the listen in onCreate; without it the telephony service would keep calling
        // into the destroyed screen.
        telephonyManager.listen(callListener, PhoneStateListener.LISTEN_NONE);
        super.onDestroy();
    }
}
