package cn.valmevex.mydoctor.model;

import java.util.Date;

import cn.valmevex.mydoctor.framework.Entity;

public class YGAppointment extends Entity {

    public YGDoctor doctor;

    public String doctorId;

    public String doctorName;

    public YGHospital hospital;

    public String hospitalId;

    public String hospitalName;

    public YGDepartment department;

    public String departmentId;

    public String departmentName;

    /** "confirm", "canceled", ... */
    public String state;

    public Date date;

    /** 1, 2, 3: morning, afternoon, evening. */
    public int time;

    public YGUser ygUser;

    public String userId;

    public String scheduleId;

    public YGAppointment() {
        // A new appointment travels as JSON to the confirm screen, which parses it by _type.
        _type = "Appointment";
    }
}
