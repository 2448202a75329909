/*
 * Hosts a CommentListFragment for either a hospital or a doctor, chosen by the intent's isHospital
 * and id extras. initData reads both extras before initCommentListFragment passes them to
 * CommentListFragment.newInstance, so that order matters. The fragment is placed in the container
 * under the tag LIST.
 */
package cn.valmevex.mydoctor.activity;

import android.content.Intent;
import android.os.Bundle;

import cn.valmevex.mydoctor.R;
import cn.valmevex.mydoctor.fragment.CommentListFragment;
import cn.valmevex.mydoctor.framework.BaseActivity;
import cn.valmevex.mydoctor.model.YGDoctor;
import cn.valmevex.mydoctor.model.YGHospital;

import com.baidu.mobstat.StatService;
import com.umeng.analytics.MobclickAgent;

public class CommentListActivity extends BaseActivity {

	CommentListFragment commentListFragment;
	public boolean isHospital;
	public String id;
	private YGDoctor mYGDoctor;
	private YGHospital mYGHospital;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		initTitleBar();
		initData();
		initCommentListFragment();
	}

	private void initCommentListFragment() {
		commentListFragment = CommentListFragment.newInstance(isHospital, id);
		// commitAllowingStateLoss lets the transaction commit even after the activity state has
		// been saved, but then the change may not survive a state restore.
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.fl_comment_list_container, commentListFragment, "LIST").commitAllowingStateLoss();
	}

	private void initData() {

		Intent intent = getIntent();
		// Defaults to false, so a missing flag is treated as a doctor; a missing id leaves id null
		// in both branches.
		isHospital = intent.getBooleanExtra("isHospital", false);
		if (isHospital) {
			id = intent.getStringExtra("id");
			mYGHospital = new YGHospital();
			mYGHospital.id = id;
		} else {
            id = intent.getStringExtra("id");
            mYGDoctor = new YGDoctor();
			mYGDoctor.id = id;

		}

	}

	private void initTitleBar() {
		navigationBar.showBackButton();
		navigationBar.setTitle(mContext.getResources().getString(
				R.string.comment));

	}

	@Override
	protected int getLayoutID() {
		return R.layout.activity_comment_list;
	}

	/**
	 * Only the Umeng session is paused here, with no Umeng page end, while Baidu ends the page
	 * under its title.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		StatService.onPageEnd(this,
				mContext.getResources().getString(R.string.comment));
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		StatService.onPageStart(this,
				mContext.getResources().getString(R.string.comment));
	}

}
