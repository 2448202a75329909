package cn.valmevex.mydoctor.cell;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import cn.valmevex.mydoctor.R;
import cn.valmevex.mydoctor.framework.Entity;
import cn.valmevex.mydoctor.framework.ListViewCell;
import cn.valmevex.mydoctor.model.YGAppointment;
import cn.valmevex.mydoctor.utils.DateUtils;

/**
 * One appointment: doctor, state, hospital, department, and the day with its part (time 1, 2, 3:
 * morning, afternoon, evening).
 */
public class AppointmentCell extends ListViewCell<YGAppointment> {

    private final Context context;

    public AppointmentCell(Context context) {
        this.context = context;
    }

    @Override
    public void setup(Entity item, View view, int position) {
        YGAppointment appointment = (YGAppointment) item;
        ((TextView) view.findViewById(R.id.tv_doctor_name)).setText(appointment.doctorName);
        String state = appointment.state;
        if ("confirm".equals(state)) {
            state = context.getString(R.string.appointment_state_confirm);
        } else if ("canceled".equals(state)) {
            state = context.getString(R.string.appointment_state_canceled);
        }
        ((TextView) view.findViewById(R.id.tv_appointment_state)).setText(state);
        ((TextView) view.findViewById(R.id.tv_hospital_name)).setText(appointment.hospitalName);
        ((TextView) view.findViewById(R.id.tv_department_name)).setText(appointment.departmentName);
        String date = appointment.date == null ? "" : DateUtils.dateFormat(appointment.date, "yyyy-MM-dd");
        int[] parts = {R.string.morning, R.string.afternoon, R.string.evening};
        if (appointment.time >= 1 && appointment.time <= 3) {
            date += " " + context.getString(parts[appointment.time - 1]);
        }
        ((TextView) view.findViewById(R.id.tv_appointment_date)).setText(date);
    }
}
