/*
 * Lists the user's messages and keeps them current through a broadcast receiver that lives from
 * onCreate to onDestroy. The receiver takes only refresh broadcasts sent under the app's broadcast
 * permission. It parses the message JSON and replaces the matching rows; add and remove broadcasts
 * are ignored. Each cell remembers its message so that a tap can ask the hosting
 * MessageListActivity to open it.
 */
package cn.valmevex.mydoctor.fragment;

import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.valmevex.mydoctor.R;
import cn.valmevex.mydoctor.activity.MessageListActivity;
import cn.valmevex.mydoctor.framework.Entity;
import cn.valmevex.mydoctor.framework.ListDataSource.EntityLayoutMappings;
import cn.valmevex.mydoctor.framework.ListViewCell;
import cn.valmevex.mydoctor.framework.SimpleListFragment;
import cn.valmevex.mydoctor.model.YGMessage;
import cn.valmevex.mydoctor.receiver.DataReceiver;
import cn.valmevex.mydoctor.utils.ValmevexConstants;

import com.google.gson.Gson;

/**
 * The user's messages ("/messages") in MessageListActivity; an unread one shows a dot, a tap
 * opens it there, and the row follows the message's refresh broadcast once it is read.
 */
public class MessageListFragment extends SimpleListFragment<YGMessage> {

    private final DataReceiver readReceiver = new DataReceiver() {
        @Override
        public void refreshData(String entityName, String json) {
            if (EntityType.MESSAGE_TYPE.equals(entityName)) {
                YGMessage read = new Gson().fromJson(json, YGMessage.class);
                // Does not stop at the first match, so every row with that id is replaced.
                for (int i = 0; i < dataSource.getCount(); i++) {
                    if (read.id.equals(dataSource.getItem(i).id)) {
                        dataSource.updateEntity(i, read);
                    }
                }
            }
        }

        @Override
        protected void addData(int clickNum, String entityName, String json) {
        }

        @Override
        protected void removeData(int clickNum, String entityName, String id) {
        }
    };

    public MessageListFragment() {
        super(R.layout.view_loading_timeline, R.id.loadingView, R.id.listView, true, "/messages");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With the permission argument, only senders holding
        // ValmevexConstants.PERMISSION_BROADCAST reach the receiver; the unregister in onDestroy
        // pairs with this call.
        getActivity().registerReceiver(readReceiver, new IntentFilter(DataReceiver.DATA_REFRESH_ACTION), ValmevexConstants.PERMISSION_BROADCAST, null);
    }

    @Override
    public void onDestroy() {
        getActivity().unregisterReceiver(readReceiver);
        super.onDestroy();
    }

    @Override
    protected ListViewCell getCellByEntityClass(Class<? extends Entity> entityClass) {
        return new ListViewCell<YGMessage>() {
            // Set in setup so that onItemClick opens the message this row last showed.
            private YGMessage message;

            @Override
            public void setup(Entity item, View view, int position) {
                message = (YGMessage) item;
                ((TextView) view.findViewById(R.id.tv_message_title)).setText(message.title);
                // INVISIBLE keeps the dot's space, so the row keeps the same layout whether the
                // message is read or unread.
                view.findViewById(R.id.iv_message_unread).setVisibility(message.read ? View.INVISIBLE : View.VISIBLE);
            }

            // Casts the host, so this fragment must sit in MessageListActivity.
            @Override
            public void onItemClick() {
                ((MessageListActivity) getActivity()).getMessage(message.id, false);
            }
        };
    }

    @Override
    protected void setupCellLayouts(EntityLayoutMappings mappings) {
        mappings.add(YGMessage.class, R.layout.view_cell_message);
    }
}
