/*
 * Supplies ViewPager pages through RecyclingPagerAdapter, each page showing an image and a caption
 * taken as resource ids from one MedicalRecordAdapterEntity. Page views are reused through a
 * ViewHolder kept in the view tag. setData swaps the whole list and refreshes the pager.
 */
package cn.valmevex.mydoctor.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;

import cn.valmevex.mydoctor.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * @描述: <br/>
 *      病历 viewPager Adapter
 */
public class MedicalRecordViewPagerAdapter extends RecyclingPagerAdapter {
	
	private Context mContext;
	
	private List<MedicalRecordAdapterEntity> dataList = new ArrayList<MedicalRecordAdapterEntity>();
	private HashMap<String, String> map = new HashMap<String, String>();
	
	public MedicalRecordViewPagerAdapter(Context context) {
		mContext = context;
	}
	
	@Override
	public int getCount() {
		return dataList.size();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup container) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = View.inflate(mContext, R.layout.item_medical_record_view_pager, null);
			holder = new ViewHolder();
			holder.imageView = (ImageView) convertView.findViewById(R.id.iv_item_medical_record_view_pager_image);
			holder.textView = (TextView) convertView.findViewById(R.id.tv_item_medical_record_view_pager);
			holder.imageView.setScaleType(ScaleType.FIT_XY);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// 这里做一个兼容。防止对ViewPager添加后 position超出了范围
		if (position < dataList.size()) {
			
			MedicalRecordAdapterEntity medicalRecordAdapterEntity = dataList.get(position);
			// Both fields are resource ids: a drawable for the image and a string resource for the
			// text.
			holder.imageView.setImageResource(medicalRecordAdapterEntity.imageDrawable);
			holder.textView.setText(medicalRecordAdapterEntity.textStringID);
		}
		
		return convertView;
	}
	
	private class ViewHolder {
		
		ImageView imageView;
		TextView textView;
	}
	
	public void setData(List<MedicalRecordAdapterEntity> mDataList) {
		// Stores the given list itself rather than a copy; getData returns that same object.
		this.dataList = mDataList;
		notifyDataSetChanged();
	}
	
	public List<MedicalRecordAdapterEntity> getData() {
		return dataList;
	}
	
	/**
	 * An inner, non-static class, so instances are created through an adapter instance, as
	 * adapter.new MedicalRecordAdapterEntity().
	 */
	public class MedicalRecordAdapterEntity {
		
		// 图片
		public int imageDrawable;
		// 文字描述
		public int textStringID;
	}
	
}
