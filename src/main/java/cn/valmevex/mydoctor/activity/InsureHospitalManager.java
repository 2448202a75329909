/*
 * Shows the hospitals of one insurance item on two tabs, split by whether a hospital's percent
 * equals 1, and keeps both tabs in step with edits sent to the server. onCreate builds the title
 * bar, then initView publishes the static listener, then initData reads the "id" extra and fetches
 * the list. Each listener callback sends a PUT or DELETE request, or fetches the list again. It
 * then changes the shared hospitals list and passes it to the adapter's update, which splits it
 * again and hands each part to the page fragment it finds by tag. On destroy, the static listener
 * is cleared only if it is still this instance's.
 */
package cn.valmevex.mydoctor.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import cn.valmevex.mydoctor.R;
import cn.valmevex.mydoctor.fragment.InsureHospitalFragment;
import cn.valmevex.mydoctor.framework.APIError;
import cn.valmevex.mydoctor.framework.BaseActivity;
import cn.valmevex.mydoctor.framework.DELETETRequest;
import cn.valmevex.mydoctor.framework.GETTRequest;
import cn.valmevex.mydoctor.framework.HTTPRequestParams;
import cn.valmevex.mydoctor.framework.HTTPResponseListener;
import cn.valmevex.mydoctor.framework.PUTTRequest;
import cn.valmevex.mydoctor.model.YGInsuranceItemHospital;
import cn.valmevex.mydoctor.view.widget.PagerSlidingTabStrip;

import com.baidu.mobstat.StatService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 投保项目--医院管理
 */
public class InsureHospitalManager extends BaseActivity {

    /**
     * Insurance item id from the "id" extra; it is sent as the "insurance" query parameter and
     * handed to every page fragment.
     */
    private String itemId;
    private ViewPager pager;
    private PagerSlidingTabStrip tab;
    private ItemHospitalAdapter adapter;

    /**
     * Full list shared by all callbacks: a successful fetch replaces it, while update and delete
     * change entries in place.
     */
    private List<YGInsuranceItemHospital> hospitals;

    /**
     * Assigned each time initView runs, so it points at the most recently created instance of this
     * screen. Each callback acts on that instance's list and adapter. That instance clears it when
     * destroyed.
     */
    public static UpdateHospitalListener updateHospitalListener;

    /**
     * This instance's own listener, so onDestroy can tell whether a newer instance has since
     * replaced the static field.
     */
    private UpdateHospitalListener ownHospitalListener;

    /**
     * 调用删除接口，删除一个医院
     *
     * @param itemHospital 要删除的项目
     */
    private void deleteHospital(final YGInsuranceItemHospital itemHospital) {
        // Only onSuccess is overridden and no progress dialog is shown, so a failed delete leaves
        // the local list unchanged.
        new DELETETRequest("/insuranceItemHospitals/:id", itemHospital.id, new HTTPResponseListener() {

            @Override
            public void onSuccess(Object entity) {
                // The iterator's remove allows removal during the loop; only the first entry with
                // a matching id goes, and with no match the list is unchanged but still refreshed
                // below.
                for (Iterator<YGInsuranceItemHospital> iter = hospitals.iterator(); iter.hasNext(); ) {
                    YGInsuranceItemHospital tmpItem = iter.next();
                    if (tmpItem.id.equals(itemHospital.id)) {
                        iter.remove();
                        break;
                    }
                }
                // The adapter is null until the first fetch succeeds, so an early delete changes
                // only the list.
                if (adapter != null) {
                    adapter.update(hospitals);
                }
            }
        });
    }

    /**
     * 调用接口，获取所有的项目
     */
    private void getHospitals() {
        // Gives update and delete callbacks a list to work on before the first fetch returns; a
        // successful fetch replaces it.
        if (hospitals == null) {
            hospitals = new ArrayList<YGInsuranceItemHospital>();
        }
        // Each failure override below hides this dialog before handing off to the default
        // handling, so no outcome leaves it on screen.
        showProgressDialog(true);
        HTTPRequestParams params = new HTTPRequestParams();
        params.addParameter("insurance", itemId);
        new GETTRequest("/insuranceItemHospitals", params, new HTTPResponseListener<List<YGInsuranceItemHospital>>() {

            @Override
            public void onServerError() {
                hideProgressDialog();
                super.onServerError();
            }

            @Override
            public void onAPIError(APIError errInfo) {
                hideProgressDialog();
                super.onAPIError(errInfo);
            }

            @Override
            public void onNetworkFail() {
                hideProgressDialog();
                super.onNetworkFail();
            }

            @Override
            public void onSuccess(List<YGInsuranceItemHospital> results) {
                // A null result becomes an empty list, so the adapter's split loop has something
                // to iterate and later callbacks find a list.
                hospitals = results == null ? new ArrayList<YGInsuranceItemHospital>() : results;
                // The first success builds the adapter and binds pager and tab strip; later
                // fetches, such as after addItemHospital, reuse it through update so the pager is
                // not rebuilt.
                if (adapter == null) {
                    adapter = new ItemHospitalAdapter(getSupportFragmentManager(), hospitals);
                    pager.setAdapter(adapter);
                    tab.setViewPager(pager);
                } else {
                    adapter.update(hospitals);
                }
                hideProgressDialog();
            }

            @Override
            public void onNoData() {
                hideProgressDialog();
                super.onNoData();
            }
        });
    }

    @Override
    protected int getLayoutID() {
        return R.layout.toolbar_fragment_adjuster;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initTitleBar();
        // initView must run before initData: the fetch callback uses the pager and tab strip that
        // initView looks up.
        initView();
        initData();
    }

    private void initData() {
        itemId = getIntent().getStringExtra("id");
        getHospitals();
    }

    private void initTitleBar() {
        navigationBar.setTitle(getString(R.string.title_manager_hospital));
        navigationBar.showBackButton();
        navigationBar.setRightLabel(getString(R.string.save));
        // The right label only closes the screen; each edit has already been sent by its own
        // request.
        navigationBar.setRightLabelClick(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    private void initView() {
        tab = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        pager = (ViewPager) findViewById(R.id.pager);
        // Update maps to a PUT, delete to a DELETE, and add to a full re-fetch instead of a local
        // insert.
        updateHospitalListener = new UpdateHospitalListener() {

            @Override
            public void updateItemHospital(YGInsuranceItemHospital hospital) {
                updateHospital(hospital);
            }

            @Override
            public void addItemHospital() {
                getHospitals();
            }

            @Override
            public void deleteItemHospital(YGInsuranceItemHospital hospital) {
                deleteHospital(hospital);
            }
        };
        ownHospitalListener = updateHospitalListener;
    }

    /**
     * 更新一个医院的自付率
     *
     * @param hospital 需要更新的医院
     */
    private void updateHospital(final YGInsuranceItemHospital hospital) {
        // Only percent is sent; the hospital is addressed by its id in the path.
        HTTPRequestParams params = new HTTPRequestParams();
        params.addParameter("percent", hospital.percent);
        new PUTTRequest("/insuranceItemHospitals/:id", hospital.id, params,
                new HTTPResponseListener() {

                    @Override
                    public void onSuccess(Object entity) {
                        // Copies percent into the list entry with the same id, since the passed
                        // hospital may be a different object; adapter.update then splits the list
                        // again, so a hospital whose percent changes to or from 1 moves to the
                        // other tab.
                        int len = hospitals.size();
                        for (int i = 0; i < len; i++) {
                            if (hospitals.get(i).id.equals(hospital.id)) {
                                hospitals.get(i).percent = hospital.percent;
                                break;
                            }
                        }
                        if (adapter != null) {
                            adapter.update(hospitals);
                        }
                    }
                });
    }

    /**
     * 修改医院时，用到的监听
     */
    public interface UpdateHospitalListener {

        void updateItemHospital(YGInsuranceItemHospital hospital);

        void addItemHospital();

        void deleteItemHospital(YGInsuranceItemHospital itemHospital);
    }

    /**
     * Pager with two fixed pages: position 0 shows hospitals whose percent is 1, position 1 shows
     * all the others.
     */
    private class ItemHospitalAdapter extends FragmentPagerAdapter {

        private String self = getString(R.string.I_self);
        private String full = getString(R.string.residues_full);
        private String[] TITLES;

        /**
         * Rebuilt by each sort call; fullHospitals is set only in the constructor and is passed to
         * every fragment getItem creates.
         */
        private List<YGInsuranceItemHospital> oneHospitals;
        private List<YGInsuranceItemHospital> zeroHospitals;
        private List<YGInsuranceItemHospital> fullHospitals;

        private FragmentManager fm;
        /**
         * Fragment tags in the order instantiateItem ran; update reads only entries 0 and 1 as the
         * full page and the self page.
         */
        private List<String> tagList;

        /**
         * 按自付率是否为1，将医院分到两个页面
         */
        public ItemHospitalAdapter(FragmentManager fm, List<YGInsuranceItemHospital> datas) {
            super(fm);
            sort(datas);
            this.fullHospitals = datas;
            tagList = new ArrayList<String>();
            this.fm = fm;
            initTitle();
        }

        /**
         * Builds the same tag format FragmentPagerAdapter gives its fragments, so
         * fm.findFragmentByTag can find them; container id 100 and item id 1 give
         * "android:switcher:100:1".
         */
        private String makeFragmentName(int viewId, long index) {
            return "android:switcher:" + viewId + ":" + index;
        }

        /**
         * 将所有的医院，通过自付比例，分成2分
         *
         * @param datas 所有的医院
         */
        private void sort(List<YGInsuranceItemHospital> datas) {

            // New lists on each call, so fragments holding the old lists keep them until update
            // passes the new ones.
            oneHospitals = new ArrayList<YGInsuranceItemHospital>();
            zeroHospitals = new ArrayList<YGInsuranceItemHospital>();

            for (YGInsuranceItemHospital hospital : datas) {
                // Only exactly 1 counts as full; any other value, 0 included, goes to
                // zeroHospitals.
                if (hospital.percent == 1) {
                    oneHospitals.add(hospital);
                } else {
                    zeroHospitals.add(hospital);
                }
            }
        }

        @Override
        public int getCount() {
            return TITLES.length;
        }

        @Override
        public Fragment getItem(int position) {
            InsureHospitalFragment mFragment;
            // The page is chosen by title; with TITLES as {full, self}, position 0 gets
            // oneHospitals with true and position 1 gets zeroHospitals with false.
            if (TITLES[position].equals(full)) {
                mFragment = InsureHospitalFragment.newInstance(oneHospitals, true, itemId, fullHospitals);
            } else {
                mFragment = InsureHospitalFragment.newInstance(zeroHospitals, false, itemId, fullHospitals);
            }
            return mFragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return TITLES[position];
        }

        /**
         * 初始化title,只取SELF或者FULL
         */
        public void initTitle() {
            TITLES = new String[]{full, self};
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // With the default getItemId, the item id is the position, so the recorded tag matches
            // the one the base class assigns.
            tagList.add(makeFragmentName(container.getId(), getItemId(position)));
            return super.instantiateItem(container, position);
        }

        /**
         * 更新医院列表
         *
         * @param hospitals 所有的医院
         */
        public void update(List<YGInsuranceItemHospital> hospitals) {
            // Relies on at least two recorded tags, one per page, before it is called.
            sort(hospitals);
            InsureHospitalFragment fragment = (InsureHospitalFragment) fm
                    .findFragmentByTag(tagList.get(0));
            InsureHospitalFragment osFragment = (InsureHospitalFragment) fm
                    .findFragmentByTag(tagList.get(1));
            // A page not held by the manager is skipped; getItem will build it from the freshly
            // sorted lists.
            if (fragment != null) {
                fragment.update(oneHospitals, hospitals);
            }
            if (osFragment != null) {
                osFragment.update(zeroHospitals, hospitals);
            }
            // Existing fragments are kept by FragmentPagerAdapter, so their data is pushed
            // directly above; this call refreshes the pager's own state.
            notifyDataSetChanged();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Page statistics start here and end in onPause under the same title.
        StatService.onPageStart(InsureHospitalManager.this, mContext.getResources().getString(R.string.title_manager_hospital));
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatService.onPageEnd(InsureHospitalManager.this, mContext.getResources().getString(R.string.title_manager_hospital));
    }

    @Override
    protected void onDestroy() {
        // If a newer instance has already replaced the static listener, it is left alone so that
        // screen stays reachable.
        if (updateHospitalListener == ownHospitalListener) {
            updateHospitalListener = null;
        }
        super.onDestroy();
    }
}
