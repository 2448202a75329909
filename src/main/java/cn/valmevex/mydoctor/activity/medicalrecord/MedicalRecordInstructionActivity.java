/*
 * Shows a four-page swipeable instruction guide, where each page pairs a drawable with a string
 * resource. onCreate runs initView, which creates the pager and its adapter and hooks the pager's
 * finish callback, and then initData, which fills the adapter and attaches it again. The order
 * matters because initData builds its entities through the adapter instance that initView creates.
 * When the custom pager reports finish through its listener, the activity closes.
 */
package cn.valmevex.mydoctor.activity.medicalrecord;

import android.os.Bundle;

import cn.valmevex.mydoctor.R;
import cn.valmevex.mydoctor.adapter.MedicalRecordViewPagerAdapter;
import cn.valmevex.mydoctor.framework.BaseActivity;
import cn.valmevex.mydoctor.view.MedicalRecordViewPager;

import java.util.ArrayList;
import java.util.List;

public class MedicalRecordInstructionActivity extends BaseActivity {
	
	public MedicalRecordViewPager  medicalRecordViewPager;
	
	public MedicalRecordViewPagerAdapter medicalRecordViewPagerAdapter;
	
	@Override
	protected int getLayoutID() {
		return R.layout.medical_record_activity_medical_record_instruction;
	}

	public void initData() {
		List<MedicalRecordViewPagerAdapter.MedicalRecordAdapterEntity>  dataList = new ArrayList<MedicalRecordViewPagerAdapter.MedicalRecordAdapterEntity>();
		// MedicalRecordAdapterEntity is an inner class bound to the adapter, so a null
		// medicalRecordViewPagerAdapter here would throw NullPointerException. This is why
		// initView must run first.
		MedicalRecordViewPagerAdapter.MedicalRecordAdapterEntity entity1 = medicalRecordViewPagerAdapter.new MedicalRecordAdapterEntity();
		MedicalRecordViewPagerAdapter.MedicalRecordAdapterEntity entity2 = medicalRecordViewPagerAdapter.new MedicalRecordAdapterEntity();
		MedicalRecordViewPagerAdapter.MedicalRecordAdapterEntity entity3 = medicalRecordViewPagerAdapter.new MedicalRecordAdapterEntity();
		MedicalRecordViewPagerAdapter.MedicalRecordAdapterEntity entity4 = medicalRecordViewPagerAdapter.new MedicalRecordAdapterEntity();
		
		entity1.imageDrawable= R.drawable.medical_record_pic_cues01;
		entity2.imageDrawable= R.drawable.medical_record_pic_cues02;
		entity3.imageDrawable= R.drawable.medical_record_pic_cues03;
		entity4.imageDrawable= R.drawable.medical_record_pic_cues04;
		
		entity1.textStringID = R.string.medical_record_mask_content_one;
		entity2.textStringID = R.string.medical_record_mask_content_two;
		entity3.textStringID = R.string.medical_record_mask_content_three;
		entity4.textStringID = R.string.medical_record_mask_content_four;
		
		dataList.add(entity1);
		dataList.add(entity2);
		dataList.add(entity3);
		dataList.add(entity4);
		// The list order sets the page order, so cues01 with content_one is the first page and
		// cues04 with content_four is the last.
		medicalRecordViewPagerAdapter.setData(dataList);
		medicalRecordViewPager.setAdapter(medicalRecordViewPagerAdapter);
		medicalRecordViewPagerAdapter.notifyDataSetChanged();
	}

	public void initView() {
		medicalRecordViewPager = (MedicalRecordViewPager) findViewById(R.id.vp_medical_record_explicate);
		medicalRecordViewPagerAdapter = new MedicalRecordViewPagerAdapter(mContext);
		medicalRecordViewPager.setAdapter(medicalRecordViewPagerAdapter);
		// The pager, not this activity, decides when the guide ends; this listener only turns that
		// signal into finishing the activity.
		medicalRecordViewPager.setActivityOperationListener(new MedicalRecordViewPager.ActivityOperationListener() {
			
			@Override
			public void finish() {
				MedicalRecordInstructionActivity.this.finish();
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		initView();
		initData();
	}
}
