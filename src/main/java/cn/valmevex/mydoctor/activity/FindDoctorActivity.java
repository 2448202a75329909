/*
 * Shows a doctor schedule list beneath a filter bar, seeded from a professional or symptom passed
 * in the launching intent. onCreate gates everything on static schedule data being loaded, then
 * builds the list fragment, the filter fragment, clears saved insurance choices and handles
 * deep-link URIs. initScheduleListFragment must run before initChoiceLinear, because the filter
 * listener forwards every choice to scheduleListFragment. Each choice sets or removes one query
 * parameter on the list fragment and then calls refreshData. Links with host "doctor" or
 * "hospital" open a detail screen and mark the activity so that back leads to HomeActivity.
 */
package cn.valmevex.mydoctor.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;

import cn.valmevex.mydoctor.R;
import cn.valmevex.mydoctor.application.ValmevexApplication;
import cn.valmevex.mydoctor.fragment.ChoiceFragment;
import cn.valmevex.mydoctor.fragment.ScheduleListFragment;
import cn.valmevex.mydoctor.framework.BaseActivity;
import cn.valmevex.mydoctor.framework.JSON;
import cn.valmevex.mydoctor.model.YGCity;
import cn.valmevex.mydoctor.model.YGProfessional;
import cn.valmevex.mydoctor.model.YGSymptom;
import cn.valmevex.mydoctor.utils.PrefUtils;
import cn.valmevex.mydoctor.utils.StaticScheduleUtils;

import com.baidu.mobstat.StatService;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FindDoctorActivity extends BaseActivity {
    private static final String SHARE_HOSPITAL_TYPE = "hospital";
    private static final String SHARE_DOCTOR_TYPE = "doctor";
    public static final String SYMPTOM_KEY = "symptomKey";
    public static final String PROFESSIONAL_KEY =  "professionalKey";
    private YGProfessional mYGProfessional;
    private List<YGProfessional> mYGProfessionalList = new ArrayList<YGProfessional>();
    private YGSymptom mSymptom;
    private String mProfessionalName;
    private ChoiceFragment choiceFragment;
    ScheduleListFragment scheduleListFragment;
    private ArrayList<YGCity> cityList;
    /**
     * Extra "child" value, with -1 meaning none; only values above -1 are sent as a list
     * parameter.
     */
    private int child = -1;

    /**
     * When the "has_loaded_static_schedule" preference is false or missing, starts loading the
     * static schedules, finishes this activity and returns false so onCreate skips all setup.
     */
    private boolean checkStaticData() {
        if (PrefUtils.getBooleanData(this, "has_loaded_static_schedule", false)) {
            return true;
        } else {
            StaticScheduleUtils.setAllStaticSchedulesWithoutDB();
            finish();
            return false;
        }

    }
    /**
     * A professional JSON extra wins over a symptom JSON extra. isInitData stays true when neither
     * is present, when parsing throws, or when the parsed object has no id, and in those cases the
     * raw "id", "ids" and "name" extras are read instead.
     */
    private void initData() {
        Intent intent = getIntent();
        boolean isInitData = true;
        if(intent!=null){
            String professionalJsonStr =intent.getStringExtra(PROFESSIONAL_KEY);
            String symptomJsonStr =intent.getStringExtra(SYMPTOM_KEY);
            if(!TextUtils.isEmpty(professionalJsonStr)){
                try {
                    mYGProfessional = (YGProfessional) JSON.parse(new JSONObject(professionalJsonStr));
                    if(mYGProfessional!=null && !TextUtils.isEmpty(mYGProfessional.id)){
                        isInitData = false;
                        mYGProfessionalList.add(mYGProfessional);
                        mProfessionalName = mYGProfessional.name;
                    }else{
                        isInitData = true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }else if(!TextUtils.isEmpty(symptomJsonStr)){
                // Set whenever a symptom extra is present, even if parsing then fails; it is
                // passed on to ChoiceFragment.
                isOpen = true;
                try {
                    mSymptom = (YGSymptom) JSON.parse(new JSONObject(symptomJsonStr));
                    if(mSymptom!=null && !TextUtils.isEmpty(mSymptom.id)){
                        isInitData = false;
                        // Collects each professional linked to the symptom, in order; the list
                        // fragment query still uses the symptom id.
                        for(int i =0;i<mSymptom.professionals.size();i++){
                            YGProfessional mProfessional = mSymptom.professionals.get(i).professional;
                            mYGProfessionalList.add(mProfessional);
                        }
                    }else{
                        isInitData = true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            if(isInitData){
                //把URL里面的参数都加进来
                if(intent.getStringExtra("id")!=null){
                    // A bare "id" extra is treated as a symptom id, creating a symptom that holds
                    // only that id.
                    String id = intent.getStringExtra("id");
                    mSymptom=new YGSymptom();
                    mSymptom.id = id;
                }
                if(intent.getCharSequenceArrayExtra("ids")!= null){
                    // The extra must have been stored as a String array, otherwise this cast
                    // throws ClassCastException; each entry becomes a professional holding only
                    // its id.
                    String[] ids = (String[]) intent.getCharSequenceArrayExtra("ids");
                    for(int i =0;i<ids.length;i++){
                        YGProfessional mProfessional = new YGProfessional();
                        mProfessional.id = ids[i];
                        mYGProfessionalList.add(mProfessional);

                    }
                }
                if(!TextUtils.isEmpty(intent.getStringExtra("name"))){
                    mProfessionalName = intent.getStringExtra("name");
                }
            }
            // Read on every path whenever an intent exists.
            child = intent.getIntExtra("child", -1);
        }
    }
    private boolean isWebView;

    private void initScheduleListFragment() {
        try {
            Map<String, Object> params = new HashMap<String, Object>();
            // The symptom takes priority: with a symptom id "s1" the params are {symptom: s1} even
            // if professionals were collected; only without a symptom is the first professional's
            // id used.
            if(mYGProfessionalList!=null && mYGProfessionalList.size()>0 && mSymptom ==null){
                params.put("professional", mYGProfessionalList.get(0).getId());
            }else if(mSymptom!=null){
                params.put("symptom", mSymptom.id);
            }
            if(child >-1){
                params.put("child", child);
            }
            scheduleListFragment = ScheduleListFragment.newInstance(params);
            // commitAllowingStateLoss lets the replace go through even after state has been saved;
            // any exception is printed and leaves no list fragment.
            getSupportFragmentManager().beginTransaction().replace(R.id.schedule_list_linear, scheduleListFragment, "LIST").commitAllowingStateLoss();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    private boolean isOpen = false;
    /**
     * Passes the collected professionals and name, or null and an empty name when the list is
     * empty; the listener is attached after the transaction is queued.
     */
    protected void initChoiceLinear() {
        try {
            if(mYGProfessionalList!=null && mYGProfessionalList.size()>0){
                choiceFragment = ChoiceFragment.newInstance(mYGProfessionalList, mProfessionalName, isOpen);
            }else{
                choiceFragment = ChoiceFragment.newInstance(null, "", isOpen);
            }
            getSupportFragmentManager().beginTransaction().replace(R.id.scheduel_option_linear, choiceFragment, "LIST").commitAllowingStateLoss();
        } catch (Exception e) {
            e.printStackTrace();
        }

        choiceFragment.setOnCheckListener(mCheckListener);
    }
    /**
     * Each callback sets a parameter on the list fragment or removes its key when the choice is
     * empty, then reloads. For example, choosePayWay(-1, "", "x") removes "percent" and
     * "insurancePlan", sets the insurance item to "x" and refreshes.
     */
    protected ChoiceFragment.CheckListener mCheckListener = new ChoiceFragment.CheckListener() {

        @Override
        public void choosePayWay(int per, String planId,
                                 String insId) {
            if(per>-1){
                scheduleListFragment.setPercent(per+"");
            }else{

                scheduleListFragment.remove("percent");
            }
            if(TextUtils.isEmpty(planId)){

                scheduleListFragment.remove("insurancePlan");
            }else{

                scheduleListFragment.setPlanId(planId);
            }
            if(TextUtils.isEmpty(insId)){

                scheduleListFragment.remove("insuranceItem");
            }else{

                scheduleListFragment.setInsuranceItem(insId);
            }
            scheduleListFragment.refreshData();
        }

        @Override
        public void chooseDeparHosp(String pro, String hos) {
            scheduleListFragment.setProfessional(pro);
            // A hospital value of the literal text "null" counts as no hospital.
            if(!TextUtils.isEmpty(hos) && !"null".equals(hos)){
                scheduleListFragment.setHospital(hos);
            }else{
                scheduleListFragment.remove("hospital");
            }
            scheduleListFragment.refreshData();

        }

        @Override
        public void chooseTodayTime(String orderType, String od) {

            scheduleListFragment.setOrderTime(orderType);
            scheduleListFragment.setTime(od);
            scheduleListFragment.refreshData();
        }

        @Override
        public void chooseOtherDayTime(String orderType) {
            // Unlike chooseTodayTime, only the order type is set and the time value is not
            // touched.
            scheduleListFragment.setOrderTime(orderType);
            scheduleListFragment.refreshData();
        }

        @Override
        public void chooseSortMethod(String sm) {
            if(!TextUtils.isEmpty(sm)){
                scheduleListFragment.setSort(sm);
            }else{
                scheduleListFragment.remove("sort");
            }

            scheduleListFragment.refreshData();
        }
    };
    @Override
    protected int getLayoutID() {
        return R.layout.activity_find_doctor;
    }

    /**
     * Event attribute map, reused and cleared on each search click.
     */
    private HashMap<String, String> map = new HashMap<String, String>();
    protected void initTitleBar() {
        navigationBar.showBackButton();
        navigationBar.showSearchButton();
        // Logs the search event to both analytics services, closes any open filter popups, then
        // opens SearchActivity with custom enter and exit animations.
        navigationBar.setSearchButtonClick(new OnClickListener() {

            @Override
            public void onClick(View v) {
                map.clear();
                map.put("Search_Doclist", "Search_Doclist");
                MobclickAgent.onEvent(mContext, "Search", map);
                StatService.onEvent(mContext, "Search", "点击医生列表搜索");
                choiceFragment.dismissAllPop();
                Intent intent = new Intent(FindDoctorActivity.this,
                        SearchActivity.class);
                startActivity(intent);

                overridePendingTransition(R.anim.anim_enter,
                        R.anim.anim_exit);
            }
        });
    }

    //**************************************from uri start**************************************
    protected void initURI(){
        Intent intent = getIntent();
        if(intent!=null){
            Uri uri = intent.getData();
            if(uri!=null){
                String id =uri.getQueryParameter("id");
                String type = uri.getHost();
                if(!TextUtils.isEmpty(id)&&type!=null && SHARE_DOCTOR_TYPE.equals(type)){
                    ValmevexApplication.getApplication().addScheduleTag(13);
                    Intent i= new Intent(this,DoctorDetailActivity.class);
                    i.putExtra("id", id);
                    startActivity(i);
                    isWebView = true;
                }else if(!TextUtils.isEmpty(id)&&type!=null && SHARE_HOSPITAL_TYPE.equals(type)){
                    ValmevexApplication.getApplication().addScheduleTag(14);
                    Intent i= new Intent(this,HospitalDetailActivity.class);
                    i.putExtra("id", id);
                    startActivity(i);
                    isWebView = true;
                }
            }
        }
    }
    //**************************************from uri end**************************************

    @Override
    public void onBackPressed() {
        // When a detail screen was opened from a link, HomeActivity is pushed before the normal
        // back handling, and the flag is reset so this happens once.
        if(isWebView){
            pushActivity(HomeActivity.class);
            isWebView = false;
        }
        super.onBackPressed();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initTitleBar();
        // The title bar is set up even when checkStaticData finishes the activity.
        if(checkStaticData()){
            initData();
            initScheduleListFragment();
            initChoiceLinear();
            // Resets the saved insurance selections under "key_choice" to empty so earlier filter
            // choices are not reused.
            cleanSP();
            initURI();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        MobclickAgent.onPageEnd("FindDoctorActivity");
        StatService.onPageEnd(this, mContext.getResources().getString(R.string.find_doctor_title));
    }

    @Override
    protected void onResume() {
        super.onResume();
        //		界面时长统计
        MobclickAgent.onPageStart("FindDoctorActivity");
        MobclickAgent.onResume(this);
        StatService.onPageStart(this, mContext.getResources().getString(R.string.find_doctor_title));

    }
    /**
     * Resets the filter to the launching professional's name, or to null when neither a
     * professional nor a symptom was given; with only a symptom set nothing happens.
     */
    public void resetChoice(){

        if(choiceFragment!=null){
            if(mYGProfessional==null && mSymptom ==null){
                choiceFragment.resetChoice(null);
            }else if(mYGProfessional!=null){
                choiceFragment.resetChoice(mYGProfessional.name);
            }
        }

    }

    /**
     * Overwrites both stored keys with an empty string rather than removing them.
     */
    public void cleanSP(){
        PrefUtils.saveStringPreferences(FindDoctorActivity.this, "key_choice",
                "selectedMyInsurance", "");
        PrefUtils.saveStringPreferences(FindDoctorActivity.this, "key_choice",
                "selectedPlanName", "");
    }
}
