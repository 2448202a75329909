package cn.valmevex.mydoctor.model;

import android.content.Context;

import java.util.List;

import cn.valmevex.mydoctor.R;
import cn.valmevex.mydoctor.framework.Entity;

public class YGHospital extends Entity {

    public String name;

    public String shortName;

    public String tinyName;

    public String desc;

    public String address;

    public String phoneNumber;

    public double latitude;

    public double longitude;

    public List<String> images;

    /** Average rating, 0 to 5. */
    public float star;

    /** Number of ratings. */
    public int starCount;

    /** The lowest price; 0 when unknown. */
    public float minPrice;

    public int insurancePlanCount;

    public List<YGSale> sales;

    public List<YGDepartment> departments;

    public List<YGInsurancePlanHospital> insurancePlans;

    public List<YGComment> comments;

    /** Insurance share paid at this hospital, 0 to 1 ("1" = all), when edited for an insurance item. */
    public String percent;

    /** 1 when the percent was edited. */
    public int nameIsSelected;

    /** Index letter for the alphabetic list. */
    public String firstLetter;

    public String getMinPriceStr(Context context) {
        if (minPrice <= 0) {
            return "";
        }
        String price = minPrice == (long) minPrice ? String.valueOf((long) minPrice) : String.valueOf(minPrice);
        return context.getString(R.string.model_min_price, price);
    }

    public String getStarCountStr(Context context) {
        return context.getString(R.string.model_star_count, starCount);
    }

    public String getInsurancePlanCountStr(Context context) {
        return context.getString(R.string.model_insurance_plan_count, insurancePlanCount);
    }

    /** The number to dial for booking at this hospital. */
    public String getHospitalPhonePromptString(Context context) {
        return phoneNumber;
    }

    /** The patient's own share in percent (0 to 100), the complement of percent. */
    public String getPayPercentSelf() {
        float share = 0;
        try {
            share = Float.parseFloat(percent);
        } catch (Exception e) {
            // no or unreadable percent: nothing covered
        }
        return String.valueOf(Math.round((1 - share) * 100));
    }

    public void setPayPercentSelf(String payPercentSelf) {
        try {
            percent = String.valueOf((100 - Integer.parseInt(payPercentSelf)) / 100f);
        } catch (NumberFormatException e) {
            // not a number: the percent stays as it was
        }
    }
}
