/*
 * Reacts to a hang-up broadcast by creating or cancelling an appointment through two abstract
 * methods that a subclass supplies. onReceive accepts only HANG_UP_ACTION and reads every extra
 * first. It then chooses a method by the appointment extra, matched against the lowercase strings
 * that AppointmentType.toString returns. Create receives the date, the time-slot count, the entity
 * name, the JSON and both department and hospital pairs, while cancel receives only the entity
 * name and JSON. The entity and JSON key strings equal those in DataReceiver, so one intent can
 * carry them for both receivers.
 */
package cn.valmevex.mydoctor.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * <code>PhoneStateReceiver</code>是通话状态改变时所要执行动作的抽象类.
 */
public abstract class PhoneStateReceiver extends BroadcastReceiver {

    //广播Action常量,标记的是电话挂断事件.
    public static final String HANG_UP_ACTION = "phone_hang_up_action";

    //Intent传递键值对的key,使用了多次,因此有统一的常量.
    public static final String INTENT_ENTITY_KEY = "intent_entity_key";

    //Intent传递键值对的key,是处理后的json.
    public static final String INTENT_JSON_KEY = "intent_json_key";

    //Intent传递键值对的key,表示科室实体.
    public static final String INTENT_DEPARTMENT_ENTITY_KEY = "intent_department_entity_key";

    //Intent传递键值对的key,表示医院实体.
    public static final String INTENT_HOSPITAL_ENTITY_KEY = "intent_hospital_entity_key";

    //Intent传递键值对的key,表示日期,是具体某一天.
    public static final String INTENT_DATE_KEY = "intent_date_key";

    //Intent传递键值对的key,表示这个时间段数量.
    public static final String INTENT_DETAIL_TIME_KEY = "intent_detail_time_key";

    //Intent传递键值对的key,对于创建和取消都会使用,表示的是挂断时的操作,取值见AppointmentType.
    public static final String INTENT_APPOINTMENT_KEY = "intent_appointment_key";

    //Intent传递键值对的key,表示的是提交服务器的科室.
    public static final String INTENT_APPOINTMENT_DEPARTMENT_KEY = "intent_appointment_department_key";

    //Intent传递键值对的key,表示的是提交服务器的医院.
    public static final String INTENT_APPOINTMENT_HOSPITAL_KEY = "intent_appointment_hospital_key";

    /**
     * 广播接收器接收信息.
     * @param context 广播接收器的上下文.
     * @param intent 广播接收器绑定的Intent实例.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(HANG_UP_ACTION)) {
            //挂断电话后的处理.
            String date = intent.getStringExtra(INTENT_DATE_KEY);
            // This value must be the enum's toString text, for example "create", not its name
            // "Create"; any other text leads to no call at all.
            String appointment = intent.getStringExtra(INTENT_APPOINTMENT_KEY);
            String entityName = intent.getStringExtra(INTENT_ENTITY_KEY);
            String department = intent.getStringExtra(INTENT_DEPARTMENT_ENTITY_KEY);
            String hospital = intent.getStringExtra(INTENT_HOSPITAL_ENTITY_KEY);
            // An absent time-slot count is read as 0.
            int detailTime = intent.getIntExtra(INTENT_DETAIL_TIME_KEY, 0);
            String json = intent.getStringExtra(INTENT_JSON_KEY);
            String appointmentDepartment = intent.getStringExtra(INTENT_APPOINTMENT_DEPARTMENT_KEY);
            String appointmentHospital = intent.getStringExtra(INTENT_APPOINTMENT_HOSPITAL_KEY);

            // All extras are read before this test, even though the cancel branch uses only
            // entityName and json.
            if (appointment.equals(AppointmentType.Create.toString())) {
                //创建预约.
                createAppointment(date, detailTime, entityName, json, department,
                        appointmentDepartment, hospital, appointmentHospital);
            } else if (appointment.equals(AppointmentType.Cancel.toString())) {
                //取消预约.
                cancelAppointment(entityName, json);
            }
        }
    }

    //创建预约请求.
    public abstract void createAppointment(String date, int detailTime, String entityName,
                                           String json, String department,
                                           String appointmentDepartment,
                                           String hospital, String appointmentHospital);

    //取消预约.
    public abstract void cancelAppointment(String entityName, String json);

    //实体类型名称.
    public class EntityType {
        public static final String SCHEDULE_TYPE = "Schedule";
        public static final String APPOINTMENT_TYPE = "Appointment";
        public static final String DEPARTMENT_TYPE = "Department";
        public static final String HOSPITAL_TYPE = "Hospital";
    }

    //挂断时的操作类型,Create为创建预约,Cancel为取消预约.
    public enum AppointmentType {
        /**
         * The constructor argument becomes the value that senders put in the appointment extra and
         * that onReceive compares against.
         */
        Create("create"),
        Cancel("cancel");

        public String type;

        AppointmentType(String type) {
            this.type = type;
        }

        /**
         * Overriding toString makes it differ from name(): Cancel.toString() is "cancel" while
         * Cancel.name() is "Cancel", so the match in onReceive depends on this method.
         */
        public String toString() {
            return type;
        }
    }
}
