package cn.valmevex.mydoctor.model;

import cn.valmevex.mydoctor.framework.Entity;

/** One responsibility (cover) of an insurance item, grouped by category. */
public class YGInsuranceAttribute extends Entity {

    public String name;

    public String value;

    public String category;

    public String detail;

    public String responsibilityTypeName;
}
