package cn.valmevex.mydoctor.model;

import cn.valmevex.mydoctor.framework.Entity;

/** An insurance plan accepted at a hospital, with the share it pays there (1 = all). */
public class YGInsurancePlanHospital extends Entity {

    public YGInsurancePlan plan;

    public YGHospital hospital;

    public float percent;
}
