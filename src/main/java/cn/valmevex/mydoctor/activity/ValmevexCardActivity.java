/*
 * Shows the logged-in user's card, or an apply button when there is none, above a tabbed pager of
 * shop-category sales. onCreate binds the views, then initData fetches the card and the card
 * description, but only when a user is logged in and the network is up. onResume fetches the card
 * again each time. A card result, a no-card result and a parsed description each load the shop
 * categories, which fill the pager with a locally made "overdue" tab added last. Touches go
 * through a gesture detector that slides the apply button away and back. While the screen is
 * resumed, EventBus Boolean events set the drag layout's touch mode.
 */
package cn.valmevex.mydoctor.activity;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.MotionEvent;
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
import cn.valmevex.mydoctor.fragment.RedeemsExpiredFragment;
import cn.valmevex.mydoctor.fragment.ValmeVexCardSalesFragment;
import cn.valmevex.mydoctor.framework.BaseActivity;
import cn.valmevex.mydoctor.framework.GETTRequest;
import cn.valmevex.mydoctor.framework.HTTPRequestParams;
import cn.valmevex.mydoctor.framework.HTTPResponseListener;
import cn.valmevex.mydoctor.model.YGCard;
import cn.valmevex.mydoctor.model.YGShopCategory;
import cn.valmevex.mydoctor.model.YGUser;
import cn.valmevex.mydoctor.utils.ToastUtils;
import cn.valmevex.mydoctor.view.widget.DialogFactory;
import cn.valmevex.mydoctor.view.widget.DialogFactory.OnWhichListener;
import cn.valmevex.mydoctor.view.widget.DragTopLayout;
import cn.valmevex.mydoctor.view.widget.PagerSlidingTabStrip;

import com.baidu.mobstat.StatService;
import com.bratavik.framework.swordfish.network.http.VolleyError;
import com.bratavik.framework.swordfish.util.NetWorkDetectionUtils;
import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ValmevexCardActivity extends BaseActivity implements OnClickListener, OnGestureListener {

    private Button create_btn;

    private TextView desc_tv;

    private LinearLayout yugou_explain_ll;

    private LinearLayout valmevex_card_ll;

    private TextView user_name_tv;

    private TextView card_num_tv;

    private RelativeLayout card_layout;

    private LinearLayout senior_user_ll;

    private DragTopLayout drag_layout;

    private Context mContext;

    /**
     * A card that other code may set before opening this screen. getUserCard shows it once without
     * a request, then sets it back to null so the next call goes to the server.
     */
    public static YGCard mStaticYGCard;

    /**
     * True while create_btn sits at its resting position. onScroll flips it, so each slide
     * animation starts only once per change of scroll direction.
     */
    private boolean isVisibility = true;

    private GestureDetector detector;

    private PagerSlidingTabStrip pagerSlidingTabStrip;

    private ViewPager viewPager;

    private SalePageAdapter salePageAdapter;

    private LinearLayout sales_rl;

    /**
     * One parameter map shared by every analytics event here. It is cleared before each use so
     * keys from a tab event don't carry into the apply event, or the other way round.
     */
    private HashMap<String, String> map = new HashMap<String, String>();

    @Override
    protected int getLayoutID() {
        return R.layout.activity_valmevex_card;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        // Only onScroll of this detector acts. It receives every touch because dispatchTouchEvent
        // feeds it, not because it is attached to a view.
        detector = new GestureDetector(mContext, this);
        initTitleBar();
        initView();
        initData();
    }

    private void initData() {

        // Without a logged-in user no request is made here and only the apply button is shown;
        // clicking it then leads to login.
        YGUser ygUser = ValmevexApplication.getApplication().getYgUser();
        if (ygUser != null) {
            if (NetWorkDetectionUtils.checkNetworkAvailable(mContext)) {
                getUserCard();
                getCardInstuction();
            } else {
                ToastUtils.showNetFail(mContext);
            }
        } else {
            create_btn.setVisibility(View.VISIBLE);
        }
    }

    private void initView() {
        create_btn = (Button) findViewById(R.id.create_btn);
        desc_tv = (TextView) findViewById(R.id.desc_tv);
        yugou_explain_ll = (LinearLayout) findViewById(R.id.yugou_explain_ll);
        user_name_tv = (TextView) findViewById(R.id.user_name_tv);
        card_num_tv = (TextView) findViewById(R.id.card_num_tv);
        card_layout = (RelativeLayout) findViewById(R.id.card_layout);
        senior_user_ll = (LinearLayout) findViewById(R.id.senior_user_ll);
        valmevex_card_ll = (LinearLayout) findViewById(R.id.valmevex_card_ll);
        drag_layout = (DragTopLayout) findViewById(R.id.valmevex_drag_layout);
        pagerSlidingTabStrip = (PagerSlidingTabStrip) findViewById(R.id.pager_title);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        sales_rl = (LinearLayout) findViewById(R.id.sales_rl);
        // 4 dp converted to pixels for the current screen; at a density of 2.0 this gives an 8 px
        // gap between pages.
        int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4,
                getResources().getDisplayMetrics());
        viewPager.setPageMargin(pageMargin);
        Typeface typeface = Typeface.createFromAsset(getAssets(), "font/digital-7-mono.ttf");
        user_name_tv.setTypeface(typeface);
        card_num_tv.setTypeface(typeface);
        create_btn.setOnClickListener(this);
        pagerSlidingTabStrip.setOnPageChangeListener(new OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageSelected(int arg0) {
                // The adapter exists only after shop categories have loaded, so tab selections
                // before that log nothing.
                if (salePageAdapter != null) {
                    YGShopCategory ygShopCategory = salePageAdapter.getYGShopCategory(arg0);
                    map.clear();
                    map.put("ShopCategoryID", ygShopCategory.id);
                    map.put("name", ygShopCategory.name);
                    MobclickAgent.onEvent(mContext, "Species_Welfare", map);
                    MobclickAgent.onEventValue(mContext, "Card_Tab_Count", map, 1);
                    StatService.onEvent(mContext, "Card", "点击各类型福利");
                    StatService.onEvent(mContext, "Card_Tab_Count", ygShopCategory.name + ygShopCategory.id);
                }
            }
        });
        // The dialog is hidden by whichever getUserCard branch completes. onResume always calls
        // getUserCard, so the dialog is closed even when initData skips the request.
        showProgressDialog(true);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The detector's result is ignored and the event is always passed on, so child views still
        // get every touch.
        detector.onTouchEvent(ev);

        return super.dispatchTouchEvent(ev);
    }

    // 获取余果卡
    private void getUserCard() {
        // Cached card path: the card is filled in at once and no shop-category load is started
        // from here. Categories then arrive only through getCardInstuction, if initData ran it.
        if (mStaticYGCard != null) {
            hideProgressDialog();
            card_layout.setVisibility(View.VISIBLE);
            create_btn.setVisibility(View.GONE);
            yugou_explain_ll.setVisibility(View.GONE);
            user_name_tv.setText(mStaticYGCard.enName);
            card_num_tv.setText(mStaticYGCard.getDisplayNumber());
            if (mStaticYGCard.legacy) {
                senior_user_ll.setVisibility(View.VISIBLE);
                card_layout.setBackgroundResource(R.drawable.bg_card);
            } else {
                senior_user_ll.setVisibility(View.GONE);
                card_layout.setBackgroundResource(R.drawable.cardbg_01);
            }
            mStaticYGCard = null;
        } else {
            new GETTRequest("/card", new HTTPRequestParams(),
                    new HTTPResponseListener<YGCard>() {
                        @Override
                        public void onSuccess(YGCard ygCard) {// 有卡
                            hideProgressDialog();
                            if (ygCard != null) {
                                card_layout.setVisibility(View.VISIBLE);
                                create_btn.setVisibility(View.GONE);
                                yugou_explain_ll.setVisibility(View.GONE);
                                // The server may send a missing English name as null or as the
                                // literal text "null"; in both cases the full name is shown
                                // instead.
                                if (ygCard.enName == null || "null".equals(ygCard.enName)) {
                                    user_name_tv.setText(ygCard.fullName);
                                } else {
                                    user_name_tv.setText(ygCard.enName);
                                }
                                // If the number is missing, the card number view keeps whatever
                                // text it already had.
                                if (ygCard.displayNumber != null && !"null".equals(ygCard.displayNumber)) {
                                    card_num_tv.setText(ygCard.getDisplayNumber());
                                }
                                if (ygCard.legacy) {
                                    senior_user_ll.setVisibility(View.VISIBLE);
                                    card_layout.setBackgroundResource(R.drawable.bg_card);
                                } else {
                                    senior_user_ll.setVisibility(View.GONE);
                                    card_layout.setBackgroundResource(R.drawable.cardbg_01);
                                }
                                getShopCategory();
                            } else {
                                create_btn.setVisibility(View.VISIBLE);
                            }
                        }

                        @Override
                        public void onNoData() {// 无卡
                            hideProgressDialog();
                            yugou_explain_ll.setVisibility(View.VISIBLE);
                            create_btn.setVisibility(View.VISIBLE);
                            getShopCategory();
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Apart from the base listener's handling, an error only closes the
                            // dialog and leaves every view as it was.
                            super.onErrorResponse(error);
                            hideProgressDialog();
                        }
                    });
        }
    }

    // 获取余果卡说明
    private void getCardInstuction() {
        HTTPRequestParams httpRequestParams = new HTTPRequestParams();
        // Asks the static-text endpoint for the entry named "card". The "data" string of the JSON
        // reply becomes the description. If parsing fails, the trace is printed and no category
        // load follows from this path.
        httpRequestParams.addParameter("name", "card");

        new GETTRequest("/static", httpRequestParams, new HTTPResponseListener<String>() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    desc_tv.setText(jsonObject.getString("data"));
                    // 获取商家分类
                    getShopCategory();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 获取商家分类
     */
    private void getShopCategory() {
        new GETTRequest("/shopCategories", new HTTPRequestParams(),
                new HTTPResponseListener<List<YGShopCategory>>() {
                    @Override
                    public void onSuccess(List<YGShopCategory> ygShopCategoryList) {
                        sales_rl.setVisibility(View.VISIBLE);
                        if (ygShopCategoryList != null && ygShopCategoryList.size() > 0) {
                            // One more than the server count, because of the overdue tab appended
                            // below. For example, 3 categories make 4 pages with a limit of 4, so
                            // every page stays alive while swiping.
                            viewPager.setOffscreenPageLimit(1 + ygShopCategoryList.size());

                            // The adapter treats the last entry as the expired-redeems page, so
                            // this entry must stay at the end. Each call builds a new adapter,
                            // even if one already exists.
                            YGShopCategory ygShopCategory = new YGShopCategory();
                            ygShopCategory.name = getResources().getString(R.string.overdue);
                            ygShopCategoryList.add(ygShopCategory);

                            salePageAdapter = new SalePageAdapter(getSupportFragmentManager(), ygShopCategoryList);
                            viewPager.setAdapter(salePageAdapter);
                            pagerSlidingTabStrip.setViewPager(viewPager);
                        } else {
                            // With no server categories, only the overdue tab is shown. An
                            // existing adapter is given the new one-item list instead of being
                            // replaced.
                            YGShopCategory ygShopCategory = new YGShopCategory();
                            ygShopCategory.name = getResources().getString(R.string.overdue);
                            List<YGShopCategory> shopCategories = new ArrayList<YGShopCategory>();
                            shopCategories.add(ygShopCategory);
                            if (salePageAdapter == null) {
                                salePageAdapter = new SalePageAdapter(getSupportFragmentManager(), shopCategories);
                                viewPager.setAdapter(salePageAdapter);
                                pagerSlidingTabStrip.setViewPager(viewPager);
                            } else {
                                salePageAdapter.refreshData(shopCategories);
                                pagerSlidingTabStrip.notifyDataSetChanged();
                            }
                        }
                    }
                }

        );
    }

    @Override
    public void onClick(View v) {
        // A logged-in user with a phone number goes to ApplyCardActivity. A logged-in user without
        // one gets a confirm dialog leading to BindPhoneNumberActivity. A user who is not logged
        // in gets a toast and the login screen.
        switch (v.getId()) {
        // 新建卡
        case R.id.create_btn:
            YGUser ygUser = ValmevexApplication.getApplication().getYgUser();
            if (ygUser != null) {
                map.clear();
                map.put("Apply_Card", "Apply_Card");
                MobclickAgent.onEvent(mContext, "Card", map);
                StatService.onEvent(mContext, "Card", "立即申领");
                // 判断用户是否绑定手机号
                if (!TextUtils.isEmpty(ygUser.phoneNumber)) {
                    startActivity(new Intent(mContext, ApplyCardActivity.class));
                } else {
                    DialogFactory.showCommDialog(mContext,
                            null,
                            getString(R.string.dialog_need_binding_phonenumber_content),
                            mContext.getResources().getString(R.string.button_label_cancel),
                            mContext.getResources().getString(R.string.button_label_sure),
                            true,
                            new OnWhichListener() {
                                @Override
                                public void onConfirmClick(int which) {
                                    // Only which == CHOOSE_SUBMIT opens phone binding.
                                    // Any other value just closes the dialog.
                                    if (which == OnWhichListener.CHOOSE_SUBMIT) {
                                        Intent intent = new Intent(mContext, BindPhoneNumberActivity.class);
                                        intent.putExtra("isApplyCard", true);
                                        startActivity(intent);
                                    }

                                }
                            });
                }
            } else {
                ToastUtils.show(mContext, getResources().getString(R.string.please_login));
                startActivity(new Intent(mContext, LoginActivity.class));
            }
            break;
        }
    }

    private void initTitleBar() {
        navigationBar.setTitle(mContext.getResources().getString(R.string.card));
        navigationBar.showBackButton();
    }

    @Override
    protected void onResume() {
        super.onResume();
        getUserCard();
        // Registering here and unregistering in onPause means onEvent runs only while this screen
        // is in the foreground.
        EventBus.getDefault().register(this);
        MobclickAgent.onPageStart("ValmevexCardActivity"); // 统计页面
        MobclickAgent.onResume(this);

        StatService.onPageStart(this, mContext.getResources().getString(R.string.card));
    }

    @Override
    protected void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
        MobclickAgent.onPageEnd("ValmevexCardActivity");
        MobclickAgent.onPause(this);

        StatService.onPageEnd(this, mContext.getResources().getString(R.string.card));
    }

    /**
     * Called by EventBus for Boolean events posted while registered; the value goes straight to
     * the drag layout's touch mode.
     */
    public void onEvent(Boolean isScroll) {
        drag_layout.setTouchMode(isScroll);
    }

    /**
     * Page titles and fragments both come from one category list. Every position except the last
     * gets a sales fragment keyed by that category's id. The last position always gets the
     * expired-redeems fragment, so a one-item list shows only that page.
     */
    private class SalePageAdapter extends FragmentPagerAdapter {
        private List<YGShopCategory> TITLES;

        public SalePageAdapter(FragmentManager fm, List<YGShopCategory> list) {
            super(fm);
            this.TITLES = list;
        }

        @Override
        public int getCount() {
            // Counts the appended overdue entry too; for example, 3 server categories give 4.
            return TITLES.size();
        }

        @Override
        public Fragment getItem(int position) {
            return position == getCount() - 1 ? RedeemsExpiredFragment.newInstance() : ValmeVexCardSalesFragment
                    .newInstance((TITLES.get(position)).id);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return this.TITLES.get(position).name;
        }

        /**
         * Returns the list entry itself. The tab listener reads its id and name for analytics,
         * including the locally made overdue entry when the last tab is selected.
         */
        public YGShopCategory getYGShopCategory(int position) {
            return this.TITLES.get(position);
        }

        /**
         * Swaps the list reference and tells the pager to rebuild. The caller must also notify the
         * tab strip so the titles match.
         */
        public void refreshData(List<YGShopCategory> list) {
            TITLES = list;
            notifyDataSetChanged();
        }
    }

    /**
     * Return values of the detector callbacks are ignored by dispatchTouchEvent, so returning
     * false here has no effect on touch handling.
     */
    @Override
    public boolean onDown(MotionEvent motionEvent) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent motionEvent) {

    }

    @Override
    public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {
        // v1 is the vertical scroll distance since the last event. With a measured height of 120
        // px, a step of 5 slides the button from 0 to 120 and marks it hidden. A later step of -3
        // animates it from its current offset back to 0. A value of exactly 1 changes nothing.
        if (create_btn != null && create_btn.getVisibility() == View.VISIBLE) {
            if (v1 > 1 && isVisibility == true) {
                isVisibility = false;
                ObjectAnimator.ofFloat(create_btn, "translationY", new float[] { 0, create_btn.getMeasuredHeight() })
                        .start();
            } else if (v1 < 1 && isVisibility == false) {
                isVisibility = true;
                ObjectAnimator.ofFloat(create_btn, "translationY", new float[] { create_btn.getTranslationY(), 0 })
                        .start();
            }
        }
        // This return value is ignored as well, because the detector is only fed from
        // dispatchTouchEvent.
        return true;
    }

    @Override
    public void onShowPress(MotionEvent motionEvent) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent motionEvent) {
        return false;
    }
}
