/*
 * Names the keys and values found in push notification payloads, plus the broadcast action string
 * used when a message arrives. CATEGORY, MODEL and MODEL_ID are key names, and the fields prefixed
 * CATEGORY_TYPE_, MODEL_TYPE_ and MESSAGE_TYPE_ are the string values grouped under them. Every
 * field is non-final, so any code can reassign them.
 */
package cn.valmevex.mydoctor.configs;

public class NotificationConfig {
    public static String PUSH_TYPE = "notification";
    /**
     * Action string namespaced with the app package.
     */
    public static String MESSAGE_RECEIVE_ACTION = "cn.valmevex.mydoctor.MESSAGE_RECEIVED_ACTION";
    public static String CATEGORY = "category";
    public static String CATEGORY_TYPE_MESSAGE = "message";
    public static String CATEGORY_TYPE_WEB = "web";
    public static String WEB_URL_KEY = "url";
    public static String CATEGORY_TYPE_UPDATE = "update";
    public static String MODEL = "model";
    /**
     * Capitalised, unlike MESSAGE_TYPE_APPOINTMENT, so the two differ under a case-sensitive
     * comparison.
     */
    public static String MODEL_TYPE_APPOINTMENT = "Appointment";
    public static String MODEL_TYPE_INSURANCE_ITEM = "InsuranceItem";
    public static String MODEL_TYPE_MESSAGE = "Message";
    public static String MODEL_TYPE_MEDICAL_RECORD = "MedicalRecord";
    /**
     * Lowercase, unlike the other MODEL_TYPE_ values.
     */
    public static String MODEL_TYPE_WKT = "wkt";
    public static String MODEL_TYPE_WKT_STATUS = "status";
    public static String MODEL_ID = "modelId";
    public static String MESSAGE_TYPE_TITLE = "title";
    public static String MESSAGE_TYPE_HOSPITAL = "hospital";
    public static String MESSAGE_TYPE_DOCTOR = "doctor";
    public static String MESSAGE_TYPE_MESSAGE = "message";
    public static String MESSAGE_TYPE_WEB = "web";
    public static String MESSAGE_TYPE_UPDATE = "update";
    public static String MESSAGE_TYPE_APPOINTMENT = "appointment";
    public static String MESSAGE_TYPE_INSURANCE_ITEM = "insuranceItem";
}
