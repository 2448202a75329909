/*
 * Insurance plan entity with its company, sales flag, premium and limits; getPriceStr formats the
 * premium for display.
 */
package cn.valmevex.mydoctor.model;

import android.content.Context;

import java.util.Date;

import cn.valmevex.mydoctor.R;
import cn.valmevex.mydoctor.framework.Entity;

public class YGInsurancePlan extends Entity {

    public String name;

    public String desc;

    public String companyId;

    public boolean stopSaling;

    /** Yearly premium. */
    public float price;

    public int outLimit;

    public int inLimit;

    public String _inspect;

    public Date createdAt;

    public String getPriceStr(Context context) {
        // Whole prices drop the decimals: 199.0 shows as "199", while 199.5 stays "199.5".
        String amount = price == (long) price ? String.valueOf((long) price) : String.valueOf(price);
        return context.getString(R.string.insure_price_value, amount);
    }
}
