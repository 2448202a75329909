/*
 * Shows a full-screen overlay that the back key cannot dismiss. Its two buttons both send the
 * hide-pop-up broadcast and then finish, and the synchronous-setting button first opens
 * SynchronousSettingActivity.
 */
package cn.valmevex.mydoctor.activity.medicalrecord;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.valmevex.mydoctor.R;
import cn.valmevex.mydoctor.framework.BaseActivity;

public class MedicalRecordMaskActivity extends BaseActivity implements View.OnClickListener {
	
	LinearLayout llMask;
	ImageView ivMaskSynchronousSetting;
	TextView tvMaskKnow;

	@Override
	protected int getLayoutID() {
		return R.layout.medical_record_activity_mask;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Android accepts requestWindowFeature only before window content is set, so it is called
		// ahead of super.onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		
		initTitleBar();
		initView();
	}

	private void initTitleBar() {
	}

	private void initView() {
		llMask = (LinearLayout)findViewById(R.id.ll_mask_root);
		ivMaskSynchronousSetting = (ImageView)findViewById(R.id.iv_mask_synchronous_setting);
		tvMaskKnow = (TextView) findViewById(R.id.tv_mask_know);

		// The root layout's clicks fall into the default case and do nothing.
		llMask.setOnClickListener(this);
		ivMaskSynchronousSetting.setOnClickListener(this);
		tvMaskKnow.setOnClickListener(this);

	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_mask_synchronous_setting:
			// The settings screen is started before hideMask finishes this overlay, so the user
			// lands on it.
			pushActivity(SynchronousSettingActivity.class);
			hideMask();
			break;

		case R.id.tv_mask_know:
			hideMask();
			break;

		default:
			break;
		}
	}

	/**
	 * Empty on purpose in effect: the overlay closes only through hideMask.
	 */
	@Override
	public void onBackPressed() {}
	
	private void hideMask() {
		Intent intent = new Intent();
		intent.setAction("cn.valmevex.mydoctor.MEDICAL_RECORD_HIDE_POP_UP_WINDOW_ACTION");
		mContext.sendBroadcast(intent);
		finish();
	}
}
