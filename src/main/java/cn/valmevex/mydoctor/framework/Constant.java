package cn.valmevex.mydoctor.framework;

/**
 * Values ListFragment matches when it is told by broadcast that entities were deleted.
 */
public class Constant {

    /** Entity type of the rows "action_entity_list_delete" removes: messages. */
    public static final int MESSAGE_STATUS_UPDATE = "cn.valmevex.mydoctor.model.YGMessage".hashCode();

    /** Entity type of the row "action_entity_deleted" removes: a message. */
    public static final int MESSAGE_CELL_TYPE = "cn.valmevex.mydoctor.model.YGMessage".hashCode();

    /** A "pstatus" that matches no row. */
    public static final String short_url_status = "short_url";
}
