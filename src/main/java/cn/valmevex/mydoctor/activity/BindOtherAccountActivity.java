/*
 * Shows the user's WeChat, QQ and Sina Weibo links and lets the user bind or unbind each one
 * through ShareSDK and the server. The user arrives as JSON in the "userJsonStr" extra, and
 * initData turns its passports into the flags array and draws each row as bound or unbound.
 * Tapping an unbound row starts ShareSDK authorization; its BindPlatformActionListener then posts
 * the platform's user id and token to the connect endpoint. Tapping a bound row asks for
 * confirmation through BindOnWhichListener and then posts to the disconnect endpoint. Each
 * successful server reply replaces mUser and flips the matching flag and row; ShareSDK is started
 * in initData and stopped in onDestroy.
 */
package cn.valmevex.mydoctor.activity;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.PlatformDb;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;
import cn.valmevex.mydoctor.R;
import cn.valmevex.mydoctor.framework.BaseActivity;
import cn.valmevex.mydoctor.framework.HTTPRequestParams;
import cn.valmevex.mydoctor.framework.HTTPResponseListener;
import cn.valmevex.mydoctor.framework.JSON;
import cn.valmevex.mydoctor.framework.POSTRequest;
import cn.valmevex.mydoctor.model.PlatformTypeEnum;
import cn.valmevex.mydoctor.model.YGPassport;
import cn.valmevex.mydoctor.model.YGUser;
import cn.valmevex.mydoctor.utils.DateUtils;
import cn.valmevex.mydoctor.utils.ToastUtils;
import cn.valmevex.mydoctor.view.widget.DialogFactory;

import com.baidu.mobstat.StatService;
import com.umeng.analytics.MobclickAgent;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BindOtherAccountActivity extends BaseActivity implements
		OnClickListener {

	public static YGUser mStaticUser;

	private LinearLayout llWeChat;
	private LinearLayout llQQ;
	private LinearLayout llSinaWeibo;
	private ImageView ivWeChat;
	private ImageView ivQQ;
	private ImageView ivSinaWeibo;
	private TextView tvWeChat;
	private TextView tvQQ;
	private TextView tvSinaWeibo;

	/**
	 * initData sets these from the passports, and after that only successful server replies change
	 * them, never the ShareSDK callbacks alone; onClick reads them to choose between binding and
	 * unbinding.
	 */
	private boolean[] flags = new boolean[4];// 微信 QQ 微博 本地
	/**
	 * Fetched from ShareSDK in initData after initSDK, and each handle is reused to authorize, to
	 * build the unbind dialog and to read the token database.
	 */
	private Platform weChat, qq, sinaWeibo;
	/**
	 * Replaced by every successful connect or disconnect reply, so canUnBind counts the passport
	 * list from the most recent server answer.
	 */
	private YGUser mUser;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = this.getIntent();
		// If the extra is not valid JSON the exception is only logged, mUser stays null and
		// initData leaves every row in the unbound state.
		try {
			mUser = (YGUser) JSON.parse(new JSONObject(
					intent.getStringExtra("userJsonStr")));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// initView must run before initData, because the row-painting methods that initData calls
		// write to the views initView looks up.
		initTitleBar();
		initView();
		initData();
	}

	@Override
	protected void onDestroy() {
		// Pairs with the ShareSDK.initSDK call made in initData.
		ShareSDK.stopSDK(mContext);
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_we_chat:
			// A bound row never re-authorizes: it only offers unbinding, and only when canUnBind
			// allows it; otherwise the tap does nothing.
			if (flags[0]) {
				if (canUnBind()) {
					DialogFactory.showNormalDialog(
							mContext,
							mContext.getResources().getString(
									R.string.dialog_title_unbind),
							mContext.getResources().getString(
									R.string.if_confirm_unbind_we_chat_tips),
							false, new BindOnWhichListener(weChat,
									PlatformTypeEnum.Wechat));
				}
			} else {
				// Only the WeChat row checks for the installed app first; the QQ and Weibo rows go
				// straight to authorization.
				if (isWeixinAvilible()) {
					weChat.SSOSetting(false);
					// The listener is attached before authorize(), since the authorization result
					// reaches this activity only through it.
					weChat.setPlatformActionListener(new BindPlatformActionListener(
							PlatformTypeEnum.Wechat));
					weChat.authorize();
				}
			}
			break;
		case R.id.ll_q_q:
			if (flags[1]) {
				if (canUnBind()) {
					DialogFactory.showNormalDialog(
							mContext,
							mContext.getResources().getString(
									R.string.dialog_title_unbind),
							mContext.getResources().getString(
									R.string.if_confirm_unbind_we_chat_tips),
							false, new BindOnWhichListener(qq,
									PlatformTypeEnum.QQ));
				}
			} else {
				qq.SSOSetting(false);
				qq.setPlatformActionListener(new BindPlatformActionListener(
						PlatformTypeEnum.QQ));
				qq.authorize();
			}
			break;
		case R.id.ll_sina_weibo:
			if (flags[2]) {
				if (canUnBind()) {
					DialogFactory.showNormalDialog(
							mContext,
							mContext.getResources().getString(
									R.string.dialog_title_unbind),
							mContext.getResources().getString(
									R.string.if_confirm_unbind_we_chat_tips),
							false, new BindOnWhichListener(sinaWeibo,
									PlatformTypeEnum.Weibo));
				}
			} else {
				sinaWeibo.SSOSetting(false);
				sinaWeibo
						.setPlatformActionListener(new BindPlatformActionListener(
								PlatformTypeEnum.Weibo));
				sinaWeibo.authorize();
			}
			break;
		default:
			break;
		}
	}

	protected void initTitleBar() {
		navigationBar.showBackButton();
		navigationBar.setTitle(mContext.getResources().getString(
				R.string.title_bind_other_account));
	}

	@Override
	protected int getLayoutID() {
		return R.layout.activity_bind_account_other;
	}

	private void initView() {
		llWeChat = (LinearLayout) findViewById(R.id.ll_we_chat);
		ivWeChat = (ImageView) findViewById(R.id.iv_logo_we_chat);
		tvWeChat = (TextView) findViewById(R.id.tv_logo_we_chat);

		llQQ = (LinearLayout) findViewById(R.id.ll_q_q);
		ivQQ = (ImageView) findViewById(R.id.iv_logo_q_q);
		tvQQ = (TextView) findViewById(R.id.tv_logo_q_q);

		llSinaWeibo = (LinearLayout) findViewById(R.id.ll_sina_weibo);
		ivSinaWeibo = (ImageView) findViewById(R.id.iv_logo_sina_weibo);
		tvSinaWeibo = (TextView) findViewById(R.id.tv_logo_sina_weibo);

		llWeChat.setOnClickListener(this);
		llQQ.setOnClickListener(this);
		llSinaWeibo.setOnClickListener(this);
	}

	private void initData() {
		// Must run before getPlatform, which supplies the platform objects that onClick later
		// uses.
		ShareSDK.initSDK(mContext);
		weChat = ShareSDK.getPlatform(mContext, Wechat.NAME);
		qq = ShareSDK.getPlatform(mContext, QQ.NAME);
		sinaWeibo = ShareSDK.getPlatform(mContext, SinaWeibo.NAME);

		// Each passport's provider is compared with the PlatformTypeEnum values; unknown providers
		// are ignored and duplicates just set the same flag again. Example: passports for Wechat
		// and Local set flags[0] and flags[3], so only the WeChat row is drawn as bound.
		if (mUser != null) {
			for (int i = 0; i < mUser.passports.size(); i++) {
				YGPassport p = mUser.passports.get(i);
				if (p.provider.equals(PlatformTypeEnum.Wechat.getValue())) {
					flags[0] = true;
				} else if (p.provider.equals(PlatformTypeEnum.QQ.getValue())) {
					flags[1] = true;
				} else if (p.provider
						.equals(PlatformTypeEnum.Weibo.getValue())) {
					flags[2] = true;
				} else if (p.provider
						.equals(PlatformTypeEnum.Local.getValue())) {
					flags[3] = true;
				}
			}
		}

		// Every row is painted explicitly in one state or the other, so its look depends only on
		// the flags computed above.
		if (flags[0]) {
			setWeChatBind();
		} else {
			setWeChatDefault();
		}

		if (flags[1]) {
			setQQBind();
		} else {
			setQQDefault();
		}

		if (flags[2]) {
			setSinaWeiboBind();
		} else {
			setSinaWeiboDefault();
		}
	}

	/**
	 * The three Bind and three Default painters differ only in the row they touch: a highlighted
	 * icon with the bound text in blue, versus a plain icon with the unbound text in light gray.
	 */
	private void setWeChatBind() {
		ivWeChat.setImageResource(R.drawable.icon_bind_account_other_we_chat_hl);
		tvWeChat.setText(mContext.getResources().getString(R.string.bind));
		tvWeChat.setTextColor(mContext.getResources().getColor(
				R.color.text_color_blue));
	}

	private void setWeChatDefault() {
		ivWeChat.setImageResource(R.drawable.icon_bind_account_other_we_chat);
		tvWeChat.setText(mContext.getResources()
				.getString(R.string.not_bind));
		tvWeChat.setTextColor(mContext.getResources().getColor(
				R.color.text_color_light_gray));
	}

	private void setQQBind() {
		ivQQ.setImageResource(R.drawable.icon_bind_account_other_qq_hl);
		tvQQ.setText(mContext.getResources().getString(R.string.bind));
		tvQQ.setTextColor(mContext.getResources().getColor(
				R.color.text_color_blue));
	}

	private void setQQDefault() {
		ivQQ.setImageResource(R.drawable.icon_bind_account_other_qq);
		tvQQ.setText(mContext.getResources()
				.getString(R.string.not_bind));
		tvQQ.setTextColor(mContext.getResources().getColor(
				R.color.text_color_light_gray));
	}

	private void setSinaWeiboBind() {
		ivSinaWeibo
				.setImageResource(R.drawable.icon_bind_account_other_weibo_hl);
		tvSinaWeibo.setText(mContext.getResources().getString(R.string.bind));
		tvSinaWeibo.setTextColor(mContext.getResources().getColor(
				R.color.text_color_blue));
	}

	private void setSinaWeiboDefault() {
		ivSinaWeibo
				.setImageResource(R.drawable.icon_bind_account_other_weibo);
		tvSinaWeibo
				.setText(mContext.getResources()
						.getString(R.string.not_bind));
		tvSinaWeibo.setTextColor(mContext.getResources().getColor(
				R.color.text_color_light_gray));
	}

	/**
	 * Scans the installed packages for the name com.tencent.mm and returns true on the first
	 * match; if the list is null or has no match, it shows the not-installed toast itself and
	 * returns false.
	 */
	private boolean isWeixinAvilible() {
		PackageManager packageManager = mContext.getPackageManager();
		List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);
		if (pinfo != null) {
			for (int i = 0; i < pinfo.size(); i++) {
				String pn = pinfo.get(i).packageName;
				if (pn.equals("com.tencent.mm"))
					return true;
			}
		}
		ToastUtils.show(mContext, mContext.getString(R.string.we_chat_uninstall));
		return false;
	}

	/**
	 * Builds the connect body from the ShareSDK token database after authorization: the provider
	 * value, the platform user id as identifier, and a tokens map holding the access token and its
	 * expiry. The expiry is taken as epoch milliseconds in a Date and formatted by DateUtils with
	 * the pattern yyyy-MM-dd HH:mm:ss.
	 */
	private void bind3rdPlatformAccount(Platform platform,
			final PlatformTypeEnum platformEnum) {
		final HTTPRequestParams params = new HTTPRequestParams();
		PlatformDb pdb = platform.getDb();
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("provider", platformEnum.getValue());
		data.put("identifier", pdb.getUserId());
		Map<String, Object> tokens = new HashMap<String, Object>();
		tokens.put("accessToken", pdb.getToken());
		tokens.put("expires",
				DateUtils.dateFormat(new Date(Long.valueOf(pdb.getExpiresTime())),
						"yyyy-MM-dd HH:mm:ss"));
		data.put("tokens", tokens);

		// params carries no fields; everything is sent in the data map.
		new POSTRequest("/auth/local/connect",
				params, data, new HTTPResponseListener<YGUser>() {

					@Override
					public void onResponse(YGUser response) {
						// Forwarding to onSuccess means a reply through either callback updates
						// the screen in the same way.
						onSuccess(response);
					}

					@Override
					public void onSuccess(YGUser response) {
						// canUnBind counts the passports the server now holds.
						mUser = response;
						ToastUtils.showSuccess(mContext, mContext
								.getResources().getString(
										R.string.bind_success));
						// The row is chosen by comparing the enum's value to literal strings; a
						// value that matches none still replaces mUser and shows the toast, but
						// repaints no row.
						if ("wechat".equals(platformEnum.getValue())) {
							flags[0] = true;
							setWeChatBind();
						} else if ("qq".equals(platformEnum.getValue())) {
							flags[1] = true;
							setQQBind();
						} else if ("weibo".equals(platformEnum.getValue())) {
							flags[2] = true;
							setSinaWeiboBind();
						}
					}
				});
	}

	private void unBind3rdPlatformAccount(Platform platform,
			final PlatformTypeEnum platformEnum) {
		// The local ShareSDK account is removed before the disconnect request is sent,
		// independently of the request's outcome.
		platform.removeAccount();
		HTTPRequestParams params = new HTTPRequestParams();
		// Unlike connect, disconnect sends the provider as a request parameter rather than in a
		// body map.
		params.addParameter("provider", platformEnum.getValue());
		new POSTRequest("/auth/local/disconnect",
				params, new HTTPResponseListener<YGUser>() {

					@Override
					public void onSuccess(YGUser response) {
						// Only a successful reply replaces mUser and clears the flag, so if no
						// success arrives the row stays drawn as bound.
						mUser = response;
						ToastUtils.showSuccess(mContext,
								mContext
										.getResources()
										.getString(
												R.string.if_confirm_unbind_tips_success));
						if ("wechat".equals(platformEnum.getValue())) {
							flags[0] = false;
							setWeChatDefault();
						} else if ("qq".equals(platformEnum.getValue())) {
							flags[1] = false;
							setQQDefault();
						} else if ("weibo".equals(platformEnum.getValue())) {
							flags[2] = false;
							setSinaWeiboDefault();
						}
					}
				});
	}

	/**
	 * Links ShareSDK authorization to the server: cancel and error only show a toast, and only
	 * onComplete goes on to bind3rdPlatformAccount with the enum fixed at construction. The res
	 * map is ignored, because the token is read from platform.getDb() instead.
	 */
	protected class BindPlatformActionListener implements PlatformActionListener {
		private PlatformTypeEnum platformEnum;

		public BindPlatformActionListener(PlatformTypeEnum platformEnum) {
			this.platformEnum = platformEnum;
		}

		@Override
		public void onCancel(Platform platform, int action) {
			ToastUtils.show(mContext,
					getResources().getString(R.string.cancel_bind));
		}

		@Override
		public void onComplete(Platform platform, int action,
				HashMap<String, Object> res) {
			bind3rdPlatformAccount(platform, platformEnum);
		}

		@Override
		public void onError(Platform platform, int action, Throwable throwable) {
			ToastUtils.show(mContext,
					getResources().getString(R.string.bind_fail));
		}
	}

	/**
	 * Carries the platform and its enum into the confirmation dialog, so the chosen button can
	 * start the matching unbind.
	 */
	protected class BindOnWhichListener implements DialogFactory.OnWhichListener {
		private Platform platform;
		private PlatformTypeEnum platformEnum;

		public BindOnWhichListener(Platform platform,
				PlatformTypeEnum platformEnum) {
			this.platform = platform;
			this.platformEnum = platformEnum;
		}

		@Override
		public void onConfirmClick(int which) {
			// Only which == CHOOSE_SUBMIT unbinds. Every other button value leaves the binding
			// as is.
			switch (which) {
			case DialogFactory.OnWhichListener.CHOOSE_SUBMIT:
				unBind3rdPlatformAccount(platform, platformEnum);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * True only when the user holds at least two passports, so the last remaining passport cannot
	 * be removed; with a single passport, tapping its bound row shows no dialog.
	 */
	public boolean canUnBind() {
		return mUser.passports.size() > 1;
	}

	/**
	 * Umeng names the page by the class name while Baidu uses the localized title; onPause ends
	 * both pages started here.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		MobclickAgent.onPageStart("BindOtherAccountActivity");
		StatService.onPageStart(this,
				mContext.getResources().getString(R.string.title_bind_other_account));
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		MobclickAgent.onPageEnd("BindOtherAccountActivity");
		StatService.onPageEnd(this,
				mContext.getResources().getString(R.string.title_bind_other_account));
	}
}
