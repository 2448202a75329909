/*
 * Shows a hospital's name, address and lowest price in a row and remembers the bound hospital. A
 * tap opens its detail by id.
 */
package cn.valmevex.mydoctor.cell;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import cn.valmevex.mydoctor.R;
import cn.valmevex.mydoctor.activity.HospitalDetailActivity;
import cn.valmevex.mydoctor.framework.Entity;
import cn.valmevex.mydoctor.framework.ListViewCell;
import cn.valmevex.mydoctor.model.YGHospital;

/**
 * A hospital row: name, address and lowest price; a tap opens the hospital.
 */
public class HospitalCell extends ListViewCell<YGHospital> {

    private final Context context;
    /**
     * Replaced by each setup; a tap opens whichever hospital was bound last.
     */
    private YGHospital hospital;

    public HospitalCell(Context context) {
        this.context = context;
    }

    @Override
    public void setup(Entity item, View view, int position) {
        hospital = (YGHospital) item;
        ((TextView) view.findViewById(R.id.tv_name)).setText(hospital.name);
        ((TextView) view.findViewById(R.id.tv_desc)).setText(hospital.address);
        ((TextView) view.findViewById(R.id.tv_extra)).setText(hospital.getMinPriceStr(context));
    }

    @Override
    public void onItemClick() {
        Intent intent = new Intent(context, HospitalDetailActivity.class);
        intent.putExtra("id", hospital.id);
        context.startActivity(intent);
    }
}
