/*
 * Shows a full-screen overlay with no title bar that closes when the circle image or the "know"
 * text is tapped. Only the circle tap sets RESULT_OK, so the activity that opened it can tell the
 * two exits apart. Back is swallowed, so those two taps are the only way out.
 */
package cn.valmevex.mydoctor.activity;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.valmevex.mydoctor.R;
import cn.valmevex.mydoctor.framework.BaseActivity;

/**
 * 首页遮罩
 */
public class HomeMaskActivity extends BaseActivity implements
		OnClickListener {

	LinearLayout llMask;
	ImageView ivMaskCircle;
	TextView tvMaskKnow;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Android requires window features to be requested before content is added, which is why
		// this runs ahead of super.onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		initTitleBar();
		initView();
	}

	@Override
	protected int getLayoutID() {
		return R.layout.activity_home_mask;
	}

	private void initTitleBar() {
	}

	private void initView() {
		llMask = (LinearLayout) findViewById(R.id.ll_mask);
		ivMaskCircle = (ImageView) findViewById(R.id.iv_mask_circle);
		tvMaskKnow = (TextView) findViewById(R.id.tv_mask_know);

		// The mask background has no case in onClick, so tapping it leaves the overlay open. Only
		// the two views below finish it.
		llMask.setOnClickListener(this);
		tvMaskKnow.setOnClickListener(this);
		ivMaskCircle.setOnClickListener(this);
	}

	private void hideMask() {
		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_mask_circle:
			this.setResult(RESULT_OK);
			hideMask();
			break;
		case R.id.tv_mask_know:
			hideMask();
			break;
		}
	}
	
	/**
	 * Empty on purpose: Back neither finishes the overlay nor sets a result.
	 */
	@Override
	public void onBackPressed() {
	}

}
