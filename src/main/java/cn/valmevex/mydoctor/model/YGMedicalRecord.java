package cn.valmevex.mydoctor.model;

import android.content.Context;

import java.util.Date;
import java.util.List;

import cn.valmevex.mydoctor.R;
import cn.valmevex.mydoctor.framework.Entity;

/**
 * A medical record. In the local database images, items and ygHospital are kept as the JSON
 * strings imagesJSON, itemsJSON and hospitalJson.
 */
public class YGMedicalRecord extends Entity {

    public String medicalRecordId;

    public String userId;

    public YGUser user;

    public String patient;

    public Date date;

    public String hospitalName;

    public String departmentName;

    public String diseaseName;

    public String desc;

    /** -1: no fee. */
    public int fee = -1;

    public boolean isPending;

    public Date createdAt;

    public Date synchronousDate;

    public YGHospital ygHospital;

    public String hospitalJson;

    public List<String> images;

    public String imagesJSON;

    public List<YGMedicalRecordItem> items;

    public String itemsJSON;

    public YGServerState serverState = new YGServerState();

    public String getPriceStr(Context context) {
        return fee == -1 ? "" : context.getString(R.string.model_fee, fee);
    }
}
