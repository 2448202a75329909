/*
 * Binds one plan-and-hospital link to a row: the plan's name and the share it pays, as a whole
 * percent.
 */
package cn.valmevex.mydoctor.cell;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import cn.valmevex.mydoctor.R;
import cn.valmevex.mydoctor.framework.Entity;
import cn.valmevex.mydoctor.framework.ListViewCell;
import cn.valmevex.mydoctor.model.YGInsurancePlanHospital;

/**
 * An insurance plan a hospital accepts, with the share the plan pays there.
 */
public class HospitalInsurancePlanCell extends ListViewCell<YGInsurancePlanHospital> {

    private final Context context;

    public HospitalInsurancePlanCell(Context context) {
        this.context = context;
    }

    @Override
    public void setup(Entity item, View view, int position) {
        YGInsurancePlanHospital planHospital = (YGInsurancePlanHospital) item;
        ((TextView) view.findViewById(R.id.tv_plan_name)).setText(planHospital.plan == null ? "" : planHospital.plan.name);
        ((TextView) view.findViewById(R.id.tv_plan_percent)).setText(
                context.getString(R.string.doctors_plan_percent, Math.round(planHospital.percent * 100)));
    }
}
