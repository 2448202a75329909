/*
 * Feeds a list of YGMedicalRecord entities to the framework's ListDataSource, mapping that class
 * to the content_medical_record layout and building every cell as a MedicalRecordCell with date
 * sorting turned on.
 */
package cn.valmevex.mydoctor.adapter;

import android.content.Context;
import android.view.LayoutInflater;

import cn.valmevex.mydoctor.R;
import cn.valmevex.mydoctor.cell.MedicalRecordCell;
import cn.valmevex.mydoctor.framework.ListDataSource;
import cn.valmevex.mydoctor.framework.ListDataSource.EntityLayoutMappings;
import cn.valmevex.mydoctor.framework.ListViewCell;
import cn.valmevex.mydoctor.model.YGMedicalRecord;

import java.util.List;

/**
 * @描述:
 *        <br/>
 *        病历列表的cellAdapter
 */
public class MedicalRecordCellAdapter extends ListDataSource {
	
	private Context mContext;
	
	public MedicalRecordCellAdapter(Context context) {
		mContext = context;
		// Hands the superclass an inflater built from the same context the cells receive.
		super.setLyaoutInflater(LayoutInflater.from(mContext));
	}
	
	@Override
	protected void setupMappings(EntityLayoutMappings mappings) {
		mappings.add(YGMedicalRecord.class, R.layout.content_medical_record);
	}
	
	@Override
	protected ListViewCell getCell(Class classType) {
		MedicalRecordCell cell = new MedicalRecordCell(mContext);
		cell.setCellSortByDate(true);
		return cell;
	}
	
	public void setDataSource(List<YGMedicalRecord> dataSource) {
		// The raw cast lets the typed record list pass to the superclass's setData.
		super.setData((List) dataSource);
	}
}
