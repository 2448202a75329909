/*
 * Turns data-change broadcasts into calls on three abstract handlers that a subclass supplies.
 * onReceive compares the intent action with the refresh, add and remove constants. It passes on
 * the entity-name and JSON extras, plus the click number for add and remove. An action matching
 * none of them is ignored. The same JSON extra reaches refreshData as idOrJson and removeData as
 * id, so senders decide what string it carries.
 */
package cn.valmevex.mydoctor.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * <code>DataReceiver</code>是数据加载成功后处理的抽象类.
 */
public abstract class DataReceiver extends BroadcastReceiver {

    //广播Action常量,表示刷新数据.
    public static final String DATA_REFRESH_ACTION = "data_refresh_action";

    //广播Action常量,表示添加数据.
    public static final String DATA_ADD_ACTION = "data_add_action";

    //广播Action常量,表示删除数据.
    public static final String DATA_REMOVE_ACTION = "data_remove_action";

    //Intent传递键值对的key,表示传递点击数据.
    public static final String INTENT_CLICK_NUM_KEY = "intent_click_num_key";

    //表示数据实体对象类型的键值,是对数据库要操作的实体对象的名称,取值见EntityType.
    public static final String INTENT_ENTITY_KEY = "intent_entity_key";

    //表示数据的Json表述.
    public static final String INTENT_JSON_KEY = "intent_json_key";

    /**
     * 广播接收器接收信息.
     * @param context 广播接收器的上下文.
     * @param intent 广播接收器绑定的Intent实例.
     */
    public void onReceive(Context context, Intent intent) {
        // Each branch calls one handler, and the three action strings differ, so at most one
        // handler runs per broadcast.
        if (intent.getAction().equals(DATA_REFRESH_ACTION)) {
            refreshData(intent.getStringExtra(INTENT_ENTITY_KEY),
                    intent.getStringExtra(INTENT_JSON_KEY));
        } else if (intent.getAction().equals(DATA_ADD_ACTION)) {
            // A missing click-number extra arrives as 0, so a subclass cannot tell it apart from
            // an explicit 0.
            addData(intent.getIntExtra(INTENT_CLICK_NUM_KEY, 0),
                    intent.getStringExtra(INTENT_ENTITY_KEY),
                    intent.getStringExtra(INTENT_JSON_KEY));
        } else if (intent.getAction().equals(DATA_REMOVE_ACTION)) {
            removeData(intent.getIntExtra(INTENT_CLICK_NUM_KEY, 0),
                    intent.getStringExtra(INTENT_ENTITY_KEY),
                    intent.getStringExtra(INTENT_JSON_KEY));
        }
    }

    //刷新数据时的处理器.
    public abstract void refreshData(String entityName, String idOrJson);

    //添加数据时的处理器.
    protected abstract void addData(int clickNum, String entityName, String json);

    //删除数据时的处理器.
    protected abstract void removeData(int clickNum, String entityName, String id);

    //对象名称,实际上就是类型标记.
    public class EntityType {
        /**
         * HOSPITAL_TYPE holds the same "Hospital" string as
         * PhoneStateReceiver.EntityType.HOSPITAL_TYPE.
         */
        public static final String MESSAGE_TYPE = "Message";
        public static final String DOCTOR_TYPE = "Doctor";
        public static final String HOSPITAL_TYPE = "Hospital";
        public static final String COMMENT_TYPE = "Comment";
        public static final String MEDICAL_RECORD_TYPE = "MedicalRecord";
    }
}
