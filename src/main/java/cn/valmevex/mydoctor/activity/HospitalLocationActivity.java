/*
 * Shows a hospital's position on a Baidu map from the latitude and longitude passed in the launch
 * intent. initView must run before initData, because initData centres the map and adds a marker to
 * the map that initView fetched. If the coordinates are unusable or the map setup throws, the
 * screen shows a warning toast instead of a marker. The MapView is told about resume, pause and
 * destroy, alongside the analytics page tracking.
 */
package cn.valmevex.mydoctor.activity;

import android.content.Intent;
import android.os.Bundle;

import cn.valmevex.mydoctor.R;
import cn.valmevex.mydoctor.framework.BaseActivity;
import cn.valmevex.mydoctor.utils.ToastUtils;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mobstat.StatService;
import com.umeng.analytics.MobclickAgent;

public class HospitalLocationActivity extends BaseActivity { 
	/**
	 * Intent extra keys that callers use to pass the coordinates; HOSPITAL_KEY is not read in this
	 * class.
	 */
	public static final String LATITUDE_KEY = "latitude";
	public static final String LONGITUDE_KEY = "longitude";
	public static final String HOSPITAL_KEY = "hospital";
    
	private MapView mMapView = null;
	private BaiduMap mBaiduMap;
	
	/**
	 * Stays null unless both coordinates pass the positivity check in initData; the rest of
	 * initData branches on it.
	 */
	private LatLng mPoint;
    public double mLatitude;
    public double mLongitude;
    
    @Override
	protected int getLayoutID() {
		return R.layout.hospital_location_activity;
	}
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initTitleBar();
        initView();
        initData();
    }
    
    private void initTitleBar() {
		navigationBar.showBackButton();
		navigationBar.setTitle(mContext.getResources().getString(R.string.hospital_location_reminder));
	}
    
    private void initView() {
    	mMapView = (MapView) findViewById(R.id.hospital_location_mapview);
		mBaiduMap = mMapView.getMap();
		mBaiduMap.setMapType(1);
		
    }
    
    private void initData() {
    	String mapMapError = mContext.getResources().getString(R.string.hospital_has_not_location);
    	Intent intent = getIntent();
        if (intent != null) {
        	// Missing extras default to 0.0, and the check below rejects 0.0, so a launch without
        	// coordinates ends in the warning toast.
        	mLatitude = intent.getDoubleExtra(LATITUDE_KEY, 0.0);
			mLongitude = intent.getDoubleExtra(LONGITUDE_KEY, 0.0);
        	// Both values must be strictly positive. Zero or any negative latitude or longitude
        	// leaves mPoint null; for example (31.2, 0.0) shows the warning instead of a map
        	// point.
        	if(mLatitude > 0 && mLongitude > 0){
        		mPoint = new LatLng(mLatitude, mLongitude);
        	}
        }
        
        if(mPoint != null){
        	// Centres the map on the point at zoom level 14 and drops the hospital icon there. Any
        	// exception during this setup is logged and reported with the same warning as missing
        	// coordinates.
        	try {
        		//客户端缩放定位
	        	MapStatusUpdate msu = MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder().target(mPoint).zoom(14).build());
	            mBaiduMap.setMapStatus(msu);
	            BitmapDescriptor bitmap = BitmapDescriptorFactory.fromResource(R.drawable.hospital_location_icon);
	            MarkerOptions option = new MarkerOptions().position(mPoint).icon(bitmap);
	            mBaiduMap.addOverlay(option);
			} catch (Exception e) {
				e.printStackTrace();
				ToastUtils.showWarning(mContext, mapMapError);
			}
        } else{
        	ToastUtils.showWarning(mContext, mapMapError);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The MapView has to follow the activity lifecycle, so onResume, onPause and onDestroy
        // each forward to it.
        mMapView.onResume();
        MobclickAgent.onResume(this);
		MobclickAgent.onPageStart("HospitalLocationActivity"); // 统计页面
		StatService.onPageStart(this, mContext.getResources().getString(R.string.hospital_location_reminder));
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        mMapView.onPause();
        MobclickAgent.onPause(this);
        MobclickAgent.onPageEnd("HospitalLocationActivity");
		StatService.onPageEnd(this, mContext.getResources().getString(R.string.hospital_location_reminder));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mMapView.onDestroy();
    }
}
