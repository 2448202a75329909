/*
 * Collects a business-card application (real name, gender, birthday and an uppercase romanized
 * name) and posts it to /card. onCreate loads the male and female labels first, since initData and
 * the click handlers compare text against them, then binds views and fills gender and birthday
 * from the user held by ValmevexApplication. Gender and birthday are edited through DialogFactory
 * dialogs that write straight into their TextViews. On submit, the handler reads all four values
 * back from the views and validates them in a fixed order. Only then does it check the network and
 * send the request, with a progress dialog up until the request succeeds or fails.
 */
package cn.valmevex.mydoctor.activity;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import cn.valmevex.mydoctor.R;
import cn.valmevex.mydoctor.application.ValmevexApplication;
import cn.valmevex.mydoctor.framework.BaseActivity;
import cn.valmevex.mydoctor.framework.HTTPRequestParams;
import cn.valmevex.mydoctor.framework.HTTPResponseListener;
import cn.valmevex.mydoctor.framework.POSTRequest;
import cn.valmevex.mydoctor.model.YGCard;
import cn.valmevex.mydoctor.model.YGUser;
import cn.valmevex.mydoctor.utils.DateUtils;
import cn.valmevex.mydoctor.utils.ToastUtils;
import cn.valmevex.mydoctor.view.widget.DialogFactory;
import cn.valmevex.mydoctor.view.widget.ProDialog;

import com.baidu.mobstat.StatService;
import com.bratavik.framework.swordfish.network.http.VolleyError;
import com.bratavik.framework.swordfish.util.NetWorkDetectionUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

/**
 * 申请名片
 * 
 * 
 */
public class ApplyCardActivity extends BaseActivity implements
		View.OnClickListener {

	/**
	 * Gender label read from gender_tv at submit time; compared with MALE to build the request
	 * flag.
	 */
	private String genderStr;

	private String gender;

	private EditText real_name_et;

	private String realName, birthDate, enName;

	private EditText real_name_spel_et;

	/**
	 * Localized labels set in onCreate; the gender TextView holds one of these label strings, not
	 * a code.
	 */
	private String MALE;

	private String FEMALE;

	@Override
	protected int getLayoutID() {
		return R.layout.activity_apply_card;
	}

	/**
	 * 申请名片
	 */
	@SuppressWarnings("rawtypes")
	private void ApplyCard() {
		// The params object is sent empty; every field goes in the body map.
		HTTPRequestParams params = new HTTPRequestParams();
		Map map = new HashMap();
		map.put("fullName", realName);

		map.put("birthday", birthDate);
		// Gender is sent as the string "true" when the label equals the male label and "false"
		// otherwise.
		map.put("gender", MALE.equals(genderStr) ? "true" : "false");// 性别
		map.put("enName", enName);
		map.put("phoneNumber", user.phoneNumber);
		new POSTRequest("/card", params, map,
				new HTTPResponseListener<YGCard>() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// The dialog shown at submit is dismissed on both outcomes before the rest
						// of the handling.
						proDialog.dismiss();
						super.onErrorResponse(error);
					}

					@Override
					public void onSuccess(YGCard response) {
						proDialog.dismiss();
						ToastUtils.showSuccess(mContext, mContext.getResources()
								.getString(R.string.hint_applyed));
						// A successful application closes the screen right after the success
						// toast.
						ApplyCardActivity.this.finish();

					}
				});

	}

	private Button commit_btn;

	private TextView birthday_tv;

	private TextView gender_tv;

	private DatePickerDialog.OnDateSetListener Datelistener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker datePicker, int i, int j, int k) {
			year = i;
			month = j;
			day = k;

			String date = year + "-" + (month + 1) + "-" + day;
			birthday_tv.setText(date);
			birthDate = year + "-" + (month + 1) + "-" + day;
		}
	};

	private int day;

	private int month;

	private int year;

	private YGUser user;

	private Bundle bundle = new Bundle();

	private ProDialog proDialog;

	private void changeGender() {
		// which == 1 maps to the male label and any other value to female; only the TextView
		// changes, and its text is read again at submit.
		DialogFactory.showGenderView(mContext , user.gender, new DialogFactory.OnWhichListener() {
			@Override
			public void onConfirmClick(int which) {
				String gender = which == 1 ? MALE : FEMALE;
				gender_tv.setText(gender);
			}
		});
	}

	private void initData() {
		user = ValmevexApplication.getApplication().getYgUser();
		// user.gender is a Boolean here; null and false both show the female label.
		if (user.gender != null && user.gender) {
			gender_tv.setText(MALE);
		} else {
			gender_tv.setText(FEMALE);
		}
		if (user.birthday != null) {
			// Pre-fills the birthday as yyyy-MM-dd, so a stored birthday no longer matches the
			// placeholder checked on submit.
			paramBirth = DateUtils.dateFormat(user.birthday,
					"yyyy-MM-dd");
			birthday_tv.setText(paramBirth);
		}
	}

	private void initTitleBar() {
		navigationBar.setTitle(mContext.getResources().getString(
				R.string.title_apply_card_activity));
		navigationBar.showBackButton();
	}

	private void initView() {
		commit_btn = (Button) findViewById(R.id.commit_btn);
		real_name_et = (EditText) findViewById(R.id.real_name);
		real_name_spel_et = (EditText) findViewById(R.id.real_name_spel);

		gender_tv = (TextView) findViewById(R.id.gender_tv);

		birthday_tv = (TextView) findViewById(R.id.birthday_tv);

		gender_tv.setOnClickListener(this);

		birthday_tv.setOnClickListener(this);
		commit_btn.setOnClickListener(this);

		proDialog = new ProDialog(mContext, getResources().getString(
				R.string.hint_commit_ing));

		// AllCaps uppercases typed letters and LengthFilter limits the field to 30 characters.
		real_name_spel_et.setFilters(new InputFilter[] {
				new InputFilter.AllCaps(), new InputFilter.LengthFilter(30) });
	}

	private String paramBirth;

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.gender_tv:
			changeGender();
			break;
		case R.id.birthday_tv:
			// The selectable range runs from 1 January 1900 (month index 0) to the current moment,
			// with the user's stored birthday preselected.
			Calendar cal = new GregorianCalendar(1900, 0, 1);
			Date minDate = cal.getTime();
			Date maxDate = new Date();
			DialogFactory.showChooseDateDialog(
					mContext,
					minDate,
					maxDate ,
					user.birthday,
					new DialogFactory.OnChooseDateListener() {
						@Override
						public void chooseDate(Date d) {
							Calendar cal = new GregorianCalendar();
							cal.setTime(d);
							// Calendar.MONTH is zero-based, so month holds 0 for January.
							year = cal.get(Calendar.YEAR);
							month = cal.get(Calendar.MONTH);
							day = cal.get(Calendar.DAY_OF_MONTH);
							birthday_tv.setText(DateUtils.dateFormatY_M_D(d));
							birthDate = DateUtils.dateFormatY_M_D(d);
						}

						
					});
			break;
		case R.id.commit_btn:
			realName = real_name_et.getText().toString().trim();
			genderStr = gender_tv.getText().toString().trim();

			// birthDate is re-read from the label here, replacing the value set by the date
			// dialog, so the label text is what gets sent.
			birthDate = birthday_tv.getText().toString().trim();
			enName = real_name_spel_et.getText().toString().trim();

			if (TextUtils.isEmpty(realName)) {
				ToastUtils.showWarning(mContext, getString(R.string.real_name));
			} else {
				// After trimming, the label must equal one of the two localized labels exactly.
				if (TextUtils.isEmpty(genderStr)
						|| !(MALE.equals(genderStr) || FEMALE
								.equals(genderStr))) {
					ToastUtils.showWarning(mContext, getString(R.string.gender));
				} else {
					// When no birthday has been chosen or pre-filled, the label still shows the
					// tv_month_day_year placeholder, which counts as missing.
					if (getResources().getString(R.string.tv_month_day_year)
							.equals(birthDate)) {
						ToastUtils.showWarning(mContext, getString(R.string.birthday));
					} else {
						if (TextUtils.isEmpty(enName)) {
							ToastUtils.showWarning(mContext, getString(R.string.real_name_spel));
						} else {
							// The dialog is shown before the network check and dismissed again at
							// once if no network is available.
							proDialog.show();
							boolean isNet=NetWorkDetectionUtils
									.checkNetworkAvailable(mContext); 
							if (isNet) {
								StatService.onEvent(mContext, "Card", "点击提交");// 计数事件
								ApplyCard();
							} else {
								proDialog.dismiss();
								ToastUtils.showNetFail(mContext);
							}

						}
					}

				}

			}
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// These must be read before initData and before any click, since both compare TextView
		// text against them.
		MALE = getResources().getString(R.string.male);
		FEMALE = getResources().getString(R.string.female);
		initTitleBar();
		initView();
		initData();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("ApplyCardActivity");
		MobclickAgent.onPause(this);
		StatService.onPageEnd(this,
				mContext.getResources().getString(R.string.title_apply_card_activity));
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("ApplyCardActivity");
		MobclickAgent.onResume(this);
		StatService.onPageStart(this,
				mContext.getResources().getString(R.string.title_apply_card_activity));
	}

}
