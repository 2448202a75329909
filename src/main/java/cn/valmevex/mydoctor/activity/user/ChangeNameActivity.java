/*
 * Edits the user's nickname. initData keeps a reference to the application's user object and
 * records its current nickname as the saved value. The complete label trims the field to reject
 * blank input, writes the text into the user object and PUTs the whole object. Only onSuccess
 * moves the saved value forward and stores it in preferences. onDestroy writes the saved value
 * back, so an unsaved edit does not stay in the shared object.
 */
package cn.valmevex.mydoctor.activity.user;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.valmevex.mydoctor.R;
import cn.valmevex.mydoctor.application.ValmevexApplication;
import cn.valmevex.mydoctor.framework.BaseActivity;
import cn.valmevex.mydoctor.framework.HTTPResponseListener;
import cn.valmevex.mydoctor.framework.PUTTRequest;
import cn.valmevex.mydoctor.model.YGUser;
import cn.valmevex.mydoctor.utils.tools.SharePreHelper;

import com.baidu.mobstat.StatService;
import com.umeng.analytics.MobclickAgent;

public class ChangeNameActivity extends BaseActivity implements OnClickListener {

	private EditText nickname_edt;

	private ImageButton imagebtn;

	private SharePreHelper spHelper;
	
	private YGUser ygUser;
	
	private TextView warn_tv;

	private String savedNickName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initView must run before initData, which writes into nickname_edt.
		initView();
		initData();
		initTitleView();
		addListener();
	}

	@Override
	protected int getLayoutID() {
		return R.layout.user_change_nickname;
	}

	private void initData() {
		ValmevexApplication application = ValmevexApplication.getApplication();

		spHelper = SharePreHelper.getSpHelper(this.getApplicationContext());
		
		ygUser = application.getYgUser();
		savedNickName = ygUser.nickName;
		// A null nickname shows a single space with the cursor after it, while savedNickName stays
		// null and is restored as null.
		String nickName = " ";
		if(ygUser.nickName != null){
			nickName = ygUser.nickName;
		}
		nickname_edt.setText(nickName);
		nickname_edt.setSelection(nickName.length());
	}

	private void initView() {
		mContext = this;
		nickname_edt = (EditText) findViewById(R.id.nickname);
		imagebtn = (ImageButton) findViewById(R.id.imagebtn);
		warn_tv = (TextView)findViewById(R.id.warn_tv);
	}

	private void initTitleView() {
		navigationBar.setTitle(this.getResources().getString(R.string.nickname));
		navigationBar.setBackButton(this);
		navigationBar.setRightLabel(this.getResources().getString(R.string.complete));
		navigationBar.setRightLabelClick(new OnClickListener() {

			@Override
			public void onClick(View v) {
					saveNickName();
			}
		});
	}

	private void saveNickName(){
		// Trimming only decides emptiness: "   " is rejected, while " Amy " passes and is sent
		// with its spaces.
		String nk = nickname_edt.getText().toString().trim();
		if(TextUtils.isEmpty(nk)){
			warn_tv.setText(mContext.getResources().getString(R.string.nicknamehint));
			warn_tv.setVisibility(View.VISIBLE);
			return;
		}else{
			warn_tv.setVisibility(View.GONE);
		}
		
		// The shared user object is changed before the request is sent. Unless the PUT succeeds it
		// goes back to the last saved name when this screen is destroyed; the stored preference
		// changes only on success.
		final String newNickName = nickname_edt.getText().toString();
		ygUser.nickName = newNickName;
		new PUTTRequest("/user", ygUser, new HTTPResponseListener<Object>() {

			@Override
			public void onSuccess(Object model) {

				// Moving the saved value forward stops onDestroy from undoing the change that
				// succeeded.
				savedNickName = newNickName;
				ygUser.nickName = newNickName;
				spHelper.saveNickName(newNickName);

				hideKeyBoard(nickname_edt);
				finish();
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		MobclickAgent.onPageStart("ChangeNameActivity");
		StatService.onPageStart(this, mContext.getResources().getString(R.string.nickname));
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		MobclickAgent.onPageEnd("ChangeNameActivity");
		StatService.onPageEnd(this, mContext.getResources().getString(R.string.nickname));
	}
	
	@Override
	protected void onDestroy() {
		// Runs on every destroy; after a failed or abandoned save it puts back the last saved
		// nickname.
		ygUser.nickName = savedNickName;
		super.onDestroy();
	}

	private void addListener() {
		imagebtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Hides the keyboard before closing.
		case R.id.nav_btn_left:// 返回
			hideSoftKeyboard();
			finish();
			break;
		
		case R.id.imagebtn:
			// The clear button empties the field without saving anything.
			nickname_edt.setText("");
			break;
		}
	}


}
