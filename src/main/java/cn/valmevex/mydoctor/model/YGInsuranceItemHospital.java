package cn.valmevex.mydoctor.model;

import cn.valmevex.mydoctor.framework.Entity;

/** A hospital covered by an insurance item, with the share it pays there (1 = all). */
public class YGInsuranceItemHospital extends Entity {

    public YGHospital hospital;

    public float percent;
}
