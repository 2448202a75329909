/*
 * Shows one department's name as a row, and a tap opens the doctor search for that department.
 * setup keeps the department, and onItemClick serialises it into the search screen's intent under
 * FindDoctorActivity.PROFESSIONAL_KEY.
 */
package cn.valmevex.mydoctor.cell;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import cn.valmevex.mydoctor.R;
import cn.valmevex.mydoctor.activity.FindDoctorActivity;
import cn.valmevex.mydoctor.framework.Entity;
import cn.valmevex.mydoctor.framework.JSON;
import cn.valmevex.mydoctor.framework.ListViewCell;
import cn.valmevex.mydoctor.model.YGProfessional;

/**
 * A department row; a tap looks for doctors of that department.
 */
public class ProfessionalCell extends ListViewCell<YGProfessional> {

    private final Context context;
    /**
     * Bound by setup and read by onItemClick, so a tap needs a prior setup.
     */
    private YGProfessional professional;

    public ProfessionalCell(Context context) {
        this.context = context;
    }

    @Override
    public void setup(Entity item, View view, int position) {
        professional = (YGProfessional) item;
        ((TextView) view.findViewById(R.id.tv_name)).setText(professional.name);
    }

    @Override
    public void onItemClick() {
        Intent intent = new Intent(context, FindDoctorActivity.class);
        // The whole department goes as a JSON string made by JSON.toJSONWithTime, not just its id.
        intent.putExtra(FindDoctorActivity.PROFESSIONAL_KEY, JSON.toJSONWithTime(professional));
        context.startActivity(intent);
    }
}
