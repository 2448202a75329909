/*
 * Shows the logged-in user's membership card and a list of sale items for one hospital. onCreate
 * must run initView, then initData, then initTitleBar: initData fills hosName and the widgets that
 * the title and card code use. initData parses card and sales JSON from the intent. It then shows
 * the card, taken from the intent or fetched from "/card", and adds one row per sale. The create
 * button sends the user to login, phone binding or card application, depending on their account
 * state.
 */
package cn.valmevex.mydoctor.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.valmevex.mydoctor.R;
import cn.valmevex.mydoctor.activity.user.BindPhoneNumberActivity;
import cn.valmevex.mydoctor.activity.user.LoginActivity;
import cn.valmevex.mydoctor.application.ValmevexApplication;
import cn.valmevex.mydoctor.framework.BaseActivity;
import cn.valmevex.mydoctor.framework.ColorUtils;
import cn.valmevex.mydoctor.framework.GETTRequest;
import cn.valmevex.mydoctor.framework.HTTPRequestParams;
import cn.valmevex.mydoctor.framework.HTTPResponseListener;
import cn.valmevex.mydoctor.framework.JSON;
import cn.valmevex.mydoctor.model.YGCard;
import cn.valmevex.mydoctor.model.YGSale;
import cn.valmevex.mydoctor.model.YGUser;
import cn.valmevex.mydoctor.utils.StringsUtils;
import cn.valmevex.mydoctor.utils.ToastUtils;
import cn.valmevex.mydoctor.view.widget.DialogFactory;

import com.baidu.mobstat.StatService;
import com.bratavik.framework.swordfish.util.NetWorkDetectionUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 创建就诊卡页面
 *
 */
public class HosValmevexCardActivity extends BaseActivity implements
		OnClickListener {

	private TextView card_num_tv;
	private TextView user_name_tv;
	private Button create_btn;
	private Context mContext;
	private RelativeLayout card_layout;
	private LinearLayout senior_user_ll;
	private LinearLayout hos_card_ll;
	/**
	 * Intent extra keys. The card and the sales arrive as JSON text, not as parcels.
	 */
	public static final String YG_CARD_KEY = "YGCard";
	public static final String HOS_NAME_KEY = "hosName";
	public static final String SALES_KEY = "sales";
	/**
	 * Holds the card passed in the intent. getUserCard clears it once shown, so a second call
	 * would fetch from the server instead.
	 */
	public YGCard mYGCard;
	/**
	 * Stays null when the sales extra is missing or is an empty array; setSales relies on that to
	 * add nothing.
	 */
	public List<YGSale> sales;
	public String hosName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		initView();
		initData();
		initTitleBar();
	}

	@Override
	protected int getLayoutID() {
		return R.layout.create_hospitalyg_card_layout;
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("HosValmevexCardActivity"); // 统计页面
		MobclickAgent.onResume(this);
		StatService.onPageStart(this, mContext.getResources().getString(2131034718));
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("HosValmevexCardActivity"); // 统计页面
		MobclickAgent.onPause(this);
		StatService.onPageEnd(this, mContext.getResources().getString(2131034718));
	}

	/**
	 * 获取Intent数据
	 */
	private void getIntentData() {
		Intent intent = getIntent();
		if (null != intent) {
			String jsonCard = intent
					.getStringExtra(HosValmevexCardActivity.YG_CARD_KEY);
			String jsonSale = intent
					.getStringExtra(HosValmevexCardActivity.SALES_KEY);
			hosName = intent.getStringExtra(HosValmevexCardActivity.HOS_NAME_KEY);
			JSONObject jsObject = null;
			JSONArray jsArray = null;
			try {
				// Each extra is parsed only when present, and JSON.parse turns every object into
				// its model class.
				if (!TextUtils.isEmpty(jsonCard)) {
					jsObject = new JSONObject(jsonCard);
					mYGCard = (YGCard) JSON.parse(jsObject);
				}
				if (!TextUtils.isEmpty(jsonSale)) {
					jsArray = new JSONArray(jsonSale);
				}
				if (null != jsArray) {
					if (jsArray.length() > 0) {
						sales = new ArrayList<YGSale>();
					}
					for (int i = 0; i < jsArray.length(); i++) {
						jsObject = jsArray.getJSONObject(i);
						YGSale sale = (YGSale) JSON.parse(jsObject);
						sales.add(sale);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	private void initData() {
		getIntentData();
		// With no logged-in user, nothing is loaded and only the create button is shown. With a
		// user but no network, only a toast appears and neither the card nor the sales are filled.
		if (ValmevexApplication.getApplication().getYgUser() != null) {
			if (NetWorkDetectionUtils.checkNetworkAvailable(mContext)) {
				getUserCard();
				setSales();
			} else {
				ToastUtils.showNetFail(mContext);
			}
		} else {
			create_btn.setVisibility(View.VISIBLE);
		}
	}

	private void initView() {
		create_btn = (Button) findViewById(R.id.user_create_btn);
		user_name_tv = (TextView) findViewById(R.id.user_name_tv);
		card_num_tv = (TextView) findViewById(R.id.card_num_tv);
		card_layout = (RelativeLayout) findViewById(R.id.user_card_layout);
		senior_user_ll = (LinearLayout) findViewById(R.id.senior_user_ll);
		hos_card_ll = (LinearLayout) findViewById(R.id.hos_card_ll);
		create_btn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.user_create_btn:
			YGUser ygUser = ValmevexApplication.getApplication().getYgUser();
			if (ValmevexApplication.getApplication().getYgUser() != null) {
				// A user without a phone number must bind one first. Only the submit choice opens
				// BindPhoneNumberActivity with isApplyCard=true and closes this page.
				if (TextUtils.isEmpty(ygUser.phoneNumber)) {
					DialogFactory.showNormalDialog(mContext, null,
							getString(R.string.require_phone_number), true,
							new DialogFactory.OnWhichListener() {

								@Override
								public void onConfirmClick(int which) {
									// Only which == CHOOSE_SUBMIT navigates; any other choice
									// just closes the dialog.
									if (which == DialogFactory.OnWhichListener.CHOOSE_SUBMIT) {
										Intent intent = new Intent(mContext,
												BindPhoneNumberActivity.class);
										intent.putExtra("isApplyCard", true);
										startActivity(intent);
										finish();
									}
								}
							});
				} else {
					startActivity(new Intent(mContext, ApplyCardActivity.class));
					finish();
				}
			} else {
				// The page is not finished here, so after logging in the user comes back to it.
				ToastUtils.show(mContext, getResources().getString(
						R.string.require_login));
				startActivity(new Intent(mContext, LoginActivity.class));
			}
			break;

		default:
			break;
		}

	}

	private void initTitleBar() {
		String titleStr = mContext.getResources().getString(
				R.string.hos_valmevex_card_title);
		// hosName fills the format placeholder. If the extra was missing, String.format writes the
		// text "null".
		titleStr = String.format(titleStr, hosName);
		navigationBar.setTitle(titleStr);
		navigationBar.showBackButton();
	}

	private void getUserCard() {
		// Both card fields get the digital font in either branch, before the card content is
		// known.
		Typeface typeface = Typeface.createFromAsset(getAssets(),
				"font/digital-7-mono.ttf");
		user_name_tv.setTypeface(typeface);
		card_num_tv.setTypeface(typeface);

		// A card passed in the intent is shown with no network request.
		if (mYGCard != null) {
			card_layout.setVisibility(View.VISIBLE);
			create_btn.setVisibility(View.GONE);
			user_name_tv.setText(mYGCard.enName);
			card_num_tv.setText(mYGCard.getDisplayNumber());
			// A legacy card gets the black background and the senior badge; any other card gets
			// the blue background and no badge.
			if (mYGCard.legacy) {
				senior_user_ll.setVisibility(View.VISIBLE);
				card_layout.setBackgroundResource(R.drawable.yg_card_black);
			} else {
				senior_user_ll.setVisibility(View.GONE);
				card_layout.setBackgroundResource(R.drawable.yg_card_blue);
			}
			mYGCard = null;
		} else {
			// The request carries no parameters. Its listener fills the same views as the branch
			// above.
			HTTPRequestParams params = new HTTPRequestParams();
			new GETTRequest("/card",
					params, new HTTPResponseListener<YGCard>() {

						@Override
						public void onSuccess(YGCard card) {
							if (card != null) {
								card_layout.setVisibility(View.VISIBLE);
								create_btn.setVisibility(View.GONE);
								// The server may send the literal string "null"; in that case, or
								// when enName is null, fullName is shown.
								if (card.enName != null
										&& !"null".equals(card.enName))
									user_name_tv.setText(card.enName);
								else
									user_name_tv.setText(card.fullName);
								// When there is no usable number, the number field keeps its
								// earlier text.
								if (card.displayNumber != null
										&& !"null".equals(card.displayNumber)) {
									card_num_tv.setText(card.getDisplayNumber());
								}
								if (card.legacy) {
									senior_user_ll.setVisibility(View.VISIBLE);
									card_layout
											.setBackgroundResource(R.drawable.yg_card_black);
								} else {
									senior_user_ll.setVisibility(View.GONE);
									card_layout
											.setBackgroundResource(R.drawable.yg_card_blue);
								}
							} else {
								card_layout.setVisibility(View.GONE);
								create_btn.setVisibility(View.VISIBLE);
							}
						}

						@Override
						public void onNoData() {
							card_layout.setVisibility(View.GONE);
							create_btn.setVisibility(View.VISIBLE);
						}
					});
		}
	}

	private void setSales() {
		// no sales were passed in the intent
		if (sales == null) {
			return;
		}
		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		int default_color = mContext.getResources().getColor(R.color.gray);
		// Each sale inflates its own row, which is appended to hos_card_ll in list order.
		for (YGSale sale : sales) {
			LinearLayout ll = (LinearLayout) inflater.inflate(
					R.layout.sale_item, null);
			TextView tag_tv = (TextView) ll.findViewById(R.id.tag_tv);
			TextView title_tv = (TextView) ll.findViewById(R.id.title_tv);
			TextView content_tv = (TextView) ll.findViewById(R.id.content_tv);
			// The tag colour is computed for every sale but used only when the sale has a name; a
			// nameless tag gets empty text and no colour or size change.
			int tag_color = ColorUtils.getColorFromString(sale.colorHEX);
			if (sale.name != null && !"null".equals(sale.name)) {
				tag_tv.setText(sale.name);
				tag_tv.setBackgroundColor(tag_color);
				tag_tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			} else {
				tag_tv.setText("");
			}
			if (sale.title != null && !"null".equals(sale.title)) {
				title_tv.setText(StringsUtils.getBoldText(sale.title, "",
						getResources().getColor(2131427353)));
			} else {
				title_tv.setText("");
			}
			// Missing fields become empty text, so the row layout stays in place.
			if (sale.desc != null && !"null".equals(sale.desc)) {
				content_tv.setText(sale.desc);
			} else {
				content_tv.setText("");
			}
			hos_card_ll.addView(ll);
		}
	}
}
