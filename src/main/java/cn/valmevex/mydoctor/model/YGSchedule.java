package cn.valmevex.mydoctor.model;

import java.util.Date;
import java.util.List;

import cn.valmevex.mydoctor.framework.Entity;

/** When a doctor sees patients: on a date, or weekly on a weekday. */
public class YGSchedule extends Entity {

    public Date date;

    /** -1: no weekday. */
    public int weekday = -1;

    /** Slots: 1 morning, 2 afternoon, 3 evening. */
    public List<Integer> time;

    public YGDoctor doctor;

    public YGHospital hospital;

    public YGDepartment department;

    public List<YGDepartment> departments;
}
