/*
 * Fetches one weclass by id through a GET request while a progress dialog shows. On success it
 * swaps a WeClassDetailFragment into the container, built with the slot index and the loaded
 * class. The "type" extra only matters on back, where a push-opened screen with nothing under it
 * opens home.
 */
package cn.valmevex.mydoctor.activity.weclass;

import android.os.Bundle;

import cn.valmevex.mydoctor.R;
import cn.valmevex.mydoctor.activity.HomeActivity;
import cn.valmevex.mydoctor.application.ValmevexApplication;
import cn.valmevex.mydoctor.common.Urls;
import cn.valmevex.mydoctor.configs.NotificationConfig;
import cn.valmevex.mydoctor.fragment.WeClassDetailFragment;
import cn.valmevex.mydoctor.framework.BaseActivity;
import cn.valmevex.mydoctor.framework.GETTRequest;
import cn.valmevex.mydoctor.framework.HTTPResponseListener;
import cn.valmevex.mydoctor.model.YGWkt;

import com.bratavik.framework.swordfish.network.http.VolleyError;

import java.util.List;

/**
 * One weclass, loaded by the "wktId" extra. "wktDetailTypeKey" 102 (a coming class) shows it in
 * the detail fragment's next-class slot, 100 in the current-class slot.
 */
public class WeClassDetailActivity extends BaseActivity {

	/**
	 * The wktDetailTypeKey value that selects slot 1; every other value, including the default
	 * 100, selects slot 0.
	 */
	private static final int TYPE_COMING = 102;

	private String type;

	@Override
	protected int getLayoutID() {
		return R.layout.activity_weclass_detail;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		navigationBar.setTitle(getResources().getString(R.string.home_main_tab_weclass));
		navigationBar.showBackButton();
		type = getIntent().getStringExtra("type");
		// Worked through: an extra of 102 gives 1, while 100 or no extra gives 0. Computed before
		// the request so the callback can use it.
		final int fragmentType = getIntent().getIntExtra("wktDetailTypeKey", 100) == TYPE_COMING ? 1 : 0;
		showProgressDialog(false);
		new GETTRequest(Urls.METHOD_GET_DETAIL, getIntent().getStringExtra("wktId"),
				new HTTPResponseListener<YGWkt>() {
					@Override
					public void onErrorResponse(VolleyError volleyError) {
						// The dialog is hidden on both outcomes, and before the base handler runs.
						hideProgressDialog();
						super.onErrorResponse(volleyError);
					}

					@Override
					public void onSuccess(YGWkt data) {
						hideProgressDialog();
						// A null body hides the dialog but shows nothing, leaving the tab title
						// and an empty container.
						if (data != null) {
							navigationBar.setTitle(data.name);
							// commitAllowingStateLoss lets the commit go through even if the
							// response arrives after the state was saved.
							getSupportFragmentManager().beginTransaction().replace(R.id.fl_weclass_detail,
									WeClassDetailFragment.newInstance(fragmentType, data)).commitAllowingStateLoss();
						}
					}
				});
	}

	@Override
	public void onBackPressed() {
		// Opened from a push with nothing else open: back goes home.
		List<?> activityList = ValmevexApplication.valmevexApplication.getActivitieList();
		// A size of 0 or 1 means no screen of the app lies under this one. Both the push type and
		// a non-null list must hold.
		if (NotificationConfig.PUSH_TYPE.equals(type) && activityList != null && activityList.size() <= 1) {
			pushActivity(HomeActivity.class);
		} else {
			super.onBackPressed();
		}
	}
}
