package cn.valmevex.mydoctor.model;

import cn.valmevex.mydoctor.framework.Entity;

/** A shop that gives card holders a benefit. */
public class YGShop extends Entity {

    public String name;

    public String address;

    /** The benefit. */
    public String desc;
}
