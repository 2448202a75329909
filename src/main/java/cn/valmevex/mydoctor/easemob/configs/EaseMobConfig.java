package cn.valmevex.mydoctor.easemob.configs;

/**
 * Values the chat screens and the class-group requests share.
 */
public class EaseMobConfig {
    /** The chat account that answers the help screen's feedback chat. */
    public static final String CUSTOMER_SERVICE_ID = "service";

    /** What a class-group member request does: DEL removes a member or an admin's rights, UPGRADE makes an admin. */
    public enum GroupUserAction {
        DEL,
        UPGRADE
    }
}
