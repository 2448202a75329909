/*
 * Shows one chat conversation and sends text messages into it. onCreate reads the intent to choose
 * between a class group and the customer-service feedback chat, and it sets the chat id, title,
 * navigation labels and notice panel to match. Each onResume reloads every message of that
 * conversation into MessageAdapter. A send goes through EMChatManager, and its callbacks switch to
 * the UI thread to clear the input and reload, or to show a failure toast. The navigation labels
 * open group settings or group management and pass the "weGroupID" extra through unchanged.
 */
package cn.valmevex.mydoctor.easemob.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.valmevex.mydoctor.R;
import cn.valmevex.mydoctor.activity.weclass.GroupManageActivity;
import cn.valmevex.mydoctor.activity.weclass.GroupSettingActivity;
import cn.valmevex.mydoctor.easemob.configs.EaseMobConfig;
import cn.valmevex.mydoctor.framework.BaseActivity;
import cn.valmevex.mydoctor.utils.NoticeUtils;
import cn.valmevex.mydoctor.utils.ToastUtils;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;

/**
 * A chat: the messages of the conversation are listed and a text is sent. Without extras it is the
 * feedback chat with customer service; chatType 2 is a class group (groupId is its chat id).
 */
public class ChatActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * chatType defaults to 1 when missing, so any value other than 2 is treated as the feedback
	 * chat.
	 */
	private static final int CHAT_TYPE_GROUP = 2;

	/**
	 * The conversation id: the group's chat id, or EaseMobConfig.CUSTOMER_SERVICE_ID for feedback.
	 */
	private String toChatId;
	private boolean isGroup;
	private MessageAdapter adapter;
	private EditText etMessage;

	@Override
	protected int getLayoutID() {
		return R.layout.activity_chat;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		isGroup = intent.getIntExtra("chatType", 1) == CHAT_TYPE_GROUP;
		navigationBar.showBackButton();
		if (isGroup) {
			toChatId = intent.getStringExtra("groupId");
			navigationBar.setTitle(intent.getStringExtra("GroupName"));
			navigationBar.setRightLabel(getString(R.string.menu_setting));
			navigationBar.setRightLabelClick(this);
			// Only admins get the management label; without the extra it defaults to false.
			if (intent.getBooleanExtra("WktIsAdminKey", false)) {
				navigationBar.setLeftLabel(getString(R.string.group_manage));
				navigationBar.setLeftLabelClick(this);
			}
			String noticeTitle = intent.getStringExtra("GroupChatNoticeTitleKey");
			String noticeContent = intent.getStringExtra("GroupChatNoticeContentKey");
			// The notice panel appears if either the title or the content is non-empty; otherwise
			// it keeps its layout visibility.
			if (!TextUtils.isEmpty(noticeTitle) || !TextUtils.isEmpty(noticeContent)) {
				findViewById(R.id.ll_group_notice).setVisibility(View.VISIBLE);
				((TextView) findViewById(R.id.tv_notice_title)).setText(noticeTitle);
				((TextView) findViewById(R.id.tv_notice_content)).setText(noticeContent);
			}
		} else {
			toChatId = EaseMobConfig.CUSTOMER_SERVICE_ID;
			navigationBar.setTitle(getString(R.string.label_feedback));
		}
		etMessage = (EditText) findViewById(R.id.et_message);
		findViewById(R.id.btn_send).setOnClickListener(this);
		adapter = new MessageAdapter(this);
		((ListView) findViewById(R.id.lv_messages)).setAdapter(adapter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Opening the feedback chat clears the feedback notice; group chats leave it alone.
		if (!isGroup) {
			NoticeUtils.hideFeedBackNotice();
		}
		// Reloading on every resume picks up messages that arrived while the screen was hidden.
		refreshMessages();
	}

	private void refreshMessages() {
		// Clearing first makes the adapter mirror the conversation exactly instead of appending
		// duplicates.
		adapter.clear();
		adapter.addAll(EMChatManager.getInstance().getConversation(toChatId).getAllMessages());
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_send) {
			// Trimming means a message of only spaces counts as empty and is not sent.
			sendText(etMessage.getText().toString().trim());
		} else if (v.getId() == R.id.nav_btn_right_label) {
			Intent intent = new Intent(this, GroupSettingActivity.class);
			intent.putExtra("groupId", toChatId);
			intent.putExtra("weGroupID", getIntent().getStringExtra("weGroupID"));
			startActivity(intent);
		} else if (v.getId() == R.id.nav_btn_left_label) {
			Intent intent = new Intent(this, GroupManageActivity.class);
			intent.putExtra("weGroupID", getIntent().getStringExtra("weGroupID"));
			startActivity(intent);
		}
	}

	private void sendText(String text) {
		if (TextUtils.isEmpty(text)) {
			return;
		}
		EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
		// Messages are left at the SDK's default chat type unless this is a group.
		if (isGroup) {
			message.setChatType(EMMessage.ChatType.GroupChat);
		}
		message.addBody(new TextMessageBody(text));
		message.setReceipt(toChatId);
		EMChatManager.getInstance().sendMessage(message, new EMCallBack() {
			@Override
			public void onSuccess() {
				// The SDK reports back through this callback, and the views are touched only
				// inside runOnUiThread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The input is cleared only on success, so a failed message stays in the
						// box to retry.
						etMessage.setText("");
						refreshMessages();
					}
				});
			}

			@Override
			public void onError(int code, String message) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						ToastUtils.showFailure(mContext, getString(R.string.chat_send_fail));
					}
				});
			}

			@Override
			public void onProgress(int progress, String status) {
			}
		});
	}

	/** One row per message: the sender and the text; the user's own messages on the right. */
	private static class MessageAdapter extends ArrayAdapter<EMMessage> {
		MessageAdapter(Context context) {
			super(context, R.layout.item_chat_message);
		}

		/**
		 * Rows are reused through convertView; every field is set on each call so no old content
		 * stays.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LinearLayout row = (LinearLayout) (convertView == null
					? View.inflate(getContext(), R.layout.item_chat_message, null) : convertView);
			EMMessage message = getItem(position);
			// A message counts as the user's own when its sender equals the logged-in chat
			// account; that flips gravity and bubble.
			boolean mine = message.getFrom().equals(EMChatManager.getInstance().getCurrentUser());
			row.setGravity(mine ? Gravity.RIGHT : Gravity.LEFT);
			((TextView) row.findViewById(R.id.tv_from)).setText(message.getFrom());
			TextView text = (TextView) row.findViewById(R.id.tv_text);
			// Non-text bodies show an empty text rather than failing the cast.
			text.setText(message.getBody() instanceof TextMessageBody
					? ((TextMessageBody) message.getBody()).getMessage() : "");
			text.setBackgroundResource(mine ? R.drawable.chat_bubble_sent : R.drawable.views_dialog_bg);
			return row;
		}
	}
}
