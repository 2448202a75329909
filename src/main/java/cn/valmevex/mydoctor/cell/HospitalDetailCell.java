/*
 * Shows a hospital record on a detail screen: image pager, name, price, rating, expandable
 * description, sale tags, location, department count, insurance plans and up to three comments.
 * onBind is the entry point: it fills views from entity, registers click actions, then calls
 * initInsurancePlan and initComment, which may fetch data over the network. The favourite state
 * lives in isFavorite, which is set by a server check during binding or after a favourite add or
 * delete, and showFavorite turns it into button visibility. Submitting a review posts it, then
 * refreshData fetches the hospital again and calls onBind to rebuild the screen.
 */
package cn.valmevex.mydoctor.cell;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.valmevex.mydoctor.R;
import cn.valmevex.mydoctor.activity.CommentListActivity;
import cn.valmevex.mydoctor.activity.DepartmentListActivity;
import cn.valmevex.mydoctor.activity.HosValmevexCardActivity;
import cn.valmevex.mydoctor.activity.HospitalLocationActivity;
import cn.valmevex.mydoctor.activity.HospitalInsurancePlanListActivity;
import cn.valmevex.mydoctor.activity.InsureDetailActivity;
import cn.valmevex.mydoctor.adapter.HospitalPagerAdapter;
import cn.valmevex.mydoctor.framework.ColorUtils;
import cn.valmevex.mydoctor.framework.GETTRequest;
import cn.valmevex.mydoctor.framework.HTTPRequestParams;
import cn.valmevex.mydoctor.framework.ICallback;
import cn.valmevex.mydoctor.framework.JSON;
import cn.valmevex.mydoctor.framework.ListViewCell;
import cn.valmevex.mydoctor.framework.ViewCell;
import cn.valmevex.mydoctor.model.YGComment;
import cn.valmevex.mydoctor.model.YGHospital;
import cn.valmevex.mydoctor.model.YGInsurancePlanHospital;
import cn.valmevex.mydoctor.model.YGSale;
import cn.valmevex.mydoctor.utils.ViewScrollUtils;
import cn.valmevex.mydoctor.view.widget.DrawableLeftCenterButton;
import cn.valmevex.mydoctor.view.widget.HospitalViewPager;

import com.baidu.mobstat.StatService;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Binds one YGHospital held in entity. The action names passed to addAction line up with the
 * onClick handlers below, for example "departmentList" and onClickDepartmentList.
 */
public class HospitalDetailCell extends ViewCell<YGHospital> {
    /**
     * One map is reused for every analytics event, so each handler clears it before adding its own
     * keys, keeping earlier keys out of the next event.
     */
    private HashMap<String, String> Mobmap = new HashMap<String, String>();

    private static final String EVENT_ID = "Hospital_Detail";
    /**
     * Starts false and changes only from a server response (parseFavoriteJson or an add or delete
     * callback); showFavorite reads it to choose which button to show.
     */
    private boolean isFavorite = false;
    /**
     * Created in onBind; onClickDesc calls it, so the description tap relies on onBind having run
     * first.
     */
    private ViewScrollUtils viewScrollUtils;
    private View descView;
    private TextView descContent;
    private ImageView descMore;

    private int count = 0;

    // Makes the description expandable only when it is long enough to scroll
    private ViewScrollUtils.CanScrollListener mListener = new ViewScrollUtils.CanScrollListener() {
        // If the description can scroll, a tap on the scroll view is wired to the "desc" action
        // (onClickDesc); otherwise the more icon is hidden because there is nothing to expand.
        @Override
        public void canScroll(boolean canScroll) {
            if (canScroll) {
                addAction(R.id.scroll_view, "desc");
            } else {
                hideView(R.id.ic_more);
            }
        }
    };

    public HospitalDetailCell(Context context) {
        super(context);
    }

    /**
     * Sends a GET to /favorites with only the hospital id; parseFavoriteJson reads the answer and
     * updates the buttons.
     */
    protected void checkFavorite() {
        getRequest("/favorites", getParams(), new ICallback() {
            @Override
            public void callback(Object obj) {
                parseFavoriteJson(obj);
            }
        });
    }

    /**
     * Adds one tag row per sale, coloured from the sale's hex string with white text; clearing
     * first keeps a rebind from stacking duplicate rows.
     */
    protected void checkSale() {
        LinearLayout listView = (LinearLayout) findViewById(R.id.ll_sale);
        listView.removeAllViews();
        for (int i = 0; i < entity.sales.size(); i++) {
            YGSale sale = entity.sales.get(i);
            LinearLayout view = (LinearLayout) View.inflate(context,
                    R.layout.item_sale, null);
            TextView nameTxt = (TextView) view.findViewById(R.id.txt_tag);
            TextView descTxt = (TextView) view.findViewById(R.id.txt_title);
            nameTxt.setBackgroundColor(ColorUtils.getColorFromString(sale.colorHEX));
            nameTxt.setTextColor(Color.WHITE);
            nameTxt.setText(sale.name);
            descTxt.setText(sale.title);

            listView.addView(view);
        }

        // The sale block is only ever shown here; onBind calls this only when sales is non-empty.
        showView(R.id.rl_sale);
    }

    /**
     * The star rating is always sent, while phone and text are added only when non-empty. The same
     * params are passed both as request params and as the query object. On success the hospital is
     * fetched again so the new review and counts appear.
     */
    protected void commentStarHospital(int star, String inputPhoneNum,
                                       String inputContent) {
        Mobmap.clear();
        Mobmap.put("HospitalID", entity.getId());
        Mobmap.put("name", entity.name);
        MobclickAgent.onEvent(context, "Review_Hospital", Mobmap);
        StatService.onEvent(context, EVENT_ID, "点评");

        HTTPRequestParams params = new HTTPRequestParams();
        params.addParameter("hospital", entity.id);
        params.addParameter("hospitalStar", star);
        // TextUtils.isEmpty is true for both null and "", so either leaves the field out of the
        // request.
        if (!TextUtils.isEmpty(inputPhoneNum))
            params.addParameter("phoneNumber", inputPhoneNum);
        if (!TextUtils.isEmpty(inputContent))
            params.addParameter("hospitalDesc", inputContent);
        postRequest("/comments", params, params.getQueryObject(),
                new ICallback() {
                    @Override
                    public void callback(Object obj) {
                        refreshData();
                    }
                });
    }

    /**
     * isFavorite flips only inside the callback, so the buttons change after the server accepts
     * the delete, not when the user taps.
     */
    protected void deleteFavoriteHospital() {
        StatService.onEvent(context, EVENT_ID, "取消收藏");

        deleteRequest("/favorites", getParams(), new ICallback() {
            @Override
            public void callback(Object obj) {
                isFavorite = false;
                showFavorite();
            }
        });
    }

    /**
     * Same pattern as the delete, but with a POST: the button state changes to favourited only
     * once the request succeeds.
     */
    protected void favoriteHospital() {
        final HTTPRequestParams params = getParams();

        StatService.onEvent(context, EVENT_ID, "收藏");

        postRequest("/favorites", params, new ICallback() {

            @Override
            public void callback(Object obj) {
                isFavorite = true;
                showFavorite();
            }
        });
    }

    /**
     * Shows at most three comments: a list of 5 gives rows for indices 0 to 2, and a list of 2
     * gives two rows. Each row is filled by a CommentCell built with the flag true.
     */
    private void fillComments(List<YGComment> commentList) {
        int maxSize = 3;
        int size = commentList.size();
        if (size > maxSize) {
            size = maxSize;
        }
        LinearLayout listView = (LinearLayout) findViewById(R.id.list_view);
        // Clearing first means a rebind after refreshData replaces the rows instead of adding to
        // them.
        listView.removeAllViews();
        for (int i = 0; i < size; i++) {
            YGComment comment = commentList.get(i);
            View view = View.inflate(context, R.layout.item_comment, null);

            ListViewCell<YGComment> cell = new CommentCell(context, true);
            cell.setup(comment, view, i);
            listView.addView(view);
        }
    }

    /**
     * Shows at most three plans and hides the divider on the last visible row. For example, 5
     * plans gives size 3, so the line is hidden when i is 2. A tap on a row opens that plan's
     * detail.
     */
    private void fillInsurancePlans(
            List<YGInsurancePlanHospital> insurancePlanList) {
        int size = insurancePlanList.size();
        if (size > 3)
            size = 3;

        LinearLayout listView = (LinearLayout) findViewById(R.id.list_view_insurance);
        listView.removeAllViews();
        for (int i = 0; i < size; i++) {
            // Declared final so the click listener below can capture this row's plan.
            final YGInsurancePlanHospital insurancePlan = insurancePlanList
                    .get(i);
            View view = View.inflate(context,
                    R.layout.item_hospital_insurance_plan, null);

            ListViewCell<YGInsurancePlanHospital> cell = new HospitalInsurancePlanCell(
                    context);
            cell.setup(insurancePlan, view, i);

            View line = view.findViewById(R.id.line);
            if (size - 1 == i)
                line.setVisibility(View.GONE);

            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context,
                            InsureDetailActivity.class);
                    // The extra is the id of the nested plan, not of the hospital-plan link
                    // record.
                    intent.putExtra("id", insurancePlan.plan.id);
                    HospitalDetailCell.this.startActivity(intent);
                }
            });

            listView.addView(view);
        }
    }

    /**
     * Returns a new object on each call, so a caller that adds parameters does not change what
     * other requests send.
     */
    protected HTTPRequestParams getParams() {
        HTTPRequestParams params = new HTTPRequestParams();
        params.addParameter("hospital", entity.id);
        return params;
    }

    /**
     * If the hospital has no star ratings, the comment list is hidden. Otherwise the comments
     * embedded in the entity are used, and only when none are embedded are they fetched from
     * /hospitals/{id}/comments, reading the "data" array. A parse failure is rethrown with the raw
     * response in the message.
     */
    private void initComment() {
        if (entity.starCount > 0) {
            showView(R.id.list_view);
            if (entity.comments != null && entity.comments.size() > 0) {
                fillComments(entity.comments);
            } else {
                HTTPRequestParams params = new HTTPRequestParams();

                new GETTRequest("/hospitals/" + entity.id
                        + "/comments", params, new ICallback() {
                    @Override
                    public void callback(Object obj) {
                        try {
                            JSONObject json = new JSONObject((String) obj);
                            List<YGComment> list = JSON.parseArrayWithTime(
                                    json.getJSONArray("data").toString(),
                                    YGComment.class);
                            // A null list leaves the container empty rather than clearing the
                            // section.
                            if (list != null) {
                                fillComments(list);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            throw new RuntimeException("解析" + obj + "错误！");
                        }
                    }
                });
            }
        } else
            hideView(R.id.list_view);
    }

    /**
     * Runs only when the entity carries insurance plans. It sets the count text, shows the section
     * and wires the button that opens the full plan list for this hospital id. Without plans, both
     * the button row and the content are hidden.
     */
    public void initInsurancePlan() {
        if (entity.insurancePlans != null && entity.insurancePlans.size() > 0) {
            bind(R.id.txt_num, entity.getInsurancePlanCountStr(context));
            showView(R.id.ll_btn_desc);
            showView(R.id.ll_insurance_content);
            final HTTPRequestParams params = getParams();

            ((LinearLayout) findViewById(R.id.ll_btn)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context,
                            HospitalInsurancePlanListActivity.class);
                    intent.putExtra("id", entity.id);
                    HospitalDetailCell.this.startActivity(intent);
                }
            });

            if (entity.insurancePlans != null
                    && entity.insurancePlans.size() > 0) {
                fillInsurancePlans(entity.insurancePlans);
            } else {
                new GETTRequest("/insurancePlans", params,
                        new ICallback() {
                            @Override
                            public void callback(Object obj) {
                                try {
                                    JSONObject json = new JSONObject((String) obj);
                                    List<YGInsurancePlanHospital> insurancePlans = JSON
                                            .parseArrayWithTime(
                                                    json.getJSONArray("data")
                                                            .toString(),
                                                    YGInsurancePlanHospital.class);
                                    if (insurancePlans != null
                                            && insurancePlans.size() > 0) {
                                        fillInsurancePlans(insurancePlans);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    throw new RuntimeException("解析" + obj + "错误！");
                                }
                            }
                        });
            }


        } else {
            hideView(R.id.ll_btn_desc);
            hideView(R.id.ll_insurance_content);
        }
    }

    /**
     * Runs on first bind and again after every refreshData. The pager is set up only when there
     * are images; with none it is left as the layout had it.
     */
    @Override
    public void onBind() {
        if (entity.images != null && entity.images.size() > 0) {
            HospitalViewPager viewPager = (HospitalViewPager) findViewById(R.id.view_pager);
            HospitalPagerAdapter adapter = new HospitalPagerAdapter(context);
            adapter.setImages(entity.images);
            viewPager.setAdapter(adapter);
            viewPager.onStart();
            viewPager.setVisibility(View.VISIBLE);
        }

        bind(R.id.txt_name, entity.name);
        bind(R.id.txt_price, entity.getMinPriceStr(context));
        showView(R.id.txt_price);
        // A star value of zero or below is bound as 0.
        if (entity.star > 0)
            bind(R.id.ratingBar, entity.star);
        else
            bind(R.id.ratingBar, 0);

        bind(R.id.txt_desc, entity.desc);
        descView = findViewById(R.id.scroll_view);
        descContent = (TextView) findViewById(R.id.txt_desc);
        descMore = (ImageView) findViewById(R.id.ic_more);
        // mListener receives the result of the can-scroll check and decides whether the
        // description is expandable.
        viewScrollUtils = new ViewScrollUtils(context, descView, descContent, descMore, entity.desc, 4, mListener);
        viewScrollUtils.setNeedScroll(false);
        // A logged-in user gets a server check of the favourite state. Otherwise the buttons
        // simply show the current isFavorite.
        if (checkLogin())
            checkFavorite();
        else
            showFavorite();

        // sales is read without a null check here, unlike images and departments, so the entity
        // must carry a non-null sales list.
        if (entity.sales.size() > 0)
            checkSale();
        bind(R.id.txt_location, entity.address);

        if (entity.departments != null && entity.departments.size() > 0) {
            String desc = context.getResources().getString(
                    R.string.txt_hospital_department);
            // Fills the count into the department string resource, for example 12 departments
            // gives that string formatted with 12.
            desc = String.format(desc, entity.departments.size());

            bind(R.id.txt_department, desc);
            showView(R.id.txt_department);

            addAction(R.id.ll_btn_department, "departmentList");
        } else {
            // Both the row and its divider are hidden so no empty line is left.
            hideView(R.id.ll_btn_department);
            hideView(R.id.ll_btn_department_line);
        }
        bind(R.id.txt_num2, entity.getStarCountStr(context));
        showView(R.id.ll_comment_content);
        addAction(R.id.btn_comment, "comment");
        // Both favourite buttons map to the same action, so whichever one is visible toggles the
        // state.
        addAction(R.id.btn_favorite, "favorite");
        addAction(R.id.btn_favorite_line, "favorite");
        addAction(R.id.ll_btn_location, "map");
        addAction(R.id.ll_btn_content, "show");
        addAction(R.id.ll_sale, "sale");

        // These sections come last because they may start network requests that fill their lists
        // later.
        initInsurancePlan();

        initComment();
    }

    /**
     * The dialog returns a String array of star, phone and text. For example {"4","",""} posts
     * star 4 without phone or text. Users who are not logged in are sent to login instead.
     */
    public void onClickComment(View view) {
        if (checkLogin())
            showCommentStarDialog(new ICallback() {
                @Override
                public void callback(Object obj) {
                    String[] strList = (String[]) obj;
                    int star = Integer.parseInt(strList[0]);
                    commentStarHospital(star, strList[1], strList[2]);
                }
            });
        else
            goToLogin();
    }

    /**
     * Passes the whole hospital, serialized to JSON, as well as its id and name.
     */
    public void onClickDepartmentList(View view) {
        Mobmap.clear();
        Mobmap.put("Section_Click_Hospital", "Section_Click_Hospital");
        MobclickAgent.onEvent(context, EVENT_ID, Mobmap);
        StatService.onEvent(context, EVENT_ID, "点击科室");

        Intent intent = new Intent(context, DepartmentListActivity.class);
        intent.putExtra("id", entity.getId());
        intent.putExtra("name", entity.name);
        intent.putExtra("hospital", JSON.toJSONWithTime(entity));
        startActivity(intent);
    }

    /**
     * Expands or collapses the description through the helper created in onBind.
     */
    public void onClickDesc(View view) {
        viewScrollUtils.startScroll();
    }

    /**
     * The analytics event is logged before the login check, so taps from users who are not logged
     * in are counted too. For logged-in users the tap removes or adds the favourite depending on
     * isFavorite.
     */
    public void onClickFavorite(View view) {
        Mobmap.clear();
        Mobmap.put("HospitalID", entity.getId());
        Mobmap.put("name", entity.name);
        MobclickAgent.onEvent(context, "Keep_Hospital", Mobmap);
        if (checkLogin()) {
            if (isFavorite)
                deleteFavoriteHospital();
            else
                favoriteHospital();
        } else {
            goToLogin();
        }
    }

    /**
     * Opens the map screen with the hospital's coordinates only.
     */
    public void onClickMap(View view) {
        Mobmap.clear();
        Mobmap.put("location_Hospital", "location_Hospital");
        MobclickAgent.onEvent(context, EVENT_ID, Mobmap);
        StatService.onEvent(context, EVENT_ID, "点击位置信息");

        Intent intent = new Intent(context, HospitalLocationActivity.class);
        intent.putExtra("longitude", entity.longitude);
        intent.putExtra("latitude", entity.latitude);
        startActivity(intent);
    }

    /**
     * Requires login. The card screen receives the sales list serialized to JSON and the short
     * hospital name.
     */
    public void onClickSale(View view) {
        Mobmap.clear();
        Mobmap.put("Prefer_Hospital", "Prefer_Hospital");
        MobclickAgent.onEvent(context, "Hospital_Detail", Mobmap);
        StatService.onEvent(context, EVENT_ID, "点击优惠信息");
        if (checkLogin()) {
            Intent intent = new Intent(context,
                    HosValmevexCardActivity.class);
            intent.putExtra("sales", JSON.toJSONWithTime(entity.sales));
            intent.putExtra("hosName", entity.tinyName);
            startActivity(intent);
        } else
            goToLogin();
    }

    /**
     * Opens the full comment list for this hospital; isHospital marks the id as a hospital id.
     */
    public void onClickShow(View view) {
        Intent intent = new Intent(context, CommentListActivity.class);
        intent.putExtra("id", entity.id);
        intent.putExtra("isHospital", true);
        startActivity(intent);
    }

    /**
     * Expects a response shaped as {"data":{"favorited":true|false}}. Any other shape throws a
     * RuntimeException that contains the raw response.
     */
    protected void parseFavoriteJson(Object json) {
        try {
            JSONObject obj = new JSONObject((String) json);
            JSONObject rtnObj = obj.getJSONObject("data");
            isFavorite = rtnObj.getBoolean("favorited");
            showFavorite();
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException("解析" + json + "错误！");
        }
    }

    /**
     * Tells the listener first, then fetches the hospital by id, replaces entity with the parsed
     * result and binds again. Lists are cleared before they are filled, so rows are not
     * duplicated.
     */
    public void refreshData() {
        if (onRefreshDataListener != null)
            onRefreshDataListener.notifyRefreshData();
        new GETTRequest("/hospitals/:id", entity.id,
                new ICallback() {

                    @Override
                    public void callback(Object obj) {
                        entity = JSON.parseWithTime((String) obj,
                                YGHospital.class);
                        onBind();
                    }
                });
    }

    /**
     * Exactly one of the two buttons is visible: btn_favorite when the hospital is favourited,
     * btn_favorite_line when it is not.
     */
    protected void showFavorite() {
        DrawableLeftCenterButton but = (DrawableLeftCenterButton) findViewById(R.id.btn_favorite);
        DrawableLeftCenterButton but2 = (DrawableLeftCenterButton) findViewById(R.id.btn_favorite_line);
        if (isFavorite) {
            but.setVisibility(View.VISIBLE);
            but2.setVisibility(View.GONE);
        } else {
            but.setVisibility(View.GONE);
            but2.setVisibility(View.VISIBLE);
        }
    }
}
