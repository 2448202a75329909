/*
 * Binds one medical record to a list row and opens its detail on a tap. The host picks with
 * setCellSortByDate which date the row shows, and that choice applies to every later setup. setup
 * keeps the record in a field for onItemClick to read the id from.
 */
package cn.valmevex.mydoctor.cell;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import cn.valmevex.mydoctor.R;
import cn.valmevex.mydoctor.activity.medicalrecord.MedicalRecordDetailActivity;
import cn.valmevex.mydoctor.framework.Entity;
import cn.valmevex.mydoctor.framework.ListViewCell;
import cn.valmevex.mydoctor.model.YGMedicalRecord;
import cn.valmevex.mydoctor.utils.DateUtils;

import java.util.Date;

/**
 * One medical record of the list: disease, date, patient and hospital; a tap opens the record.
 */
public class MedicalRecordCell extends ListViewCell<YGMedicalRecord> {

    private final Context context;
    /**
     * Defaults to false, so until setCellSortByDate(true) is called rows show createdAt.
     */
    private boolean sortByDate;
    /**
     * Set by setup; onItemClick sends its id, so a row must be bound before it is clicked.
     */
    private YGMedicalRecord record;

    public MedicalRecordCell(Context context) {
        this.context = context;
    }

    /** true: the row shows the visit date, false: the day the record was made. */
    public void setCellSortByDate(boolean sortByDate) {
        this.sortByDate = sortByDate;
    }

    @Override
    public void setup(Entity item, View view, int position) {
        record = (YGMedicalRecord) item;
        ((TextView) view.findViewById(R.id.tv_medical_record_disease)).setText(record.diseaseName);
        // The chosen date may be missing; for example, with sortByDate true and no visit date, the
        // date line is left blank rather than formatted.
        Date date = sortByDate ? record.date : record.createdAt;
        ((TextView) view.findViewById(R.id.tv_medical_record_date)).setText(date == null ? "" : DateUtils.dateFormatY_M_D(date));
        ((TextView) view.findViewById(R.id.tv_medical_record_patient)).setText(record.patient);
        ((TextView) view.findViewById(R.id.tv_medical_record_hospital)).setText(record.hospitalName);
    }

    /**
     * The detail screen receives only the record id under "id".
     */
    @Override
    public void onItemClick() {
        Intent intent = new Intent(context, MedicalRecordDetailActivity.class);
        intent.putExtra("id", record.id);
        context.startActivity(intent);
    }
}
