package cn.valmevex.mydoctor.fragment;

import android.view.View;
import android.widget.TextView;

import cn.valmevex.mydoctor.R;
import cn.valmevex.mydoctor.activity.MessageListActivity;
import cn.valmevex.mydoctor.framework.Entity;
import cn.valmevex.mydoctor.framework.ListDataSource.EntityLayoutMappings;
import cn.valmevex.mydoctor.framework.ListViewCell;
import cn.valmevex.mydoctor.framework.SimpleListFragment;
import cn.valmevex.mydoctor.model.YGMessage;

/**
 * The user's messages ("/messages") in MessageListActivity; an unread one shows a dot, a tap
 * opens it there.
 */
public class MessageListFragment extends SimpleListFragment<YGMessage> {

    public MessageListFragment() {
        super(R.layout.view_loading_timeline, R.id.loadingView, R.id.listView, true, "/messages");
    }

    @Override
    protected ListViewCell getCellByEntityClass(Class<? extends Entity> entityClass) {
        return new ListViewCell<YGMessage>() {
            private YGMessage message;

            @Override
            public void setup(Entity item, View view, int position) {
                message = (YGMessage) item;
                ((TextView) view.findViewById(R.id.tv_message_title)).setText(message.title);
                view.findViewById(R.id.iv_message_unread).setVisibility(message.read ? View.INVISIBLE : View.VISIBLE);
            }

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
