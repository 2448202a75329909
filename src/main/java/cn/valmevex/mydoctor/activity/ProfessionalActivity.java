/*
 * Lets the user pick a medical department: it GETs /professionals, sorts them by their sort field
 * and shows them as groups in an animated expandable list under an optional advertisement header.
 * At most one group is expanded at a time: sign holds its index (-1 for none),
 * expandGroupChildCount holds its child count, and isExpanding says whether the floating header
 * may show. While the expanded group scrolls past the top, ll_group is shown as a pinned copy of
 * it and is pushed up by the row that follows. Tapping a group without children opens
 * FindDoctorActivity for it instead of expanding.
 */
package cn.valmevex.mydoctor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.valmevex.mydoctor.R;
import cn.valmevex.mydoctor.adapter.AdvertisePagerAdapter;
import cn.valmevex.mydoctor.adapter.ProfessionalAdapter;
import cn.valmevex.mydoctor.framework.BaseActivity;
import cn.valmevex.mydoctor.framework.GETTRequest;
import cn.valmevex.mydoctor.framework.HTTPRequestParams;
import cn.valmevex.mydoctor.framework.HTTPResponseListener;
import cn.valmevex.mydoctor.framework.JSON;
import cn.valmevex.mydoctor.model.YGProfessional;
import cn.valmevex.mydoctor.utils.AdsUtils;
import cn.valmevex.mydoctor.view.widget.AdvertiseViewPager;
import cn.valmevex.mydoctor.view.widget.AnimatedExpandableListView;

import com.baidu.mobstat.StatService;
import com.bratavik.framework.swordfish.network.http.VolleyError;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

//选择科室
public class ProfessionalActivity extends BaseActivity {

    //父级科室
    private List<YGProfessional> parentData;
    //字级科室
    private List<List<YGProfessional>> childData;
    //悬浮科室视图所在的 布局
    private LinearLayout ll_group;
    //悬浮科室的主科室
    private TextView title;
    //悬浮科室的子科室
    private TextView desc;
    //科室广告图
    private AdvertiseViewPager mAdsViewpager;
    private AdvertisePagerAdapter apa;
    //可以折叠的列表
    private AnimatedExpandableListView exListView;
    //头布局
    private View headView;
    //当前展开的科室
    private int sign = -1;
    //当前展开的科室的子科室数量
    private int expandGroupChildCount;
    //是否正在展开科室
    private boolean isExpanding;

    private HashMap<String, String> map = new HashMap<String, String>();

    List<YGProfessional> professionalList = new ArrayList<YGProfessional>();

    @Override
    protected int getLayoutID() {
        return R.layout.activity_professional;
    }

    //当一个科室 被展开
    private class ProfessionalOnGroupClickListener implements ExpandableListView.OnGroupClickListener{

        @Override
        public boolean onGroupClick(ExpandableListView parent, View v, final int groupPosition, long id) {

            // List positions count header views, so the ad header shifts each group's flat
            // position by this amount when scrolling to it.
            final int headerCount = exListView.getHeaderViewsCount();

            // The map is cleared so the event carries only this group's id and name; these
            // analytics calls run before the expand-or-navigate decision, so every group tap is
            // counted.
            map.clear();
            map.put("ProfessionalID", parentData.get(groupPosition).id);
            map.put("name", parentData.get(groupPosition).name);
            MobclickAgent.onEvent(mContext,"Section_Section", map);
            StatService.onEvent(mContext, "Apartment", "点击各科室");
            //判断当前科室是否有子科室
            if(childData.get(groupPosition).size()>0){
                //点击时当前列表页没有展开按钮
                if(sign == -1){
                    //移动 列表的当前位置
                    exListView.smoothScrollToPositionFromTop(groupPosition + headerCount, 0, 500);
                    // With nothing expanded, the list scrolls the tapped group to the top over 500
                    // ms and expands it, recording it as the one expanded group. Returning true at
                    // the end keeps the list's own click handling from also toggling it.
                    exListView.expandGroupWithAnimation(groupPosition);
                    sign = groupPosition ;
                    expandGroupChildCount = childData.get(groupPosition).size();
                    isExpanding = true;
                }
                //点击时已经有一个科室已经展开，且是同一个科室
                else if(sign == groupPosition){
                    // Tapping the expanded group collapses it; the animation listener is cleared
                    // first so this collapse cannot fire a pending expand of another group.
                    sign = -1;
                    exListView.setOnAnimationListener(null);
                    exListView.collapseGroupWithAnimation(groupPosition);
                    hideGroup();
                    isExpanding = false;
                }
                //点击时已经有一个科室展开了，但是不是同一个科室
                else {

                    // Switching groups takes two steps: the current group collapses, and this
                    // listener expands the tapped one when that animation ends. For example, with
                    // group 2 open and group 5 tapped, group 2 collapses, the list scrolls to 5
                    // plus the header count, and group 5 expands with sign set to 5. The listener
                    // then removes itself so later collapses do not replay it.
                    exListView.setOnAnimationListener(new AnimatedExpandableListView.OnAnimationListener() {
                        @Override
                        public void onAnimationEnd() {

                            sign = -1;
                            //移动 列表的当前位置
                            exListView.smoothScrollToPositionFromTop(groupPosition+headerCount, 0, 500);
                            exListView.expandGroupWithAnimation(groupPosition);
                            sign = groupPosition ;
                            expandGroupChildCount = childData.get(groupPosition).size();
                            isExpanding = true;

                            exListView.setOnAnimationListener(null);
                        }

                    });
                    // The floating header is hidden and disabled during the collapse, and sign
                    // still names the old group when it is passed to the collapse below.
                    isExpanding = false;
                    hideGroup();
                    exListView.collapseGroupWithAnimation(sign);
                }
            }
            //子科室的个数为0
            else{
                // A group with an empty child list is also counted in the district analytics and
                // goes straight to the doctor search; returning false leaves the click to the
                // list's default handling.
                MobclickAgent.onEventValue(mContext, "Home_District_Count", map, 1);
                StatService.onEvent(mContext,"Home_District_Count",parentData.get(groupPosition).name+parentData.get(groupPosition).id);
                gotoFindDoctor(parentData.get(groupPosition));
                return false;
            }

            return true;
        }
    }

    private class ProfessionalOnScrollListener implements AbsListView.OnScrollListener{

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

        }

        @Override
        public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {

            // Removes the header views from the first visible flat position, so it is comparable
            // with sign.
            int firstVisible = firstVisibleItem - exListView.getHeaderViewsCount();
            if(isExpanding){


                //如果当前科室是展开状态
                if( firstVisible >= sign  && firstVisible<= sign + expandGroupChildCount){
                    //显示悬浮组
                    showGroup();
                    View lastVisibleView = null,firstVisibleView = null;
                    // Flat rows from sign to sign plus the child count belong to the expanded
                    // group: for sign 3 with 4 children, rows 3 to 7. The scan is capped at the
                    // number of visible children so getChildAt stays in range; with 6 visible
                    // rows, limit is min(8, 6) = 6.
                    int limit = (sign+expandGroupChildCount + 1) > visibleItemCount? visibleItemCount : (sign+expandGroupChildCount + 1);
                    for (int i=0;i<limit;i++){
                        int position = view.getChildAt(i).getId();
                        if(position == sign + 1){
                            lastVisibleView = view.getChildAt(i);
                            break;
                        }
                        if(position == sign){
                            firstVisibleView = view.getChildAt(i);
                            break;
                        }
                    }

                    // When the row with id sign + 1 comes within the floating header's height of
                    // the top, the header gets a negative top margin equal to the overlap and
                    // slides up with that row. For a 120 px header and a row top of 80, the margin
                    // is -40; otherwise it is reset to 0.
                    if(lastVisibleView != null){
                        int top = lastVisibleView.getTop();
                        int groupHeight = ll_group.getMeasuredHeight();
                        if(   top <= groupHeight   ){
                            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,  ViewGroup.LayoutParams.WRAP_CONTENT);
                            params.setMargins(0, top - groupHeight, 0, 0);
                            ll_group.setLayoutParams(params);
                        }else{
                            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,  ViewGroup.LayoutParams.WRAP_CONTENT);
                            params.setMargins(0, 0, 0, 0);
                            ll_group.setLayoutParams(params);
                        }
                    }

                    // Once the row with id sign sits at or below the list's top edge, that row
                    // itself is fully in view, so the floating copy is hidden.
                    if(firstVisibleView != null){
                        int firstTop = firstVisibleView.getTop();
                        if(firstTop>=0){
                            hideGroup();
                        }
                    }

                }else{
                    // Scrolling outside the expanded group's rows hides the floating header.
                    hideGroup();
                }


            }

        }
    }

    protected void showGroup() {
        ll_group.setVisibility(View.VISIBLE);
        title.setText(parentData.get(sign).name);
        StringBuilder sb = new StringBuilder();
        int size = 0;
        // The description lists the first three entries of the sorted child list, or all of them
        // if fewer, joined by 、, which can include the parent itself; five entries show only the
        // first three. With an empty list it falls back to the parent's own name.
        YGProfessional professional = parentData.get(sign);
        //每个科室后面只显示前3个子科室
        if(childData.get(sign).size() == 0){
            sb.append(professional.name);
        }else{
            if(childData.get(sign).size()<3){
                size = childData.get(sign).size();
            }else {
                size = 3;

            }
            for(int i = 0;i<size;i++){
                sb.append(childData.get(sign).get(i).name);
                if(i<size-1){
                    sb.append("、");
                }
            }

        }

        desc.setText(sb.toString());
    }

    protected void hideGroup() {
        ll_group.setVisibility(View.GONE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initTitleBar();
        initView();
        initData();
        initAdvertisement();
    }

    private void initAdvertisement() {
        // The advertisement pager is added as a list header, which is why positions elsewhere
        // subtract getHeaderViewsCount.
        headView = inflater.inflate(R.layout.layout_advertisement_viewpager, null);

        mAdsViewpager = (AdvertiseViewPager) headView
                .findViewById(R.id.home_bar);

        exListView.addHeaderView(headView);

        getAdvertisement();
    }

    private void getAdvertisement() {
        List ads = AdsUtils.getAds(AdsUtils.POSITION_PROFESSIONAL_LIST);
        // With no ads, the header stays in the list but is hidden. The adapter is created once and
        // reused, and the pager's onStart is called only when there is more than one ad.
        if(ads!=null && ads.size()>0){
            if(apa==null){
                apa = new AdvertisePagerAdapter(mContext);
            }
            apa.setAds(ads);
            mAdsViewpager.setAdapter(apa);

            headView.setVisibility(View.VISIBLE);
            mAdsViewpager.setVisibility(View.VISIBLE);
            if(ads!=null && ads.size()>1){
                mAdsViewpager.onStart();
            }

        }else{
            headView.setVisibility(View.GONE);
            mAdsViewpager.setVisibility(View.GONE);
        }

    };

    private void initTitleBar() {
        navigationBar.showBackButton();
        navigationBar.setTitle(mContext.getResources().getString(
                R.string.professional_title));
    }

    public void initView() {
        exListView = (AnimatedExpandableListView)findViewById(R.id.expandableListView1);
        exListView.setOnGroupClickListener(new ProfessionalOnGroupClickListener());
        exListView.setOnScrollListener(new ProfessionalOnScrollListener());

        ll_group = (LinearLayout) findViewById(R.id.ll_group);
        title = (TextView) ll_group.findViewById(R.id.tv_title);
        desc = (TextView) ll_group.findViewById(R.id.tv_desc);

        ll_group.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the floating header collapses the expanded group; sign is reset only
                // after the collapse call because that call needs the group index.
                hideGroup();
                isExpanding = false;
                //让主科室折叠
                exListView.collapseGroupWithAnimation(sign);
                exListView.setOnAnimationListener(null);
                sign = -1;
            }
        });
        ll_group.setVisibility(View.GONE);

    }

    public void gotoFindDoctor(YGProfessional professional) {
        Intent intent = new Intent(this, FindDoctorActivity.class);
        // The department is passed serialized by JSON.toJSONWithTime under professionalKey.
        intent.putExtra("professionalKey", JSON.toJSONWithTime(professional));
        startActivity(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        MobclickAgent.onPageEnd("ProfessionalActivity");
        StatService.onPageEnd(this, mContext.getResources().getString(
                R.string.professional_title));
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        // Page start here pairs with the page end in onPause under the same page name and title.
        MobclickAgent.onPageStart("ProfessionalActivity");
        StatService.onPageStart(this, mContext.getResources()
                .getString(R.string.professional_title));
    }

    public void initData() {

        // The progress dialog stays up until setData finishes or the request fails.
        showProgressDialog();

        HTTPRequestParams params = new HTTPRequestParams();
        GETTRequest request = new GETTRequest("/professionals", params,
                new HTTPResponseListener<List<YGProfessional>>() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        super.onErrorResponse(error);
                        hideProgressDialog();
                    }

                    @Override
                    public void onSuccess(List<YGProfessional> professionals) {
                        professionalList = professionals;

                        // setData changes the list view, so it is posted to the UI thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setData();
                            }
                        });

                    }
                });

    }

    public void setData(){

        // Both lists are rebuilt from scratch on each call and kept index-aligned:
        // childData.get(i) holds the rows of parentData.get(i).
        parentData = new ArrayList<YGProfessional>();
        childData = new ArrayList<List<YGProfessional>>();

        Collections.sort(professionalList, new ProfessionalComparator());
        for (int i = 0; i < professionalList.size(); i++) {
            YGProfessional mainProfessional = professionalList.get(i);

            parentData.add(mainProfessional);

            // A group with children gets itself as a selectable entry in its own list, followed by
            // its children, and the list is sorted by sort. For a parent with sort 10 and children
            // with 5 and 20, the list reads child 5, parent, child 20. A childless group keeps an
            // empty list, so tapping it opens the doctor search.
            List<YGProfessional> subProdessionalList = new ArrayList<YGProfessional>();

            //如果主科室的子科室数量大于0
            if (mainProfessional.children.size() > 0) {
                //则子科室列表中需要加入主科室
                subProdessionalList.add(mainProfessional);
            }
            //将主科室的子科室 加入子科列表中
            for (int j = 0; j < mainProfessional.children.size(); j++) {
                subProdessionalList.add(mainProfessional.children.get(j));
            }

            Collections.sort(subProdessionalList, new ProfessionalComparator());
            childData.add(subProdessionalList);
        }

        //这句是用来去除 左边 的小图标
        exListView.setGroupIndicator(null);
        // The finally block hides the progress dialog even when building or setting the adapter
        // throws.
        try {
            // 使用自己的Adapter
            ProfessionalAdapter professionalAdapter = new ProfessionalAdapter(this, parentData, childData);
            exListView.setAdapter(professionalAdapter);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            hideProgressDialog();
        }

    }

    class ProfessionalComparator implements Comparator<YGProfessional> {

        @Override
        public int compare(YGProfessional lhs, YGProfessional rhs) {
            // Orders ascending by sort: an entry with sort 1 comes before one with 3.
            return lhs.sort - rhs.sort;
        }
    }

}
