/*
 * Shows the user's feedback conversation in a list and lets them send a text message, a phone
 * contact and picked images to the developers through the feedback agent library. onCreate runs
 * initTitleBar, initView and initData in that order, because initData hands msgList to the adapter
 * and then syncs. Every path that changes the conversation (typed send, image upload, sync
 * callback) posts to mHandler, which refreshes the adapter on the UI thread. Images take a longer
 * path: sendImageToDev opens the gallery, onActivityResult passes the result to getImageFromAlbum,
 * and the upload callback adds the image reply.
 */
package cn.valmevex.mydoctor.activity;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import cn.valmevex.mydoctor.R;
import cn.valmevex.mydoctor.adapter.FeedBackReplyAdapter;
import cn.valmevex.mydoctor.application.ValmevexApplication;
import cn.valmevex.mydoctor.framework.BaseActivity;
import cn.valmevex.mydoctor.model.YGUser;
import cn.valmevex.mydoctor.utils.HttpRequestUtils;
import cn.valmevex.mydoctor.utils.ToastUtils;
import cn.valmevex.mydoctor.utils.UMengImage;

import com.baidu.mobstat.StatService;
import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.FeedbackAgent;
import com.umeng.fb.SyncListener;
import com.umeng.fb.model.Conversation;
import com.umeng.fb.model.Reply;
import com.umeng.fb.model.UserInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * 意见反馈Activity
 *
 */
public class FeedBackActivity extends BaseActivity implements OnClickListener{

	private ListView msgList;
	private FeedbackAgent mAgent;
	private EditText etTel,etMsg;
	/**
	 * Default conversation whose replies the adapter displays, so adding a reply here only shows
	 * up after the adapter is notified.
	 */
	private Conversation mConversation;
	private Button sendBtn;
	private FeedBackReplyAdapter adapter ;

    private SwipeRefreshLayout mSwipeRefreshLayout;

	/**
	 * Built during construction on the main thread, so any message sent from a sync callback or
	 * the upload handler triggers notifyDataSetChanged on the UI thread; the message content is
	 * ignored.
	 */
	private Handler mHandler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			adapter.notifyDataSetChanged();
		};
	};

	
	/**
	 * Must run after initView, since setAdapter needs msgList and sync needs both adapter and
	 * mConversation assigned.
	 */
	private void initData() {
		mAgent = new FeedbackAgent(this);
		mConversation = new FeedbackAgent(this).getDefaultConversation();
		adapter = new FeedBackReplyAdapter(FeedBackActivity.this, mConversation);
		msgList.setAdapter(adapter);
		sync();
	}
	
	private void initTitleBar() {
		navigationBar.showBackButton();
		navigationBar.setTitle(mContext.getResources().getString(R.string.feed_back_title));
	}
	
	private void initView() {
		msgList = (ListView) findViewById(R.id.msgList);
		mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.mSwipeRefreshLayout);
		etTel = (EditText) findViewById(R.id.etTel);
		YGUser user = ValmevexApplication.getApplication().getYgUser();
		// Prefills the phone only when the stored value is non-empty and is not the literal text
		// "null".
		if(user!=null && !TextUtils.isEmpty(user.phoneNumber)&&!"null".equals(user.phoneNumber)){
			etTel.setText(user.phoneNumber);
		}
		sendImg = (ImageView) findViewById(R.id.sendImg);
		sendBtn = (Button) findViewById(R.id.sendBtn);
		etMsg = (EditText) findViewById(R.id.etMsg);
		// The button stays disabled until the watcher below sees text.
		sendBtn.setEnabled(false);
		sendBtn.setBackgroundResource(R.drawable.feed_back_button_out);
		sendBtn.setOnClickListener(this);
		etMsg.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Typing "a" enables the button with the "in" background and white text; clearing
				// the field, including the clear done after a send, disables it again with black
				// text.
				boolean isEmpty = s.toString().isEmpty();
				sendBtn.setEnabled(!isEmpty);
				sendBtn.setBackgroundResource(isEmpty?R.drawable.feed_back_button_out:R.drawable.feed_back_button_in);
				sendBtn.setTextColor(isEmpty?Color.BLACK:Color.WHITE);
			}
		});


        // Pull-to-refresh re-syncs; the spinner is stopped only inside onReceiveDevReply.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                sync();
            }
        });

		sendImg.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				sendImageToDev();
				// Scrolls to the last row right after the picker is launched, before any image
				// reply exists.
				msgList.setSelection(adapter.getCount());
			}
		});
		
		
	}

	private void sync(){
		// The list is refreshed at two points: when developer replies arrive, the callback stops
		// the refresh spinner and posts to mHandler; the notify after the call shows locally added
		// replies at once.
		mConversation.sync(new SyncListener() {

			@Override
			public void onSendUserReply(List<Reply> list) {
			}

			@Override
			public void onReceiveDevReply(List<Reply> list) {

                mSwipeRefreshLayout.setRefreshing(false);

				mHandler.sendMessage(new Message());
				if(list != null && list.size() < 1){
				}
			}

		});
		adapter.notifyDataSetChanged();
		
	}
	
	/*
	 * 更新用户资料
	 */
	private void updateUserInfo() {
		// Reuses the stored user info and contact map when present, or creates new ones, then
		// overwrites the "phone" entry with the current field text.
		UserInfo info = mAgent.getUserInfo();
		if (info == null) {
			info = new UserInfo();
		}
		Map<String, String> contact = info.getContact();
		if (contact == null) {
			contact = new HashMap<String, String>();
		}
		contact.put("phone", etTel.getText().toString());
		info.setContact(contact);
		mAgent.setUserInfo(info);
		// The upload runs on its own thread, off the UI thread, with a new thread on each send.
		new Thread(new Runnable() {
			@Override
			public void run() {
				mAgent.updateUserInfo();
			}
		}).start();
	}
	
	/**
	 * Matched in getImageFromAlbum so only results from the gallery picker are handled.
	 */
	private static final int REQUEST_CODE = 0x01;
	private ImageView sendImg;
	public void getImageFromAlbum(int requestCode, int resultCode, Intent data) {
		// Cancelled picks, other request codes and a null result intent are ignored.
		if (resultCode == RESULT_OK && requestCode == REQUEST_CODE) {
			if (data == null) {
				return;
			}
			Uri uri = data.getData();
			if(UMengImage.checkData(FeedBackActivity.this, uri)){
				// The uploaded file is named "R" plus a random UUID; the handler reads the "path"
				// value from the result bundle and adds it as an "image_reply" with empty text.
				UMengImage.uploadImage(this, uri, "R" + UUID.randomUUID().toString(), new Handler(){
					public void handleMessage(android.os.Message msg) {
						super.handleMessage(msg);
						String url = msg.getData().getString("path");
						mConversation.addUserReply("", url, "image_reply", -1.0F);
						mHandler.sendMessage(new Message());
					}
				});
			}else{
				// An image rejected by checkData only produces a toast and nothing is uploaded.
				ToastUtils.show(FeedBackActivity.this,getResources().getString(R.string.uploadpicerror));
			}
		}
	}

	@Override
	protected int getLayoutID() {
		return R.layout.activity_feed_back;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		getImageFromAlbum(requestCode, resultCode, data);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.sendBtn:
			String tel = etTel.getText().toString();
			
			// Without a network nothing is sent and the typed text stays in the field.
			if(HttpRequestUtils.CheckNetWork()){
				updateUserInfo();
				String msg = etMsg.getText().toString();
				// Clearing fires the text watcher, which disables the send button again.
				etMsg.getEditableText().clear();
				if(!TextUtils.isEmpty(msg)){
					mConversation.addUserReply(msg);
					mHandler.sendMessage(new Message());
					// Syncs right after adding the reply locally, so the new message is sent and
					// any developer replies are fetched.
					sync();
				}
			}
			
			break;

		default:
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initTitleBar();
		initView();
		initData();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		MobclickAgent.onPageEnd("FeedBackActivity");
		StatService.onPageEnd(this, mContext.getResources().getString(R.string.feed_back_title));
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		MobclickAgent.onPageStart("FeedBackActivity");
		StatService.onPageStart(this, mContext.getResources().getString(R.string.feed_back_title));
	}

	
	public void sendImageToDev() {
		// Opens the system picker on external images; the result returns through onActivityResult
		// with REQUEST_CODE.
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(intent, REQUEST_CODE);

	}
}
